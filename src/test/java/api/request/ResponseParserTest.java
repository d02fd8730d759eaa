/*
 * Checks how ResponseParser reads the Response element of a service reply. The status attribute,
 * in either letter case, decides between a service error that carries the element's text and no
 * error. The validation and password flags come from optional attributes. A body that is
 * malformed, empty or has no Response element is reported as a parse error with its own message.
 */
package api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.xml.ErrorCode;

/** The service reply reader's error paths: failed status, validation failure, malformed and empty replies. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    /**
     * Each reply is parsed by parse2 on a fresh parser, so no flag carries over between replies.
     * The second test instead reuses one parser to see which flags survive.
     */
    private static ResponseParser parse(String body) {
        ResponseParser parser = new ResponseParser();
        parser.parse2(body);
        return parser;
    }

    @Test
    public void failedStatusInAnyCaseCarriesTheServicesMessage() {
        ResponseParser failed = parse("<Response status=\"FAILED\">The user name is taken.</Response>");
        assertEquals(ErrorCode.MYMOVIES_SERVICE_ERROR, failed.getErrorCode());
        assertEquals("The user name is taken.", failed.getErrorMessage());

        // A lower-case ok status counts as success, and the SynchronizedDate attribute comes back
        // exactly as written.
        ResponseParser ok = parse("<Response status=\"ok\" SynchronizedDate=\"12/01/2026 10:00:00 AM\">x</Response>");
        assertEquals(ErrorCode.NO_ERROR, ok.getErrorCode());
        assertNull(ok.getErrorMessage());
        assertEquals("12/01/2026 10:00:00 AM", ok.getSynchronizedDate());
    }

    @Test
    public void validationAndPasswordFlagsAreReadOnlyWhenPresent() {
        ResponseParser parser = parse("<Response status=\"failed\" validationfailed=\"True\">Wrong password.</Response>");
        assertTrue(parser.isValidationFailed());
        assertFalse(parser.isPasswordChanged());

        parser.parse2("<Response status=\"failed\" passwordchanged=\"true\">Changed.</Response>");
        assertTrue("a later reply without the attribute keeps the flag", parser.isValidationFailed());
        assertTrue(parser.isPasswordChanged());
    }

    @Test
    public void malformedEmptyOrResponselessRepliesAreParseErrors() {
        // The Titles element is never closed, so the body is not well-formed XML.
        ResponseParser malformed = parse("<Response status=\"ok\"><Titles></Response>");
        assertEquals(ErrorCode.FAILED_PARSE_XML_TO_DOM, malformed.getErrorCode());

        ResponseParser empty = parse("");
        assertEquals(ErrorCode.FAILED_PARSE_XML_TO_DOM, empty.getErrorCode());
        assertEquals("Returned body string is empty.", empty.getErrorMessage());

        ResponseParser noResponse = parse("<Other/>");
        assertEquals(ErrorCode.FAILED_PARSE_XML_TO_DOM, noResponse.getErrorCode());
        assertEquals("Missing Response node.", noResponse.getErrorMessage());
    }
}
