/*
 * Shows one user's profile and media feed, reached either by user id or by user name extras. A
 * name-only launch first resolves the id through a user search. Once the id is known, refresh
 * loads the profile, which then starts the friendship-status and first-page feed requests.
 * Scrolling to the bottom pages in more posts using the adapter's next max id. The options menu
 * opens related screens and toggles the user's whitelist and blacklist entries in the current
 * user's Realm.
 */
package cloud.renvira.captivate.activities

import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.MediaFeedAdapter
import cloud.renvira.captivate.models.BlacklistUser
import cloud.renvira.captivate.models.IGUserProfile
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WhitelistUser

class UserProfile: CaptivateActivity() {
    /**
     * Taken from the "userID" extra, or set later by the name search; blank means no profile can
     * load.
     */
    var userID = ""
    var userName = ""
    /**
     * Starts as an empty profile and is replaced only when loadProfile succeeds, so user.pk and
     * user.username are meaningful only after that.
     */
    var user: IGUserProfile = IGUserProfile()
    lateinit var adapter: MediaFeedAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        userID = intent.getStringExtra("userID") ?: ""
        userName = intent.getStringExtra("userName") ?: ""

        title = getString(R.string.loading)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<RecyclerView>(R.id.feed).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = MediaFeedAdapter(this, true)
        findViewById<RecyclerView>(R.id.feed).adapter = adapter
        // Kept invisible until the first profile response, when refresh fades it in.
        findViewById<RecyclerView>(R.id.feed).alpha = 0f

        findViewById<RecyclerView>(R.id.feed).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Loads the next page only when the list cannot scroll further down, a next max id
                // exists, and no request is running. The refreshing flag blocks duplicates because
                // fetchFeed sets it before each request. The next max id is set only by a
                // successful feed load, so this cannot fire before the profile is known.
                if(!recyclerView.canScrollVertically(1) && (!adapter.nextMaxID.isBlank() && !findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing)) {
                    println("FETCH MORE")
                    fetchFeed(adapter.nextMaxID)
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            refresh()
        }

        // When the screen is opened by user name only, userID is still blank here, so this call
        // loads nothing. The search below calls refresh again once the id is known.
        refresh()

        // Opened by user name only: look up the matching user id, then load the profile
        if(userName.isNotBlank()) {
            findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
            Instagram.searchUser(userName.trim().replace("@", "")) { success, users ->
                runOnUiThread {
                    findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                    // Takes the first search result whose username equals userName exactly. The id
                    // stays blank if the list is null or nothing matches, and the refresh below
                    // then loads nothing.
                    userID = users?.filter { it.username == userName }?.firstOrNull()?.pk ?: ""
                    if (userID.isBlank()) showAlert("Oops", getString(R.string.unknown_error))
                    refresh()
                }
            }
        }
    }

    fun refresh() {
        // Without an id nothing loads, so the spinner is switched off
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = userID.isNotBlank()
        if(userID.isNotBlank()) {
            // The callback posts its work to the UI thread before touching views or adapter state.
            Instagram.loadProfile(userID) { success, profile ->
                runOnUiThread {
                    findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false

                    val animator = ValueAnimator.ofFloat(0f, 1f)
                    // Maps animation progress to feed alpha, fading it from 0 to 1 over 500 ms
                    // whether the load succeeded or not.
                    animator.addUpdateListener { animation ->
                        findViewById<RecyclerView>(R.id.feed).alpha = animation.animatedFraction

                    }
                    animator.setDuration(500).start()

                    if (success && profile != null) {
                        // user must be assigned before fetchFeed, which downloads by user.pk.
                        user = profile
                        adapter.userProfile = profile
                        adapter.notifyDataSetChanged()

                        populate()
                        fetchFriendship()
                        fetchFeed()
                    } else {
                        showAlert("Oops", getString(R.string.unknown_error))
                    }
                }
            }
        }
    }

    /**
     * Only a successful result changes anything: it writes the status into the adapter's profile
     * and redraws. A failed result is ignored silently.
     */
    fun fetchFriendship(){
        Instagram.friendshipStatus(userID) { success, friendship ->
            runOnUiThread {
                if (success && friendship != null) {
                    adapter.userProfile?.friendship_status = friendship
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * A blank fromID means a first page. For example, refresh calls fetchFeed() and replaces the
     * items, while the scroll listener calls fetchFeed(nextMaxID) and appends to them.
     */
    private fun fetchFeed(fromID: String = "") {
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
        if(fromID.isBlank()) adapter.items.clear()
        Instagram.downloadUserFeed(user.pk, fromID) { success, results ->
            runOnUiThread {
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                if (success) {
                    adapter.items.addAll(results.items)
                    // Stores the cursor that the scroll listener checks; a blank value stops
                    // further paging.
                    adapter.nextMaxID = results.nextMaxId
                    adapter.notifyDataSetChanged()
                } else {
                    // On failure, a private user gets a specific message and anyone else gets the
                    // generic error.
                    showToast(if(user.is_private) "This user is private" else resources.getString(R.string.unknown_error))
                }
            }
        }
    }

    fun populate() {
        title = "@${user.username}"
    }

    // Links inside captions: a fragment opens the tag feed, a "user" query parameter opens that profile
    override fun startActivity(intent: Intent?) {
        // For a link whose fragment is "tag", hashtag is "tag" and a TagFeed screen opens. A link
        // with ?user=@name goes to the second branch.
        val hashtag = intent?.data?.fragment
        val userName = intent?.data?.getQueryParameter("user")
        if(!hashtag.isNullOrEmpty()) {
            val i = Intent(this, TagFeed::class.java)
            i.putExtra("tagName", hashtag)
            super.startActivity(i)
            return
        } else if(!userName.isNullOrEmpty()) {
            val i = Intent(this, UserProfile::class.java)
            i.putExtra("userName", userName.replace("@", ""))
            // This call goes back through this override, but the new intent carries no data, so it
            // falls through to super.startActivity.
            startActivity(i)
            return
        }

        super.startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val realm = UserManager.currentUserRealm
        // Whether each entry exists decides the label shown for the toggle items below.
        val whitelistUser = realm.where(WhitelistUser::class.java).equalTo("id", userID).findFirst()
        val blacklistUser = realm.where(BlacklistUser::class.java).equalTo("id", userID).findFirst()

        // Each item's id is its position in this list, which is what onOptionsItemSelected
        // switches on.
        listOf(
            getString(R.string.copy_user_followers),
            getString(R.string.copy_user_following),
            getString(R.string.view_posts_in_grid_mode),
            getString(if(whitelistUser == null) R.string.add_user_to_whitelist else R.string.remove_user_from_whitelist),
            getString(if(blacklistUser == null) R.string.add_user_to_blacklist else R.string.remove_user_from_blacklist),
            getString(R.string.open_in_instagram_app),
            getString(R.string.scroll_to_top),
            "Go Home"
        ).forEachIndexed { index, s ->
            menu?.add(0, index, 0, s)
        }
        // Id 7 is the last entry, "Go Home", which is pinned to the action bar with an icon.
        val menuItem = menu?.findItem(7)
        menuItem?.setIcon(R.drawable.icon_home)
        menuItem?.isVisible = true
        menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val realm = UserManager.currentUserRealm
        // Looked up again on every selection, so items 3 and 4 toggle against the stored state
        // rather than against the labels currently shown.
        val whitelistUser = realm.where(WhitelistUser::class.java).equalTo("id", userID).findFirst()
        val blacklistUser = realm.where(BlacklistUser::class.java).equalTo("id", userID).findFirst()
        when(item?.itemId) {
            0 -> {
                val i = Intent(this, UserFeed::class.java)
                i.putExtra("userID", userID)
                i.putExtra(UserFeed.Keys.FOLLOWERS, true)
                startActivity(i)
            }
            1 -> {
                val i = Intent(this, UserFeed::class.java)
                i.putExtra("userID", userID)
                i.putExtra(UserFeed.Keys.FOLLOWING, true)
                startActivity(i)
            }
            2 -> {
                val i = Intent(this, MediaGrid::class.java)
                i.putExtra("userID", userID)
                i.putExtra("userName", user.username)
                startActivity(i)
            }
            3 -> {
                // Delete and insert run inside one transaction per toggle. copyToRealmOrUpdate
                // builds the entry from the loaded profile.
                realm.beginTransaction()
                if(whitelistUser != null) {
                    whitelistUser.deleteFromRealm()
                    runOnUiThread { showToast("Deleted user from whitelist") }
                } else {
                    realm.copyToRealmOrUpdate(WhitelistUser(user))
                    runOnUiThread { showToast("Added user to whitelist") }
                }
                realm.commitTransaction()
            }
            4 -> {
                realm.beginTransaction()
                if(blacklistUser != null) {
                    blacklistUser.deleteFromRealm()
                    runOnUiThread { showToast("Removed user from blacklist") }
                } else {
                    realm.copyToRealmOrUpdate(BlacklistUser(user))
                    runOnUiThread { showToast("Added user to blacklist") }
                }
                realm.commitTransaction()
            }
            5 -> {
                // Passes a plain web URL with no data fragment or user parameter, so the override
                // above hands it straight to the system.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/${user.username}")))
            }
            6 -> {
                findViewById<RecyclerView>(R.id.feed).scrollToPosition(0)
            }
            7 -> {
                val intent = Intent(this, MainActivity::class.java)
                // CLEAR_TOP returns to an existing MainActivity instance, removing the screens
                // stacked above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }

        // Rebuilds the menu so the whitelist and blacklist labels match any change just made.
        invalidateOptionsMenu()

        return super.onOptionsItemSelected(item)
    }
}
