/*
 * Defines a fixed table of countries; each entry holds a service name string, a localized-name
 * string resource, a flag resource id and the languages it lists. fromName maps a service name
 * back to its entry, ignoring case, and falls back to UNDEFINED. getSortedCountries asks a Context
 * for each localized name and returns the real countries ordered by that text. getNormalizedName
 * removes separator characters from the service name. The three placeholder entries UNDEFINED, ANY
 * and NEUTRAL list no languages and are left out of the sorted list.
 */
package app.model;

import android.content.Context;
import android.text.TextUtils;

import dk.alvelor.mymovies3forandroidfree.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Declaration order matters, because fromName and getSortedCountries both walk values() in this
 * order, and that order settles which entry wins a tie.
 */
public enum Country {

    /**
     * UNDEFINED and ANY both have an empty service name. fromName returns early on empty input, so
     * it never returns ANY. These two and NEUTRAL share one flagResId value.
     */
    UNDEFINED( "", R.string.empty_string, 2131231378, new Language[0]),
    ANY( "", R.string.any, 2131231378, new Language[0]),
    /**
     * fromName("neutral") returns NEUTRAL, since the loop skips only UNDEFINED, but
     * getSortedCountries leaves NEUTRAL out.
     */
    NEUTRAL( "Neutral", R.string.empty_string, 2131231378, new Language[0]),

    /**
     * Arguments are the service name, the localized-name resource, the flag resource id and the
     * languages array. Most entries list one language; CANADA lists two and FAROE_ISLANDS lists
     * three.
     */
    ALBANIA( "Albania", R.string.Albania, 2131230818, new Language[] {Language.ALBANIAN}),
    ANDORRA( "Andorra", R.string.Andorra, 2131230819, new Language[] {Language.CATALAN}),
    ARGENTINA( "Argentina", R.string.Argentina, 2131230821, new Language[] {Language.SPANISH}),
    AUSTRALIA( "Australia", R.string.Australia, 2131230822, new Language[] {Language.ENGLISH}),
    AUSTRIA( "Austria", R.string.Austria, 2131230823, new Language[] {Language.GERMAN}),
    BAHRAIN( "Bahrain", R.string.Bahrain, 2131230824, new Language[] {Language.ARABIC}),
    BELARUS( "Belarus", R.string.Belarus, 2131230829, new Language[] {Language.BELARUSIAN}),
    BELGIUM( "Belgium", R.string.Belgium, 2131230830, new Language[] {Language.FRENCH}),
    BOSNIA_AND_HERZEGOVINA( "Bosnia and Herzegovina", R.string.BosniaandHerzegovina, 2131230849, new Language[] {Language.BOSNIAN}),
    BRAZIL( "Brazil", R.string.Brazil, 2131230850, new Language[] {Language.PORTUGUESE}),
    BULGARIA( "Bulgaria", R.string.Bulgaria, 2131230859, new Language[] {Language.BULGARIAN}),
    CANADA( "Canada", R.string.Canada, 2131230867, new Language[] {Language.ENGLISH, Language.FRENCH}),
    CHINA( "China", R.string.China, 2131230872, new Language[] {Language.MANDARIN}),
    CROATIA( "Croatia", R.string.Croatia, 2131230950, new Language[] {Language.CROATIAN}),
    CYPRUS( "Cyprus", R.string.Cyprus, 2131230956, new Language[] {Language.GREEK}),
    CZECH_REPUBLIC( "Czech Republic", R.string.CzechRepublic, 2131230958, new Language[] {Language.CZECH}),
    DENMARK( "Denmark", R.string.Denmark, 2131230960, new Language[] {Language.DANISH}),
    EL_SALVADOR( "El Salvador", R.string.ElSalvador, 2131230983, new Language[] {Language.SPANISH}),
    ESTONIA( "Estonia", R.string.Estonia, 2131230991, new Language[] {Language.ESTONIAN}),
    FAROE_ISLANDS( "Faroe Islands", R.string.FaroeIslands, 2131230998, new Language[] {Language.DANISH, Language.NORWEGIAN, Language.ENGLISH}),
    FINLAND( "Finland", R.string.Finland, 2131231000, new Language[] {Language.FINNISH}),
    FRANCE( "France", R.string.France, 2131231005, new Language[] {Language.FRENCH}),
    GEORGIA( "Georgia", R.string.Georgia, 2131231007, new Language[] {Language.GEORGIAN}),
    GERMANY( "Germany", R.string.Germany, 2131231009, new Language[] {Language.GERMAN}),
    GIBRALTAR( "Gibraltar", R.string.Gibraltar, 2131231014, new Language[] {Language.ENGLISH}),
    GREECE( "Greece", R.string.Greece, 2131231016, new Language[] {Language.GREEK}),
    GREENLAND( "Greenland", R.string.Greenland, 2131231018, new Language[] {Language.GREENLANDIC}),
    HONG_KONG_SAR( "Hong Kong SAR", R.string.HongKongSAR, 2131231021, new Language[] {Language.MANDARIN}),
    HUNGARY( "Hungary", R.string.Hungary, 2131231023, new Language[] {Language.HUNGARIAN}),
    ICELAND( "Iceland", R.string.Iceland, 2131231281, new Language[] {Language.ICELANDIC}),
    INDIA( "India", R.string.India, 2131231297, new Language[] {Language.HINDI}),
    /**
     * INDONESIA and ISRAEL list both Language variants of one language. The variants differ only
     * in code, so a lookup by either code leads to a language this country lists.
     */
    INDONESIA( "Indonesia", R.string.Indonesia, 2131231298, new Language[] {Language.INDONESIAN_ID, Language.INDONESIAN_IN}),
    IRAN( "Iran", R.string.Iran, 2131231299, new Language[] {Language.ARABIC}),
    IRAQ( "Iraq", R.string.Iraq, 2131231300, new Language[] {Language.ARABIC}),
    IRELAND( "Ireland", R.string.Ireland, 2131231301, new Language[] {Language.ENGLISH}),
    ISRAEL( "Israel", R.string.Israel, 2131231302, new Language[] {Language.HEBREW_HE, Language.HEBREW_IW}),
    ITALY( "Italy", R.string.Italy, 2131231304, new Language[] {Language.ITALIAN}),
    JAPAN( "Japan", R.string.Japan, 2131231314, new Language[] {Language.JAPANESE}),
    JORDAN( "Jordan", R.string.Jordan, 2131231316, new Language[] {Language.ARABIC}),
    KOREA( "Korea", R.string.Korea, 2131231317, new Language[] {Language.KOREAN}),
    KOREA_NORTH( "Korea, North", R.string.KoreaNorth, 2131231319, new Language[] {Language.KOREAN}),
    KUWAIT( "Kuwait", R.string.Kuwait, 2131231320, new Language[] {Language.ARABIC}),
    LATVIA( "Latvia", R.string.Latvia, 2131231321, new Language[] {Language.LATVIAN}),
    LEBANON( "Lebanon", R.string.Lebanon, 2131231322, new Language[] {Language.ARABIC}),
    LIECHTENSTEIN( "Liechtenstein", R.string.Liechtenstein, 2131231323, new Language[] {Language.GERMAN}),
    LITHUANIA( "Lithuania", R.string.Lithuania, 2131231331, new Language[] {Language.LITHUANIAN}),
    LUXEMBOURG( "Luxembourg", R.string.Luxembourg, 2131231332, new Language[] {Language.GERMAN}),
    MACEDONIA_F_Y_R_O( "Macedonia, F.Y.R.O.", R.string.MacedoniaFYRO, 2131231333, new Language[] {Language.MACEDONIAN}),
    MALTA( "Malta", R.string.Malta, 2131231334, new Language[] {Language.MALTESE}),
    MEXICO( "Mexico", R.string.Mexico, 2131231352, new Language[] {Language.SPANISH}),
    MOLDOVA( "Moldova", R.string.Moldova, 2131231353, new Language[] {Language.ROMANIAN}),
    MONACO( "Monaco", R.string.Monaco, 2131231354, new Language[] {Language.FRENCH}),
    MONGOLIA( "Mongolia", R.string.Mongolia, 2131231355, new Language[] {Language.MONGOLIAN}),
    NETHERLANDS( "Netherlands", R.string.Netherlands, 2131231359, new Language[] {Language.DUTCH}),
    NEW_ZEALAND( "New Zealand", R.string.NewZealand, 2131231360, new Language[] {Language.ENGLISH}),
    NORWAY( "Norway", R.string.Norway, 2131231362, new Language[] {Language.NORWEGIAN}),
    OMAN( "Oman", R.string.Oman, 2131231376, new Language[] {Language.ARABIC}),
    POLAND( "Poland", R.string.Poland, 2131231398, new Language[] {Language.POLISH}),
    PORTUGAL( "Portugal", R.string.Portugal, 2131231400, new Language[] {Language.PORTUGUESE}),
    QATAR( "Qatar", R.string.Qatar, 2131231412, new Language[] {Language.ARABIC}),
    ROMANIA( "Romania", R.string.Romania, 2131231418, new Language[] {Language.ROMANIAN}),
    RUSSIA( "Russia", R.string.Russia, 2131231420, new Language[] {Language.RUSSIAN}),
    SAN_MARINO( "San Marino", R.string.SanMarino, 2131231422, new Language[] {Language.ITALIAN}),
    SAUDI_ARABIA( "Saudi Arabia", R.string.SaudiArabia, 2131231423, new Language[] {Language.ARABIC}),
    SLOVAKIA( "Slovakia", R.string.Slovakia, 2131231427, new Language[] {Language.SLOVAKIAN}),
    SLOVENIA( "Slovenia", R.string.Slovenia, 2131231429, new Language[] {Language.SLOVENE}),
    SOUTH_AFRICA( "South Africa", R.string.SouthAfrica, 2131231430, new Language[] {Language.ENGLISH}),
    SPAIN( "Spain", R.string.Spain, 2131231431, new Language[] {Language.SPANISH}),
    SWEDEN( "Sweden", R.string.Sweden, 2131231451, new Language[] {Language.SWEDISH}),
    SWITZERLAND( "Switzerland", R.string.Switzerland, 2131231453, new Language[] {Language.FRENCH}),
    SYRIA( "Syria", R.string.Syria, 2131231456, new Language[] {Language.ARABIC}),
    TAIWAN( "Taiwan", R.string.Taiwan, 2131231458, new Language[] {Language.MANDARIN}),
    TURKEY( "Turkey", R.string.Turkey, 2131231476, new Language[] {Language.TURKISH}),
    UKRAINE( "Ukraine", R.string.Ukraine, 2131231478, new Language[] {Language.UKRAINIAN}),
    UNITED_ARAB_EMIRATES( "United Arab Emirates", R.string.UnitedArabEmirates, 2131231479, new Language[] {Language.ARABIC}),
    UNITED_KINGDOM( "United Kingdom", R.string.UnitedKingdom, 2131231480, new Language[] {Language.ENGLISH}),
    UNITED_STATES( "United States", R.string.UnitedStates, 2131231481, new Language[] {Language.ENGLISH}),
    VATICAN_CITY( "Vatican City", R.string.VaticanCity, 2131231482, new Language[] {Language.ITALIAN}),
    YEMEN( "Yemen", R.string.Yemen, 2131231490, new Language[] {Language.ARABIC});

    /**
     * String resource for the localized display name. getSortedCountries resolves it and sorts on
     * the result.
     */
    public final int nameResId;
    /**
     * Raw integer id rather than an R reference. Several entries share the same value, so it does
     * not identify a country on its own.
     */
    public final int flagResId;
    /** The inner (service) name, such as "Czech Republic". */
    public final String name;
    /** The same inner name, under the name most callers read. */
    public final String mInnerName;
    /**
     * Empty for the three placeholders. The order is as written in the entry.
     */
    public final Language[] languages;

    /**
     * The same name string is stored in both name and mInnerName, so the two fields are always
     * equal.
     */
    Country(String name, int nameResId, int flagResId, Language[] languages) {
        this.nameResId = nameResId;
        this.flagResId = flagResId;
        this.name = name;
        this.mInnerName = name;
        this.languages = languages;
    }

    /**
     * Null or empty input returns UNDEFINED at once, so the method never returns null. Otherwise
     * it returns the first entry whose service name matches.
     */
    public static Country fromName(String countryName) {
        if (TextUtils.isEmpty(countryName)) {
            return Country.UNDEFINED;
        }
        for (Country entry : Country.values()) {
            // equalsIgnoreCase ignores only case, so "czech republic" finds CZECH_REPUBLIC, but
            // "Czech-Republic" or a trailing space falls through to UNDEFINED.
            if ((entry != Country.UNDEFINED) && entry.name.equalsIgnoreCase(countryName)) {
                return entry;
            }
        }
        return Country.UNDEFINED;
    }

    /** The country whose inner (service) name is innerName, as fromName finds it. */
    public static Country fromInnerNameString(String innerName) {
        return fromName(innerName);
    }

    /** The inner (service) name, such as "Czech Republic". */
    public String getName() {
        return name;
    }

    /**
     * Reads the name field, so it returns the same string as getName and mInnerName.
     */
    public String getInnerName() {
        return name;
    }

    /**
     * Builds a new list on each call, ordered by the display names for the Context's current
     * resources, so the order can change with the locale.
     */
    public static ArrayList<Country> getSortedCountries(Context context) {
        ArrayList<Country> sortedCountries = new ArrayList<Country>();
        SortedMap<String, Country> sortedMap = new TreeMap<String, Country>();
        for (Country entry : Country.values()) {
            // Leaves out the three placeholders; every other entry is offered.
            if ((entry != Country.UNDEFINED) && (entry != Country.ANY) && (entry != Country.NEUTRAL)) {
                String name = context.getString(entry.nameResId);
                // The localized name is the map key, so if two entries had the same localized
                // text, the one later in declaration order would replace the earlier one.
                sortedMap.put(name, entry);
            }
        }
        // TreeMap iterates in String.compareTo order, which is case-sensitive and by UTF-16 code
        // unit rather than locale collation, so a name starting with an accented capital sorts
        // after "Z".
        for (Map.Entry<String, Country> entry : sortedMap.entrySet()) {
            sortedCountries.add(entry.getValue());
        }
        return sortedCountries;
    }

    // Country name without spaces and punctuation
    public String getNormalizedName() {
        // The class removes space, comma, hyphen, period and slash. For example, "Macedonia,
        // F.Y.R.O." becomes "MacedoniaFYRO" and "Korea, North" becomes "KoreaNorth".
        return this.name.replaceAll("[ ,\\-./]", "");
    }

}
