/*
 * Tests the feed screens against the Instagram API used by the app: a user profile, a private
 * profile, a tag feed with likes, comments and likers, a paged user list, and the media grid. Each
 * test logs in, starts a screen through ScreenTest's start(), waits for its adapter to load, and
 * drives rows with tap() and the quick select buttons and popups. Results are checked on screen
 * and also against fresh API calls such as sunset(), which show what the server now holds after a
 * like or follow. Started activities are read from the Robolectric shadow and, where the next
 * screen matters, started again by hand from that intent.
 */
package cloud.renvira.captivate

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cloud.renvira.captivate.activities.Comments
import cloud.renvira.captivate.activities.MainActivity
import cloud.renvira.captivate.activities.MediaGrid
import cloud.renvira.captivate.activities.TagFeed
import cloud.renvira.captivate.activities.UserFeed
import cloud.renvira.captivate.activities.UserProfile
import cloud.renvira.captivate.models.IGMediaItem
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WhitelistUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ProfileFeedTest : ScreenTest() {

    /**
     * Finds the RecyclerView with the given id on any activity in this class.
     */
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Fetches the "sunset" tag feed through the callback API and waits for the items. Each call
     * fetches again, so it shows the server's state at that moment.
     */
    private fun sunset(): List<IGMediaItem> {
        var items: List<IGMediaItem>? = null
        Instagram.downloadTagFeed("sunset") { _, r -> items = r.items }
        waitFor { items != null }
        return items!!
    }

    @Test
    fun profileFollowsPagesOpensMenuAndCaptionLinks() {
        login()
        val profile = start(UserProfile::class.java, Intent().putExtra("userID", "1005"))
        val feed = profile.list(R.id.feed)
        // Row 0 of the profile list is the header holding the follow button and the full name.
        val button = { feed.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.followButton).text }
        // 10 items is the first page; "Unfollow" means the account already follows this user.
        waitFor { profile.adapter.items.size == 10 && button() == "Unfollow" }
        assertEquals("@erin", profile.title)
        assertEquals("Erin Walsh", feed.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.fullName).text)
        feed.tap(0, R.id.followButton)
        waitFor { button() == "Follow" }
        feed.tap(0, R.id.followButton)
        waitFor { button() == "Unfollow" }
        // Scrolling far past the end loads the next page, which brings the item count from 10 to
        // 12.
        feed.scrollBy(0, 100000)
        waitFor { profile.adapter.items.size == 12 }

        val opened = shadowOf(profile)
        // RoboMenuItem carries only an item id; the screen acts on that id, so 0 opens followers,
        // 2 the media grid, 3 toggles the whitelist and 7 goes to MainActivity.
        profile.onOptionsItemSelected(RoboMenuItem(0))
        assertTrue(opened.nextStartedActivity.run { getStringExtra("userID") == "1005" && getBooleanExtra(UserFeed.Keys.FOLLOWERS, false) })
        profile.onOptionsItemSelected(RoboMenuItem(2))
        assertEquals(MediaGrid::class.java.name, opened.nextStartedActivity.component!!.className)
        profile.onOptionsItemSelected(RoboMenuItem(3))
        assertEquals(listOf("1005"), UserManager.currentUserRealm.where(WhitelistUser::class.java).findAll().map { it.id })
        // Choosing the same item again removes the whitelist entry, so the toggle works both ways.
        profile.onOptionsItemSelected(RoboMenuItem(3))
        assertEquals(0, UserManager.currentUserRealm.where(WhitelistUser::class.java).findAll().size)
        profile.onOptionsItemSelected(RoboMenuItem(7))
        assertEquals(MainActivity::class.java.name, opened.nextStartedActivity.component!!.className)

        // +1 because adapter position 0 is the header, so item i sits at position i + 1.
        val post = profile.adapter.items.indexOfFirst { it.caption.startsWith("With @olivia") } + 1
        feed.scrollToPosition(post)
        waitFor { feed.findViewHolderForAdapterPosition(post) != null }
        val caption = feed.findViewHolderForAdapterPosition(post)!!.itemView.findViewById<TextView>(R.id.caption)
        // The caption's mentions and hashtags are URLSpans; clicking one starts the matching
        // screen.
        val links = (caption.text as Spanned).getSpans(0, caption.text.length, URLSpan::class.java)
        links.first { it.url.contains("tag") }.onClick(caption)
        assertEquals("beach", opened.nextStartedActivity.getStringExtra("tagName"))
        links.first { it.url.contains("user") }.onClick(caption)
        // The started intent is fed to a new UserProfile, which loads by the name in the mention.
        val olivia = start(UserProfile::class.java, opened.nextStartedActivity)
        waitFor { olivia.title == "@olivia" }
        // A name with no such user stops loading and says so
        val nobody = start(UserProfile::class.java, Intent().putExtra("userName", "nobody"))
        waitFor { dialogTitle() == "Oops" }
        // The refresh indicator must be off after the failed lookup.
        assertTrue(!nobody.findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing)
    }

    @Test
    fun privateProfileShowsRequestThatCanBeWithdrawn() {
        login()
        val profile = start(UserProfile::class.java, Intent().putExtra("userID", "1011"))
        val feed = profile.list(R.id.feed)
        val button = { feed.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<Button>(R.id.followButton)?.text }
        // A private account shows "Requested" on the header button together with a toast.
        waitFor { button() == "Requested" && ShadowToast.getTextOfLatestToast() == "This user is private" }
        // Tapping withdraws the request ("Follow"); tapping again sends it anew.
        feed.tap(0, R.id.followButton)
        waitFor { button() == "Follow" }
        feed.tap(0, R.id.followButton)
        waitFor { button() == "Requested" }
    }

    @Test
    fun tagFeedRowsLikeAndOpenLikersAndComments() {
        login()
        val tag = start(TagFeed::class.java, Intent().putExtra("tagName", "sunset"))
        val feed = tag.list(R.id.feed)
        waitFor { tag.adapter.items.size == 10 && feed.findViewHolderForAdapterPosition(0) != null }
        val likes = { feed.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.likesLabel).text }
        // The server's own like count is the base that the label is checked against.
        val first = sunset()[0]
        assertEquals("${first.likeCount} likes", likes())
        feed.tap(0, R.id.likeButton)
        waitFor { likes() == "${first.likeCount + 1} likes" }
        // The server records the like, not just the row.
        assertTrue(sunset()[0].hasLiked)
        feed.tap(0, R.id.likeButton)
        waitFor { likes() == "${first.likeCount} likes" }
        assertTrue(!sunset()[0].hasLiked)
        // Without a session the like fails: the row keeps its state and lets the user retry
        Captivate.clearCookies()
        feed.tap(0, R.id.likeButton)
        // The wait ends once the like button is enabled again after the failed request.
        waitFor { feed.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.likeButton).isEnabled }
        assertEquals("${first.likeCount} likes", likes())
        // Logs in again so that the comment and liker requests below have a session.
        login()

        feed.tap(0, R.id.commentsLabel)
        val comments = start(Comments::class.java, shadowOf(tag).nextStartedActivity)
        val rows = comments.list(R.id.comments)
        // The test post has 3 comments; row 0 must be bound before it can be tapped.
        waitFor { comments.adapter.itemCount == 3 && rows.findViewHolderForAdapterPosition(0) != null }
        rows.tap(0, R.id.username)
        // Tapping a comment's username opens that user's profile by pk.
        assertEquals(comments.adapter.items[0].user.pk, shadowOf(comments).nextStartedActivity.getStringExtra("userID"))
        feed.scrollToPosition(1)
        waitFor { feed.findViewHolderForAdapterPosition(1) != null }
        // Row 1's likes label opens the list of likers for that post.
        feed.tap(1, R.id.likesLabel)
        val likers = start(UserFeed::class.java, shadowOf(tag).nextStartedActivity)
        waitFor { likers.adapter.users.size == 1 }
        // Auto load ignores an empty amount; likers come in one page, so more than there are loads once
        likers.findViewById<View>(R.id.quickSelectButton).performClick()
        popup("Auto load")
        dialog(input = "")
        likers.findViewById<View>(R.id.quickSelectButton).performClick()
        popup("Auto load")
        dialog(input = "5")
        waitFor { likers.adapter.autoLoadThreshold == 0 && likers.adapter.users.size == 1 }

        // At the bottom a fling starts and ends, and the next page is asked for once
        feed.scrollBy(0, 100000)
        feed.smoothScrollBy(0, 100000)
        // Idling the looper for 5 seconds lets the smooth scroll, the fling end and the page
        // request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { tag.adapter.items.size >= 13 }
        // The sleep and the extra idle give a second page request time to land, so exactly 13 (10
        // + 3) shows it was asked for once.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(13, tag.adapter.items.size)
    }

    @Test
    fun userFeedPagesSelectsAndFollows() {
        login()
        val feed = start(UserFeed::class.java, Intent().putExtra("userID", "1022").putExtra(UserFeed.Keys.FOLLOWERS, true))
        val loaded = feed.findViewById<TextView>(R.id.labelLoaded)
        // The label counts the users loaded so far; one page holds 10.
        waitFor { loaded.text == "10 loaded" }
        feed.list(R.id.userFeed).scrollBy(0, 100000)
        waitFor { loaded.text == "20 loaded" }
        feed.findViewById<View>(R.id.quickSelectButton).performClick()
        popup("Select users without photo")
        feed.findViewById<View>(R.id.quickSelectFab).performClick()
        popup("Follow")
        dialog(0)
        // The wait passes once no user without a photo is left in the adapter's list.
        waitFor { feed.adapter.users.none { it.has_anonymous_profile_picture } }
        // A pull to refresh starts at the top
        feed.list(R.id.userFeed).scrollToPosition(0)
        // Loads the first page again, so the users without a photo come back with their status
        // from the server.
        feed.adapter.fetchFollowers("1022", true)
        waitFor { feed.adapter.users.size == 10 }
        // Both of the page's users without a photo must now be followed.
        assertTrue(feed.adapter.users.filter { it.has_anonymous_profile_picture }.run { size == 2 && all { it.friendship_status.following } })
    }

    @Test
    fun mediaGridPagesSelectsAndLikes() {
        login()
        val grid = start(MediaGrid::class.java, Intent().putExtra("tagName", "sunset"))
        val cells = grid.list(R.id.mediaGrid)
        val loaded = grid.findViewById<TextView>(R.id.labelLoaded)
        waitFor { loaded.text == "10 loaded" }
        cells.scrollBy(0, 100000)
        waitFor { loaded.text != "10 loaded" }
        // 13 is the whole sunset feed, so the second page holds 3.
        assertEquals("13 loaded", loaded.text)

        cells.scrollToPosition(0)
        waitFor { cells.findViewHolderForAdapterPosition(2) != null }
        cells.tap(1, R.id.image)
        cells.tap(2, R.id.image)
        grid.findViewById<View>(R.id.quickSelectFab).performClick()
        popup("Like")
        dialog(0)
        // The two liked cells leave the grid, so 13 loaded becomes 11.
        waitFor { loaded.text == "11 loaded" }
        // Items 1 and 2 are the cells tapped above and are now liked on the server.
        assertTrue(sunset().slice(1..2).all { it.hasLiked })
    }

    @Test
    fun mediaGridDownloadsTheSelectedImagesOnceAllowed() {
        login()
        val grid = start(MediaGrid::class.java, Intent().putExtra("tagName", "sunset"))
        val cells = grid.list(R.id.mediaGrid)
        waitFor { cells.findViewHolderForAdapterPosition(2) != null }
        cells.tap(0, R.id.image)
        cells.tap(2, R.id.image)
        grid.findViewById<View>(R.id.quickSelectFab).performClick()
        popup("Download")
        // Without the storage permission the download stops at this dialog and queues nothing.
        assertEquals("Permissions needed", dialogTitle())

        // The host's part: the user grants it
        shadowOf(grid.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        grid.findViewById<View>(R.id.quickSelectFab).performClick()
        popup("Download")
        assertEquals("2 images are downloading in the background", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(grid.getSystemService(DownloadManager::class.java))
        // Download requests are read by id from 0 up, in order, and must match the image URLs of
        // cells 0 and 2.
        assertEquals(sunset().slice(listOf(0, 2)).map { it.imageURL },
            (0 until downloads.requestCount).map { shadowOf(downloads.getRequest(it.toLong())).uri.toString() })
    }
}
