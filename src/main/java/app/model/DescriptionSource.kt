package app.model

import dk.alvelor.mymovies3forandroidfree.R

/**
 * Where a contributed description was taken from. code is what the service receives (the
 * DescriptionSource parameter of MovieField.DESCRIPTION); nameResId is what the user picks from.
 */
enum class DescriptionSource(val code: String, val nameResId: Int) {
    UNDEFINED("", R.string.empty_string),
    BACK_COVER("BackCover", R.string.back_cover),
    IMDB("IMDB", R.string.imdb),
    OTHER("Other", R.string.Other)
}
