package dk.ixmerex.kotlin.utils.helpers

import java.net.URLDecoder

/** Splits the query of an OAuth loopback callback into its URL-decoded parameters. */
object UrlQueryParser {

    /**
     * "a=1&b=x%20y&c" gives {a=1, b=x y, c=null}: a name without "=" maps to null. A repeated name
     * keeps its last value.
     */
    fun parseQueryString(query: String): Map<String, String?> {
        return query.removePrefix("?").split('&')
            .filter { it.isNotEmpty() }
            .associate { part ->
                val eq = part.indexOf('=')
                if (eq < 0) {
                    decode(part) to null
                } else {
                    decode(part.substring(0, eq)) to decode(part.substring(eq + 1))
                }
            }
    }

    private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
}
