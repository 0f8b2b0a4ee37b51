/*
 * Fills a search-result row for a hashtag, showing "#" plus the tag name and the tag's subtitle
 * text; a null tag leaves the row unchanged.
 */
package cloud.renvira.captivate.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.models.IGTag

class ResultTagCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun populate(tag: IGTag?) {
        if (tag == null) { return }

        val tagName = itemView.findViewById<TextView>(R.id.tagName)
        tagName.text = "#%s".format(tag.name)

        val count = itemView.findViewById<TextView>(R.id.count)
        count.text = tag.search_result_subtitle
    }
}
