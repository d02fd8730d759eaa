/*
 * Holds one subtitle entry as a serializable sort position, kind and language, each starting
 * undefined.
 */
package app.model

import dk.alvelor.mymovies3forandroidfree.R
import java.io.Serializable

data class Subtitle(
    var sort: Int = -1,
    var kind: Kind = Kind.UNDEFINED,
    var language: Language = Language.UNDEFINED
) : Serializable {

    /**
     * Data-class equality makes this true only when all three fields still hold their defaults.
     */
    val isDefault: Boolean
        get() = this == Subtitle()

    enum class Kind(val label: String, val titleRes: Int) {
        UNDEFINED("", R.string.subtitle),
        OTHER("Other", R.string.Other),
        LANGUAGE("Language", R.string.empty_string)
    }
}
