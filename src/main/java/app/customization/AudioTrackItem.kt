/*
 * Turns one audio track into a details row: the value joins the channel label and the type label,
 * the extra text names commentary, music or the track language, and the icon is a microphone or a
 * flag. A default track gives empty text and no icons in all three methods.
 */
package app.customization

import android.content.Context

import dk.alvelor.mymovies3forandroidfree.R

import app.model.AudioTrack
import app.model.BaseCollectionItem

class AudioTrackItem(private val track: AudioTrack) : DetailField(DetailsCustomization.DetailsField.AUDIO_TRACK) {
    /**
     * The checks run in order, so a default track returns an empty string even if its kind is
     * commentary or music.
     */
    override fun getExtraText(context: Context, item: BaseCollectionItem): String {
        return when {
            track.isDefault() -> ""
            track.kind == AudioTrack.AudioKind.COMMENTARY -> context.getString(R.string.Commentary)
            track.kind == AudioTrack.AudioKind.MUSIC -> context.getString(R.string.Music)
            else -> context.getString(track.language.nameResId)
        }
    }

    override fun getValue(context: Context, item: BaseCollectionItem): String {
        return if (track.isDefault()) "" else "" + track.channels.label + " " + track.type.label
    }

    /**
     * Commentary tracks get the microphone icon. Every other non-default track, music included,
     * uses the language's flag.
     */
    override fun getIconResIds(context: Context, item: BaseCollectionItem): ArrayList<Int> {
        val list = ArrayList<Int>()
        if (!track.isDefault()) {
            if (track.kind == AudioTrack.AudioKind.COMMENTARY) {
                list.add(R.drawable.ic_mike_gray)
            } else {
                list.add(track.language.flagResId)
            }
        }
        return list
    }

}
