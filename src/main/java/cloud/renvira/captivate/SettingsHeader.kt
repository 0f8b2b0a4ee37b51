/*
 * A settings preference that inflates its own header layout and fills it on every bind from
 * UserManager.current: the handle with an @ prefix, the full name, the licence text from
 * UserManager.getLicenseType() and the profile photo through Picasso. updateUI asks the preference
 * library to bind it again, so the header follows an account or licence change.
 */
package cloud.renvira.captivate

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import cloud.renvira.captivate.models.UserManager
import com.squareup.picasso.Picasso

/**
 * The "header" preference: the current account and its licence.
 */
class SettingsHeader(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    init {
        layoutResource = R.layout.settings_header
    }

    /**
     * Rebinds the header, so it reads the account and licence again.
     */
    fun updateUI() {
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // With no current account the username and name labels are blank, the licence label is
        // still filled, and no photo load starts, so the image view keeps whatever it already
        // showed.
        val user = UserManager.current

        (holder.findViewById(R.id.headerUsername) as TextView).text = if (user != null) "@${user.username}" else ""
        (holder.findViewById(R.id.headerFullName) as TextView).text = user?.fullName ?: ""
        (holder.findViewById(R.id.headerLicense) as TextView).text = UserManager.getLicenseType()

        val photoURL = user?.profile_pic_url ?: ""
        if (photoURL.isNotBlank()) {
            Picasso.get().load(photoURL).into(holder.findViewById(R.id.headerPhoto) as ImageView)
        }
    }
}
