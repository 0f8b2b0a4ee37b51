/*
 * Shows one of two result lists, user profiles or tags, selected by type, with the view type taken
 * from type so a cell of one kind is never rebound for the other. Assigning either list refreshes
 * all rows; changing type alone does not, so a refresh must follow a switch. A row tap opens the
 * profile or the tag feed, and a user's follow button runs a follow or unfollow through the
 * hosting CaptivateActivity, flipping the local flag only on success.
 */
package cloud.renvira.captivate.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.activities.CaptivateActivity
import cloud.renvira.captivate.activities.TagFeed
import cloud.renvira.captivate.activities.UserProfile
import cloud.renvira.captivate.models.Action
import cloud.renvira.captivate.models.IGTag
import cloud.renvira.captivate.models.IGUserProfile

/**
 * Shows either the user results or the tag results, as type says.
 */
class SearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var type = ResultType.USER
    var userResults: ArrayList<IGUserProfile> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var tagResults: ArrayList<IGTag> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = if (type == ResultType.USER) userResults.size else tagResults.size

    /**
     * Every row has the same view type, the ordinal of the current type.
     */
    override fun getItemViewType(position: Int): Int = type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == ResultType.USER.ordinal) {
            ResultUserCell(inflater.inflate(R.layout.result_user_cell, parent, false))
        } else {
            ResultTagCell(inflater.inflate(R.layout.result_tag_cell, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        when (holder) {
            is ResultUserCell -> {
                val user = userResults[position]
                holder.populate(user)
                holder.itemView.setOnClickListener {
                    context.startActivity(Intent(context, UserProfile::class.java).putExtra("userID", user.pk))
                }
                // The action runs through the cell's context as a CaptivateActivity. After success
                // the row is found again by indexOf, since the list may have been replaced
                // meanwhile; a user no longer listed is not redrawn.
                holder.itemView.findViewById<Button>(R.id.followButton).setOnClickListener {
                    // The choice follows the local tempFollowing flag, not a fresh server state.
                    val type = if (user.tempFollowing) Action.Type.Unfollow else Action.Type.Follow
                    (context as CaptivateActivity).runAction(user.pk, user.username, type) { success ->
                        if (success) {
                            user.tempFollowing = !user.tempFollowing
                            val index = userResults.indexOf(user)
                            if (index >= 0) notifyItemChanged(index)
                        }
                    }
                }
            }
            is ResultTagCell -> {
                val tag = tagResults[position]
                holder.populate(tag)
                holder.itemView.setOnClickListener {
                    context.startActivity(Intent(context, TagFeed::class.java).putExtra("tagName", tag.name))
                }
            }
        }
    }
}
