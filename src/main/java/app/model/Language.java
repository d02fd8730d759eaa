/*
 * Defines a fixed table of languages; each entry holds a lowercase ISO name, a short code, a
 * localized-name resource, a flag resource id, a numeric locale-id string and a flag for whether
 * to show the code. fromName and fromCode map strings back to entries and fall back to UNDEFINED.
 * getDisplayName builds the user-visible label, and getSortedLanguages uses those labels to order
 * a picker list. Some entries share an ISO name; they are told apart only by code.
 */
package app.model;

import android.content.Context;
import android.text.TextUtils;

import dk.alvelor.mymovies3forandroidfree.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public enum Language {

    /**
     * UNDEFINED is the fallback for failed lookups. It and NEUTRAL are both left out of
     * getSortedLanguages.
     */
    UNDEFINED( "", "", R.string.empty_string, 2131231378, ""),
    NEUTRAL( "neutral", "neu",  R.string.Neutral, 2131231378, ""),
    /**
     * The last argument is a numeric string for most entries and empty for some, such as TAGALOG
     * and ESPERANTO.
     */
    ARABIC( "arabic", "ar",  R.string.Arabic, 2131230820, "1025"),
    BULGARIAN( "bulgarian", "bg",  R.string.Bulgarian, 2131230860, "1026"),
    MANDARIN( "mandarin", "zh",  R.string.Mandarin, 2131231335, "2052"),
    CZECH( "czech", "cs",  R.string.Czech, 2131230957, "1029"),
    CROATIAN( "croatian", "hr",  R.string.Croatian, 2131230951, "1050"),
    DANISH( "danish", "da",  R.string.Danish, 2131230959, "1030"),
    DUTCH( "dutch", "nl",  R.string.Dutch, 2131230982, "1043"),
    ENGLISH( "english", "en",  R.string.English, 2131230986, "1033"),
    ESTONIAN( "estonian", "et",  R.string.Estonian, 2131231378, "1061"),
    FAROESE( "faroese", "fo",  R.string.Faroese, 2131231378, "1080"),
    FINNISH( "finnish", "fi",  R.string.Finnish, 2131231001, "1035"),
    FRENCH( "french", "fr",  R.string.French, 2131231006, "1036"),
    GERMAN( "german", "de",  R.string.German, 2131231008, "1031"),
    GREEK( "greek", "el",  R.string.Greek, 2131231017, "1032"),
    /**
     * Both Hebrew entries share the ISO name, resources and locale id and differ only in code.
     * showCode is true so that their labels differ.
     */
    HEBREW_HE("hebrew", "he", R.string.Hebrew, 2131231019, true, "1037"),
    HEBREW_IW("hebrew", "iw", R.string.Hebrew, 2131231019, true, "1037"),
    HINDI( "hindi", "hi",  R.string.Hindi, 2131231020, "1081"),
    HUNGARIAN( "hungarian", "hu",  R.string.Hungarian, 2131231022, "1038"),
    ICELANDIC( "icelandic", "is",  R.string.Icelandic, 2131231282, "1039"),
    /**
     * The same pairing as Hebrew, with codes "id" and "in".
     */
    INDONESIAN_ID( "indonesian", "id",  R.string.Indonesian, 2131231378, true, "1057"),
    INDONESIAN_IN( "indonesian", "in",  R.string.Indonesian, 2131231378, true, "1057"),
    ITALIAN( "italian", "it",  R.string.Italian, 2131231303, "1040"),
    JAPANESE( "japanese", "ja",  R.string.Japanese, 2131231315, "1041"),
    KOREAN( "korean", "ko",  R.string.Korean, 2131231318, "1042"),
    LITHUANIAN( "lithuanian", "lt",  R.string.Lithuanian, 2131231378, "1063"),
    NORWEGIAN( "norwegian", "no",  R.string.Norwegian, 2131231363, "1044"),
    POLISH( "polish", "pl",  R.string.Polish, 2131231399, "1045"),
    PORTUGUESE( "portuguese", "pt",  R.string.Portuguese, 2131231401, "2070"),
    ROMANIAN( "romanian", "ro",  R.string.Romanian, 2131231419, "1048"),
    RUSSIAN( "russian", "ru",  R.string.Russian, 2131231421, "1049"),
    SERBIAN( "serbian", "sr",  R.string.Serbian, 2131231378, "2074"),
    SLOVAKIAN( "slovakian", "sk",  R.string.Slovakian, 2131231378, "1051"),
    SLOVENE( "slovene", "sl",  R.string.Slovene, 2131231428, "1060"),
    SPANISH( "spanish", "es",  R.string.Spanish, 2131231432, "1034"),
    SWEDISH( "swedish", "sv",  R.string.Swedish, 2131231452, "1053"),
    TAGALOG( "tagalog", "tl",  R.string.Tagalog, 2131231457, ""),
    THAI( "thai", "th",  R.string.Thai, 2131231459, "1054"),
    TURKISH( "turkish", "tr",  R.string.Turkish, 2131231477, "1055"),
    MALAY("malay", "ms", R.string.Malay, 2131231378, "1086"),
    LATVIAN( "latvian", "lv", R.string.Latvian, 2131231378, "1062"),
    UKRAINIAN( "ukrainian", "uk",  R.string.Ukrainian, 2131231378, "1058"),
    TAMIL( "tamil", "ta",  R.string.Tamil, 2131231378, "1097"),
    CATALAN( "catalan", "ca",  R.string.Catalan, 2131231378, "1027"),
    TELUGU( "telugu", "te",  R.string.Telugu, 2131231378, "1098"),
    MALAYALAM( "malayalam", "ml",  R.string.Malayalam, 2131231378, "1100"),
    KANNADA( "kannada", "kn",  R.string.Kannada, 2131231378, "1099"),
    BENGALI( "bengali", "bn",  R.string.Bengali, 2131231378, "2117"),
    SERBOCROATIAN( "serbocroatian", "sh",  R.string.SerboCroatian, 2131231378, ""),
    GUJARATI( "gujarati", "gu",  R.string.Gujarati, 2131231378, "1095"),
    ESPERANTO( "esperanto", "eo",  R.string.Esperanto, 2131231378, ""),
    VIETNAMESE( "vietnamese", "vi",  R.string.Vietnamese, 2131231378, "1066"),
    KAZAKH( "kazakh", "kk",  R.string.Kazakh, 2131231378, "1087"),
    MACEDONIAN( "macedonian", "mk",  R.string.Macedonian, 2131231378, "1071"),
    ZULU( "zulu", "zu",  R.string.Zulu, 2131231378, "1077"),
    TWI ("twi", "tw",  R.string.Twi, 2131231378, ""),
    VOLAPUK( "volapuk", "vo",  R.string.Volapuk, 2131231378, ""),
    ALBANIAN( "albanian", "sq",  R.string.Albanian, 2131231378, "1052"),
    KHMER( "khmer", "km",  R.string.Khmer, 2131231378, "1107"),
    BASQUE( "basque", "eu",  R.string.Basque, 2131231378, "1069"),
    FARSI( "farsi", "fa",  R.string.Farsi, 2131230999, "1065"),

    /**
     * These six entries have an empty name resource, so getSortedLanguages skips them. Country
     * entries such as BELARUS and MONGOLIA still refer to them.
     */
    BELARUSIAN( "belarusian", "be", R.string.empty_string, 2131230829, "1059"),
    BOSNIAN( "bosnian", "bs", R.string.empty_string, 2131230849, "5146"),
    GEORGIAN( "georgian", "ka",  R.string.empty_string, 2131231007, "1079"),
    GREENLANDIC( "greenlandic", "kl",  R.string.empty_string, 2131231018, ""),
    MALTESE( "maltese", "mt",  R.string.empty_string, 2131231334, "1082"),
    MONGOLIAN( "mongolian", "mn",  R.string.empty_string, 2131231355, "1104");

    public final int nameResId;
    /**
     * Several entries share the same value, so it does not identify a language on its own.
     */
    public final int flagResId;
    public final String isoName;
    public final String code;
    /** The same values as code and isoName, under the names many callers read. */
    public final String mCode;
    public final String mInnerName;
    /**
     * Held as a string; no method here parses it.
     */
    public final String localeId;
    /**
     * When true, getDisplayName appends the code in parentheses.
     */
    public final boolean showCode;

    /**
     * Shorter form that sets showCode to false.
     */
    Language(String isoName, String code, int nameResId, int flagResId, String localeId) {
        this(isoName, code, nameResId, flagResId, false, localeId);
    }

    Language(String isoName, String code, int nameResId, int flagResId, boolean showCode, String localeId) {
        this.nameResId = nameResId;
        this.flagResId = flagResId;
        this.isoName = isoName;
        this.code = code;
        this.mCode = code;
        this.mInnerName = isoName;
        this.localeId = localeId;
        this.showCode = showCode;
    }

    /**
     * Null or empty input returns UNDEFINED, so UNDEFINED's own empty name is never matched by the
     * loop.
     */
    public static Language fromName(String isoName) {
        if (TextUtils.isEmpty(isoName)) {
            return Language.UNDEFINED;
        }
        for (Language language : Language.values()) {
            // The input is lowercased and every isoName is lowercase, so the match ignores case.
            // The first match wins: "Hebrew" gives HEBREW_HE and "indonesian" gives INDONESIAN_ID,
            // never the IW or IN variant.
            if (language.isoName.equals(isoName.toLowerCase())) {
                return language;
            }
        }
        return Language.UNDEFINED;
    }

    /**
     * Each code occurs once in the table, so fromCode picks a single entry. It is the only lookup
     * that reaches HEBREW_IW ("iw" or "IW") or INDONESIAN_IN.
     */
    public static Language fromCode(String isoCode) {
        if (TextUtils.isEmpty(isoCode)) {
            return Language.UNDEFINED;
        }
        for (Language language : Language.values()) {
            if(language.code.equals(isoCode.toLowerCase())) {
                return language;
            }
        }
        return Language.UNDEFINED;
    }

    /** The inner (ISO) name, such as "english". */
    public String getInnerName() {
        return isoName;
    }

    /** The language whose code is code, as fromCode finds it. */
    public static Language fromLanguageCodeString(String code) {
        return fromCode(code);
    }

    /** The language whose inner (ISO) name is innerName, as fromName finds it. */
    public static Language fromInnerNameString(String innerName) {
        return fromName(innerName);
    }

    /**
     * If showCode is set, the code is appended; HEBREW_IW gives the localized Hebrew name followed
     * by " (iw)", while ENGLISH gives only its localized name.
     */
    public static String getDisplayName(Context context, Language language) {
        if (language.showCode) {
            return context.getString(language.nameResId) + " (" +language.code + ")";
        }
        else {
            return context.getString(language.nameResId);
        }
    }

    /**
     * Builds a new list on each call, ordered by display label under the Context's current
     * resources.
     */
    public static ArrayList<Language> getSortedLanguages(Context context) {
        ArrayList<Language> sortedLanguages = new ArrayList<Language>();
        SortedMap<String, Language> sortedMap = new TreeMap<String, Language>();
        for (Language language : Language.values()) {
            // Leaves out UNDEFINED, NEUTRAL and the six entries whose name resource is
            // empty_string.
            if ((language != Language.UNDEFINED) && (language != Language.NEUTRAL) && (language.nameResId != R.string.empty_string)) {
                // The key is the full display label, so the code suffix keeps HEBREW_HE and
                // HEBREW_IW under separate keys; with the bare name, the later entry would
                // overwrite the earlier one.
                String languageName = Language.getDisplayName(context, language);
                sortedMap.put(languageName, language);
            }
        }
        // The order is case-sensitive String.compareTo order, not locale collation.
        for (Map.Entry<String, Language> entry : sortedMap.entrySet()) {
            sortedLanguages.add(entry.getValue());
        }
        return sortedLanguages;
    }

}
