/*
 * Builds a movie response as XML from fragments, parses it with XmlResponseParser.parseMovie2, and
 * checks the MovieItem's missing-field list and its preferred poster. parse fixes the
 * country-specific, neutral and skeleton parts. Each test supplies the global part, the language
 * part, the alternative-language part, the list elements and the posters. The FULL_* constants
 * fill every field the missing-field list checks, so a test can blank or zero one part and expect
 * only that part's fields back.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import app.xml.XmlResponseParser;

/** MovieItem's missing-field list and preferred poster, on movies the app's own parser builds. */
@RunWith(RobolectricTestRunner.class)
public class MovieItemRulesTest {

    /**
     * Every global field has a real value: budget and revenue are nonzero and the year is not
     * 1900, so none of these is reported missing.
     */
    private static final String FULL_GLOBAL = "<Status>Released</Status><Budget>1000</Budget><Revenue>5000</Revenue>"
            + "<Runningtime>120</Runningtime><ProductionYear>1999</ProductionYear><OriginalTitle>Orig</OriginalTitle>";

    /**
     * The arguments are spliced in as raw markup, so each must be a well-formed fragment; an empty
     * string leaves its enclosing element without children.
     */
    private static MovieItem parse(String global, String language, String alternative, String lists, String posters) {
        String xml = "<Response><Movie><Global><Id>m1</Id>" + global + "</Global>"
                + "<CountrySpecific><ReleaseDate>08/01/2025 09:34:00 PM</ReleaseDate><ParentalRating><Value>3</Value>"
                + "<Description>PG</Description></ParentalRating><Website>http://x</Website><Country>Denmark</Country></CountrySpecific>"
                + "<NeutralPart><ReleaseDate></ReleaseDate><Website></Website></NeutralPart>"
                + "<LanguageSpecific><LanguageCode>en</LanguageCode>" + language + "</LanguageSpecific>"
                + "<AlternativeLanguagePart><LanguageCode>en</LanguageCode>" + alternative + "</AlternativeLanguagePart>"
                + lists + "<RemoteIDs/><Studios/><Persons/><Posters>" + posters + "</Posters></Movie></Response>";
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            // A null result fails through assertNotNull. That AssertionError is an Error, not an
            // Exception, so the catch below lets it through unchanged.
            MovieItem movie = XmlResponseParser.INSTANCE.parseMovie2(doc);
            assertNotNull("the parser built no movie", movie);
            return movie;
        } catch (Exception e) {
            // Wraps parser configuration, parse and I/O exceptions, so the tests need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Emits one Poster element; the boolean becomes the text "True" or "False" inside
     * IsUserSelected.
     */
    private static String poster(String file, int rating, boolean userSelected) {
        return "<Poster><File>" + file + "</File><Rating>" + rating + "</Rating><IsUserSelected>"
                + (userSelected ? "True" : "False") + "</IsUserSelected></Poster>";
    }

    /**
     * Title, sort title, description, tagline and trailer id all have values, so the language part
     * adds nothing to the missing list.
     */
    private static final String FULL_LANGUAGE = "<Title>T</Title><SortTitle>T</SortTitle><Description>D</Description>"
            + "<Tagline>Tag</Tagline><YoutubeTrailerId>yt</YoutubeTrailerId>";
    /**
     * Each of the four lists has one entry, so none of them counts as missing.
     */
    private static final String FULL_LISTS = "<Genres><Genre>Drama</Genre></Genres><ProductionCompanies><Company>C</Company>"
            + "</ProductionCompanies><ProductionCountries><Country>Denmark</Country></ProductionCountries>"
            + "<SpokenLanguages><Language>english</Language></SpokenLanguages>";

    @Test
    public void aCompleteMovieMissesNothingAndAnEmptyOneMissesEveryField() {
        assertEquals(Arrays.asList(), parse(FULL_GLOBAL, FULL_LANGUAGE, "", FULL_LISTS, "").getMovieFields());

        MovieItem empty = parse("", "", "", "<Genres/><ProductionCompanies/><ProductionCountries/><SpokenLanguages/>", "");
        // The expected list also fixes the order getMovieFields reports in: the global fields,
        // then the four lists, then description, title, tagline and trailer id. A change in that
        // order fails this test.
        assertEquals(Arrays.asList(MovieField.STATUS, MovieField.BUDGET, MovieField.REVENUE, MovieField.RUNNING_TIME,
                MovieField.PRODUCTION_YEAR, MovieField.ORIGINAL_TITLE, MovieField.GENRES, MovieField.PRODUCTION_COMPANIES,
                MovieField.PRODUCTION_COUNTRIES, MovieField.SPOKEN_LANGUAGES, MovieField.DESCRIPTION, MovieField.TITLE,
                MovieField.TAGLINE, MovieField.YOUTUBE_TRAILER_ID), empty.getMovieFields());
    }

    /** Placeholder years, zero amounts and English fallbacks count as missing. */
    @Test
    public void placeholderYearZeroBudgetAndEnglishFallbacksCountAsMissing() {
        // Budget 0 and year 1900 sit among otherwise filled global fields. The language part has
        // an empty Description and Tagline, while the alternative part supplies English text for
        // both.
        MovieItem movie = parse("<Status>Released</Status><Budget>0</Budget><Revenue>5000</Revenue><Runningtime>120</Runningtime>"
                + "<ProductionYear>1900</ProductionYear><OriginalTitle>Orig</OriginalTitle>",
                "<Title>T</Title><SortTitle>T</SortTitle><Description/><Tagline/><YoutubeTrailerId>yt</YoutubeTrailerId>",
                "<Description>English text</Description><Tagline>English tag</Tagline>", FULL_LISTS, "");
        // The description falls back to the alternative-language text, yet the next assertion
        // still expects DESCRIPTION and TAGLINE among the missing fields.
        assertEquals("English text", movie.getDescription());
        assertEquals(Arrays.asList(MovieField.BUDGET, MovieField.PRODUCTION_YEAR, MovieField.DESCRIPTION, MovieField.TAGLINE),
                movie.getMovieFields());
    }

    @Test
    public void preferredPosterIsTheUserSelectedOneElseTheFirstOfTheHighestRated() {
        // The ratings are 3, 7 and 7, and none is user-selected. The top rating 7 is shared by b
        // and c, and the first of them, b, is expected.
        MovieItem rated = parse(FULL_GLOBAL, FULL_LANGUAGE, "", FULL_LISTS,
                poster("a", 3, false) + poster("b", 7, false) + poster("c", 7, false));
        assertEquals("b", rated.getPreferredPoster().getFile());

        // b has the lowest rating, 1, but it is user-selected, so it beats the two posters rated
        // 9.
        MovieItem chosen = parse(FULL_GLOBAL, FULL_LANGUAGE, "", FULL_LISTS,
                poster("a", 9, false) + poster("b", 1, true) + poster("c", 9, false));
        assertEquals("b", chosen.getPreferredPoster().getFile());

        // With no posters at all, the preferred poster is null rather than an exception.
        assertNull(parse(FULL_GLOBAL, FULL_LANGUAGE, "", FULL_LISTS, "").getPreferredPoster());
    }
}
