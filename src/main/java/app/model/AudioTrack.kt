/*
 * Describes one audio track as a serializable value made of a sort position, kind, codec, channel
 * layout and language, where every enum uses an UNDEFINED constant for unset. Each nested enum
 * carries the stored text label, and its fromLabel turns saved text back into a constant by exact,
 * case-sensitive match, falling back to UNDEFINED. AudioCodec also lists the channel layouts
 * paired with each codec.
 */
package app.model

import android.text.TextUtils
import dk.alvelor.mymovies3forandroidfree.R
import java.io.Serializable

/**
 * As a data class, equals, hashCode and copy cover all five constructor properties; sort starts at
 * -1 and the enums start at UNDEFINED.
 */
data class AudioTrack (
    var sort: Int = -1,
    var kind: AudioKind = AudioKind.UNDEFINED,
    var type: AudioCodec = AudioCodec.UNDEFINED,
    var channels: ChannelLayout = ChannelLayout.UNDEFINED,
    var language: Language = Language.UNDEFINED
) : Serializable {

    /**
     * Compares against a freshly built default track, so it is true only when sort is -1 and all
     * four enums are UNDEFINED; a track that differs only by sort 0 gives false.
     */
    fun isDefault(): Boolean {
        return this == AudioTrack()
    }

    /**
     * label is the text matched by fromLabel; nameResId points at the display string, with
     * LANGUAGE pointing at an empty string resource.
     */
    enum class AudioKind(val label:String, val nameResId: Int) {
        UNDEFINED       	( ""                 ,  R.string.not_specified                    ),
        COMMENTARY          ("Commentary"        ,  R.string.Commentary                       ),
        MUSIC            	("Music"             ,  R.string.Music                            ),
        OTHER            	("Other"             ,  R.string.Other                            ),
        LANGUAGE            ("Language"          ,  R.string.empty_string                     ),

        ;

        companion object {
            /**
             * Null returns UNDEFINED at once; an empty string also ends as UNDEFINED because it
             * equals UNDEFINED's label.
             */
            fun fromLabel(s:String?) : AudioKind {
                if (s == null) {
                    return UNDEFINED
                }

                arrayListOf(Pair("df", "fd"))

                // Scans in declaration order and returns the first exact match, so "music" in
                // lower case finds nothing and yields UNDEFINED.
                for (kind in AudioKind.values()) {
                    if (kind.label == s) {
                        return kind
                    }
                }
                return UNDEFINED
            }
        }
    }

    /**
     * label is the stored text, such as "5.1"; the (Mono) variants are separate constants with
     * their own labels.
     */
    enum class ChannelLayout(val label:String) {
        UNDEFINED           ("")            ,
        _1_0                ("1.0")         ,
        _2_0                ("2.0")         ,
        _2_0_MONO           ("2.0 (Mono)")  ,
        _3_0                ("3.0")         ,
        _3_0_MONO           ("3.0 (Mono)")  ,
        _4_0                ("4.0")         ,
        _5_1                ("5.1")         ,
        _6_1                ("6.1")         ,
        _7_1                ("7.1")         ,
        _8_0                ("8.0")         ,
        _8_1                ("8.1")         ,
        _9_0                ("9.0")         ,
        _9_1                ("9.1")         ,
        _10_0               ("10.0")        ,
        _10_1               ("10.1")        ,
        _11_0               ("11.0")        ,
        _11_1               ("11.1")        ,
        _13_0               ("13.0")        ,
        _13_1               ("13.1")        ,
        ;

        companion object {
            fun fromLabel(s: String?) : ChannelLayout {
                // TextUtils.isEmpty is true for both null and "", so either gives UNDEFINED
                // without scanning.
                if (TextUtils.isEmpty(s)) {
                    return UNDEFINED
                }

                for (item in ChannelLayout.values()) {
                    if (item.label == s) {
                        return item
                    }
                }

                return UNDEFINED
            }
        }
    }


    /**
     * channels lists the layouts paired with each codec; DOLBY_ATMOS, DTS_X, DTS_HEADPHONE_X and
     * UNDEFINED have empty lists. Each list is a mutable ArrayList held by a single enum constant,
     * so any change to it is seen by every user of that codec.
     */
    enum class AudioCodec(val label: String, val channels: ArrayList<ChannelLayout>) {
        UNDEFINED(label = "",                       channels = ArrayList()),
        DOLBY_DIGITAL("Dolby Digital",              arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1)),
        DOLBY_DIGITAL_SURROUND_EX("Dolby Digital Surround EX",      arrayListOf(ChannelLayout._5_1, ChannelLayout._6_1)),
        DOLBY_DIGITAL_PLUS("Dolby Digital Plus",    arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        DOLBY_TRUE_HD("Dolby TrueHD",               arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._7_1)),
        DOLBY_ATMOS("Dolby Atmos",                  channels = ArrayList()),
        DOLBY_SURROUND("Dolby Surround",            arrayListOf(ChannelLayout._3_0_MONO, ChannelLayout._4_0)),
        DTS("DTS",                                  arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1)),
        DTS_ES_MATRIX("DTS-ES Matrix",              arrayListOf(ChannelLayout._6_1)),
        DTS_ES_DISCRETE("DTS-ES Discrete",          arrayListOf(ChannelLayout._6_1)),
        DTS_HD_MASTER("DTS-HD Master",              arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        DTS_HD_HIGH_RES("DTS-HD High Resolution",   arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        DTS_X("DTS:X",                              channels = ArrayList()),
        DTS_HEADPHONE_X("DTS Headphone:X",          channels = ArrayList()),
        AURO("Auro",                                arrayListOf(ChannelLayout._8_0, ChannelLayout._8_1, ChannelLayout._9_0, ChannelLayout._9_1, ChannelLayout._10_0, ChannelLayout._10_1, ChannelLayout._11_0, ChannelLayout._11_1, ChannelLayout._13_0, ChannelLayout._13_1)),
        MPEG_AUDIO("MPEG Audio",                    arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO)),
        PCM_UNCOMPRESSED("PCM",                     arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        OTHER("Other",                              arrayListOf(ChannelLayout._1_0, ChannelLayout._2_0, ChannelLayout._2_0_MONO, ChannelLayout._3_0_MONO, ChannelLayout._4_0, ChannelLayout._5_1, ChannelLayout._6_1, ChannelLayout._7_1)),
        ;

        companion object {
            /**
             * Matching is on the whole label, so "DTS" gives DTS and never DTS_ES_MATRIX, and
             * "Dolby Digital" gives DOLBY_DIGITAL rather than DOLBY_DIGITAL_PLUS; unknown text
             * gives UNDEFINED.
             */
            fun fromLabel(s: String?) : AudioCodec {
                if (TextUtils.isEmpty(s)) {
                    return UNDEFINED
                }

                for (item in AudioCodec.values()) {
                    if (item.label == s) {
                        return item
                    }
                }

                return UNDEFINED
            }
        }
    }

}
