/*
 * Formats a Date using the default locale's medium date and time style.
 */
package cloud.renvira.captivate.extensions

import java.text.SimpleDateFormat
import java.util.Date

fun Date.niceDate(): String {
    val formatter = SimpleDateFormat.getDateTimeInstance(
        SimpleDateFormat.MEDIUM, SimpleDateFormat.MEDIUM
    )
    return formatter.format(this)
}
