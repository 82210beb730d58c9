package dk.ixmerex.foldersync.localization

import dk.ixmerex.foldersync.configuration.PreferenceManager
import java.util.Locale

/**
 * The UI language. The chosen tag is kept in the preferences; "default" means the system's
 * language, taken from the JVM's locale at the first [init], before the app changes that locale.
 */
object LanguageHelper {

    const val DEFAULT = "default"

    private lateinit var preferences: PreferenceManager
    private var systemLocale: Locale? = null

    fun init(preferenceManager: PreferenceManager) {
        preferences = preferenceManager
        if (systemLocale == null) systemLocale = Locale.getDefault()
    }

    /** The stored tag, or the system's tag when "default" (or nothing) is stored. */
    fun getLanguageTag(): String {
        val tag = preferences.language
        return if (tag.isBlank() || tag == DEFAULT) systemLocale!!.toLanguageTag() else tag
    }

    /** Stores [tag] ("default" for the system's language) and makes it the JVM's locale at once. */
    fun setLanguage(tag: String) {
        preferences.language = tag
        Locale.setDefault(Locale.forLanguageTag(getLanguageTag()))
    }
}
