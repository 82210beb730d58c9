package dk.ixmerex.kotlin.util.math

/** Turns a transfer's byte counts into the 0..1 fraction a progress bar draws. */
object ProgressMath {

    /** 0 when [total] is not positive (size not yet known); clamped so overshoot never passes 1. */
    fun fraction(transferred: Long, total: Long): Float {
        if (total <= 0L) return 0f
        return (transferred.toDouble() / total.toDouble()).coerceIn(0.0, 1.0).toFloat()
    }
}
