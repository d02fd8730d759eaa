/*
 * Holds the criteria for a catalogue search. Setting fullName splits it into surname and given
 * names and records whether each part starts with a letter. copy rebuilds those parts by passing
 * fullName back through that setter. Rating, runtimes and sortOrder use -1 for unset, and the
 * years use null.
 */
package app.model

import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R
import java.io.Serializable

class SearchFilter : Serializable {
    var title: String? = null
    var fullName: String? = null
        set(s) {
            // Clearing the name resets the two name parts but leaves both alpha flags as they
            // were.
            if (TextUtils.isEmpty(s)) {
                givenNames = null
                surname = null
            }
            else {
                // the split parts begin with the given names and end with the surname
                val list = s!!.trim().split(" ")
                if (list.size > 0) {
                    surname = list[list.size-1].trim()
                    givenNames = list.subList(0, list.size-1).joinToString(" ").trim()

                    // An empty part counts as alphabetic, so "Smith" alone sets givenNameIsAlpha
                    // to true; a surname such as "3rd" sets surnameIsAlpha to false.
                    surnameIsAlpha = if (!TextUtils.isEmpty(surname))
                        surname!!.first().isLetter()
                    else
                        true

                    givenNameIsAlpha = if (!TextUtils.isEmpty(givenNames))
                        givenNames!!.first().isLetter()
                    else
                        true
                }
            }
            // The stored value is the caller's untrimmed string; only the derived parts are
            // trimmed.
            field = s
        }
    var alias: String? = null
    var nickname: String? = null
    var minYear: Long? = null
    var maxYear: Long? = null
    var rating: Int = -1
    var role: PersonRole = PersonRole.ANY
    var minRuntime: Int = -1
    var maxRuntime: Int = -1
    var sortOrder: Int = -1
    var note: String? = null
    var surname: String? = null
    var givenNames: String? = null
    var surnameIsAlpha: Boolean = false
    var givenNameIsAlpha: Boolean = false

    enum class MediaKind constructor(val labelResId: Int) {
        ANY(R.string.any_item),
        DISC(R.string.disc_titles),
        TV_SERIES(R.string.TVSerie),
        MOVIE(R.string.movie_titles);
    }

    enum class PersonRole constructor(val labelResId: Int, val label: String) {
        ANY(R.string.any_type, ""),
        ACTOR(R.string.persons_credited_as_actor, "Actor"),
        DIRECTOR(R.string.persons_credited_as_director, "Director"),
        SCREEN_WRITER(R.string.persons_credited_as_screenwriter, "Writer"),
        PRODUCER(R.string.persons_credited_as_producer, "Producer"),
        CREW(R.string.persons_credited_as_crew, "Cinematograpy"),
        EDITOR(R.string.editor_role, "Editor"),
        MUSIC(R.string.music_role, "Music"),
        SOUND(R.string.sound_role, "Sound"),
        ART(R.string.art_role, "Art");

        companion object {
            /**
             * Matching is exact and case-sensitive; a null, empty or unknown label gives ANY.
             */
            fun fromLabel(s: String?): PersonRole {
                if (TextUtils.isEmpty(s))
                    return ANY
                for (value in PersonRole.values()) {
                    if (value.label == s) {
                        return value
                    }
                }
                return ANY
            }
        }
    }

    /**
     * Surname, givenNames and the alpha flags are not copied directly; assigning fullName
     * recomputes them in the copy.
     */
    fun copy(): SearchFilter {
        val l = SearchFilter()
        l.role = role
        l.title = title
        l.fullName = fullName
        l.alias = alias
        l.nickname = nickname
        l.minYear = minYear
        l.maxYear = maxYear
        l.rating = rating
        l.minRuntime = minRuntime
        l.maxRuntime = maxRuntime
        l.sortOrder = sortOrder
        l.note = note
        return l
    }

    /**
     * Runtime limits and sortOrder are not tested, so a filter that differs only in those still
     * counts as empty.
     */
    val isEmpty: Boolean
        get() = role == PersonRole.ANY && title == null && fullName == null && alias == null && nickname == null && minYear == null && maxYear == null && rating == -1 && note == null
}
