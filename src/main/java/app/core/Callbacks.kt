package app.core

/**
 * Callbacks shared between screens and their helpers.
 */
object Callbacks {

    /** Told once a title's profile was updated from the service. */
    fun interface ProfileUpdateCallback {
        fun onUpdated()
    }
}
