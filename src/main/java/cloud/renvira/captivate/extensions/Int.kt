/*
 * Shortens counts: 1500 becomes 1.5K, 2500000 becomes 2.50M, and values under 1000 stay unchanged.
 */
package cloud.renvira.captivate.extensions

fun Int.toKstring(): String {
    return when {
        this >= 1_000_000 -> "%.2fM".format(this / 1_000_000f)
        this >= 1000 -> "%.1fK".format(this / 1_000f)
        else -> toString()
    }
}
