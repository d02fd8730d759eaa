package app.core

/**
 * Outcome of downloading one cover or backdrop file.
 */
enum class DownloadResult {
    UNDEFINED,
    EVERYTHING_IS_FINE,
    ERROR_DOWNLOADING_FILE_FILE_NOT_FOUND,
    ERROR_DOWNLOADING_FILE_CONNECTION_FAILED,
    ERROR_DOWNLOADING_FILE_STORAGE_ISSUE,
    ERROR_DOWNLOADING_FILE_STORAGE_FULL
}
