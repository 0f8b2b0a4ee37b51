/*
 * Lists every account in UserManager.users in a RecyclerView, one row per map entry, ordered by
 * sorted key. onBindViewHolder reads the shared map on each bind, picks the user at the sorted
 * position, fills the row through AccountRow.populate and sends taps and long presses to the
 * optional delegate. Rows also read UserManager.current and UserManager.isPro, so changes there
 * show only after the rows are bound again.
 */
package cloud.renvira.captivate.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.models.User
import cloud.renvira.captivate.models.UserManager
import com.mikhaellopez.circularimageview.CircularImageView
import com.squareup.picasso.Picasso

class AccountsAdapter : RecyclerView.Adapter<AccountsAdapter.AccountRow>() {
    /**
     * Optional receiver of row events; while it is null, taps do nothing and long presses are
     * still reported as handled.
     */
    var delegate: Delegate? = null

    interface Delegate {
        fun didLongPressAccount(user: User)
        fun didSelectAccount(user: User)
    }

    class AccountRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun populate(user: User) {
            val fullname = itemView.findViewById<TextView>(R.id.fullname)
            // Falls back to the username when the full name is null, empty or only whitespace.
            fullname.text = if (!user.fullName.isNullOrBlank()) user.fullName else user.username

            val username = itemView.findViewById<TextView>(R.id.username)
            username.text = "@%s".format(user.username)

            val proIcon = itemView.findViewById<TextView>(R.id.proIcon)
            // Visibility depends on UserManager.isPro, not on the row's user, so every row shows
            // the same state.
            proIcon.visibility = if (UserManager.isPro) View.VISIBLE else View.GONE

            // Marks the row whose id equals the current account's id: it gets an accent check
            // icon, and every other row gets a red chevron.
            val isCurrentUser = UserManager.current?.id == user.id
            val iconRes = if (isCurrentUser) R.drawable.icon_check else R.drawable.chevron_right
            val iconColor = if (isCurrentUser) R.color.colorAccent else R.color.colorRed

            val indicator = itemView.findViewById<ImageView>(R.id.indicator)
            indicator.setImageDrawable(itemView.resources.getDrawable(iconRes, null))
            indicator.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, iconColor))

            // With no picture URL the photo view is left as it is, so it keeps whatever image it
            // already shows.
            if (!user.profile_pic_url.isNullOrBlank()) {
                Picasso.get().load(user.profile_pic_url).into(itemView.findViewById<CircularImageView>(R.id.photo))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountRow {
        val inflater = LayoutInflater.from(parent.context)
        return AccountRow(inflater.inflate(R.layout.account_row, parent, false))
    }

    override fun onBindViewHolder(holder: AccountRow, position: Int) {
        val users = UserManager.users
        // Accounts are listed in sorted key order
        val sortedKeys = users.keys.sorted()
        // getItemCount reads the same map, so positions run from 0 to size minus one; with keys
        // "b" and "a", position 0 is "a".
        val key = sortedKeys[position]

        // If the key maps to no value, the bind stops before populating the row or setting
        // listeners.
        val user = users[key] ?: return
        holder.populate(user)
        holder.itemView.setOnClickListener {
            delegate?.didSelectAccount(user)
        }
        holder.itemView.setOnLongClickListener {
            delegate?.didLongPressAccount(user)
            // Returning true marks the long press as handled, so no normal click follows it.
            true
        }
    }

    override fun getItemCount(): Int {
        return UserManager.users.size
    }
}
