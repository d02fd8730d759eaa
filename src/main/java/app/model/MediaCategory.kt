/*
 * Lists media categories, each with an English label and a string resource id; UNDEFINED has an
 * empty label and -1.
 */
package app.model

import dk.alvelor.mymovies3forandroidfree.R

enum class MediaCategory(val label: String, val labelResId: Int) {

    UNDEFINED("", -1),
    MOVIE("Movie", R.string.Movie),
    TV_SERIE("TV Serie", R.string.TVSerie),
    MUSIC("Music", R.string.Music),
    DOCUMENTARY("Documentary", R.string.Documentary),
    OTHER("Other", R.string.Other);

    companion object MediaCategoryLookup
}
