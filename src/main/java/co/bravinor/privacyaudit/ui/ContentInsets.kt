package co.bravinor.privacyaudit.ui

/**
 * Adds a base margin to system-bar insets. Negative insets count as zero.
 * Returns a [left, top, right, bottom] array.
 */
object ContentInsets {
    /**
     * Example: insets (0, 24, 0, -5) give [44, 84, 44, 40], because the negative bottom is clamped
     * to zero first.
     */
    const val BASE_TOP = 60
    const val BASE_BOTTOM = 40
    const val BASE_LEFT = 44
    const val BASE_RIGHT = 44

    /** Returns [left, top, right, bottom] with the insets added as base margin. */
    fun padded(left: Int, top: Int, right: Int, bottom: Int): IntArray =
        intArrayOf(
            left.coerceAtLeast(0) + BASE_LEFT,
            top.coerceAtLeast(0) + BASE_TOP,
            right.coerceAtLeast(0) + BASE_RIGHT,
            bottom.coerceAtLeast(0) + BASE_BOTTOM,
        )
}
