package app.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.model.AudioTrack
import app.model.AudioTrack.AudioCodec
import app.model.AudioTrack.AudioKind
import app.model.Defaults
import app.model.DiscItemType
import app.model.Language
import database.tasks.LoadItemsTask
import database.tasks.MigrationTask
import database.tasks.SyncTask

// Access to the movie database; every query runs while holding the shared lock.
object MovieDatabase {

    private var database: SQLiteDatabase? = null
    private val lock = Object()
    private var databaseHelper: SyncTask? = null
    private var cacheHelper: MigrationTask? = null
    private var loadItemsTask: LoadItemsTask? = null
    private var isSyncing = false
    private var isMigrating = false

    // A value together with an optional error message
    class Result<T>(val value: T?, val error: String?) {

        /**
         * Builds a result that carries no error.
         */
        constructor(value: T?) : this(value, null)

        /**
         * A null or empty message both count as no error.
         */
        fun hasError(): Boolean = !TextUtils.isEmpty(error)
    }

    interface Listener {
        fun onSyncError(message: String?)

        fun onSyncStarted()

        fun onSyncFinished(message: String?)

        fun onUploadFinished(message: String?)

        fun onUploadStarted()

        fun onDownloadFinished(message: String?)

        fun onDownloadStarted()

        fun onError(message: String?)
    }

    // region Utility methods

    private fun loadAudioTracks(discItemId: String): ArrayList<AudioTrack> {
        getDatabaseError()

        val audioTracks = ArrayList<AudioTrack>()

        // The lock is held for the whole cursor walk, so no other query runs meanwhile.
        synchronized(lock) {
            getDatabase()?.let {
                val cursor = it.rawQuery(
                    """SELECT name, type, channels FROM audiotracks WHERE disc_item_id = ?""",
                    arrayOf(discItemId)
                )
                cursor?.let {
                    while (cursor.moveToNext()) {
                        val audioTrack = AudioTrack()

                        var value = cursor.getString(cursor.getColumnIndex("type"))
                        audioTrack.type = AudioCodec.fromValue(value)

                        value = cursor.getString(cursor.getColumnIndex("channels"))
                        audioTrack.channels = AudioTrack.ChannelLayout.fromValue(value)

                        value = cursor.getString(cursor.getColumnIndex("name"))
                        audioTrack.kind = AudioTrack.AudioKind.fromValue(value)
                        // The name column holds either a kind or a language name. Anything not
                        // parsed as commentary, music or other is tried as a language, and a
                        // recognised language turns the kind into LANGUAGE.
                        if (audioTrack.kind != AudioKind.COMMENTARY && audioTrack.kind != AudioKind.MUSIC && audioTrack.kind != AudioKind.OTHER) {
                            audioTrack.language = Language.fromInnerNameString(value)
                            if (audioTrack.language !== Language.UNDEFINED) {
                                audioTrack.kind = AudioKind.LANGUAGE
                            }
                        }

                        audioTracks.add(audioTrack)
                    }

                    cursor.close()
                }
            }
        }

        // The list is empty when the database is unavailable or the item has no tracks.
        return audioTracks
    }

    private fun ensureLaserDiscType() {
        getDatabaseError()

        var shouldCreate = false

        synchronized(lock) {
            shouldCreate = getDatabase()?.rawQuery(
                """SELECT COUNT(*) FROM disc_item_types WHERE name='${DiscItemType.LASER_DISC.dbName}'""",
                null
            )?.let {
                it.moveToFirst()
                val count = it.getInt(0)
                it.close()

                count != 1
            } ?: false
        }

        if (shouldCreate) {
            synchronized(lock) {
                getDatabase()?.let { database ->
                    database.beginTransaction()
                    try {
                        val values = ContentValues()
                        values.put("name", DiscItemType.LASER_DISC.dbName)
                        values.put("sort", "4")

                        database.insert("disc_item_types", null, values)
                        database.setTransactionSuccessful()
                    } catch (ignored: Exception) {
                    } finally {
                        database.endTransaction()
                    }
                }
            }
        }
    }

    private fun loadDiscItemTypes(discItemId: String): ArrayList<DiscItemType> {
        getDatabaseError()

        val types = ArrayList<DiscItemType>()

        synchronized(lock) {
            getDatabase()?.let {
                val cursor = it.rawQuery(
                    """SELECT name FROM disc_item_types WHERE rowid IN (SELECT disc_item_type_id FROM disc_items_types WHERE disc_item_id = ?)""",
                    arrayOf(discItemId)
                )
                cursor?.let {
                    while (cursor.moveToNext()) {
                        val type =
                            DiscItemType.fromName(cursor.getString(cursor.getColumnIndex("name")))
                        types.add(type)
                    }

                    cursor.close()
                }
            }
        }

        return types
    }

    private fun ensureCustomGroups(context: Context) {
        getDatabaseError()

        var shouldCreate = false

        synchronized(lock) {
            // Only CUSTOM_1 is counted. If that row exists, none of the custom groups are
            // inserted.
            shouldCreate = getDatabase()?.rawQuery(
                """SELECT COUNT(*) FROM groups WHERE name_internal = '${Defaults.CUSTOM_1.internalName}'""",
                null
            )?.let {
                it.moveToFirst()
                val count = it.getInt(0)
                it.close()

                // Every count other than exactly one leads to an insert, including zero.
                count != 1
            } ?: false
        }

        if (shouldCreate) {
            synchronized(lock) {
                getDatabase()?.let { database ->
                    database.beginTransaction()
                    try {
                        // All custom groups are inserted in one transaction, so they are added
                        // together or not at all.
                        for (group in Defaults.values()) {
                            if (!group.isCustomStatus) {
                                continue
                            }

                            val values = ContentValues()
                            values.put("name_internal", group.internalName)
                            // The title text is followed by a space and the index. For example, a
                            // title T with index 3 gives "T 3".
                            values.put("name", context.getString(group.titleRes) + " " + group.customIndex)
                            values.put("localized_name", context.getString(group.titleRes) + " " + group.customIndex)

                            database.insert("groups", null, values)
                        }

                        database.setTransactionSuccessful()
                    } catch (ignored: Exception) {
                    } finally {
                        database.endTransaction()
                    }
                }
            }
        }
    }

    // endregion
}
