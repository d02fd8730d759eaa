/*
 * Runs a background check of the user's collection against the server and hands the result to
 * SyncManager. doInBackground calls runSync, which works in three progress steps: it may fetch
 * messages, then may compare server elements with local database rows and gather ids that still
 * need data, and finally checks the sync date to decide whether a full sync is needed. Every step
 * writes into one SyncSummary. The task also reads and writes state on the SyncManager singleton
 * and in the app preferences. A stop request is checked after the first two steps, and the task
 * ends by publishing the summary and, in some cases, starting a preferences sync.
 */
package app.sync

import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.collections.CollectionUtils
import app.core.AppSettings
import app.core.MediaUtils
import app.database.MovieDatabase
import app.model.BaseCollectionItem
import app.model.Disc
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieItem
import app.model.TvSeries
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.util.StringUtils
import app.xml.CollectionsSyncResult
import app.xml.GenericApiResponseParser
import app.xml.SearchState

/**
 * Each instance carries one SyncRequest, whose type picks which steps runSync performs and which
 * is passed back to every listener notification.
 */
class CollectionSyncTask(
    private val params: SyncManager.SyncRequest
) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Returns true only when the UPDATE_PROFILES setting is on and more than an hour has passed
     * since the timestamp that checkElementsInCollection stores. For example, a check made
     * 3,600,001 ms ago returns true, and one made exactly 3,600,000 ms ago returns false.
     */
    private fun needsProfileCheck(): Boolean {
        val defaultPrefs = AppSettings.getInstance().defaultPreferences
        val updateProfiles = defaultPrefs.getBoolean(
            SettingKey.UPDATE_PROFILES.name,
            SettingsDefaults.showWatched
        )
        if (!updateProfiles) {
            return false
        }
        val prefs = AppSettings.getInstance().preferences
        val lastCheck = prefs.getLong(
            PreferenceKey.LAST_TIMESTAMP_PROFILES_SYNC_STATE_WAS_CHECKED.name,
            SettingsDefaults.timeoutMs
        )
        val elapsed = System.currentTimeMillis() - lastCheck
        return elapsed > 3_600_000L // 1 hour
    }

    /**
     * Exit used when the sync is stopped. It reports a fresh summary marked changed and cancelled rather than
     * the partly filled one, so listeners still get a result for the started request.
     */
    private fun finishWithIdle() {
        val manager = SyncManager.instance
        // The manager is reset to idle with no running task before listeners are called, so a
        // listener that queries the manager sees the finished state.
        manager.status = SyncManager.SyncStatus.IDLE
        manager.collectionTask = null
        manager.clearStopped()
        val emptySummary = SyncManager.SyncSummary()
        emptySummary.isChanged = true
        emptySummary.isCancelled = true
        manager.notifyCollectionResult(emptySummary, params)
    }

    /**
     * Chooses between a full collection check and a date-only check, copies several server flags
     * into preferences, and sets summary.isFullSync by comparing the server's SynchronizedDate
     * with the stored one.
     */
    private fun checkSyncDate(summary: SyncManager.SyncSummary) {
        val sharedPrefs = AppSettings.getInstance().preferences
        val storedSyncDate = sharedPrefs.getString("synchronized_date", "")

        // The full CheckCollection command is used when no sync date is stored yet or on first app
        // launch; otherwise the lighter CheckCollectionSyncDate command is sent.
        val request = if (TextUtils.isEmpty(storedSyncDate)) {
            ApiRequest(ServiceCommand.CheckCollection)
        } else if (params.type == SyncManager.SyncTrigger.FIRST_APP_LAUNCH) {
            ApiRequest(ServiceCommand.CheckCollection)
        } else {
            ApiRequest(ServiceCommand.CheckCollectionSyncDate)
        }

        // Every movie parameter is cast to String, so a key or value of another type throws
        // ClassCastException here.
        for ((k, v) in app.api.ApiRequest.getMovieParams()) {
            request.addParam(k as String, v as String)
        }
        request.get()

        if (!request.hasError) {
            summary.message = request.getErrorMessage()
            return
        }

        // The parser result is assumed to be a string map of response fields. Each key below is
        // read only when it is present.
        val checkCollectionResult = (request.responseHandler as GenericApiResponseParser<*>).result
                as HashMap<String, String>

        // The grace period dates are stored as longs only when parseDate returns non-null.
        // commit() writes synchronously on this background thread.
        if (checkCollectionResult.containsKey("GracePeriodEnd")) {
            val gracePeriod =
                MediaUtils.instance.parseDate(checkCollectionResult["GracePeriodEnd"])
            if (gracePeriod != null) {
                AppSettings.getInstance().preferences.edit()
                    .putLong("CGPE", gracePeriod.toLong())
                    .commit()
            }
        }

        if (checkCollectionResult.containsKey("ManualGracePeriodEnd")) {
            val manualGracePeriod =
                MediaUtils.instance.parseDate(checkCollectionResult["ManualGracePeriodEnd"])
            if (manualGracePeriod != null) {
                AppSettings.getInstance().preferences.edit()
                    .putLong("CMGPE", manualGracePeriod.toLong())
                    .commit()
            }
        }

        if (checkCollectionResult.containsKey("TraktConnected")) {
            // The comparison ignores case, so "true" and "TRUE" both count as connected. Any other
            // value stores false.
            val connected =
                StringUtils.equals("True", checkCollectionResult["TraktConnected"], true)
            AppSettings.getInstance().preferences.edit()
                .putBoolean("TraktConnected", connected)
                .commit()
        }

        if (checkCollectionResult.containsKey("TraktTokenRevoked")) {
            val revoked =
                StringUtils.equals("True", checkCollectionResult["TraktTokenRevoked"], true)
            AppSettings.getInstance().preferences.edit()
                .putBoolean("TraktTokenRevoked", revoked)
                .commit()
        }

        val manager = SyncManager.instance
        // This is null when the response has no SynchronizedDate.
        manager.lastMessage = checkCollectionResult["SynchronizedDate"]

        val zero = "0"
        // Empty or missing counts are skipped; a non-numeric count makes Integer.valueOf throw.
        // For example, TitleCount "3", no SeriesCount and MovieCount "2" give 5.
        var totalItems = 0
        if (!TextUtils.isEmpty(checkCollectionResult["TitleCount"])) {
            totalItems += Integer.valueOf(checkCollectionResult["TitleCount"] ?: zero).toInt()
        }
        if (!TextUtils.isEmpty(checkCollectionResult["SeriesCount"])) {
            totalItems += Integer.valueOf(checkCollectionResult["SeriesCount"] ?: zero).toInt()
        }
        if (!TextUtils.isEmpty(checkCollectionResult["MovieCount"])) {
            totalItems += Integer.valueOf(checkCollectionResult["MovieCount"] ?: zero).toInt()
        }

        // With no stored date, an empty server collection (total 0) saves the server date and
        // needs no full sync, while any items force a full sync. With a stored date, a
        // case-insensitive match only refreshes the timestamp; any difference forces a full sync.
        if (TextUtils.isEmpty(storedSyncDate)) {
            if (totalItems == 0) {
                manager.syncAllPreferences()
                AppSettings.getInstance().synchronizedDate =
                    checkCollectionResult["SynchronizedDate"]
                summary.isFullSync = false
            } else {
                summary.isFullSync = true
            }
        } else {
            val syncDateMatches =
                StringUtils.equals(storedSyncDate, checkCollectionResult["SynchronizedDate"], true)
            if (syncDateMatches) {
                AppSettings.getInstance().updateSynchronizedTimestamp()
                summary.isFullSync = false
            } else {
                summary.isFullSync = true
            }
        }
    }

    /**
     * Merges three database id lists into summary.changedIds without duplicates. Each list is used
     * only when the pair's second value is empty and the list is non-empty.
     */
    private fun collectPendingIds(summary: SyncManager.SyncSummary) {
        val missingActors = MovieDatabase.instance.getIdsWithoutActors()
        if (TextUtils.isEmpty(missingActors.second) && missingActors.first.size > 0) {
            for (id in missingActors.first) {
                if (!summary.changedIds.contains(id)) {
                    summary.changedIds.add(id)
                }
            }
            // The count is the full list size, including ids that an earlier step had already put
            // into changedIds.
            summary.addedCount = missingActors.first.size
        }
        val missingCovers = MovieDatabase.instance.getItemsWithoutCovers()
        if (TextUtils.isEmpty(missingCovers.second) && missingCovers.first.size > 0) {
            for (id in missingCovers.first) {
                if (!summary.changedIds.contains(id)) {
                    summary.changedIds.add(id)
                }
            }
            summary.removedCount = missingCovers.first.size
        }
        val incompleteMovies = MovieDatabase.instance.getIdsIncomplete()
        if (TextUtils.isEmpty(incompleteMovies.second) && incompleteMovies.first.size > 0) {
            for (id in incompleteMovies.first) {
                if (!summary.changedIds.contains(id)) {
                    summary.changedIds.add(id)
                }
            }
            summary.updatedCount = incompleteMovies.first.size
        }
    }

    /**
     * Fetches the server's element list, caches it on the manager, and compares each visible
     * element with its local row to collect the ids of changed items.
     */
    private fun checkElementsInCollection(summary: SyncManager.SyncSummary) {
        val request = ApiRequest(ServiceCommand.GetElementsInCollectionSimpleV2)
        request.get()

        if (request.hasError) {
            // This timestamp is what needsProfileCheck reads, so after it is written, later
            // first-launch runs skip this step for an hour.
            AppSettings.getInstance().preferences.edit()
                .putLong(
                    PreferenceKey.LAST_TIMESTAMP_PROFILES_SYNC_STATE_WAS_CHECKED.name,
                    System.currentTimeMillis()
                )
                .commit()

            val syncResult = (request.responseHandler as GenericApiResponseParser<*>).result
                    as CollectionsSyncResult
            val manager = SyncManager.instance
            manager.cachedCollection = syncResult.elements
            manager.lastMessage = syncResult.synchronizedDate

            // Only the filtered map is compared with local rows, while cachedCollection keeps the
            // unfiltered elements.
            val remoteFiltered = manager.filterVisibleCollection(syncResult.elements)

            // These columns hold exactly the fields that hasItemChanged compares, so a field added
            // to that comparison must also be added here.
            val columnsToRead = CollectionUtils.asList(arrayOf(
                ItemColumn.ID_ON_SERVER,
                ItemColumn.PERSONAL_DATA_CHANGED,
                ItemColumn.DATA_CHANGED,
                ItemColumn.TITLE,
                ItemColumn.SETTINGS_LANGUAGE,
                ItemColumn.SETTINGS_COUNTRY,
                ItemColumn.COUNTRY_DATA_CHANGED,
                ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED,
                ItemColumn.LANGUAGE_DATA_CHANGED,
                ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED,
                ItemColumn.LAST_EPISODE_ADDED,
                ItemColumn.LAST_EPISODE_PERSONAL_DATA_CHANGED,
                ItemColumn.COVERS_CHANGED,
                ItemColumn.ONLY_DISC_CONNECTED,
                ItemColumn.SEASONS_AND_EPISODES_INFO
            ))
            val typesToRead = CollectionUtils.asList(arrayOf(
                MediaType2.DISC,
                MediaType2.MOVIE,
                MediaType2.TV_SERIES
            ))
            val localMap = MovieDatabase.instance.loadItems(typesToRead, columnsToRead)

            // Server items with no local row are skipped by the continue, so they never reach
            // changedIds through this loop.
            for (serverItem in remoteFiltered.values) {
                val localItem = localMap[serverItem.idOnServer] ?: continue
                if (hasItemChanged(serverItem, localItem)) {
                    if (!summary.changedIds.contains(serverItem.idOnServer)) {
                        summary.changedIds.add(serverItem.idOnServer)
                    }
                }
            }
        } else {
            summary.errorDetail = request.getErrorMessage()
        }
    }

    /**
     * Appends the parsed SearchState results to summary.changedItems, or else stores the request's
     * error message in summary.summary.
     */
    private fun fetchMessages(summary: SyncManager.SyncSummary) {
        val request = ApiRequest(ServiceCommand.CheckMessages)
        request.get()
        if (request.hasError) {
            summary.changedItems.addAll(
                (request.responseHandler as GenericApiResponseParser<*>).result
                        as Collection<SearchState>
            )
        } else {
            summary.summary = request.getErrorMessage()
        }
    }

    /**
     * Compares the change markers of one item type field by field and returns true at the first
     * difference. Types other than DISC, MOVIE and TV_SERIES always return false. The casts assume
     * the server item has the same type as the local one; a mismatch throws ClassCastException.
     */
    private fun hasItemChanged(remote: BaseCollectionItem, local: BaseCollectionItem): Boolean {
        when (local.itemType) {
            MediaType2.DISC -> {
                val remoteDisc = remote as Disc
                val localDisc = local as Disc
                if (remoteDisc.timestamp != localDisc.timestamp) return true
                if (remoteDisc.people.personalDataChanged != localDisc.people.personalDataChanged) return true
                if (remoteDisc.coverInfo.mediaId != localDisc.coverInfo.mediaId) {
                    // a local value of Long.MIN_VALUE does not count as a change
                    val localVal = localDisc.coverInfo.mediaId
                    if (localVal == null || localVal != Long.MIN_VALUE) {
                        return true
                    }
                }
            }
            MediaType2.MOVIE -> {
                val remoteMovie = remote as MovieItem
                val localMovie = local as MovieItem
                if (remoteMovie.settingsLanguage != localMovie.settingsLanguage) return true
                if (remoteMovie.settingsCountry != localMovie.settingsCountry) return true
                if (remoteMovie.timestamp != localMovie.timestamp) return true
                if (remoteMovie.languageDataChanged != localMovie.languageDataChanged) return true
                if (remoteMovie.languageEnglishDataChanged != localMovie.languageEnglishDataChanged) return true
                if (remoteMovie.countryDataChanged != localMovie.countryDataChanged) return true
                if (remoteMovie.countryNeutralDataChanged != localMovie.countryNeutralDataChanged) return true
                if (remoteMovie.people.personalDataChanged != localMovie.people.personalDataChanged) return true
                if (remoteMovie.people.onlyDiscConnected != localMovie.people.onlyDiscConnected) return true
            }
            MediaType2.TV_SERIES -> {
                val remoteTv = remote as TvSeries
                val localTv = local as TvSeries
                if (remoteTv.settingsLanguage != localTv.settingsLanguage) return true
                if (remoteTv.settingsCountry != localTv.settingsCountry) return true
                if (remoteTv.timestamp != localTv.timestamp) return true
                if (remoteTv.languageDataChanged != localTv.languageDataChanged) return true
                if (remoteTv.languageEnglishDataChanged != localTv.languageEnglishDataChanged) return true
                if (remoteTv.countryDataChanged != localTv.countryDataChanged) return true
                if (remoteTv.neutralCountryDataChanged != localTv.neutralCountryDataChanged) return true
                if (remoteTv.people.lastEpisodeAdded != localTv.people.lastEpisodeAdded) return true
                if (remoteTv.people.lastEpisodePersonalDataChanged != localTv.people.lastEpisodePersonalDataChanged) return true
                if (remoteTv.people.personalDataChanged != localTv.people.personalDataChanged) return true
                if (remoteTv.people.onlyDiscConnected != localTv.people.onlyDiscConnected) return true
            }
            else -> {}
        }
        return false
    }

    /**
     * Runs the sync steps in order on the background thread, reporting progress as step counts out
     * of 3, and publishes one summary per request unless a stop ends it early.
     */
    protected fun runSync(vararg paramArgs: Unit) {
        val manager = SyncManager.instance
        manager.notifyRequestStarted(this.params)
        manager.status = SyncManager.SyncStatus.CHECKING_SYNC_STATE
        manager.notifyCountsChanged(1, 3)

        val summary = SyncManager.SyncSummary()

        // Messages are fetched only on first app launch, before the first stop check.
        if (this.params.type == SyncManager.SyncTrigger.FIRST_APP_LAUNCH) {
            fetchMessages(summary)
        }

        // A stop seen here throws away everything gathered so far, and finishWithIdle reports an
        // empty cancelled summary instead.
        if (manager.isStopped) {
            finishWithIdle()
            return
        }

        manager.notifyCountsChanged(2, 3)

        // First launch compares elements only when needsProfileCheck allows it, while a user click
        // always compares them. Both triggers then collect pending ids, and any other trigger
        // skips this step entirely.
        if (this.params.type == SyncManager.SyncTrigger.FIRST_APP_LAUNCH) {
            if (needsProfileCheck()) {
                checkElementsInCollection(summary)
            }
            collectPendingIds(summary)
        } else if (this.params.type == SyncManager.SyncTrigger.USER_CLICKED) {
            checkElementsInCollection(summary)
            collectPendingIds(summary)
        }

        if (manager.isStopped) {
            finishWithIdle()
            return
        }

        manager.notifyCountsChanged(3, 3)
        // The date check runs for every trigger that was not stopped, and it is the only step that
        // sets isFullSync.
        checkSyncDate(summary)

        val prefs = AppSettings.getInstance().preferences
        // Once the first check has been performed, a stored disc-fix flag (true when unset) marks
        // the summary as needing a refresh. Before that, the flag is cleared to false.
        if (prefs.getBoolean(
                PreferenceKey.FIRST_CHECK_SYNC_PERFORMED.name,
                SettingsDefaults.debugMode
            )
        ) {
            val needsDiscFix = prefs.getBoolean(
                SyncManager.DiscDuplicationFix.NEED_TO_FIX_ONLY_ON_DISC_ITEM_DUPLICATION.name,
                true
            )
            if (needsDiscFix) {
                summary.isNeedsRefresh = true
            }
        } else {
            prefs.edit()
                .putBoolean(
                    SyncManager.DiscDuplicationFix.NEED_TO_FIX_ONLY_ON_DISC_ITEM_DUPLICATION.name,
                    false
                )
                .commit()
        }

        if (summary.isFullSync) {
            // keep the stored sync date across syncAllPreferences()
            val storedSyncDate = AppSettings.getInstance().preferences
                .getString("synchronized_date", "")
            manager.syncAllPreferences()
            AppSettings.getInstance().preferences.edit()
                .putString("synchronized_date", storedSyncDate)
                .commit()
        } else {
            manager.syncAllPreferences()
        }

        // The summary and request are stored on the manager, and the state is reset to idle,
        // before listeners are notified, so they see a finished sync.
        manager.currentResult = summary
        manager.currentRequest = this.params
        manager.status = SyncManager.SyncStatus.IDLE
        manager.collectionTask = null
        manager.clearStopped()
        manager.notifyCollectionResult(summary, this.params)
        // The check found the collection changed online: the synchronization itself follows.
        if (summary.isFullSync && TextUtils.isEmpty(summary.message)) {
            manager.startPreferencesSync(SyncManager.SyncNotice())
        }
    }

    /**
     * AsyncTask calls this on a worker thread, and all of runSync, including its blocking network
     * calls and synchronous preference commits, runs there.
     */
    public override fun doInBackground(vararg params2: Unit) {
        runSync(*params2)
        return Unit
    }

}
