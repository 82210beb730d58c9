/*
 * Checks that parseQueryString percent-decodes values and turns + into a space, and that it maps
 * "key=" to "" and a bare key to null.
 */
package dk.ixmerex.kotlin.utils.helpers

import org.junit.Assert.assertEquals
import org.junit.Test

class UrlQueryParserTest {

    @Test
    fun decodesValuesAndKeepsMissingOnesNull() {
        val query = UrlQueryParser.parseQueryString("code=a%2Fb%20c+d&hostname=&error&error_description=%C3%A6")
        assertEquals(
            mapOf("code" to "a/b c d", "hostname" to "", "error" to null, "error_description" to "æ"),
            query,
        )
    }
}
