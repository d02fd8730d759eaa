package app.model

import java.io.Serializable

/**
 * One chapter of a disc title: its number, its start time (hours, minutes, seconds, frames at
 * fps frames a second) and, when it holds a TV episode, the season and episode it holds. -1 marks
 * an unknown value.
 */
class Chapter : Serializable {
    var containsEpisode = false
    var number = -1
    var hours = -1
    var minutes = -1
    var seconds = -1
    var frames = -1
    var fps = -1
    var tvSeason = -1
    var tvEpisode = -1
}
