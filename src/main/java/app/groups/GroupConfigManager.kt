/*
 * Keeps one shared, mutable table of per-group settings (a visibility flag, a custom name and a
 * change timestamp) for every ownership status, and moves it to and from a small XML document.
 * loadConfig fills the table from the XML stored in preferences, and saveConfig writes it back to
 * both the database and preferences. fetchRemoteConfig merges a server copy into the table by
 * comparing timestamps, then uploads the local table or records the server's change date.
 * serializeGroups and parseGroups are the shared writer and reader, so their tag names must stay
 * in step.
 */
package app.groups

import android.content.Context
import android.text.TextUtils
import android.util.Xml
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.AppSettings
import app.core.MediaUtils
import app.database.MovieDatabase
import app.model.GroupConfig
import app.model.OwnershipStatus
import app.model.SyncItem
import app.settings.PreferenceKey
import app.xml.GenericApiResponseParser
import java.io.StringReader
import java.io.StringWriter
import java.util.TreeMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

object GroupConfigManager {

    /**
     * The CUSTOM_1 to CUSTOM_20 entries start with the second constructor argument true and all
     * other statuses start with it false. parseGroups passes the Hidden flag in that same
     * position. The map is mutated in place by applyStoredConfig, fetchRemoteConfig and
     * resetCustomNames. Statuses missing from this map are ignored during every merge.
     */
    val groupConfigs = hashMapOf(
        OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL to GroupConfig(OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL, false),
        OwnershipStatus.OWNED_FOR_KEEPS to GroupConfig(OwnershipStatus.OWNED_FOR_KEEPS, false),
        OwnershipStatus.OWNED_FOR_SALE to GroupConfig(OwnershipStatus.OWNED_FOR_SALE, false),
        OwnershipStatus.OWNED_FOR_TRADE to GroupConfig(OwnershipStatus.OWNED_FOR_TRADE, false),
        OwnershipStatus.OWNED_FOR_TRADE_OR_SALE to GroupConfig(OwnershipStatus.OWNED_FOR_TRADE_OR_SALE, false),
        OwnershipStatus.DIGITAL to GroupConfig(OwnershipStatus.DIGITAL, false),
        OwnershipStatus.PREVIOUSLY_OWNED to GroupConfig(OwnershipStatus.PREVIOUSLY_OWNED, false),
        OwnershipStatus.SEEN to GroupConfig(OwnershipStatus.SEEN, false),
        OwnershipStatus.ORDERED to GroupConfig(OwnershipStatus.ORDERED, false),
        OwnershipStatus.WISHED to GroupConfig(OwnershipStatus.WISHED,false),
        OwnershipStatus.INTERESTED to GroupConfig(OwnershipStatus.INTERESTED, false),
        OwnershipStatus.RENTED to GroupConfig(OwnershipStatus.RENTED, false),
        OwnershipStatus.PREVIOUSLY_RENTED to GroupConfig(OwnershipStatus.PREVIOUSLY_RENTED, false),
        OwnershipStatus.CUSTOM_1 to GroupConfig(OwnershipStatus.CUSTOM_1, true),
        OwnershipStatus.CUSTOM_2 to GroupConfig(OwnershipStatus.CUSTOM_2, true),
        OwnershipStatus.CUSTOM_3 to GroupConfig(OwnershipStatus.CUSTOM_3, true),
        OwnershipStatus.CUSTOM_4 to GroupConfig(OwnershipStatus.CUSTOM_4, true),
        OwnershipStatus.CUSTOM_5 to GroupConfig(OwnershipStatus.CUSTOM_5, true),
        OwnershipStatus.CUSTOM_6 to GroupConfig(OwnershipStatus.CUSTOM_6, true),
        OwnershipStatus.CUSTOM_7 to GroupConfig(OwnershipStatus.CUSTOM_7, true),
        OwnershipStatus.CUSTOM_8 to GroupConfig(OwnershipStatus.CUSTOM_8, true),
        OwnershipStatus.CUSTOM_9 to GroupConfig(OwnershipStatus.CUSTOM_9, true),
        OwnershipStatus.CUSTOM_10 to GroupConfig(OwnershipStatus.CUSTOM_10, true),
        OwnershipStatus.CUSTOM_11 to GroupConfig(OwnershipStatus.CUSTOM_11, true),
        OwnershipStatus.CUSTOM_12 to GroupConfig(OwnershipStatus.CUSTOM_12, true),
        OwnershipStatus.CUSTOM_13 to GroupConfig(OwnershipStatus.CUSTOM_13, true),
        OwnershipStatus.CUSTOM_14 to GroupConfig(OwnershipStatus.CUSTOM_14, true),
        OwnershipStatus.CUSTOM_15 to GroupConfig(OwnershipStatus.CUSTOM_15, true),
        OwnershipStatus.CUSTOM_16 to GroupConfig(OwnershipStatus.CUSTOM_16, true),
        OwnershipStatus.CUSTOM_17 to GroupConfig(OwnershipStatus.CUSTOM_17, true),
        OwnershipStatus.CUSTOM_18 to GroupConfig(OwnershipStatus.CUSTOM_18, true),
        OwnershipStatus.CUSTOM_19 to GroupConfig(OwnershipStatus.CUSTOM_19, true),
        OwnershipStatus.CUSTOM_20 to GroupConfig(OwnershipStatus.CUSTOM_20, true),
    )

    /**
     * Builds Data/Groups/Group elements. Any exception from the serializer is swallowed and null
     * is returned, so callers must handle null.
     */
    private fun serializeGroups(groupConfigMap: HashMap<OwnershipStatus, GroupConfig>): String? {
        val xs = Xml.newSerializer()
        val writer = StringWriter()
        try {
            xs.setOutput(writer)
            xs.startDocument("UTF-8", false)

            xs.startTag("", "Data")

            xs.startTag("", "Groups")

            // Sort by sort order
            val sortedMap = TreeMap<Int, GroupConfig>()
            // The TreeMap orders groups by ascending sortOrder. Two statuses that share a
            // sortOrder would keep only the one iterated last.
            for (groupConfig in groupConfigMap) {
                sortedMap[groupConfig.key.sortOrder] = groupConfig.value
            }

            for (groupConfig in sortedMap) {
                // Groups whose status label is empty are left out of the XML entirely.
                if (!TextUtils.isEmpty(groupConfig.value.group.label)) {
                    xs.startTag("", "Group")

                    xs.startTag("", "ServiceName")
                    xs.text(groupConfig.value.group.label)
                    xs.endTag("", "ServiceName")

                    xs.startTag("", "DataChanged")
                    // A null timestamp is handed to MediaUtils.formatMillisAsDate as is.
                    xs.text(MediaUtils.formatMillisAsDate(groupConfig.value.timestamp))
                    xs.endTag("", "DataChanged")

                    if (!TextUtils.isEmpty(groupConfig.value.label)) {
                        xs.startTag("", "CustomName")
                        xs.text(groupConfig.value.label)
                        xs.endTag("", "CustomName")
                    }

                    // The enabled flag is written under the Hidden tag as True or False.
                    // parseGroups reads it back case-insensitively into the same flag, so the
                    // value round-trips.
                    xs.startTag("", "Hidden")
                    if (groupConfig.value.enabled) {
                        xs.text("True")
                    } else {
                        xs.text("False")
                    }
                    xs.endTag("", "Hidden")

                    xs.endTag("", "Group")
                }

            }

            xs.endTag("", "Groups")

            xs.endTag("", "Data")

            xs.endDocument()

            return writer.toString()
        } catch (e: Exception) {
        }

        return null
    }

    /**
     * Does nothing when no XML is stored. Exceptions from parsing the stored text are not caught
     * here, but exceptions inside parseGroups are.
     */
    private fun applyStoredConfig() {
        val xml = AppSettings.instance.preferences.getString(PreferenceKey.GROUPS_CONFIG.name, null)
        if (xml != null) {
            val documentBuilderFactory = DocumentBuilderFactory.newInstance()
            if (documentBuilderFactory != null) {
                val documentBuilder = documentBuilderFactory.newDocumentBuilder()
                if (documentBuilder != null) {
                    val inputSource = InputSource(StringReader(xml))
                    val document = documentBuilder.parse(inputSource)
                    if (document != null) {
                        val nodeList = document.getElementsByTagName("Data")
                        if (nodeList != null) {
                            // Only the first Data element is read.
                            val group = nodeList.item(0)
                            if (group != null) {
                                val groupMap = parseGroups(group)
                                for (g in groupMap) {
                                    if (groupConfigs.containsKey(g.key)) {
                                        // Only statuses already in groupConfigs are updated, and
                                        // all three fields are copied. A missing CustomName
                                        // therefore clears any existing label.
                                        groupConfigs[g.key]!!.enabled = g.value.enabled
                                        groupConfigs[g.key]!!.timestamp = g.value.timestamp
                                        groupConfigs[g.key]!!.label = g.value.label
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads only the first Groups element under the given node. Entries whose ServiceName does not
     * map to a known status (fromLabel returns UNDEFINED) are skipped, and a repeated ServiceName
     * keeps the last entry. On any exception the entries parsed so far are returned, so a
     * malformed document can yield a partial or empty map.
     */
    private fun parseGroups(group: Node): HashMap<OwnershipStatus, GroupConfig> {
        val groupMap = HashMap<OwnershipStatus, GroupConfig>()
        try {
            val groups = (group as Element).getElementsByTagName("Groups")
            val g = groups.item(0) as Element
            val group = g.getElementsByTagName("Group")

            for (i in 0 until group.length) {
                val item = group.item(i) as Element
                val label = item.getElementsByTagName("ServiceName")?.item(0)?.textContent
                val status = OwnershipStatus.fromLabel(label)
                if (status != OwnershipStatus.UNDEFINED) {
                    val enabled = item.getElementsByTagName("Hidden")?.item(0)?.textContent?.lowercase()
                    val config = GroupConfig(status, "true" == enabled)
                    config.label = item.getElementsByTagName("CustomName")?.item(0)?.textContent
                    val date = item.getElementsByTagName("DataChanged")?.item(0)?.textContent
                    config.timestamp = MediaUtils.parseDate(date)
                    groupMap[status] = config
                }
            }
        } catch (e: Exception) {
        }
        return groupMap
    }

    /**
     * Ignores the configured label. A custom group gets its title, a space and its customIndex,
     * for example a title followed by " 3" for index 3. A null context falls back to the status
     * label.
     */
    fun getDisplayName(context: Context?, group: OwnershipStatus): String {
        return if (group.isCustom) {
            val name = context?.getString(group.titleRes) ?: group.label
            "$name ${group.customIndex}"
        } else {
            context?.getString(group.titleRes) ?: group.label
        }
    }

    /**
     * Returns either custom name or default name of a group
     */
    fun getConfiguredName(context: Context?, group: OwnershipStatus): String {
        // A non-empty configured label wins. Otherwise the result matches getDisplayName. A status
        // absent from groupConfigs gets the plain title with no index appended.
        return if (groupConfigs.containsKey(group)) {
            if (!TextUtils.isEmpty(groupConfigs[group]!!.label)) {
                groupConfigs[group]!!.label ?: group.label
            } else {
                if (group.isCustom) {
                    val name = context?.getString(group.titleRes) ?: group.label
                    "$name ${group.customIndex}"
                } else {
                    context?.getString(group.titleRes) ?: group.label
                }
            }
        } else {
            context?.getString(group.titleRes) ?: group.label
        }
    }

    /**
     * Resets every entry in memory only. Nothing is persisted until saveConfig is called.
     */
    fun resetCustomNames() {
        for (groupConfig in groupConfigs) {
            groupConfig.value.reset()
        }
    }

    fun saveConfig() {
        // The database is updated before serialization, so the database is still updated even when
        // serializeGroups returns null and preferences keep their old XML.
        MovieDatabase.updateGroupNames(groupConfigs)
        val xml = serializeGroups(groupConfigs)
        if (xml != null) {
            // commit writes synchronously.
            AppSettings.instance.preferences.edit().putString(PreferenceKey.GROUPS_CONFIG.name, xml).commit()
        }
    }

    /**
     * Returns the request's error message from the else branch, otherwise null. Response items of
     * other sync types are ignored.
     */
    fun fetchRemoteConfig(): String? {
        val api = ApiRequest(ServiceCommand.CheckPreferences)
        api.addParam("type", SyncItem.SyncType.CrossPlatformGroupsV1.name)
        api.addParam("returncontent", "True")
        api.get()
        if (api.hasError()) {
            val response = api.responseHandler as GenericApiResponseParser<*>
            for (item in response.data as ArrayList<SyncItem>) {
                when (item.type) {
                    SyncItem.SyncType.CrossPlatformGroupsV1 -> {
                        val groupMap = parseGroups(item.node!!)
                        var uploadConfig = false
                        for (g in groupMap) {
                            if (groupConfigs.containsKey(g.key)) {
                                // Merge rule per status. If both timestamps are null, only the
                                // flag is copied. If the remote timestamp is set and is newer, or
                                // the local one is null, the flag, label and timestamp are all
                                // taken from the remote copy. For example, remote 2000 against
                                // local 1000 takes the remote values.
                                if (g.value.timestamp==null && groupConfigs[g.key]!!.timestamp==null) {
                                    groupConfigs[g.key]!!.enabled = g.value.enabled
                                }
                                else if (g.value.timestamp!=null && (groupConfigs[g.key]!!.timestamp==null ||
                                    g.value.timestamp!! > groupConfigs[g.key]!!.timestamp!!)) {
                                    // Remote config is newer
                                    groupConfigs[g.key]!!.enabled = g.value.enabled
                                    groupConfigs[g.key]!!.label = g.value.label
                                    groupConfigs[g.key]!!.timestamp = g.value.timestamp
                                }
                                else if (g.value.timestamp==null && groupConfigs[g.key]!!.timestamp!=null ||
                                    g.value.timestamp!! < groupConfigs[g.key]!!.timestamp!!) {
                                    // Local config is newer
                                    uploadConfig = true
                                }
                            }
                        }
                        // If any single status is newer locally, the whole local table is
                        // uploaded. Otherwise the server item's timestamp is stored as the last
                        // change date.
                        if (uploadConfig) {
                            uploadConfig(groupConfigs)
                        }
                        else {
                            AppSettings.instance.preferences.edit().putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformGroupsV1_CHANGED_DATE.name, item.timestamp).commit()
                        }
                        // Runs in both cases, persisting whatever the merge changed.
                        saveConfig()
                    }
                    else -> { /*NOP*/ }
                }
            }
        }
        else {
            return api.errorMessage
        }
        return null
    }

    /**
     * The !! throws if serialization fails. The server reply can carry a SynchronizedDate, which
     * is stored in AppSettings, and a Changed date, which is stored as the group-sync change date.
     */
    fun uploadConfig(groupConfigToUpload: HashMap<OwnershipStatus, GroupConfig>): String? {
        val xml = serializeGroups(groupConfigToUpload)!!
        val api = ApiRequest(ServiceCommand.PostSetPreference)
        api.addParam("type", SyncItem.SyncType.CrossPlatformGroupsV1.name)
        api.postString(xml)
        if (api.hasError()) {
            val response = api.responseHandler as GenericApiResponseParser<*>
            val parsed = response.data as HashMap<String, String>
            if (parsed.containsKey("SynchronizedDate")) {
                val synced = parsed["SynchronizedDate"]
                AppSettings.instance.synchronizedDate = synced
            }
            if (parsed.containsKey("Changed")) {
                val changed = parsed["Changed"]
                // The !! throws if the Changed value does not parse to a date.
                val longDate = MediaUtils.parseDate(changed)!!
                AppSettings.instance.preferences.edit().putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformGroupsV1_CHANGED_DATE.name, longDate).commit()
            }
        }
        else {
            return api.errorMessage
        }
        return null
    }

    /**
     * Call this before reading names or flags from groupConfigs, so the stored settings replace
     * the defaults.
     */
    fun loadConfig() {
        applyStoredConfig()
    }
}
