/*
 * One page of comments, its next-page cursor and a more-pages flag.
 */
package cloud.renvira.captivate.models

import java.util.ArrayList

data class IGCommentsResults(var items: ArrayList<IGComment> = ArrayList(), var nextMaxId: String = "",
                             var more_available: Boolean = true)
