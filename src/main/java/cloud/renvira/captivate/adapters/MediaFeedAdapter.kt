/*
 * Binds a feed of posts, optionally led by a profile header, and turns follow and like taps into
 * actions run through the hosting CaptivateActivity. headerCount shifts every post by one row
 * while the header shows, so item indexes and adapter positions differ by it throughout. Like
 * state lives in each item's temp fields, copied once from the parsed values and then changed only
 * after a successful action. Follow state is read back from Instagram after a successful follow or
 * unfollow. Caption tags and names become custom-scheme links.
 */
package cloud.renvira.captivate.adapters

import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.activities.CaptivateActivity
import cloud.renvira.captivate.activities.Comments
import cloud.renvira.captivate.activities.UserFeed
import cloud.renvira.captivate.activities.UserProfile
import cloud.renvira.captivate.extensions.toKstring
import cloud.renvira.captivate.models.Action
import cloud.renvira.captivate.models.Config
import cloud.renvira.captivate.models.IGMediaItem
import cloud.renvira.captivate.models.IGUserProfile
import cloud.renvira.captivate.models.Instagram
import com.squareup.picasso.Picasso

/**
 * Posts one per row. With showsProfile and a loaded userProfile, row 0 is the profile header.
 */
class MediaFeedAdapter(val activity: CaptivateActivity, val showsProfile: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: ArrayList<IGMediaItem> = arrayListOf()
    var nextMaxID = ""
    /**
     * Setting this does not notify the adapter, though headerCount and so getItemCount change with
     * it; a refresh must follow.
     */
    var userProfile: IGUserProfile? = null

    // Items whose local like state was already copied from the parsed one.
    private val seededItems = HashSet<IGMediaItem>()

    /**
     * With showsProfile and a loaded profile, 10 items give 11 rows, the header at 0 and items[0]
     * at 1; without a profile, 10 rows and no header.
     */
    private val headerCount: Int
        get() = if (showsProfile && userProfile != null) 1 else 0

    class ProfileHeader(itemView: View) : RecyclerView.ViewHolder(itemView)

    class PostRow(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = items.size + headerCount

    /**
     * View type 0 is the header and 1 a post.
     */
    override fun getItemViewType(position: Int): Int = if (position < headerCount) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated with the activity itself, so caption links reach its startActivity.
        val inflater = LayoutInflater.from(activity)
        return if (viewType == 0) {
            ProfileHeader(inflater.inflate(R.layout.media_feed_header, parent, false))
        } else {
            PostRow(inflater.inflate(R.layout.media_feed_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Read once into a local so it can be smart-cast to non-null for bindHeader.
        val profile = userProfile
        if (holder is ProfileHeader && profile != null) {
            bindHeader(holder.itemView, profile)
        } else if (holder is PostRow) {
            // Subtracting headerCount maps the row back to an item: position 1 is items[0] while
            // the header shows.
            bindPost(holder.itemView, items[position - headerCount])
        }
    }

    private fun bindHeader(view: View, profile: IGUserProfile) {
        loadImage(profile.profile_pic_url, view.findViewById(R.id.profilePhoto), R.drawable.icon_avatar)
        // A blank full name falls back to the username.
        view.findViewById<TextView>(R.id.fullName).text = if (profile.full_name.isBlank()) profile.username else profile.full_name
        view.findViewById<TextView>(R.id.biography).apply {
            text = profile.biography
            visibility = if (profile.biography.isBlank()) View.GONE else View.VISIBLE
        }
        view.findViewById<TextView>(R.id.postsCount).text = "${profile.media_count.toKstring()}\nposts"
        view.findViewById<TextView>(R.id.followersCount).apply {
            text = "${profile.follower_count.toKstring()}\nfollowers"
            setOnClickListener { openUserFeed("userID", profile.pk, UserFeed.Keys.FOLLOWERS) }
        }
        view.findViewById<TextView>(R.id.followingCount).apply {
            text = "${profile.following_count.toKstring()}\nfollowing"
            setOnClickListener { openUserFeed("userID", profile.pk, UserFeed.Keys.FOLLOWING) }
        }

        // A pending outgoing request counts only while the local state is not following; the
        // button then reads "Requested" in gray.
        val requested = !profile.tempFollowing && profile.friendship_status.outgoingRequest
        view.findViewById<Button>(R.id.followButton).apply {
            isEnabled = true
            text = if (profile.tempFollowing) "Unfollow" else if (requested) "Requested" else "Follow"
            val color = if (profile.tempFollowing) R.color.colorRed else if (requested) R.color.colorGray else R.color.colorAccent
            backgroundTintList = ContextCompat.getColorStateList(context, color)
            setOnClickListener {
                // Disabled while the action runs so a second tap can't send another; the rebind
                // after the answer enables it again.
                isEnabled = false
                // Unfollowing also withdraws a pending request.
                val type = if (profile.tempFollowing || requested) Action.Type.Unfollow else Action.Type.Follow
                // On success the friendship is read back before the header rebinds; on failure
                // only the rebind runs, with the old state.
                activity.runAction(profile.pk, profile.username, type) { success ->
                    if (success) refreshFriendship(profile) else notifyItemChanged(0)
                }
            }
        }
    }

    /**
     * A follow may have become a request, so the new state is read back rather than guessed.
     */
    private fun refreshFriendship(profile: IGUserProfile) {
        Instagram.friendshipStatus(profile.pk) { success, friendship ->
            activity.runOnUiThread {
                if (success && friendship != null) profile.friendship_status = friendship
                // The redraw is skipped when userProfile was replaced meanwhile, so a late answer
                // doesn't redraw another profile's header.
                if (userProfile === profile) notifyItemChanged(0)
            }
        }
    }

    private fun bindPost(view: View, item: IGMediaItem) {
        // add is true only for an item not yet in the set, so later binds keep the local like
        // state instead of resetting it to the parsed values.
        if (seededItems.add(item)) {
            item.tempHasLiked = item.hasLiked
            item.tempLikeCount = item.likeCount
        }

        val user = item.user
        val openProfile = View.OnClickListener {
            activity.startActivity(Intent(activity, UserProfile::class.java).putExtra("userID", user.pk))
        }
        view.findViewById<ImageView>(R.id.avatar).apply {
            loadImage(user.profile_pic_url, this, R.drawable.icon_avatar)
            setOnClickListener(openProfile)
        }
        view.findViewById<TextView>(R.id.username).apply {
            text = user.username
            setOnClickListener(openProfile)
        }

        loadImage(item.imageURL, view.findViewById(R.id.photo), 0)

        view.findViewById<ImageButton>(R.id.likeButton).apply {
            isEnabled = true
            setImageResource(if (item.tempHasLiked) R.drawable.icon_like_on else R.drawable.icon_like_off)
            setOnClickListener {
                // Disabled while the action runs; the rebind below enables it again.
                isEnabled = false
                // The target state is fixed at tap time: an unliked post with 41 likes becomes
                // liked with 42 after success, and stays as it was on failure.
                val liking = !item.tempHasLiked
                activity.runAction(item.id, user.username, if (liking) Action.Type.Like else Action.Type.Unlike) { success ->
                    if (success) {
                        item.tempHasLiked = liking
                        item.tempLikeCount += if (liking) 1 else -1
                    }
                    // The item is looked up again because the list may have changed during the
                    // action; an item no longer present is not redrawn, and the header offset is
                    // added back.
                    val index = items.indexOf(item)
                    if (index >= 0) notifyItemChanged(index + headerCount)
                }
            }
        }

        view.findViewById<TextView>(R.id.likesLabel).apply {
            text = "${item.tempLikeCount.toKstring()} likes"
            setOnClickListener { openUserFeed("postID", item.id, UserFeed.Keys.LIKERS) }
        }
        view.findViewById<TextView>(R.id.commentsLabel).apply {
            text = "${item.commentCount.toKstring()} comments"
            setOnClickListener {
                activity.startActivity(Intent(activity, Comments::class.java).putExtra("postID", item.id))
            }
        }

        view.findViewById<TextView>(R.id.caption).apply {
            text = linkify(item.caption)
            // Without LinkMovementMethod the URL spans would be drawn but would not respond to
            // taps.
            movementMethod = LinkMovementMethod.getInstance()
            visibility = if (item.caption.isBlank()) View.GONE else View.VISIBLE
        }
    }

    /**
     * The id goes under idKey and the list to show is marked by true under listKey, e.g. "postID"
     * with the likers key for a post's likers.
     */
    private fun openUserFeed(idKey: String, id: String, listKey: String) {
        activity.startActivity(Intent(activity, UserFeed::class.java).putExtra(idKey, id).putExtra(listKey, true))
    }

    // A recycled view must not keep the previous image, so a blank URL shows the placeholder
    // (none for 0).
    private fun loadImage(url: String, view: ImageView, placeholder: Int) {
        Picasso.get().cancelRequest(view)
        if (url.isBlank()) view.setImageResource(placeholder) else Picasso.get().load(url).into(view)
    }

    /**
     * #tags and @names become links: the tag in the URL's fragment, the name in its "user" query
     * parameter, which is what TagFeed's and UserProfile's startActivity read.
     */
    private fun linkify(caption: String): SpannableString {
        val text = SpannableString(caption)
        listOf(Config.HASHTAG_PATTERN to "captivate://tag#", Config.USERNAME_PATTERN to "captivate://user?user=").forEach { (pattern, prefix) ->
            val matcher = pattern.matcher(caption)
            // Each match links all its matched characters, while only capturing group 1 goes into
            // the URL, so both patterns need that group.
            while (matcher.find()) {
                text.setSpan(URLSpan(prefix + matcher.group(1)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return text
    }
}
