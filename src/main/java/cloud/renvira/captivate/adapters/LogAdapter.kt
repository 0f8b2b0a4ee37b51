/*
 * Renders a list typed as Any into log rows, choosing the text and the date by the item's runtime
 * type in onBindViewHolder. Actions are described from their type ordinal, log items and cloud
 * actions supply their own text, and followed users show only their handle. Assigning items
 * refreshes every row. A tap reports the row's current adapter position to the listener, which
 * must map it back to items itself.
 */
package cloud.renvira.captivate.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.extensions.niceDate
import cloud.renvira.captivate.models.Action
import cloud.renvira.captivate.models.CloudQueueAction
import cloud.renvira.captivate.models.FollowedUser
import cloud.renvira.captivate.models.LogItem
import java.util.Date

/**
 * One row per queued Action, LogItem, FollowedUser or CloudQueueAction: a description and, where
 * the item has one, its date.
 */
class LogAdapter : RecyclerView.Adapter<LogAdapter.LogRow>() {

    var items: ArrayList<Any> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var listener: Listener? = null
    // Cloud rows show their date under the description only when this is set.
    var shouldDisplayDateInsteadOfNiceDescription = false

    interface Listener {
        fun didTapItem(position: Int)
    }

    class LogRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun populate(description: String, date: Date?) {
            itemView.findViewById<TextView>(R.id.descriptionLabel).text = description
            itemView.findViewById<TextView>(R.id.dateLabel).apply {
                text = date?.niceDate() ?: ""
                // Rows with no date hide the date label instead of leaving an empty line.
                visibility = if (date == null) View.GONE else View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogRow =
        LogRow(LayoutInflater.from(parent.context).inflate(R.layout.log_row, parent, false))

    override fun onBindViewHolder(holder: LogRow, position: Int) {
        // Any other type falls back to its toString, so an unexpected item still gets a row.
        when (val item = items[position]) {
            is Action -> holder.populate(describe(item), item.date)
            is LogItem -> holder.populate(item.niceDescription(), item.date)
            is FollowedUser -> holder.populate("@${item.getUsername()}", null)
            is CloudQueueAction -> holder.populate(item.description, if (shouldDisplayDateInsteadOfNiceDescription) item.getDate() else null)
            else -> holder.populate(item.toString(), null)
        }

        holder.itemView.setOnClickListener {
            // The position is read at tap time, since rows may have moved since binding.
            val tapped = holder.adapterPosition
            if (tapped != RecyclerView.NO_POSITION) listener?.didTapItem(tapped)
        }
    }

    /**
     * Action.type holds an ordinal of Action.Type, so it is compared with ordinals; a value
     * matching none, such as -1, gives the "Unknown action" text.
     */
    private fun describe(action: Action): String = when (action.type) {
        Action.Type.Follow.ordinal -> "Follow @${action.name}"
        Action.Type.Unfollow.ordinal -> "Unfollow @${action.name}"
        Action.Type.Like.ordinal -> "Like @${action.name}'s post"
        Action.Type.Unlike.ordinal -> "Unlike @${action.name}'s post"
        else -> "Unknown action for @${action.name}"
    }
}
