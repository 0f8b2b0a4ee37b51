/*
 * Holds one page of media items, the next-page id and the more-available flag.
 */
package cloud.renvira.captivate.models

import java.util.ArrayList

data class IGMediaResults(
    var items: ArrayList<IGMediaItem> = arrayListOf(),
    var nextMaxId: String = "",
    var more_available: Boolean = true
)
