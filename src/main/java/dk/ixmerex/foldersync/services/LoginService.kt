package dk.ixmerex.foldersync.services

import dk.ixmerex.foldersync.configuration.PreferenceManager
import dk.ixmerex.kotlin.util.logging.AppLogger
import dk.ixmerex.kotlin.util.logging.logTag
import java.awt.EventQueue
import java.awt.Frame
import java.security.MessageDigest
import org.koin.core.context.GlobalContext

/** The PIN of the access prompt, kept as a hash in the preferences. */
interface AccessPromptHelper {
    fun isPinSet(): Boolean

    /** Sets a new PIN, or removes it with null. */
    fun setPin(pin: String?)

    fun checkPin(pin: String): Boolean
}

/** [AccessPromptHelper] over the preference manager's PIN settings; stores a SHA-256 hash, never the PIN. */
class DefaultAccessPromptHelper(private val preferenceManager: PreferenceManager) : AccessPromptHelper {

    override fun isPinSet(): Boolean = preferenceManager.getPinCodeEnable() && preferenceManager.getPinCode() != null

    override fun setPin(pin: String?) {
        preferenceManager.setPinCode(pin?.let(::hash))
        preferenceManager.setPinCodeEnable(pin != null)
    }

    override fun checkPin(pin: String): Boolean = preferenceManager.getPinCode() == hash(pin)

    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** This run's lock state and the window's return: whether the PIN prompt must show, unlocking, bringing back the window. */
interface LoginService {
    /** True when a PIN is set and has not been entered in this run. */
    fun needsAccessPrompt(): Boolean

    /** Unlocks this run when [pin] is the stored PIN; a wrong PIN leaves it locked. */
    fun unlock(pin: String): Boolean

    /** Brings the program's window forward (after a tray toggle or a sign-in in the browser). */
    fun restoreWindow()
}

/**
 * [LoginService] of the desktop app. Koin builds it without arguments, so the PIN helper is looked up when first
 * needed.
 */
class AppAuthCallbackService(
    private val accessPromptHelper: () -> AccessPromptHelper = { GlobalContext.get().get() },
) : LoginService {

    @Volatile
    private var unlocked = false

    override fun needsAccessPrompt(): Boolean = !unlocked && accessPromptHelper().isPinSet()

    override fun unlock(pin: String): Boolean {
        unlocked = unlocked || accessPromptHelper().checkPin(pin)
        if (!unlocked) AppLogger.i(logTag(this), "Wrong PIN entered")
        return unlocked
    }

    /** Every shown window (the main one) is un-minimised, a maximised state kept, and comes forward. */
    override fun restoreWindow() = EventQueue.invokeLater {
        Frame.getFrames().filter { it.isVisible }.forEach {
            it.extendedState = it.extendedState and Frame.ICONIFIED.inv()
            it.toFront()
        }
    }
}
