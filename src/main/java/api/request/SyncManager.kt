/*
 * Coordinates background synchronization with the collection service from one shared object. Start
 * methods launch sync tasks on the thread pool only when the shared status is IDLE (or
 * ADDING_ITEMS for additions); otherwise they tell every listener the manager is busy. Progress
 * and results flow back through the notify methods, which call each weakly held SyncListener and
 * prune listeners that have been garbage collected. Two id lists, each guarded by its own lock,
 * record items being added or deleted, and a stop flag lets running work be cancelled
 * cooperatively. The rest of the object uses ApiRequest to compare and push cross-platform
 * preferences, builds the settings and favorites XML it posts, downloads cover and backdrop images
 * with retries and mapped errors, and trims a server collection to the free-item limit.
 */
package api.request

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Build
import android.os.StatFs
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Xml
import app.core.AppSettings
import app.core.MediaUtils as DateParser
import app.core.DownloadResult
import app.core.LocalizedStrings
import app.database.MovieDatabase
import app.database.StorageManager
import app.filter.FilterManager
import app.groups.GroupConfigManager
import app.license.LicenseManager
import app.model.MovieInfo as Backdrop
import app.model.BaseCollectionItem
import app.model.Country
import app.model.CoverInfo
import app.model.ItemColumn as DataField
import app.model.Disc
import app.model.Language
import app.model.MediaGroup
import app.model.MediaType2 as MediaType
import app.model.MovieItem
import app.model.PersonalData
import app.model.Poster
import app.model.SyncItem as ServiceSetting
import app.model.SortField
import app.model.SortOrder
import app.persons.PersonListFragment
import app.settings.PersonalizationSettingsFragment.PersonalizationType
import app.settings.PreferenceKey
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.sync.SyncTask as AddItemsTask
import app.sync.ClearCollectionTask
import app.sync.CollectionSyncTask
import app.sync.ResetCollectionNumbersTask as ItemIdsSyncTask
import app.sync.PersonalDataSyncTask
import app.sync.PreferencesSyncTask
import app.sync.ProfileSyncTask
import app.sync.RemoveItemsTask as SelectionSyncTask
import app.xml.ApiMessage
import app.xml.GenericApiResponseParser
import app.xml.SearchState
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.net.URL
import java.net.UnknownHostException
import java.util.Random

/** Coordinates synchronization with the service, listener notifications and file downloads. */
object SyncManager {

    /** The `instance` form callers use; SyncManager.x() reaches the same object. */
    @JvmField
    val instance: SyncManager = this

    /**
     * Lets Java callers write SyncManager.getInstance(); it returns the same object as the
     * instance field, so both forms share all the state below.
     */
    @JvmStatic
    fun getInstance(): SyncManager = this

    /**
     * Nothing in this object reads or assigns these four public fields, and they have no lock, so
     * any thread may change them at any time.
     */
    var cachedCollection: HashMap<String, BaseCollectionItem>? = null
    var lastMessage: String? = null
    var currentRequest: SyncRequest? = null
    var currentResult: SyncSummary? = null

    /** Current synchronization state. */
    var status: SyncStatus = SyncStatus.IDLE

    /**
     * Each of these six fields holds the task launched by its start method. While a field is
     * non-null, that start method launches nothing new, so it must be set back to null before a
     * task of the same kind can run again.
     */
    var preferencesTask: PreferencesSyncTask? = null
    var collectionTask: CollectionSyncTask? = null
    var profilesTask: ProfileSyncTask? = null
    var itemsSyncTask: ClearCollectionTask? = null
    var personalDataTask: PersonalDataSyncTask? = null
    var addItemsTask: AddItemsTask? = null

    /**
     * Indicates whether the current synchronization attempt should be aborted.
     */
    private var stopped = false

    /**
     * Listeners are held weakly, so registering does not keep a listener alive. Entries whose
     * referent has been collected are removed lazily by the next notify loop, not by addListener
     * or removeListener.
     */
    private val listeners = ArrayList<WeakReference<SyncListener>>()
    /**
     * Threshold for downloadBackdrop: when the backdrops folder holds more than this many files,
     * one random file is deleted before the download. With 301 files, one is deleted and the
     * download brings it back to 301; with 300, nothing is deleted and the download makes 301.
     */
    private const val maxCachedFiles = 300
    /**
     * Ids of items currently being added. Every read and write of the contents locks on the list
     * itself, so a reader holding that lock sees the whole old set or the whole new set.
     */
    private val pendingItemIds = ArrayList<String>()
    /**
     * Ids of items being deleted. This list is locked the same way as pendingItemIds but on its
     * own monitor, so the two lists never block each other.
     */
    private val deletingItemIds = ArrayList<String>()

    /**
     * Any status other than IDLE counts as busy. Nothing in this object assigns status, so
     * whatever sets it away from IDLE must set it back before new starts are accepted.
     */
    val isBusy: Boolean
        get() = status != SyncStatus.IDLE

    val isStopped: Boolean
        get() = stopped

    fun clearStopped() {
        stopped = false
    }

    /**
     * Delivers a finished-operation result to every live listener. Like every notify method here,
     * it walks the list from the end so that removeAt(i) on a collected entry only shifts entries
     * already visited. For [A, collected, B] it calls B at i=2, removes the middle entry at i=1,
     * calls A at i=0 and leaves [A, B]. Listeners therefore hear events in reverse order of
     * registration.
     */
    fun notifyOperationFinished(result: SyncFailure, params: SyncItemRequest) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onOperationFinished(result, params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Refuses to start while any sync is running and reports that through onBusy. When idle, it
     * starts a ProfileSyncTask on the shared thread pool, so the task is not queued behind serial
     * AsyncTask work. If profilesTask is still set from an earlier start, it does nothing and
     * sends no notice.
     */
    fun startProfileSync(params: ProfilesSyncParams) {
        if (isBusy) {
            notifyBusy()
        } else {
            if (profilesTask == null) {
                profilesTask = ProfileSyncTask(params)
                profilesTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * While the pending list is empty, the answer comes from the database's pending-add record.
     * Once the list holds ids, only membership in the list counts, so an id the database still
     * marks as pending returns false if it is missing from a non-empty list.
     */
    fun isItemSyncing(itemId: String): Boolean {
        if (pendingItemIds.isEmpty()) {
            return MovieDatabase.isPendingAdd(itemId)
        } else {
            synchronized(pendingItemIds) {
                val contains = pendingItemIds.contains(itemId)
                return contains
            }
        }
    }

    /**
     * Checks membership under the deleting list's lock, so it never sees setDeletingItemIds
     * halfway through a replace.
     */
    fun isItemDeleting(itemId: String): Boolean {
        synchronized(deletingItemIds) {
            return deletingItemIds.contains(itemId)
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry, so an id set twice needs two
     * calls before isItemDeleting turns false.
     */
    fun removeDeletingItem(itemId: String) {
        synchronized(deletingItemIds) {
            deletingItemIds.remove(itemId)
        }
    }

    fun clearPendingItemIds() {
        synchronized(pendingItemIds) {
            pendingItemIds.clear()
        }
    }

    /**
     * Clears and refills inside one synchronized block. addAll copies the caller's elements, so
     * later changes to the caller's list have no effect here.
     */
    fun setPendingItemIds(itemIds: ArrayList<String>) {
        synchronized(pendingItemIds) {
            pendingItemIds.clear()
            pendingItemIds.addAll(itemIds)
        }
    }

    /**
     * Same replace-under-lock rule as setPendingItemIds, applied to the deleting list.
     */
    fun setDeletingItemIds(itemIds: ArrayList<String>) {
        synchronized(deletingItemIds) {
            deletingItemIds.clear()
            deletingItemIds.addAll(itemIds)
        }
    }

    /**
     * True only for a status that is neither IDLE nor the excepted one. With status ADDING_ITEMS,
     * isBusyExcept(ADDING_ITEMS) is false while isBusyExcept(DELETING_ITEMS) is true.
     */
    fun isBusyExcept(exceptStatus: SyncStatus): Boolean = status != SyncStatus.IDLE && status != exceptStatus

    /**
     * Passes the same params object to every listener, so a listener that changes p.itemIds
     * changes what later listeners in the loop see.
     */
    fun notifyIdsChanged(p: ItemIdsParams) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onIdsChanged(p)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Reports the outcome of an id-based operation. SyncMessageInfo exposes only its message,
     * because its success flag is private.
     */
    fun notifyItemsResult(result: SyncMessageInfo, params: ItemIdsParams) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onItemsResult(result, params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Passes the counts through unchanged. Nothing checks that progress does not exceed total or
     * that total is non-zero, so a listener that computes a percentage must handle a total of 0
     * itself.
     */
    fun notifyItemsCounted(progress: Int, total: Int) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onItemsCounted(progress, total)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Reports a finished collection sync with its summary and the originating request. The summary
     * object is shared across listeners, not copied per listener.
     */
    fun notifyCollectionResult(result: SyncSummary, params: SyncRequest) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onCollectionResult(result, params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Reports the result of a selection-based operation together with the selection it ran on.
     * SyncErrorInfo makes only its message readable.
     */
    fun notifyItemResult(result: SyncErrorInfo, p: ItemSelection) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onItemResult(result, p)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Forwards a status result with the notice it belongs to; both objects are passed as they are.
     */
    fun notifyStatusResult(result: SyncMessage, p: SyncNotice) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onStatusResult(result, p)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Per-item counts for onItemSynced, with the same unchecked progress and total pair as
     * notifyItemsCounted.
     */
    fun notifyItemSynced(progress: Int, total: Int) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onItemSynced(progress, total)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Adds a SyncStage to the counts, so a listener can tell which phase they belong to, such as
     * PREFERENCES versus COLLECTION.
     */
    fun notifyStageProgress(stage: SyncStage, progress: Int, total: Int) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onStageProgress(stage, progress, total)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * SyncBasicParams has no members, so onItemsLoaded tells listeners only that the event
     * happened.
     */
    fun notifyItemsLoaded(params: SyncBasicParams) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onItemsLoaded(params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * A listener registered during this loop is appended beyond the current index, so it is not
     * called for this event.
     */
    fun notifyDetailUpdated(params: SyncNotice) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onDetailUpdated(params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Only sets the flag. Running tasks must poll isStopped to react. The flag stays set until
     * clearStopped is called.
     */
    fun stopAllSync() {
        // The flag is set before listeners run, so a listener that checks isStopped inside
        // onStopped already sees true.
        stopped = true
        // Notify listeners so they can update their UI
        notifyStopped()
    }

    /**
     * Reports detail results; SyncDetail carries only a message.
     */
    fun notifyDetailResult(result: SyncDetail, params: SyncBasicParams) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onDetailResult(result, params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Counts for item additions, handed to onItemsAdded without range checks.
     */
    fun notifyItemsAdded(progress: Int, total: Int) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onItemsAdded(progress, total)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Passes the selection object itself, so isSelectAll and items are the same instance the
     * caller holds.
     */
    fun notifySelectionChanged(p: ItemSelection) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onSelectionChanged(p)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * General counts for onProgress; the values are not clamped or validated.
     */
    fun notifyProgress(progress: Int, total: Int) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onProgress(progress, total)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Delivers a SyncNotice. Its message and data are always null, so listeners can rely only on
     * isSilent.
     */
    fun notifyNotice(p: SyncNotice) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onNotice(p)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Announces a request as it stands, including its trigger type and its optional message and
     * data.
     */
    fun notifyRequestStarted(params: SyncRequest) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onRequestStarted(params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Reports the outcome of a personal-data change with the request it answers. SyncFinished
     * carries a success flag and a message.
     */
    fun notifyDataSynced(result: SyncFinished, params: SyncDataRequest) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onDataSynced(result, params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Announces a personal-data request. Listeners receive the request object itself, including
     * its isCancelled and overwrite flags.
     */
    fun notifyDataRequested(params: SyncDataRequest) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onDataRequested(params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Counts for onCountsChanged, with the same unchecked pair as the other progress events.
     */
    fun notifyCountsChanged(progress: Int, total: Int) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onCountsChanged(progress, total)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Reports the outcome of a profile sync. ProfileUpdate tells whether it succeeded, gives a
     * message and says whether profiles were updated.
     */
    fun notifyProfilesResult(result: ProfileUpdate, params: ProfilesSyncParams) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onProfilesResult(result, params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * ProfilesSyncParams has no members, so this only signals that profiles changed.
     */
    fun notifyProfilesChanged(p: ProfilesSyncParams) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onProfilesChanged(p)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Uses the same request type, SyncItemRequest, as notifyOperationFinished; itemId may be null.
     */
    fun notifyPreparing(params: SyncItemRequest) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onPreparing(params)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Routes to onMessage2. message may be null and is forwarded as it is.
     */
    fun notifyMessage(message: String?, progress: Int, total: Int) {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onMessage2(message, progress, total)
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Ignores null and refuses duplicates by comparing each live referent with ==, which calls the
     * listener's equals. Collected entries are skipped here but not removed, so the list can still
     * hold dead references after this call.
     */
    fun addListener(listener: SyncListener?) {
        if (listener == null) {
            return
        }
        var i = listeners.size - 1
        while (i >= 0) {
            val l = listeners[i].get()
            if (l == listener) {
                return
            }
            i--
        }
        listeners.add(WeakReference(listener))
    }

    /**
     * Removes at most one entry per call: the first, scanning from the end, that is the listener.
     */
    fun removeListener(listener: SyncListener?) {
        if (listener == null) {
            return
        }
        var found: WeakReference<SyncListener>? = null
        var i = listeners.size - 1
        while (i >= 0) {
            val l = listeners[i].get()
            if (l == listener) {
                found = listeners[i]
                break
            }
            i--
        }
        if (found != null) {
            // remove compares WeakReference objects by identity, so exactly the entry found above
            // is removed.
            listeners.remove(found)
        }
    }

    /**
     * Every callback has an empty default body, so a listener overrides only the events it needs.
     * Each callback is invoked from this object by the notify method of matching name; onMessage2
     * is invoked by notifyMessage.
     */
    interface SyncListener {
        fun onOperationFinished(result: SyncFailure, params: SyncItemRequest) {}

        fun onCollectionResult(result: SyncSummary, params: SyncRequest) {}

        fun onProgress(progress: Int, total: Int) {}

        fun onIdsChanged(p: ItemIdsParams) {}

        fun onRequestStarted(p: SyncRequest) {}

        fun onCountsChanged(progress: Int, total: Int) {}

        fun onProfilesChanged(p: ProfilesSyncParams) {}

        fun onItemSynced(progress: Int, total: Int) {}

        fun onItemsLoaded(params: SyncBasicParams) {}

        fun onDetailResult(result: SyncDetail, params: SyncBasicParams) {}

        fun onDetailUpdated(params: SyncNotice) {}

        fun onItemsAdded(progress: Int, total: Int) {}

        fun onStatusResult(result: SyncMessage, p: SyncNotice) {}

        fun onItemResult(result: SyncErrorInfo, p: ItemSelection) {}

        fun onSelectionChanged(p: ItemSelection) {}

        fun onItemsResult(result: SyncMessageInfo, p: ItemIdsParams) {}

        fun onNotice(p: SyncNotice) {}

        fun onStageProgress(stage: SyncStage, progress: Int, total: Int) {}

        fun onProfilesResult(result: ProfileUpdate, params: ProfilesSyncParams) {}

        fun onDataSynced(result: SyncFinished, params: SyncDataRequest) {}

        fun onDataRequested(p: SyncDataRequest) {}

        fun onItemsCounted(progress: Int, total: Int) {}

        fun onBusy() {}

        fun onPreparing(params: SyncItemRequest) {}

        fun onMessage2(message: String?, progress: Int, total: Int) {}

        fun onStopped() {}
    }

    /**
     * Same busy rule as startProfileSync. When busy, every listener gets one onBusy and no task
     * starts. When idle with preferencesTask still set, nothing happens and no notice is sent.
     */
    fun startPreferencesSync(params: SyncNotice) {
        if (isBusy) {
            notifyBusy()
        } else {
            if (preferencesTask == null) {
                preferencesTask = PreferencesSyncTask(params)
                preferencesTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Starts the collection sync only when idle and no collectionTask is held. The request is
     * handed to the task, so its trigger type, message and data go with it.
     */
    fun startCollectionSync(params: SyncRequest) {
        if (isBusy) {
            notifyBusy()
        } else {
            if (collectionTask == null) {
                collectionTask = CollectionSyncTask(params)
                collectionTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Same idle-and-null rule as the other guarded starts, applied to personalDataTask.
     */
    fun startPersonalDataUpdate(params: SyncDataRequest) {
        if (isBusy) {
            notifyBusy()
        } else {
            if (personalDataTask == null) {
                personalDataTask = PersonalDataSyncTask(params)
                personalDataTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Unlike the guarded starts, no task field is kept, so each call made while idle starts a new
     * task. Nothing here changes status, so two quick calls both pass the isBusy check and launch
     * two tasks.
     */
    fun startSelectionSync(params: ItemSelection) {
        if (isBusy) {
            notifyBusy()
            return
        }
        SelectionSyncTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Same pattern as startSelectionSync: a new task object per call while idle, with no field
     * that blocks repeats.
     */
    fun startDeleteItems(params: ItemIdsParams) {
        if (isBusy) {
            notifyBusy()
            return
        }
        ItemIdsSyncTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * stopAllSync calls this after setting the flag. Calling it directly notifies listeners
     * without setting the flag.
     */
    fun notifyStopped() {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onStopped()
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /**
     * Accepts a request while the status is IDLE or ADDING_ITEMS. While addItemsTask is still set,
     * the request is dropped without any onBusy call, so the caller gets no signal that it was
     * ignored.
     */
    fun startAddingItems(request: SyncItemRequest) {
        if (isBusyExcept(SyncStatus.ADDING_ITEMS)) {
            notifyBusy()
        } else {
            if (addItemsTask == null) {
                addItemsTask = AddItemsTask(request)
                addItemsTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * Starts the ClearCollectionTask held in itemsSyncTask under the usual idle-and-null rule.
     */
    fun startItemsSync(params: SyncBasicParams) {
        if (isBusy) {
            notifyBusy()
        } else {
            if (itemsSyncTask == null) {
                itemsSyncTask = ClearCollectionTask(params)
                itemsSyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * onBusy carries no detail, so listeners cannot tell which start was refused.
     */
    fun notifyBusy() {
        run {
            var i = listeners.size - 1
            while (i >= 0) {
                val l = listeners[i].get()
                if (l != null) {
                    l.onBusy()
                } else {
                    listeners.removeAt(i)
                }
                i--
            }
        }
    }

    /** Wi-Fi, or UMTS mobile data when allowed. */
    fun isDownloadAllowed(context: Context?, allowUmts: Boolean): Boolean {
        // A null context or no active network gives false. Wi-Fi is always allowed. Mobile data
        // counts only when allowUmts is true and the subtype is exactly UMTS, so a mobile
        // connection that reports LTE returns false even with allowUmts set.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo
        if (info != null) {
            val type = info.type
            val subtype = info.subtype
            if (type == ConnectivityManager.TYPE_WIFI) {
                return true
            }
            if (allowUmts && type == ConnectivityManager.TYPE_MOBILE && subtype == TelephonyManager.NETWORK_TYPE_UMTS) {
                return true
            }
        }
        return false
    }

    /**
     * From API 23, the active network must list Wi-Fi, cellular, Ethernet or Bluetooth among its
     * transports, and a missing network or capabilities object gives false. Older versions fall
     * back to NetworkInfo.isConnected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= 23) {
            val activeNetwork = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        }
        val activeNetworkInfo = manager.activeNetworkInfo ?: return false
        return activeNetworkInfo.isConnected
    }

    /**
     * Wi-Fi only. On API 23 and later it is judged by transport; below that, by a connected active
     * network of TYPE_WIFI. A missing network or capabilities object gives false.
     */
    fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= 23) {
            val activeNetwork = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }
        val activeNetworkInfo = manager.activeNetworkInfo ?: return false
        return activeNetworkInfo.isConnected && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * StatFs.getFreeBytes needs API 18, hence the annotation. The threshold is 10 × 1024 × 1024 =
     * 10,485,760 bytes, and free space at or below it counts as full. Any exception, such as
     * StatFs failing on the path, leaves the answer true, so downloadFile then reports a storage
     * issue rather than storage full.
     */
    @TargetApi(18)
    private fun hasFreeSpace(path: String): Boolean {
        var hasSpace = true
        try {
            val file = File(path)
            if (StatFs(file.path).freeBytes <= 10L * 1024 * 1024) {
                hasSpace = false
            }
        } catch (e: Exception) {
        }
        return hasSpace
    }

    /**
     * Makes up to attempts tries and returns on the first that completes; otherwise it returns the
     * error of the last try. With attempts of 0 or less the loop never runs and UNDEFINED is
     * returned. Each try creates missing parent folders and the file, buffers the whole response
     * in memory, and writes the file only at end of stream.
     */
    private fun downloadFile(url: String, filePath: String, attempts: Int): DownloadResult {
        var result = DownloadResult.UNDEFINED
        for (attempt in 1..attempts) {
            try {
                val fileUrl = URL(url)
                val slashIndex = filePath.lastIndexOf('/')
                // A path with no slash yields an empty folder path, so no directory is created for
                // it.
                val folderPath = if (slashIndex >= 0) filePath.substring(0, slashIndex) else ""
                val folder = File(folderPath)
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                val file = File(filePath)
                if (!file.exists()) {
                    file.createNewFile()
                }
                val input = BufferedInputStream(fileUrl.openConnection().getInputStream(), 8192)
                val buffer = ByteArrayOutputStream()
                val bytes = ByteArray(1024)
                while (true) {
                    val read = input.read(bytes, 0, 1024)
                    if (read == -1) {
                        // The file is written only after the whole body has arrived, so a read
                        // that fails midway leaves any existing content untouched. A newly created
                        // file stays empty in that case.
                        val output = FileOutputStream(file)
                        output.write(buffer.toByteArray())
                        output.close()
                        return DownloadResult.EVERYTHING_IS_FINE
                    }
                    buffer.write(bytes, 0, read)
                }
            } catch (e: FileNotFoundException) {
                // Catch order matters: FileNotFoundException and UnknownHostException are both
                // IOException subclasses, so they must be caught before the general IOException
                // clause or they would be mapped to a storage result.
                result = DownloadResult.ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND
            } catch (e: UnknownHostException) {
                result = DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED
            } catch (e: IOException) {
                // Any other IOException, including a network read failure, is classified by free
                // space. More than 10 MiB free gives STORAGE_ISSUE; 10 MiB or less gives
                // STORAGE_FULL.
                result = if (hasFreeSpace(filePath)) DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_ISSUE
                else DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_FULL
            } catch (e: Exception) {
                // Non-IO exceptions, such as a runtime exception from opening the connection, are
                // reported as connection failures.
                result = DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED
            }
        }
        return result
    }

    /** @return error message if the file could not be downloaded in three attempts */
    fun downloadImageFile(url: String?, filePath: String?): String? {
        // A null or empty url or path returns null without trying, which is the same value a
        // successful download returns, so callers cannot tell a skipped download from a finished
        // one. Each of up to three tries works like downloadFile but reads in 50-byte chunks. The
        // error returned is the last exception's message, which can itself be null.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filePath)) {
            var errorMessage: String? = null
            var attempt = 0
            while (attempt < 3) {
                attempt++
                try {
                    val path = filePath!!
                    val slashIndex = path.lastIndexOf('/')
                    val folderPath = if (slashIndex >= 0) path.substring(0, slashIndex) else ""
                    val folder = File(folderPath)
                    if (!folder.exists()) {
                        folder.mkdirs()
                    }
                    val file = File(path)
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    val input = BufferedInputStream(URL(url!!).openConnection().getInputStream(), 8192)
                    val buffer = ByteArrayOutputStream()
                    val bytes = ByteArray(50)
                    while (true) {
                        val read = input.read(bytes, 0, 50)
                        if (read == -1) {
                            break
                        }
                        buffer.write(bytes, 0, read)
                    }
                    val output = FileOutputStream(file)
                    output.write(buffer.toByteArray())
                    output.close()
                    return null
                } catch (e: Exception) {
                    errorMessage = e.message
                }
            }
            return errorMessage
        }
        return null
    }

    /**
     * Checks four preference types on the service in a fixed order (filters, groups, settings,
     * favorites), each with returncontent False. It moves to the next type only if the previous
     * request succeeded, and it returns the errorMessage of the first request that failed. In the
     * branches that push settings or favorites it returns the result of that push; otherwise it
     * returns null.
     */
    fun syncAllPreferences(): String? {
        val r = ApiRequest(ServiceCommand.CheckPreferences)
        r.addParam("type", ServiceSetting.SyncType.CrossPlatformFiltersV1.name)
        r.addParam("returncontent", "False")
        r.get()
        if (r.isSuccessful()) {
            // The cast assumes the parser for CheckPreferences yields a list of ServiceSetting; a
            // parser of another result type would throw ClassCastException here.
            val p = r.responseHandler as GenericApiResponseParser<ArrayList<ServiceSetting>>
            val filters = p.result
            // Only the first entry of the matching type is considered. Filters are resynced when
            // the server timestamp differs from the stored change date in either direction, or
            // whenever custom filters exist locally. The stored date reads as -1 when none has
            // been saved.
            for (customFilters in filters) {
                if (customFilters.type == ServiceSetting.SyncType.CrossPlatformFiltersV1) {
                    val changeDate = AppSettings.getInstance()
                        .preferences
                        .getLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name, -1)
                    if (customFilters.timestamp != changeDate || FilterManager.hasCustomFilters()) {
                        FilterManager.syncCrossPlatformFilters()
                    }
                    break
                }
            }
            val r2 = ApiRequest(ServiceCommand.CheckPreferences)
            r2.addParam("type", ServiceSetting.SyncType.CrossPlatformGroupsV1.name)
            r2.addParam("returncontent", "False")
            r2.get()
            if (r2.isSuccessful()) {
                val p2 =
                    r2.responseHandler as GenericApiResponseParser<ArrayList<ServiceSetting>>
                val s2 = p2.result
                for (groups in s2) {
                    if (groups.type == ServiceSetting.SyncType.CrossPlatformGroupsV1) {
                        val changeDate = AppSettings.getInstance()
                            .preferences
                            .getLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformGroupsV1_CHANGED_DATE.name, -1)
                        // Groups use the same differs-from rule, without the custom-filter
                        // condition.
                        if (groups.timestamp != changeDate) {
                            GroupConfigManager.fetchRemoteConfig()
                        }
                        break
                    }
                }
                val r3 = ApiRequest(ServiceCommand.CheckPreferences)
                r3.addParam("type", ServiceSetting.SyncType.CrossPlatformSettingsV1.name)
                r3.addParam("returncontent", "False")
                r3.get()
                if (r3.isSuccessful()) {
                    val p3 =
                        r3.responseHandler as GenericApiResponseParser<ArrayList<ServiceSetting>>
                    val s3 = p3.result
                    // An empty settings list from the service leads straight to pushing local
                    // settings, and that result ends the method, so favorites are not checked in
                    // that case.
                    if (s3.size > 0) {
                        for (settings in s3) {
                            if (settings.type == ServiceSetting.SyncType.CrossPlatformSettingsV1) {
                                val changeDate = AppSettings.getInstance()
                                    .preferences
                                    .getLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, -1)
                                // Settings are pushed only when the stored local change date is
                                // strictly later than the server's. With 5000 stored and 4000 on
                                // the server, syncSettings runs and its result is returned at
                                // once, skipping favorites. A stored -1 is never later than a
                                // server timestamp of -1 or more, and when the server copy is
                                // newer, nothing in this method downloads it.
                                if (changeDate > settings.timestamp) {
                                    return syncSettings()
                                }
                                break
                            }
                        }
                        // Receive favorites
                        val r4 = ApiRequest(ServiceCommand.CheckPreferences)
                        r4.addParam("type", ServiceSetting.SyncType.CrossPlatformFavoritesV1.name)
                        r4.addParam("returncontent", "False")
                        r4.get()
                        if (r4.isSuccessful()) {
                            val p4 =
                                r4.responseHandler as GenericApiResponseParser<ArrayList<ServiceSetting>>
                            val s4 = p4.result
                            if (s4.size > 0) {
                                for (settings in s4) {
                                    if (settings.type == ServiceSetting.SyncType.CrossPlatformFavoritesV1) {
                                        val changeDate = AppSettings.getInstance()
                                            .preferences
                                            .getLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name, -1)
                                        // Favorites use the same strictly-later rule, but the
                                        // syncFavorites result is dropped and the method still
                                        // returns null.
                                        if (changeDate > settings.timestamp) {
                                            syncFavorites()
                                        }
                                        break
                                    }
                                }
                            } else {
                                // An empty favorites list pushes local favorites and returns that
                                // result.
                                return syncFavorites()
                            }
                        } else {
                            return r4.errorMessage
                        }
                    } else {
                        return syncSettings()
                    }
                } else {
                    return r3.errorMessage
                }
            } else {
                return r2.errorMessage
            }
        } else {
            return r.errorMessage
        }
        return null
    }

    /**
     * Posts the XML from createSettingsXml, which is an empty string if building it threw. On
     * success it stores the returned SynchronizedDate and the parsed Changed date under the
     * settings change-date key, the value syncAllPreferences compares against next time. If
     * parseDate returns null for Changed, the !! throws.
     */
    private fun syncSettings(): String? {
        val settingsXml = createSettingsXml()
        val request = ApiRequest(ServiceCommand.PostSetPreference)
        request.addParam("type", ServiceSetting.SyncType.CrossPlatformSettingsV1.name)
        request.post(settingsXml)
        if (request.isSuccessful()) {
            val response = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            val result = response.result
            if (result.containsKey("SynchronizedDate")) {
                AppSettings.getInstance().setSynchronizedDate(result["SynchronizedDate"])
            }
            if (result.containsKey("Changed")) {
                val changed = DateParser.parseDate(result["Changed"])!!
                AppSettings.getInstance().preferences.edit()
                    .putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformSettingsV1_CHANGED_DATE.name, changed)
                    .commit()
            }
            return null
        }
        return request.errorMessage
    }

    /**
     * Posts the favorite groups from MovieDatabase.checkedItems and records the dates the same way
     * as syncSettings, under the favorites change-date key. It returns the request's error message
     * on failure and null on success.
     */
    fun syncFavorites(): String? {
        val favoritesXml = createFavoritesXml(MovieDatabase.checkedItems)
        val request = ApiRequest(ServiceCommand.PostSetPreference)
        request.addParam("type", ServiceSetting.SyncType.CrossPlatformFavoritesV1.name)
        request.post(favoritesXml)
        if (request.isSuccessful()) {
            val response = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            val result = response.result
            if (result.containsKey("SynchronizedDate")) {
                AppSettings.getInstance().setSynchronizedDate(result["SynchronizedDate"])
            }
            if (result.containsKey("Changed")) {
                val changed = DateParser.parseDate(result["Changed"])!!
                AppSettings.getInstance().preferences.edit()
                    ?.putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFavoritesV1_CHANGED_DATE.name, changed)
                    ?.commit()
            }
            return null
        }
        return request.errorMessage
    }

    /**
     * Builds the Data/Settings XML document for CrossPlatformSettingsV1 from local settings and
     * preferences, in the fixed tag order below. Booleans are written as the strings True and
     * False. Any exception while building, including an unknown enum name read from settings, is
     * swallowed and an empty string is returned instead of partial XML.
     */
    fun createSettingsXml(): String {
        val serializer = Xml.newSerializer()
        val writer = StringWriter()
        try {
            serializer.setOutput(writer)
            serializer.startDocument("UTF-8", false)
            serializer.startTag("", "Data")
            serializer.startTag("", "Settings")
            serializer.startTag("", "UpdateProfiles")
            val updateProfiles = AppSettings.getInstance().defaultSettings
                .getBoolean(
                    SettingKey.UPDATE_PROFILES.name,
                    SettingsDefaults.updateProfiles
                )
            var updateProfilesValue = "False"
            if (updateProfiles) updateProfilesValue = "True"
            serializer.text(updateProfilesValue)
            serializer.endTag("", "UpdateProfiles")
            serializer.startTag("", "AutomaticSynchronization")
            val enableSyncing = AppSettings.getInstance().defaultSettings
                .getBoolean(
                    SettingKey.AUTOMATIC_SYNCHRONIZATION.name,
                    SettingsDefaults.enableSyncing
                )
            var enableSyncingValue = "False"
            if (enableSyncing) enableSyncingValue = "True"
            serializer.text(enableSyncingValue)
            serializer.endTag("", "AutomaticSynchronization")
            serializer.startTag("", "Country")
            // Country is sent by its inner name and language by its ISO name.
            serializer.text(AppSettings.getInstance().country.mInnerName)
            serializer.endTag("", "Country")
            serializer.startTag("", "Language")
            serializer.text(AppSettings.getInstance().language.isoName)
            serializer.endTag("", "Language")
            serializer.startTag("", "PromptForPersonalizationType")
            serializer.text(
                AppSettings.getInstance().preferences
                    .getInt("PromptForPersonalizationType", PersonalizationType.GROUP_ONLY.value).toString()
            )
            serializer.endTag("", "PromptForPersonalizationType")

            // Send personal data
            var defaultPD = AppSettings.getInstance().getPersonalData(MediaType.DISC)
            // Disc defaults come first. The same personal-data fields are then repeated for movies
            // and series, each with its own subset of tags.
            serializer.startTag("", "PersonalizationCollectionNumberDefault")
            // Only two sentinel collection numbers are sent by name: Int.MIN_VALUE becomes
            // NextNumber and -1 becomes Ignore. Any other value, such as 42, is sent as
            // NotSpecified.
            var defaultPdCollectionNumber = "NotSpecified"
            if (defaultPD.collectionNumber == Int.MIN_VALUE) defaultPdCollectionNumber =
                "NextNumber"
            else if (defaultPD.collectionNumber == -1) defaultPdCollectionNumber =
                "Ignore"
            serializer.text(defaultPdCollectionNumber)
            serializer.endTag("", "PersonalizationCollectionNumberDefault")
            serializer.startTag("", "PersonalizationDiscGroupNameDefault")
            serializer.text(defaultPD.group.label)
            serializer.endTag("", "PersonalizationDiscGroupNameDefault")
            serializer.startTag("", "PersonalizationDiscRatingDefault")
            serializer.text(defaultPD.rating.toString())
            serializer.endTag("", "PersonalizationDiscRatingDefault")
            serializer.startTag("", "PersonalizationDiscLocationDefault")
            serializer.text(defaultPD.location ?: "")
            serializer.endTag("", "PersonalizationDiscLocationDefault")
            serializer.startTag("", "PersonalizationDiscCategoriesDefault")
            // A null or empty category list still writes the enclosing element, only with no
            // Category children. Null entries inside the list are written as empty text.
            var m2 = 0
            if (defaultPD.categories != null) {
                m2 = defaultPD.categories!!.size
            }
            if (m2 > 0) {
                for (item in defaultPD.categories!!) {
                    serializer.startTag("", "Category")
                    serializer.text(item ?: "")
                    serializer.endTag("", "Category")
                }
            }
            serializer.endTag("", "PersonalizationDiscCategoriesDefault")
            serializer.startTag("", "PersonalizationDiscTagsDefault")
            serializer.text(defaultPD.tags ?: "")
            serializer.endTag("", "PersonalizationDiscTagsDefault")
            serializer.startTag("", "PersonalizationDiscNotesDefault")
            serializer.text(defaultPD.notes ?: "")
            serializer.endTag("", "PersonalizationDiscNotesDefault")
            serializer.startTag("", "PersonalizationDiscInvisibleToFriendsDefault")
            var te2 = "False"
            if (defaultPD.invisibleToFriends) te2 = "True"
            serializer.text(te2)
            serializer.endTag("", "PersonalizationDiscInvisibleToFriendsDefault")
            serializer.startTag("", "PersonalizationDiscExcludeOnlineCollectionDefault")
            var te3 = "False"
            if (defaultPD.excludeOnline) te3 = "True"
            serializer.text(te3)
            serializer.endTag("", "PersonalizationDiscExcludeOnlineCollectionDefault")
            serializer.startTag("", "PersonalizationDiscPurchasePriceDefault")
            serializer.text(defaultPD.purchasePrice.toString())
            serializer.endTag("", "PersonalizationDiscPurchasePriceDefault")
            serializer.startTag("", "PersonalizationDiscPurchaseCurrencyDefault")
            serializer.text(defaultPD.purchaseCurrency ?: "")
            serializer.endTag("", "PersonalizationDiscPurchaseCurrencyDefault")
            serializer.startTag("", "PersonalizationDiscPurchasePlaceDefault")
            serializer.text(defaultPD.purchasePlace ?: "")
            serializer.endTag("", "PersonalizationDiscPurchasePlaceDefault")
            serializer.startTag("", "PersonalizationDiscValuePriceDefault")
            serializer.text(defaultPD.valuePerAmount.toString())
            serializer.endTag("", "PersonalizationDiscValuePriceDefault")
            serializer.startTag("", "PersonalizationDiscValueCurrencyDefault")
            serializer.text(defaultPD.valuePerCurrency ?: "")
            serializer.endTag("", "PersonalizationDiscValueCurrencyDefault")
            serializer.startTag("", "PersonalizationDiscConditionDefault")
            serializer.text(defaultPD.condition ?: "")
            serializer.endTag("", "PersonalizationDiscConditionDefault")

            // Movie
            defaultPD = AppSettings.getInstance().getPersonalData(MediaType.MOVIE)
            // Movie defaults reuse defaultPD. Unlike discs, they carry a Type tag and no
            // collection-number tag.
            serializer.startTag("", "PersonalizationMovieGroupNameDefault")
            serializer.text(defaultPD.group.label)
            serializer.endTag("", "PersonalizationMovieGroupNameDefault")
            serializer.startTag("", "PersonalizationMovieRatingDefault")
            serializer.text(defaultPD.rating.toString())
            serializer.endTag("", "PersonalizationMovieRatingDefault")
            serializer.startTag("", "PersonalizationMovieLocationDefault")
            serializer.text(defaultPD.location ?: "")
            serializer.endTag("", "PersonalizationMovieLocationDefault")
            serializer.startTag("", "PersonalizationMovieTypeDefault")
            serializer.text(defaultPD.type ?: "")
            serializer.endTag("", "PersonalizationMovieTypeDefault")
            serializer.startTag("", "PersonalizationMovieCategoriesDefault")
            m2 = 0
            if (defaultPD.categories != null) {
                m2 = defaultPD.categories!!.size
            }
            if (m2 > 0) {
                for (item in defaultPD.categories!!) {
                    serializer.startTag("", "Category")
                    serializer.text(item ?: "")
                    serializer.endTag("", "Category")
                }
            }
            serializer.endTag("", "PersonalizationMovieCategoriesDefault")
            serializer.startTag("", "PersonalizationMovieTagsDefault")
            serializer.text(defaultPD.tags ?: "")
            serializer.endTag("", "PersonalizationMovieTagsDefault")
            serializer.startTag("", "PersonalizationMovieNotesDefault")
            serializer.text(defaultPD.notes ?: "")
            serializer.endTag("", "PersonalizationMovieNotesDefault")
            serializer.startTag("", "PersonalizationMovieInvisibleToFriendsDefault")
            var te = "False"
            if (defaultPD.invisibleToFriends) te = "True"
            serializer.text(te)
            serializer.endTag("", "PersonalizationMovieInvisibleToFriendsDefault")
            serializer.startTag("", "PersonalizationMovieExcludeOnlineCollectionDefault")
            te = "False"
            if (defaultPD.excludeOnline) te = "True"
            serializer.text(te)
            serializer.endTag("", "PersonalizationMovieExcludeOnlineCollectionDefault")
            serializer.startTag("", "PersonalizationMoviePurchasePriceDefault")
            serializer.text(defaultPD.purchasePrice.toString())
            serializer.endTag("", "PersonalizationMoviePurchasePriceDefault")
            serializer.startTag("", "PersonalizationMoviePurchaseCurrencyDefault")
            serializer.text(defaultPD.purchaseCurrency ?: "")
            serializer.endTag("", "PersonalizationMoviePurchaseCurrencyDefault")
            serializer.startTag("", "PersonalizationMoviePurchasePlaceDefault")
            serializer.text(defaultPD.purchasePlace ?: "")
            serializer.endTag("", "PersonalizationMoviePurchasePlaceDefault")
            serializer.startTag("", "PersonalizationMovieValuePriceDefault")
            serializer.text(defaultPD.valuePerAmount.toString())
            serializer.endTag("", "PersonalizationMovieValuePriceDefault")
            serializer.startTag("", "PersonalizationMovieValueCurrencyDefault")
            serializer.text(defaultPD.valuePerCurrency ?: "")
            serializer.endTag("", "PersonalizationMovieValueCurrencyDefault")
            serializer.startTag("", "PersonalizationMovieConditionDefault")
            serializer.text(defaultPD.condition ?: "")
            serializer.endTag("", "PersonalizationMovieConditionDefault")

            // Serie
            defaultPD = AppSettings.getInstance().getPersonalData(MediaType.TV_SERIES)
            // Series defaults send only group, rating, type, categories, tags, notes and the two
            // visibility flags. There is no location, price, currency, purchase place or
            // condition.
            serializer.startTag("", "PersonalizationSerieGroupNameDefault")
            serializer.text(defaultPD.group.label)
            serializer.endTag("", "PersonalizationSerieGroupNameDefault")
            serializer.startTag("", "PersonalizationSerieRatingDefault")
            serializer.text(defaultPD.rating.toString())
            serializer.endTag("", "PersonalizationSerieRatingDefault")
            serializer.startTag("", "PersonalizationSerieTypeDefault")
            serializer.text(defaultPD.type ?: "")
            serializer.endTag("", "PersonalizationSerieTypeDefault")
            serializer.startTag("", "PersonalizationSerieCategoriesDefault")
            m2 = 0
            if (defaultPD.categories != null) {
                m2 = defaultPD.categories!!.size
            }
            if (m2 > 0) {
                for (item in defaultPD.categories!!) {
                    serializer.startTag("", "Category")
                    serializer.text(item ?: "")
                    serializer.endTag("", "Category")
                }
            }
            serializer.endTag("", "PersonalizationSerieCategoriesDefault")
            serializer.startTag("", "PersonalizationSerieTagsDefault")
            serializer.text(defaultPD.tags ?: "")
            serializer.endTag("", "PersonalizationSerieTagsDefault")
            serializer.startTag("", "PersonalizationSerieNotesDefault")
            serializer.text(defaultPD.notes ?: "")
            serializer.endTag("", "PersonalizationSerieNotesDefault")
            serializer.startTag("", "PersonalizationSerieInvisibleToFriendsDefault")
            te = "False"
            if (defaultPD.invisibleToFriends) te = "True"
            serializer.text(te)
            serializer.endTag("", "PersonalizationSerieInvisibleToFriendsDefault")
            serializer.startTag("", "PersonalizationSerieExcludeOnlineCollectionDefault")
            te = "False"
            if (defaultPD.excludeOnline) te = "True"
            serializer.text(te)
            serializer.endTag("", "PersonalizationSerieExcludeOnlineCollectionDefault")
            // The persons limit is sent as the stored string, with the default count as text when
            // none is stored.
            serializer.startTag("", "PersonsLimit")
            serializer.text(
                AppSettings.getInstance().defaultSettings
                    .getString(
                        SettingKey.ACTORS_COUNT.name,
                        SettingsDefaults.actorsCount.toString()
                    ) ?: SettingsDefaults.actorsCount.toString()
            )
            serializer.endTag("", "PersonsLimit")
            serializer.startTag("", "ApplicationTheme")
            // A stored theme of Black, or no stored theme, maps to kMMBlackTheme; any other stored
            // value maps to kMMWhiteTheme.
            var aitValue = "kMMWhiteTheme"
            if (AppSettings.getInstance().defaultSettings
                    .getString("ApplicationTheme", "Black") == "Black"
            )
                aitValue = "kMMBlackTheme"
            serializer.text(aitValue)
            serializer.endTag("", "ApplicationTheme")
            serializer.startTag("", "UseSystemApplicationTheme")
            // These tags are always sent with fixed values: UseSystemApplicationTheme False,
            // ShowMoviePosters False, CheckIxraBexOnAppStartup True and ViewTypeiPhone List. They
            // do not depend on any local setting.
            serializer.text("False")
            serializer.endTag("", "UseSystemApplicationTheme")
            serializer.startTag("", "CoverFlowRowCount")
            serializer.text(
                AppSettings.getInstance().defaultSettings
                    .getString(
                        SettingKey.TITLES_FLOW_ROW_COUNT.name,
                        SettingsDefaults.titlesFlowRowCount.toString()
                    )
            )
            serializer.endTag("", "CoverFlowRowCount")
            serializer.startTag("", "PersonsSortByLastName")
            // NameOrder.valueOf throws for a stored name that is not a constant, and the outer
            // catch then turns the whole document into an empty string. True is sent only for
            // LAST_FIRST.
            val sortByLastNameValue = PersonListFragment.NameOrder.valueOf(
                AppSettings.getInstance().defaultSettings
                    .getString(
                        SettingKey.PERSONS_SORT_ORDER.name,
                        SettingsDefaults.personsSortOrder.name
                    )!!
            ) == PersonListFragment.NameOrder.LAST_FIRST
            var te1 =
                "False"
            if (sortByLastNameValue) te1 =
                "True"
            serializer.text(te1)
            serializer.endTag("", "PersonsSortByLastName")
            serializer.startTag("", "PersonsDisplayFirstLastName")
            // PersonsDisplayFirstLastName is True exactly when the stored display order is
            // LAST_FIRST.
            val displayFirstLastName = PersonListFragment.NameOrder.valueOf(
                AppSettings.getInstance().defaultSettings
                    .getString(
                        SettingKey.PERSONS_DISPLAY_ORDER.name,
                        SettingsDefaults.personsDisplayOrder.name
                    )!!
            ) == PersonListFragment.NameOrder.LAST_FIRST
            var due = "False"
            if (displayFirstLastName) due = "True"
            serializer.text(due)
            serializer.endTag("", "PersonsDisplayFirstLastName")
            serializer.startTag("", "ShowTitlesCount")
            // These three settings use literal preference keys with their own defaults: titles
            // count true, persons count false, collapse personal details true.
            val showTitlesCount = AppSettings.getInstance().defaultSettings
                .getBoolean("ShowTitlesCountSetting", true)
            var dv = "False"
            if (showTitlesCount) dv = "True"
            serializer.text(dv)
            serializer.endTag("", "ShowTitlesCount")
            serializer.startTag("", "ShowPersonsCount")
            val showPersonsCount = AppSettings.getInstance().defaultSettings
                .getBoolean("ShowPersonsCountSetting", false)
            dv = "False"
            if (showPersonsCount) dv = "True"
            serializer.text(dv)
            serializer.endTag("", "ShowPersonsCount")
            serializer.startTag("", "CollapsePersonalDetails")
            val collapsePersonalDetails = AppSettings.getInstance().defaultSettings
                .getBoolean("CollapsePersonalDetailsSetting", true)
            dv = "False"
            if (collapsePersonalDetails) dv = "True"
            serializer.text(dv)
            serializer.endTag("", "CollapsePersonalDetails")
            serializer.startTag("", "PreferOriginalTitle")
            val preferOriginalTitle = AppSettings.getInstance().defaultSettings
                .getBoolean(SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.preferOriginalTitle)
            dv = "False"
            if (preferOriginalTitle) dv = "True"
            serializer.text(dv)
            serializer.endTag("", "PreferOriginalTitle")
            serializer.startTag("", "DisplayBackdrops")
            val displayBackdrops = AppSettings.getInstance().defaultSettings
                .getBoolean(SettingKey.DISPLAY_BACKDROPS.name, SettingsDefaults.displayBackdrops)
            dv = "False"
            if (displayBackdrops) dv = "True"
            serializer.text(dv)
            serializer.endTag("", "DisplayBackdrops")
            serializer.startTag("", "DisplayWallBackground")
            val auaValue = AppSettings.getInstance().isWallDisplayGraphicalBackground
            var aux = "False"
            if (auaValue) aux = "True"
            serializer.text(aux)
            serializer.endTag("", "DisplayWallBackground")
            serializer.startTag("", "ShowCompletenessInList")
            val te7 = AppSettings.getInstance().defaultSettings
                .getBoolean(
                    SettingKey.SHOW_COMPLETENESS_IN_LIST.name,
                    SettingsDefaults.showCompletenessInList
                )
            var ce = "False"
            if (te7) ce = "True"
            serializer.text(ce)
            serializer.endTag("", "ShowCompletenessInList")

            // Show movie posters
            serializer.startTag("", "ShowMoviePosters")
            serializer.text("False")
            serializer.endTag("", "ShowMoviePosters")

            // Disc item lower and upper rows
            serializer.startTag("", "DiscItemUpperRow1")
            // Each row option is stored as a display label and translated by rowValue. A missing
            // label, an unknown label or None is sent as none.
            var optionValue = AppSettings.getInstance().defaultSettings
                .getString("UpperRow1", "None")
            serializer.text(rowValue(optionValue ?: "None"))
            serializer.endTag("", "DiscItemUpperRow1")
            serializer.startTag("", "DiscItemUpperRow2")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("UpperRow2", "None")
            serializer.text(rowValue(optionValue ?: "None"))
            serializer.endTag("", "DiscItemUpperRow2")
            serializer.startTag("", "DiscItemUpperRowSeparator")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("Separator1", "None")
            // Separators are sent as stored, except that a missing value or None becomes an empty
            // string.
            if (optionValue == null || optionValue == "None") optionValue = ""
            serializer.text(optionValue)
            serializer.endTag("", "DiscItemUpperRowSeparator")
            serializer.startTag("", "DiscItemLowerRow1")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("LowerRow1", "None")
            serializer.text(rowValue(optionValue ?: "None"))
            serializer.endTag("", "DiscItemLowerRow1")
            serializer.startTag("", "DiscItemLowerRow2")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("LowerRow2", "None")
            serializer.text(rowValue(optionValue ?: "None"))
            serializer.endTag("", "DiscItemLowerRow2")
            serializer.startTag("", "DiscItemLowerRowSeparator")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("Separator2", "None")
            if (optionValue == null || optionValue == "None") optionValue = ""
            serializer.text(optionValue)
            serializer.endTag("", "DiscItemLowerRowSeparator")

            // Movie item lower and upper rows
            serializer.startTag("", "MovieItemUpperRow1")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("MovieUpperRow1", "None")
            // Movie rows go through movieRowValue, so a stored Edition label becomes none here.
            serializer.text(movieRowValue(optionValue ?: "None"))
            serializer.endTag("", "MovieItemUpperRow1")
            serializer.startTag("", "MovieItemUpperRow2")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("MovieUpperRow2", "None")
            serializer.text(movieRowValue(optionValue ?: "None"))
            serializer.endTag("", "MovieItemUpperRow2")
            serializer.startTag("", "MovieItemUpperRowSeparator")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("MovieSeparator1", "None")
            if (optionValue == null || optionValue == "None") optionValue = ""
            serializer.text(optionValue)
            serializer.endTag("", "MovieItemUpperRowSeparator")
            serializer.startTag("", "MovieItemLowerRow1")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("MovieLowerRow1", "None")
            serializer.text(movieRowValue(optionValue ?: "None"))
            serializer.endTag("", "MovieItemLowerRow1")
            serializer.startTag("", "MovieItemLowerRow2")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("MovieLowerRow2", "None")
            serializer.text(movieRowValue(optionValue ?: "None"))
            serializer.endTag("", "MovieItemLowerRow2")
            serializer.startTag("", "MovieItemLowerRowSeparator")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("MovieSeparator2", "None")
            if (optionValue == null || optionValue == "None") optionValue = ""
            serializer.text(optionValue)
            serializer.endTag("", "MovieItemLowerRowSeparator")

            // Serie item lower and upper rows
            serializer.startTag("", "SerieItemUpperRow1")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("SerieUpperRow1", "None")
            // Series rows go through serieRowValue, which recognizes only eight labels.
            serializer.text(serieRowValue(optionValue ?: "None"))
            serializer.endTag("", "SerieItemUpperRow1")
            serializer.startTag("", "SerieItemUpperRow2")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("SerieUpperRow2", "None")
            serializer.text(serieRowValue(optionValue ?: "None"))
            serializer.endTag("", "SerieItemUpperRow2")
            serializer.startTag("", "SerieItemUpperRowSeparator")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("SerieSeparator1", "None")
            if (optionValue == null || optionValue == "None") optionValue = ""
            serializer.text(optionValue)
            serializer.endTag("", "SerieItemUpperRowSeparator")
            serializer.startTag("", "SerieItemLowerRow1")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("SerieLowerRow1", "None")
            serializer.text(serieRowValue(optionValue ?: "None"))
            serializer.endTag("", "SerieItemLowerRow1")
            serializer.startTag("", "SerieItemLowerRow2")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("SerieLowerRow2", "None")
            serializer.text(serieRowValue(optionValue ?: "None"))
            serializer.endTag("", "SerieItemLowerRow2")
            serializer.startTag("", "SerieItemLowerRowSeparator")
            optionValue = AppSettings.getInstance().defaultSettings
                .getString("SerieSeparator2", "None")
            if (optionValue == null || optionValue == "None") optionValue = ""
            serializer.text(optionValue)
            serializer.endTag("", "SerieItemLowerRowSeparator")

            // Titles flow scrolling by turn
            serializer.startTag("", "TitlesFlowOnTurn")
            // The flags from here on follow the same True/False pattern, each read from its own
            // setting or AppSettings property.
            val titlesFlowOnTurn = AppSettings.getInstance().isTitlesFlowOnTurn
            var tv = "False"
            if (titlesFlowOnTurn) tv = "True"
            serializer.text(tv)
            serializer.endTag("", "TitlesFlowOnTurn")

            // Shake to open a random item
            serializer.startTag("", "ShakeToOpenRandom")
            val shakeToOpenRandom = AppSettings.getInstance().defaultSettings
                .getBoolean("ShakeToRandomSetting", true)
            tv = "False"
            if (shakeToOpenRandom) tv = "True"
            serializer.text(tv)
            serializer.endTag("", "ShakeToOpenRandom")

            // Dont use sort title
            serializer.startTag("", "DontUseSortTitle")
            val dontUseSortTitle = AppSettings.getInstance().defaultSettings
                .getBoolean("DontUseSortTitleSetting", false)
            tv = "False"
            if (dontUseSortTitle) tv = "True"
            serializer.text(tv)
            serializer.endTag("", "DontUseSortTitle")
            serializer.startTag("", "ExtendedWatched")
            val eW = AppSettings.getInstance().defaultSettings
                .getBoolean(SettingKey.EXTENDED_WATCHED.name, SettingsDefaults.extendedWatched)
            var vev = "False"
            if (eW) vev = "True"
            serializer.text(vev)
            serializer.endTag("", "ExtendedWatched")
            serializer.startTag("", "NestDiscTitleIxraBex")
            val disc = AppSettings.getInstance().defaultSettings
                .getBoolean(
                    SettingKey.NEST_DISC_TITLE_BOX_SETS.name,
                    SettingsDefaults.nestDiscTitleBoxSets
                )
            vev = "False"
            if (disc) vev = "True"
            serializer.text(vev)
            serializer.endTag("", "NestDiscTitleIxraBex")
            serializer.startTag("", "DisplayBoxSetContainer")
            val boxSetContainer = AppSettings.getInstance().defaultSettings
                .getBoolean(
                    SettingKey.DISPLAY_BOX_SET_CONTAINER.name,
                    true
                )
            vev = "False"
            if (boxSetContainer) vev = "True"
            serializer.text(vev)
            serializer.endTag("", "DisplayBoxSetContainer")
            serializer.startTag("", "CheckIxraBexOnAppStartup")
            serializer.text("True")
            serializer.endTag("", "CheckIxraBexOnAppStartup")

            // TVSeriesOnDisc
            serializer.startTag("", "TVSeriesOnDisc")
            // TVSeriesOnDisc is sent as a code. DiscTitles, which is also the default when nothing
            // is stored, becomes 1; any other stored value becomes 0.
            val value3 =
                AppSettings.getInstance().defaultSettings.getString("TVSeriesOnDisc", "DiscTitles")
            var strCode = "0"
            if ("DiscTitles" == value3) strCode = "1"
            serializer.text(strCode)
            serializer.endTag("", "TVSeriesOnDisc")

            // View type iPhone
            serializer.startTag("", "ViewTypeiPhone")
            serializer.text("List")
            serializer.endTag("", "ViewTypeiPhone")

            // Sort by type
            serializer.startTag("", "SortByType")
            // The stored sort code goes through SortField.fromCode, and an UNDEFINED result falls
            // back to the app's default sort field. The field is then mapped to the service name,
            // for example COLLECTION_NUM to CollectionNumber and WATCHED_DATE to LastWatched.
            // Fields without a mapping are sent as Title.
            val sortByCode = AppSettings.getInstance().preferences
                .getInt("sort_item_position", AppSettings.DEFAULT_COLLECTION_SORT_TYPE.code)
            var sortBy = SortField.fromCode(sortByCode)
            if (sortBy === SortField.UNDEFINED) {
                sortBy = AppSettings.DEFAULT_COLLECTION_SORT_TYPE
            }

            var st = "Title"
            when (sortBy) {
                SortField.TITLE -> st =
                    "Title"
                SortField.COLLECTION_NUM -> st =
                    "CollectionNumber"
                SortField.RATING -> st =
                    "Rating"
                SortField.PRODUCTION_YEAR -> st =
                    "ProductionYear"
                SortField.RUNNING_TIME -> st =
                    "RunningTime"
                SortField.PARENTAL_RATING -> st =
                    "ParentalLevel"
                SortField.RELEASE_DATE -> st =
                    "ReleaseDate"
                SortField.ADDED_DATE -> st =
                    "AddedDate"
                SortField.WATCHED_DATE -> st =
                    "LastWatched"
                SortField.GENRES -> st =
                    "Genre"
                SortField.CATEGORY -> st =
                    "Category"
                SortField.DIRECTOR -> st =
                    "Director"
                SortField.DISC_TYPE -> st =
                    "Type"
                SortField.GROUPS -> st =
                    "Group"
                SortField.COUNTRY -> st =
                    "Country"
                SortField.MEDIA_TYPES -> st =
                    "MediaType"
                SortField.STUDIOS -> st =
                    "Company"
                SortField.COMPLETENESS -> st =
                    "Completeness"
                else -> st = "Title"
            }
            serializer.text(st)
            serializer.endTag("", "SortByType")
            serializer.startTag("", "SortDirection")
            val orderCode = AppSettings.getInstance().preferences
                .getInt("sort_direction_option", AppSettings.DEFAULT_SORT_DIRECTION.value)
            val order = SortOrder.fromValue(orderCode)
            // An undefined direction falls back to the sort field's own direction
            val direction = if (order === SortOrder.UNDEFINED) sortBy.direction else order
            // Only DESCENDING produces Descending; ASCENDING and any other direction produce
            // Ascending.
            var orderTag = "Ascending"
            if (direction === SortOrder.DESCENDING) {
                orderTag = "Descending"
            }
            serializer.text(orderTag)
            serializer.endTag("", "SortDirection")
            serializer.startTag("", "WallShowSeparatorLines")
            dv = "False"
            if (AppSettings.getInstance().isWallShowSeparatorLines) dv = "True"
            serializer.text(dv)
            serializer.endTag("", "WallShowSeparatorLines")
            serializer.startTag("", "WallShowItemTitle")
            dv = "False"
            if (AppSettings.getInstance().isWallShowTitles) dv = "True"
            serializer.text(dv)
            serializer.endTag("", "WallShowItemTitle")
            serializer.startTag("", "WallAlwaysShowHDTitleGraphics")
            if (!AppSettings.getInstance().isAlwaysShowHdTitleGraphics) dv = "False" else dv =
                "True"
            serializer.text(dv)
            serializer.endTag("", "WallAlwaysShowHDTitleGraphics")
            serializer.endTag("", "Settings")
            serializer.endTag("", "Data")
            serializer.endDocument()
            // Reached only when every step succeeded, so the writer holds the complete document.
            return writer.toString()
        } catch (ex: Exception) {
        }
        return ""
    }

    /** Maps a disc row option to the field name sent to the service. */
    private fun rowValue(v: String): String {
        // Labels are matched exactly and case-sensitively, so Media Type with a space matches
        // while a differently spelled label falls through to none.
        var r = "none"
        when (v) {
            "Condition" -> r = "condition"
            "Edition" -> r = "edition"
            "Lent" -> r = "lentToDescription"
            "Location" -> r = "location"
            "Media Type" -> r = "mediaTypeLocalized"
            "Notes" -> r = "notes"
            "Parental Rating" -> r = "parentalRatingString"
            "Country" -> r = "countryLocalized"
            "Release Date" -> r = "releaseDateString"
            "Year" -> r = "productionYear"
            "Added Date" -> r = "addedDateString"
            "Running Time" -> r = "runningTimeString"
            "Purchase Date" -> r = "purchaseDate"
            "Genres" -> r = "genresLocalizedString"
            "Categories" -> r = "categoriesString"
            "Tags" -> r = "tags"
            "Collection Number" -> r = "collectionNumberString"
            "Group" -> r = "groupNameLocalized"
            "Watched" -> r = "watchedDescription"
        }
        return r
    }

    /** Same as the disc rows, without the edition field. */
    private fun movieRowValue(v: String): String {
        // Unlisted labels, None included, give none, the same fallback as rowValue.
        var r = "none"
        when (v) {
            "Condition" -> r = "condition"
            "Lent" -> r = "lentToDescription"
            "Location" -> r = "location"
            "Media Type" -> r = "mediaTypeLocalized"
            "Notes" -> r = "notes"
            "Parental Rating" -> r = "parentalRatingString"
            "Country" -> r = "countryLocalized"
            "Release Date" -> r = "releaseDateString"
            "Year" -> r = "productionYear"
            "Added Date" -> r = "addedDateString"
            "Running Time" -> r = "runningTimeString"
            "Purchase Date" -> r = "purchaseDate"
            "Genres" -> r = "genresLocalizedString"
            "Categories" -> r = "categoriesString"
            "Tags" -> r = "tags"
            "Collection Number" -> r = "collectionNumberString"
            "Group" -> r = "groupNameLocalized"
            "Watched" -> r = "watchedDescription"
        }
        return r
    }

    /**
     * Series rows recognize only Media Type, Country, Parental Rating, Added Date, Running Time,
     * Genres, Collection Number and Group. Labels that disc or movie rows accept, such as Notes or
     * Year, become none.
     */
    private fun serieRowValue(v: String): String {
        var r = "none"
        when (v) {
            "Media Type" -> r = "mediaTypeLocalized"
            "Country" -> r = "countryLocalized"
            "Parental Rating" -> r = "parentalRatingString"
            "Added Date" -> r = "addedDateString"
            "Running Time" -> r = "runningTimeString"
            "Genres" -> r = "genresLocalizedString"
            "Collection Number" -> r = "collectionNumberString"
            "Group" -> r = "groupNameLocalized"
        }
        return r
    }

    /**
     * Download full disc details
     * @return error message if any
     */
    fun loadItemDetails(itemId: String): String? {
        // The actor limit is read as a string setting and parsed, so a stored non-numeric value
        // makes Integer.parseInt throw NumberFormatException out of this method.
        val actorsCountDefault = AppSettings.getInstance().defaultSettings
            .getString(
                SettingKey.ACTORS_COUNT.name,
                SettingsDefaults.actorsCount.toString()
            )
        val actorsCount = Integer.parseInt(actorsCountDefault ?: SettingsDefaults.actorsCount.toString())
        // The local disc row and its covers are deleted before the request is sent, so a failed
        // request or parse leaves the item removed locally.
        MovieDatabase.deleteDiscItem(MovieDatabase.getRowId(MediaType.DISC, itemId))
        StorageManager.deleteCovers(itemId)
        val r0 = ApiRequest(ServiceCommand.LoadDiscTitleAndPersonalDataById)
        r0.addParam("titleid", itemId)
        r0.addParam("loadtype", "Synchronization")
        r0.addParam("actorlimit", actorsCount.toString())
        r0.get()
        if (r0.isSuccessful()) {
            val p = r0.responseHandler as GenericApiResponseParser<Disc?>
            val disc = p.result
                ?: return "Error parsing XML response of LoadDiscTitleAndPersonalDataById command."
            disc.credits.actorLimit = actorsCount
            // serialize returns an error message or null. Only on null are covers cleared again,
            // this time under the server id from the response, before downloadCovers fetches fresh
            // ones. The first non-null message in this chain is returned.
            var errorMessage = disc.serialize(DataField.discColumns())
            if (errorMessage == null) {
                errorMessage = StorageManager.deleteCovers(disc.idOnServer)
                if (errorMessage == null) {
                    return downloadCovers(disc)
                }
            }
            return errorMessage
        }
        return r0.errorMessage
    }

    /**
     * Download full details
     * @return error message if any
     */
    fun loadMovieDetails(itemId: String, country: Country, language: Language): String? {
        // Follows the same delete-then-load order as loadItemDetails, for a movie in the given
        // country and language. A poster is chosen and downloaded before the movie is serialized
        // with movie columns.
        val actorsCountDefault = AppSettings.getInstance().defaultSettings
            .getString(
                SettingKey.ACTORS_COUNT.name,
                SettingsDefaults.actorsCount.toString()
            )
        val actorsCount = Integer.parseInt(actorsCountDefault ?: SettingsDefaults.actorsCount.toString())
        MovieDatabase.deleteMovieByServerId(itemId)
        StorageManager.deleteCovers(itemId)

        val r0 = ApiRequest(ServiceCommand.LoadMovieWithPersonalData)
        r0.addParam("movieid", itemId)
        r0.addParam("country", country.mInnerName)
        r0.addParam("languagecode", language.code)
        r0.addParam("loadtype", "Synchronization")
        r0.addParam("actorlimit", actorsCount.toString())
        r0.get()
        if (r0.isSuccessful()) {
            val p = r0.responseHandler as GenericApiResponseParser<MovieItem?>
            val movie = p.result
                ?: return "Error parsing XML response of LoadMovieWithPersonalData command."
            if (movie.versions.size > 0) {
                var bestRating = Int.MIN_VALUE
                var selectedPoster: Poster? = null
                // Poster choice: the first user-selected poster wins at once. Otherwise the
                // highest rating wins, and because the comparison is strict, the earliest of equal
                // ratings is kept, so ratings 3, 7, 7 pick the second poster.
                for (poster in movie.versions) {
                    if (poster.isUserSelected) {
                        selectedPoster = poster
                        break
                    }
                    if (poster.rating > bestRating) {
                        bestRating = poster.rating
                        selectedPoster = poster
                    }
                }
                // If every rating equals Int.MIN_VALUE, none beats the start value and nothing is
                // selected in the loop, so the first poster is used.
                if (selectedPoster == null && !movie.versions.isEmpty()) {
                    selectedPoster = movie.versions[0]
                }
                if (selectedPoster != null) {
                    // A download error for the chosen poster returns before serializing, so the
                    // movie is not stored.
                    val errorMessage = downloadFrontCover(movie.idOnServer, selectedPoster)
                    if (errorMessage != null) {
                        return errorMessage
                    }
                    movie.posterHash = selectedPoster.hash
                }
            } else {
                // No posters of its own: use the inherited cover
                val r6 = ApiRequest(ServiceCommand.LoadMovieInheritedCover)
                r6.addParam("movieid", movie.idOnServer)
                r6.addParam("languagecode", movie.settingsLanguage.code)
                r6.get()
                if (r6.isSuccessful()) {
                    val posterHandler =
                        r6.responseHandler as GenericApiResponseParser<Poster>
                    val poster = posterHandler.result
                    downloadFrontCover(movie.idOnServer, poster)
                    movie.posterHash = (
                        if (TextUtils.isEmpty(poster.hash)) "NO_POSTER" else poster.hash
                    )
                }
            }
            movie.credits.actorLimit = actorsCount
            return movie.serialize(DataField.movieColumns())
        }
        return r0.errorMessage
    }

    /** Downloads the front and back covers of a disc in the configured size. */
    fun downloadCovers(disc: Disc?): String? {
        // The front image comes from coverInfo.url and the back from coverInfo.localPath, both
        // fetched as URLs with three attempts each. A file already present at a target path is not
        // downloaded again. A front failure returns before the back is tried, and a null disc or a
        // missing cover of the configured size returns null.
        if (disc == null) {
            return null
        }
        val coverTypeToDownload = AppSettings.getInstance().coverTypeToDownload
        val coverInfo = disc.coverInfo.covers[coverTypeToDownload]
        if (coverInfo != null) {
            if (coverInfo.hasUrl()) {
                val filePath = StorageManager.getCoverFilePath(disc.idOnServer, coverTypeToDownload, CoverInfo.CoverSide.FRONT)
                if (!File(filePath).exists()) {
                    // Download results map to user-facing messages. Not found names the disc title
                    // and edition; connection failure, storage problem and storage full each have
                    // their own text. Success and UNDEFINED give null, which counts as no error.
                    val errorMessage = when (downloadFile(coverInfo.url!!, filePath, 3)) {
                        DownloadResult.ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND ->
                            String.format(LocalizedStrings.loadCoverFailed, disc.title, disc.edition)
                        DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED ->
                            LocalizedStrings.errorConnectionFailedPrompt
                        DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_ISSUE -> LocalizedStrings.storageProblem
                        DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_FULL -> LocalizedStrings.storageFullProblem
                        else -> null
                    }
                    if (!TextUtils.isEmpty(errorMessage)) {
                        return errorMessage
                    }
                }
            }
            if (coverInfo.hasLocalPath()) {
                val filePath = StorageManager.getCoverFilePath(disc.idOnServer, coverTypeToDownload, CoverInfo.CoverSide.BACK)
                if (!File(filePath).exists()) {
                    val errorMessage = when (downloadFile(coverInfo.localPath!!, filePath, 3)) {
                        DownloadResult.ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND ->
                            String.format(LocalizedStrings.loadCoverFailed, disc.title, disc.edition)
                        DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED ->
                            LocalizedStrings.errorConnectionFailedPrompt
                        DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_ISSUE -> LocalizedStrings.storageProblem
                        DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_FULL -> LocalizedStrings.storageFullProblem
                        else -> null
                    }
                    if (!TextUtils.isEmpty(errorMessage)) {
                        return errorMessage
                    }
                }
            }
        }
        return null
    }

    /**
     * Uses the cover size chosen in settings and always targets the front-cover path.
     */
    fun downloadFrontCover(itemId: String, poster: Poster?): String? {
        val coverTypeToDownload = AppSettings.getInstance().coverTypeToDownload
        return downloadCover(itemId, poster, coverTypeToDownload)
    }

    /**
     * Picks the poster file that matches the requested size. A size with no mapping, or an empty
     * URL, downloads nothing and returns null. An existing file at the front-cover path is kept as
     * it is. The not-found message uses itemId as the title and an empty edition.
     */
    fun downloadCover(itemId: String, poster: Poster?, coverTypeToDownload: CoverInfo.CoverSize): String? {
        if (poster == null) {
            return null
        }
        val filePath = StorageManager.getCoverFilePath(itemId, coverTypeToDownload, CoverInfo.CoverSide.FRONT)
        if (!File(filePath).exists()) {
            val url = when (coverTypeToDownload) {
                CoverInfo.CoverSize.THUMB -> poster.thumbFile
                CoverInfo.CoverSize.BIG_THUMB -> poster.bigThumbFile
                CoverInfo.CoverSize.MEDIUM -> poster.mediumFile
                CoverInfo.CoverSize.FULL_SIZE -> poster.file
                else -> null
            }
            if (!TextUtils.isEmpty(url)) {
                val errorMessage = when (downloadFile(url!!, filePath, 3)) {
                    DownloadResult.ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND ->
                        String.format(LocalizedStrings.loadCoverFailed, itemId, "")
                    DownloadResult.ERROR_DOWNLOADING_FILE_CONNECTION_FAILED ->
                        LocalizedStrings.errorConnectionFailedPrompt
                    DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_ISSUE -> LocalizedStrings.storageProblem
                    DownloadResult.ERROR_DOWNLOADING_FILE_STORAGE_FULL -> LocalizedStrings.storageFullProblem
                    else -> null
                }
                if (!TextUtils.isEmpty(errorMessage)) {
                    return errorMessage
                }
            }
        }
        return null
    }

    fun downloadBackdrop(backdrop: Backdrop, backdropImageFilePath: String): String? {
        // listFiles returns null when the folder is missing or unreadable, and then no eviction
        // happens.
        val numFiles = File(StorageManager.getBackdropsFolder()).listFiles()

        // Remove random file
        if ((numFiles != null) && numFiles.size > maxCachedFiles) {
            // One entry chosen at random is deleted, regardless of age, and the result of delete
            // is not checked.
            val random = Random()
            val randomIndex = random.nextInt(numFiles.size)
            val file: File = numFiles[randomIndex]
            file.delete()
        }
        val errorMessage: String?
        if (!TextUtils.isEmpty(backdrop.imageUrl)) {
            errorMessage =
                downloadImageFile(backdrop.imageUrl!!, backdropImageFilePath)
        } else if (!TextUtils.isEmpty(backdrop.imageUrl)) {
            errorMessage =
                downloadImageFile(backdrop.imageUrl!!, backdropImageFilePath)
        } else {
            // An empty imageUrl returns the fixed message No Backdrop without downloading
            // anything.
            errorMessage = "No Backdrop"
        }
        return errorMessage
    }

    /**
     * Writes one FavoriteListing per group, with the group title as Name, an empty DataChanged and
     * one Favorite per item title. An IOException stops building, and whatever the writer already
     * holds, possibly with unclosed tags, is returned.
     */
    @Throws(IOException::class)
    private fun createFavoritesXml(favorites: ArrayList<MediaGroup>): String {
        val serializer = Xml.newSerializer()
        val writer = StringWriter()
        try {
            serializer.setOutput(writer)
            serializer.startDocument("UTF-8", false)
            serializer.startTag("", "Data")
            serializer.startTag("", "Favorites")
            for (group in favorites) {
                serializer.startTag("", "FavoriteListing")
                serializer.startTag("", "Name")
                serializer.text(group.title ?: "")
                serializer.endTag("", "Name")
                serializer.startTag("", "DataChanged")
                serializer.text("")
                serializer.endTag("", "DataChanged")
                serializer.startTag("", "FavoriteItems")
                for (favoriteItem in group.items) {
                    serializer.startTag("", "Favorite")
                    serializer.text(favoriteItem.title)
                    serializer.endTag("", "Favorite")
                }
                serializer.endTag("", "FavoriteItems")
                serializer.endTag("", "FavoriteListing")
            }
            serializer.endTag("", "Favorites")
            serializer.endTag("", "Data")
            serializer.endDocument()
        } catch (e: IOException) {
        }
        return writer.toString()
    }

    /**
     * In the free version only a limited number of visible items is kept;
     * items that are only connected through a disc stay available for the kept discs.
     */
    fun filterVisibleCollection(collectionFromServer: HashMap<String, BaseCollectionItem>): HashMap<String, BaseCollectionItem> {
        // Visible items are those not flagged onlyDiscConnected. If the app is not the free
        // version, or visible items do not exceed the free limit, the input map itself is returned
        // unchanged.
        val visibleList = collectionFromServer.values.filter { !it.people.onlyDiscConnected }
        val count = visibleList.size

        if (LicenseManager.isFreeVersion() && count > MyMoviesApp.freeItemsLimit) {
            // Counts visible discs, movies and series. Items flagged onlyDiscConnected and other
            // media types are not counted.
            var discCount = 0
            var movieCount = 0
            var seriesCount = 0
            for (item in collectionFromServer.values) {
                if (item.people.onlyDiscConnected) {
                    continue
                }
                when (item.itemType) {
                    MediaType.DISC -> discCount++
                    MediaType.MOVIE -> movieCount++
                    MediaType.TV_SERIES -> seriesCount++
                    else -> {}
                }
                if (seriesCount > 10 && movieCount > 10 && discCount + movieCount + movieCount > MyMoviesApp.freeItemsLimit) {
                    break
                }
            }
            if (seriesCount > 10) {
                seriesCount = 10
            }
            var movieLimit = 10
            if (movieCount <= 10) {
                movieLimit = movieCount
            }
            val limit = MyMoviesApp.freeItemsLimit
            // Series are capped at 10 and movies at 10, or fewer if fewer exist, and discs take
            // what remains of the limit. With a limit of 50 and 60 discs, 20 movies and 5 series,
            // series stay at 5 and movies at 10. Since 60+5+10 = 75 exceeds 50, discCount becomes
            // 50-5-10 = 35.
            if (discCount + seriesCount + movieLimit > limit) {
                discCount = limit - seriesCount - movieLimit
            }
            if (discCount + seriesCount + movieLimit < limit) {
                val newValue = limit - discCount - seriesCount
                movieLimit = if (newValue > limit) newValue else movieCount
            }
            // Items flagged onlyDiscConnected go to invisibleItems whatever their type. Visible
            // items are kept per type until that type's quota runs out. HashMap iteration order
            // decides which items fill a quota, so the kept items are not necessarily the first
            // ones inserted.
            val invisibleItems = HashMap<String, BaseCollectionItem>()
            val visibleItems = HashMap<String, BaseCollectionItem>()
            for (serverItem in collectionFromServer.values) {
                if (serverItem.people.onlyDiscConnected) {
                    invisibleItems[serverItem.idOnServer] = serverItem
                } else {
                    when (serverItem.itemType) {
                        MediaType.DISC -> {
                            if (discCount > 0) {
                                visibleItems[serverItem.idOnServer] = serverItem
                                discCount--
                            }
                        }
                        MediaType.MOVIE -> {
                            if (movieLimit > 0) {
                                visibleItems[serverItem.idOnServer] = serverItem
                                movieLimit--
                            }
                        }
                        MediaType.TV_SERIES -> {
                            if (seriesCount > 0) {
                                visibleItems[serverItem.idOnServer] = serverItem
                                seriesCount--
                            }
                        }
                        else -> {}
                    }
                }
            }
            // Build limited collection
            val filtered = HashMap<String, BaseCollectionItem>()
            // The result holds every kept item. For each kept disc it also holds that disc's
            // connected hidden movie, if the movie is hidden and not already kept; otherwise it
            // holds the connected hidden series under the same conditions. That is at most one
            // extra item per disc, so the example above yields 50 kept items plus such connected
            // ones.
            for (visibleItem in visibleItems.values) {
                filtered[visibleItem.idOnServer] = visibleItem

                // Add the hidden movie or tv-series of a visible disc
                if (visibleItem.itemType == MediaType.DISC) {
                    // An itemType of DISC is taken to mean the object is a Disc; any other class
                    // with that type would throw ClassCastException.
                    val visibleDisc = visibleItem as Disc
                    if (!TextUtils.isEmpty(visibleDisc.connectedMovieItemId) && invisibleItems.containsKey(visibleDisc.connectedMovieItemId!!) &&
                        !visibleItems.containsKey(visibleDisc.connectedMovieItemId!!)
                    ) {
                        filtered[visibleDisc.connectedMovieItemId!!] = invisibleItems[visibleDisc.connectedMovieItemId!!]!!
                    } else if (!TextUtils.isEmpty(visibleDisc.connectedSerieItemId) && invisibleItems.containsKey(visibleDisc.connectedSerieItemId!!) &&
                        !visibleItems.containsKey(visibleDisc.connectedSerieItemId!!)
                    ) {
                        filtered[visibleDisc.connectedSerieItemId!!] = invisibleItems[visibleDisc.connectedSerieItemId!!]!!
                    }
                }
            }
            return filtered
        }
        return collectionFromServer
    }

    /**
     * This object checks only IDLE, and ADDING_ITEMS in startAddingItems; it assigns no other
     * value.
     */
    enum class SyncStatus {
        IDLE,
        CHECKING_SYNC_STATE,
        SYNCHRONIZING,
        UPDATING_DATABASE,
        UPDATING_PROFILES,
        CHANGING_PERSONAL_DATA,
        ADDING_ITEMS,
        DELETING_ITEMS,
        CLEARING_COLLECTION,
        RESETTING_COLLECTION_NUMBERS
    }

    /**
     * The reason field of SyncFailure, delivered to listeners through notifyOperationFinished.
     */
    enum class StopReason {
        QUEUE_IS_EMPTY,
        USER_CANCELLED,
        FREE_LIMIT_REACHED,
        SYNCHRONIZATION_REQUIRED,
        ERROR
    }

    /**
     * The type of a SyncRequest, fixed at construction.
     */
    enum class SyncTrigger {
        FIRST_APP_LAUNCH,
        USER_CLICKED,
        CHANGING_COLLECTION
    }

    /**
     * Passed with the counts to onStageProgress.
     */
    enum class SyncStage {
        CONNECTING_TO_SERVER,
        PREFERENCES,
        COLLECTION
    }

    enum class DiscDuplicationFix {
        NEED_TO_FIX_ONLY_ON_DISC_ITEM_DUPLICATION
    }

    /**
     * Implements Serializable; data is typed Serializable, so everything reachable from the
     * request can be serialized too.
     */
    class SyncRequest(val type: SyncTrigger) : Serializable {
        var message: String? = null
        var data: Serializable? = null
    }

    /**
     * Mutable result record. The list fields are fixed instances filled in place, while counts,
     * flags and messages are plain vars. Serializing it also serializes the ApiMessage and
     * SearchState entries, which must themselves be Serializable for that to succeed.
     */
    class SyncSummary : Serializable {
        val messages = ArrayList<ApiMessage>()
        var statusMessage: String? = null
        var hasChanges = false
        var errorMessage: String? = null
        var success = false
        val itemIds = ArrayList<String>()
        var addedCount = 0
        var updatedCount = 0
        var deletedCount = 0
        var synchronizedDate: String? = null
        var isFullSync = false
        var limitReached = false
        var message: String? = null
        var errorDetail: String? = null
        var summary: String? = null
        var removedCount = 0
        var isChanged = false
        var isNeedsRefresh = false
        var isPending = false
        var isCancelled = false
        val changedIds = ArrayList<String>()
        val changedItems = ArrayList<SearchState>()
    }

    /**
     * message and data are vals initialized to null with no constructor parameters, so every
     * instance has both null; only isSilent can be changed.
     */
    class SyncNotice {
        val message: String? = null
        val data: Serializable? = null
        var isSilent = false
    }

    class SyncMessage {
        var success = false
        var message: String? = null
        var isActive = false
        var detail: String? = null
    }

    /**
     * Built with the item ids to change, the personal data to apply and the fields to write.
     * isCancelled is a plain var on the one shared request object.
     */
    class SyncDataRequest(
        val itemIds: ArrayList<String>,
        val personalData: PersonalData,
        val dataFields: ArrayList<DataField>
    ) {
        var isCancelled = false

        /** Watched events replace the item's own ones (set from the batch edit). */
        @JvmField
        var overwrite = false

        fun setOverwrite(value: Boolean) {
            overwrite = value
        }
    }

    /**
     * Immutable pair of success flag and optional message, delivered through onDataSynced.
     */
    class SyncFinished(val success: Boolean, val message: String?)

    /**
     * itemId may be null; message and alternateId are set after construction.
     */
    class SyncItemRequest(val itemId: String?) {
        var message: String? = null
        var alternateId: String? = null
    }

    /**
     * count is private and has no accessor, so listeners can read only reason and message.
     */
    class SyncFailure(val reason: StopReason, private val count: Int, val message: String?)

    /**
     * isSelectAll and the id list are both set after construction; items is a fixed list filled in
     * place.
     */
    class ItemSelection {
        var isSelectAll = false
        val items = ArrayList<String>()
    }

    /**
     * success and count are private with no accessors, so only message is readable.
     */
    class SyncErrorInfo(private val success: Boolean, private val count: Int, val message: String?)

    /**
     * Has no members; an instance carries nothing beyond its type.
     */
    class ProfilesSyncParams

    /**
     * Mutable result with success flag, message and whether profiles were updated, delivered
     * through onProfilesResult.
     */
    class ProfileUpdate {
        var success = false
        var message: String? = null
        var isUpdated = false
    }

    /**
     * Empty like ProfilesSyncParams, used as the argument for onItemsLoaded and onDetailResult.
     */
    class SyncBasicParams

    class SyncDetail(val message: String?)

    /**
     * Holds the caller's list itself without copying it.
     */
    class ItemIdsParams(val itemIds: ArrayList<String>)

    /**
     * Only message is public; success is private with no accessor.
     */
    class SyncMessageInfo(private val success: Boolean, val message: String?)
}
