package cloud.renvira.captivate.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.models.IGUserProfile
import com.squareup.picasso.Picasso

/**
 * A square grid cell: a photo with a label under it, and a check and green frame while selected.
 * UserListAdapter shows users in it, MediaGridAdapter thumbnails.
 */
class UserFeedCell(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun populate(user: IGUserProfile) {
        populate(user.profile_pic_url, "@${user.username}", user.isSelected)
    }

    fun populate(imageURL: String, label: String, selected: Boolean) {
        val image = itemView.findViewById<AppCompatImageView>(R.id.image)
        // A recycled cell must not keep the previous photo when this one has none.
        Picasso.get().cancelRequest(image)
        if (imageURL.isBlank()) {
            image.setImageDrawable(null)
        } else {
            Picasso.get().load(imageURL).into(image)
        }
        image.alpha = if (selected) 0.6f else 1f

        itemView.findViewById<TextView>(R.id.label).apply {
            text = label
            visibility = if (label.isBlank()) View.GONE else View.VISIBLE
        }

        itemView.findViewById<ImageView>(R.id.check).visibility = if (selected) View.VISIBLE else View.GONE
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, if (selected) R.color.colorAccent else R.color.colorLightGray))
    }
}
