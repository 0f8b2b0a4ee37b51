/*
 * Fills a search-result row for a user profile with the avatar, display name, handle and follower
 * count, and a follow button. The button's label and tint both come from tempFollowing. A null
 * profile leaves the row untouched.
 */
package cloud.renvira.captivate.adapters

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.models.IGUserProfile
import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso
import java.text.NumberFormat
import java.util.Locale

class ResultUserCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun populate(user: IGUserProfile?) {
        if (user == null) { return }

        Picasso.get().load(user.profile_pic_url).into(itemView.findViewById<CircularImageView>(R.id.avatar))

        val name = itemView.findViewById<TextView>(R.id.name)
        // A blank full name shows the username instead.
        name.text = if (user.full_name.isBlank()) user.username else user.full_name

        // Digit grouping follows the device locale, so 12345 shows as "12,345" in English and
        // "12.345" in German.
        val formatter = NumberFormat.getInstance(Locale.getDefault())
        val formattedFollowerCount = formatter.format(user.follower_count)

        val username = itemView.findViewById<TextView>(R.id.username)
        username.text = "@%s | %s followers".format(user.username, formattedFollowerCount)

        val followButton = itemView.findViewById<Button>(R.id.followButton)
        followButton.text = if (user.tempFollowing) "Unfollow" else "Follow"

        // A true tempFollowing gives a red "Unfollow" button, and false gives an accent "Follow"
        // button.
        val buttonColor = if (user.tempFollowing) R.color.colorRed else R.color.colorAccent
        followButton.backgroundTintList = ContextCompat.getColorStateList(itemView.context, buttonColor)
    }
}
