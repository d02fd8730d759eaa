/*
 * Serializable record of one poster image: file paths in several sizes, language, ratings, hash
 * and a user-selected flag. Numeric fields default to -1.
 */
package app.model

import java.io.Serializable

data class Poster(
    var id: String? = null,
    var file: String? = null,
    var thumbFile: String? = null,
    var bigThumbFile: String? = null,
    var mediumFile: String? = null,
    var language: Language = Language.UNDEFINED,
    var rating: Int = -1,
    var userRating: Int = -1,
    var hash: String? = null,
    var serieGuid: String? = null,
    var resolution: Int = -1,
    var number: Int = -1,
    var isUserSelected: Boolean = false
) : Serializable
