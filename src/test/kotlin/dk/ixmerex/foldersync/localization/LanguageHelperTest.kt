/*
 * Checks LanguageHelper against a proxy PreferenceManager that keeps only the language. A stored
 * tag of "default" gives the system locale's tag, and setting a tag stores it and changes the JVM
 * default locale. init then reads the tag back, and setting "default" restores the system locale.
 */
package dk.ixmerex.foldersync.localization

import dk.ixmerex.foldersync.configuration.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy
import java.util.Locale

class LanguageHelperTest {

    /** Preferences that keep only the language; any other member fails the test. */
    private fun preferences(stored: String): PreferenceManager {
        // Captured by the proxy handler, so setLanguage changes what later getLanguage calls
        // return.
        var language = stored
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PreferenceManager::class.java)) { _, m, args ->
            when (m.name) {
                "getLanguage" -> language
                "setLanguage" -> null.also { language = args[0] as String }
                else -> error("unexpected ${m.name}")
            }
        } as PreferenceManager
    }

    @Test
    fun storedTagWinsAndDefaultMeansTheSystemLanguage() {
        // Saved first and restored in finally, because setLanguage changes the JVM-wide default
        // locale.
        val system = Locale.getDefault()
        try {
            val prefs = preferences("default")
            LanguageHelper.init(prefs)
            assertEquals(system.toLanguageTag(), LanguageHelper.getLanguageTag())

            LanguageHelper.setLanguage("da-DK")
            assertEquals("da-DK", prefs.language)
            assertEquals(Locale.forLanguageTag("da-DK"), Locale.getDefault())
            // A fresh init from the same preferences must now report the stored tag.
            LanguageHelper.init(prefs)
            assertEquals("da-DK", LanguageHelper.getLanguageTag())

            LanguageHelper.setLanguage("default")
            assertEquals("default", prefs.language)
            assertEquals(system, Locale.getDefault())
        } finally {
            Locale.setDefault(system)
        }
    }
}
