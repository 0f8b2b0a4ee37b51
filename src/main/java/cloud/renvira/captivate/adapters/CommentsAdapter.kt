/*
 * Shows a list of comments from items, each row with the commenter's avatar, handle, relative time
 * and text. Tapping the handle or the avatar opens the UserProfile screen for that commenter.
 * Callers fill items and keep nextMaxId, and the adapter builds rows only from items.
 */
package cloud.renvira.captivate.adapters

import android.content.Intent
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.activities.UserProfile
import cloud.renvira.captivate.models.IGComment
import com.squareup.picasso.Picasso

class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.CommentView>() {

    class CommentView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun populate(comment: IGComment) {
            // An empty URL skips the load, so the avatar keeps its current image.
            if (comment.user.profile_pic_url.isNotEmpty()) {
                Picasso.get().load(comment.user.profile_pic_url).into(itemView.findViewById<ImageView>(R.id.avatar))
            }
            val username = itemView.findViewById<TextView>(R.id.username)
            username.text = "@%s".format(comment.user.username)
            val dateLabel = itemView.findViewById<TextView>(R.id.dateLabel)
            // takenAt is in seconds and DateUtils expects milliseconds, so a comment 300 seconds
            // old becomes 300000 ms before the gap is taken and shows as "5 minutes ago".
            dateLabel.text = DateUtils.getRelativeTimeSpanString(comment.takenAt.toLong() * 1000)
            val commentText = itemView.findViewById<TextView>(R.id.comment)
            commentText.text = comment.text
        }
    }

    var nextMaxId = ""
    /**
     * Rows come straight from this list, so callers must notify the adapter after changing it.
     */
    var items = arrayListOf<IGComment>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentView {
        val inflater = LayoutInflater.from(parent.context)
        return CommentView(inflater.inflate(R.layout.comment_cell, parent, false))
    }

    override fun onBindViewHolder(holder: CommentView, position: Int) {
        // A position outside the list leaves the row with its old content and listeners.
        if (position in items.indices) {
            val comment = items[position]
            holder.populate(comment)

            // The profile screen gets the commenter's pk under the "userID" extra.
            val openProfile = fun () {
                val detailsIntent = Intent(holder.itemView.context, UserProfile::class.java)
                detailsIntent.putExtra("userID", comment.user.pk)
                holder.itemView.context.startActivity(detailsIntent)
            }

            holder.itemView.findViewById<TextView>(R.id.username).setOnClickListener {
                openProfile()
            }

            holder.itemView.findViewById<ImageView>(R.id.avatar).setOnClickListener {
                openProfile()
            }
        }
    }
}
