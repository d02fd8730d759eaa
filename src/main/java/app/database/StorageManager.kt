/*
 * Keeps the app's list of candidate storage directories, picks one as the root, and builds the
 * data folder and file paths under it. init must run first: it collects internal and external app
 * directories, drops any that are not existing writable directories, chooses the selected location
 * and creates the folder tree. Every folder getter goes through getStoragePath, where a saved
 * "storage" preference overrides the selected location, so changing that preference moves all
 * folders at once. The clear methods empty folders of that tree but leave the folders themselves
 * in place.
 */
package app.database

import android.content.Context
import android.text.TextUtils
import app.core.AppSettings
import app.model.CoverInfo.CoverSide
import app.model.CoverInfo.CoverSize
import dk.alvelor.mymovies3forandroidfree.R
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Locale

object StorageManager {
    /**
     * Filled by init; the order matters because the last fallback selection takes the first entry.
     */
    private val storageLocations = ArrayList<StorageLocation>()

    /**
     * Set by init and used only as the default when no "storage" preference is saved.
     */
    private var selectedLocation: StorageLocation? = null

    /**
     * Deletes each entry of the backdrops folder and returns quietly when the folder is missing or
     * is a file; a non-empty subfolder stays, since File.delete only removes empty directories.
     */
    private fun clearBackdrops() {
        val dirPath = getBackdropsFolder()
        val dir = File(dirPath)
        if (!dir.exists()) return
        if (!dir.isDirectory) return

        val files = dir.list()
        files.iterator().forEach {
            val tmpFile = File(dir, it)
            tmpFile.delete()
        }
    }

    private fun clearCovers() {
        val dirPath = getCoversFolder()

        val dir = File(dirPath)
        if (!dir.exists()) return
        if (!dir.isDirectory) return

        val files = dir.list()
        files.iterator().forEach {
            val tmpFile = File(dir, it)
            tmpFile.delete()
        }
    }

    /**
     * Same pattern as clearBackdrops, applied to the Database folder under .Database.
     */
    private fun clearDatabase() {
        val dirPath = getDatabaseDir()
        val dir = File(dirPath)
        if (!dir.exists()) return
        if (!dir.isDirectory) return

        val files = dir.list()
        files.iterator().forEach {
            val tmpFile = File(dir, it)
            tmpFile.delete()
        }
    }

    /**
     * Empties the temp, covers, database and backdrops folders; the Camera and Movies folders are
     * left untouched.
     */
    fun clearAll() {
        clearTemp()
        clearCovers()
        clearDatabase()
        clearBackdrops()
    }

    /**
     * Public so temporary files can be dropped alone, with the same missing-folder checks as the
     * other clear methods.
     */
    fun clearTemp() {
        val dirPath = getTempFolder()

        val dir = File(dirPath)
        if (!dir.exists()) return
        if (!dir.isDirectory) return

        val files = dir.list()
        files.iterator().forEach {
            File(dir, it).delete()
        }
    }

    /**
     * Creates the folder tree under the current storage path and skips folders that already exist.
     * The results of mkdirs are ignored, so a failure only shows up later when files are written.
     */
    fun createFolders() {
        var path = getStoragePath()

        var dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        path = getDotDatabaseFolder()
        dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        path = getMoviesFolder()
        dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        path = getRootDatabaseFolder()
        dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        path = getDatabaseDir()
        dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        path = getCoversFolder()
        dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        path = getCameraFolder()
        dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        path = getBackdropsFolder()
        dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        path = getTempFolder()
        dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    /**
     * Deletes every size and side variant of the cover, using the given value as the item id in
     * the file name. Returns null on success or for a null or empty id, and the exception message
     * if a step throws; missing files are skipped, and a false result from delete is not reported.
     */
    fun deleteCovers(sourceFilePath: String?): String? {
        if (TextUtils.isEmpty(sourceFilePath)) return null
        return try {
            for (coverType in CoverSize.values()) {
                for (coverSide in CoverSide.values()) {
                    val filePath = getCoverFilePath(sourceFilePath!!, coverType, coverSide)
                    val file = File(filePath)
                    if (file.exists()) file.delete()
                }
            }
            null
        } catch (ex: Exception) {
            ex.message
        }
    }

    /**
     * Falls back to the selected location's path, or to an empty string before init picks one; an
     * empty result makes the folder getters return rooted paths such as "/.Database/Covers".
     */
    fun getStoragePath(): String {
        val appSettings = AppSettings.getInstance()
        val currentLocation = selectedLocation
        val currentDirPath = currentLocation?.path ?: ""
        var path = appSettings.preferences.getString("storage", currentDirPath) ?: ""
        // Drop a leading path separator from the stored value
        if (path.startsWith(File.pathSeparator)) {
            // File.pathSeparator is the path-list separator, ":" on Android, so ":/sdcard" becomes
            // "/sdcard"; only one character is stripped.
            path = path.substring(1)
        }
        return path
    }

    /**
     * Layout under the storage path: .Database holds Backdrops, Camera, Covers, Database and Temp,
     * and Movies sits beside .Database.
     */
    fun getBackdropsFolder(): String {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Backdrops"
    }

    fun getCameraFolder(): String {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Camera"
    }

    fun getCoversFolder(): String {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Covers"
    }

    fun getRootDatabaseFolder(): String {
        return getStoragePath() + File.separator + ".Database"
    }

    fun getDatabaseDir(): String {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Database"
    }

    fun getMoviesFolder(): String {
        return getStoragePath() + File.separator + "Movies"
    }

    /**
     * Unlike getBackdropFilePath, this returns null when no backdrop exists yet; for item "42" it
     * checks Backdrops/42.jpg.
     */
    fun getBackdropPath(itemId: String): String? {
        val backdropPath = getBackdropsFolder() + File.separator + itemId + ".jpg"
        val backDropFile = File(backdropPath)
        if (!backDropFile.exists()) return null
        return backdropPath
    }

    /**
     * Same path as getRootDatabaseFolder; createFolders calls both, so the second call finds the
     * folder already present.
     */
    fun getDotDatabaseFolder(): String {
        return getStoragePath() + File.separator + ".Database"
    }

    /**
     * Returns the first size in CoverSize.descending whose file exists for this side, or UNDEFINED
     * when none does.
     */
    fun findCoverType(itemId: String, coverSide: CoverSide): CoverSize {
        for (coverType in CoverSize.descending) {
            val coverPath = getCoverFilePath(itemId, coverType, coverSide)
            val file = File(coverPath)
            if (file.exists()) return coverType
        }
        return CoverSize.UNDEFINED
    }

    /**
     * Same search as findCoverType but returns the file path, or null; the two agree because they
     * walk the same order.
     */
    fun findCoverPath(itemId: String, coverSide: CoverSide): String? {
        for (coverType in CoverSize.descending) {
            val coverPath = getCoverFilePath(itemId, coverType, coverSide)
            val file = File(coverPath)
            if (file.exists()) return coverPath
        }
        return null
    }

    fun getTempFolder(): String {
        return getStoragePath() + File.separator + ".Database" + File.separator + "Temp"
    }

    /**
     * Rebuilds the list from scratch, so calling it again is allowed. The writable flag marks
     * internal (true) versus external (false) storage, not write permission, which is tested
     * separately below.
     */
    fun init(context: Context) {
        storageLocations.clear()

        var dir = context.filesDir
        if (dir != null) {
            val location = StorageLocation()
            location.path = dir.absolutePath
            location.writable = true
            location.nameResId = R.string.internal_storage
            storageLocations.add(location)
        }

        // The primary external directory becomes the default selection, provided it survives the
        // checks below.
        dir = context.getExternalFilesDir(null)
        if (dir != null) {
            var location = StorageLocation()
            location.path = dir.absolutePath
            location.writable = false
            location.nameResId = R.string.external_storage
            storageLocations.add(location)
            selectedLocation = location
        }

        // The returned array can hold null entries for unavailable volumes; any path already
        // listed is skipped by comparing paths.
        val dirs = context.getExternalFilesDirs(null)
        dirs.iterator().forEach {
            if (it != null) {
                val newLocation = StorageLocation()
                newLocation.path = it.absolutePath
                newLocation.writable = false
                newLocation.nameResId = R.string.external_storage
                if (!storageLocations.any { loc -> loc.compareTo(newLocation) == 0 }) {
                    storageLocations.add(newLocation)
                }
            }
        }

        // Fallback when the context gave no directories: the internal data path built from the
        // lowercased package name.
        if (storageLocations.isEmpty()) {
            val packageName = context.packageName.lowercase(Locale.getDefault())
            var location = StorageLocation()
            location.path = "/data/data/$packageName"
            location.writable = true
            location.nameResId = R.string.internal_storage
            storageLocations.add(location)
        }

        // Keep only locations that exist as writable directories
        var index = 0
        // Decrementing after removeAt keeps the index on the element that shifted into the removed
        // slot, so no entry is skipped.
        while(index < storageLocations.size) {
            dir = File(storageLocations[index].path)
            if (!dir.exists() || !dir.isDirectory || !dir.canWrite()) {
                storageLocations.removeAt(index)
                index--
            }
            index++
        }
        // contains uses equals, which StorageLocation does not override, so this checks whether
        // the same object is still in the list.
        if (selectedLocation != null && !storageLocations.contains(selectedLocation!!)) {
            selectedLocation = null
        }

        // Prefers the first location flagged as external, else the first remaining one; if every
        // location was removed, storageLocations[0] throws IndexOutOfBoundsException.
        if (selectedLocation == null) {
            for (location in storageLocations) {
                if (!location.writable) {
                    selectedLocation = location
                    break
                }
            }
            if (selectedLocation == null) {
                selectedLocation = storageLocations[0]
            }
        }

        // Uses the location just chosen, unless a saved preference overrides it.
        createFolders()
    }

    /**
     * True when any remaining location came from external storage, since only those carry writable
     * = false.
     */
    fun hasExternalStorage(): Boolean {
        return storageLocations.any { !it.writable }
    }

    /**
     * Creates the folder and file if needed and replaces any earlier content, because FileWriter
     * opens without append. Every exception is swallowed, so callers get no sign of failure.
     */
    fun writeTextFile(string: String, filePath: String, fileName: String)
    {
        try {
            val dir = File(filePath)
            if (!dir.exists())
                dir.mkdirs()

            val file = File("${dir.path}${File.separator}${fileName}")
            if (!file.exists())
                file.createNewFile()

            BufferedWriter(FileWriter("${dir.path}${File.separator}${fileName}")).use { writer ->
                writer.write(string)

                writer.flush()
            }
        }
        catch (ex: Exception) {
        }
    }

    /**
     * Builds the path whether or not the file exists; item "42" gives
     * <storage>/.Database/Backdrops/42.jpg.
     */
    fun getBackdropFilePath(itemId: String): String {
        return getBackdropsFolder() + File.separator + itemId + ".jpg"
    }

    /**
     * Joins the id with the size and side enum names; id "7" gives 7_<SIZE>_<SIDE>.jpg in the
     * Covers folder.
     */
    fun getCoverFilePath(itemId: String, coverType: CoverSize, coverSide: CoverSide): String {
        return getCoversFolder() + File.separator + itemId + "_" + coverType.name + "_" + coverSide.name + ".jpg"
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect hasExternalStorage and later
     * selection.
     */
    fun getStorageLocations() = storageLocations
}
