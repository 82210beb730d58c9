package dk.ixmerex.kotlin.util.logging

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The program's one logger. Every logger name the code uses (`AppLogger` in its several packages, `Logger`,
 * `logTag`, `LogTags.of`) points here, so both the short `d/i/w/e` and the long `debug/info/warn/error`
 * spellings are offered. Lines go to standard error and to the [sinks] that a logging manager adds
 * (e.g. a log file).
 */
object AppLogger {

    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /** Receivers of every formatted line besides standard error. */
    val sinks: MutableList<(String) -> Unit> = java.util.concurrent.CopyOnWriteArrayList()

    /** When false, debug lines are dropped. */
    @Volatile
    var verbose: Boolean = true

    fun d(tag: String, msg: String) = debug(tag, msg)

    fun i(tag: String, msg: String) = info(tag, msg)

    fun w(tag: String, ex: Throwable?, msg: String) = warn(tag, ex, msg)

    fun e(tag: String, ex: Throwable?, msg: String) = error(tag, ex, msg)

    fun debug(tag: String, msg: String) {
        if (verbose) write("DEBUG", tag, msg, null)
    }

    fun info(tag: String, msg: String) = write("INFO", tag, msg, null)

    fun info(tag: String, ex: Throwable?, msg: String) = write("INFO", tag, msg, ex)

    fun warn(tag: String, msg: String) = write("WARN", tag, msg, null)

    fun warn(tag: String, ex: Throwable?, msg: String) = write("WARN", tag, msg, ex)

    fun error(tag: String, msg: String) = write("ERROR", tag, msg, null)

    fun error(tag: String, ex: Throwable?, msg: String) = write("ERROR", tag, msg, ex)

    private fun write(level: String, tag: String, msg: String, ex: Throwable?) {
        val line = buildString {
            append(LocalDateTime.now().format(timeFormat)).append(' ').append(level).append(" [").append(tag).append("] ")
            append(msg)
            if (ex != null) append('\n').append(ex.stackTraceToString())
        }
        System.err.println(line)
        sinks.forEach { runCatching { it(line) } }
    }
}

/** The tag of a log line: the simple class name of the object that logs. */
fun logTag(obj: Any): String = obj::class.simpleName ?: obj::class.java.name

object LogTags {
    fun of(obj: Any): String = logTag(obj)
}

typealias Logger = AppLogger
