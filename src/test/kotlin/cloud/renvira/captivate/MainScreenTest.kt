/*
 * Tests the main screen's four pages as a user works them, through helpers shared in ScreenTest.
 * `start` builds any screen and records its controller, `close` destroys every recorded screen
 * after each test, and `tap`, `popup` and `dialog` act on rows, the newest popup window and the
 * newest dialog. MainScreenTest logs in through the client, then checks several things on the
 * screen. It asks for an account first and swaps pages on an account change. It pages through
 * Discover and bulk-follows there, and toggles follows under the action limit in Search, which
 * also finds tags. The Following page is filtered, auto-loaded and bulk-unfollowed.
 */
package cloud.renvira.captivate

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.activities.AccountsActivity
import cloud.renvira.captivate.activities.MainActivity
import cloud.renvira.captivate.activities.TagFeed
import cloud.renvira.captivate.adapters.ResultType
import cloud.renvira.captivate.fragments.DiscoverFragment
import cloud.renvira.captivate.fragments.FollowingFragment
import cloud.renvira.captivate.fragments.PreferencesFragment
import cloud.renvira.captivate.fragments.SearchFragment
import cloud.renvira.captivate.models.BlacklistUser
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WhitelistUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** A user's taps on lists, popup menus and dialogs; shared with ProfileFeedTest. */
abstract class ScreenTest : AppTest() {

    /**
     * Controllers in the order they were started; close() walks all of them.
     */
    private val started = arrayListOf<ActivityController<*>>()

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().also { started.add(it) }.get()

    // Destroying the screens stops what they keep running, such as the Preferences page's status timer.
    @After fun close() = started.forEach { it.pause().stop().destroy() }

    /** Taps a view of the row at the position. */
    fun RecyclerView.tap(position: Int, id: Int) =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()

    /** Picks an item by title in the popup menu on screen (the newest window). */
    fun popup(title: String) {
        // WindowManagerGlobal knows every root view, and the last name in viewRootNames is the
        // newest window.
        val wm = WindowManagerGlobal.getInstance()
        // Searches depth-first and returns the first ListView found, or null when the tree has
        // none.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        val list = find(wm.getRootView(wm.viewRootNames.last()))!!
        // Items are matched by their toString() text, and first throws when no item matches.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }, 0)
    }

    /** Picks an item of the dialog's list, or fills its input and presses its positive button. */
    fun dialog(which: Int = -1, input: String? = null) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // The input is set before the button is pressed, so the dialog's handler reads the new
        // text.
        if (input != null) d.findViewById<EditText>(R.id.textInput)!!.setText(input)
        // A which of 0 or more picks that list item; the default of -1 presses the positive button
        // instead.
        if (which >= 0) d.listView.performItemClick(null, which, 0) else d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}

class MainScreenTest : ScreenTest() {

    private fun main() = start(MainActivity::class.java)

    /**
     * Takes the first attached fragment of that type; first throws if that page has not been
     * created.
     */
    private inline fun <reified T> MainActivity.page() = supportFragmentManager.fragments.filterIsInstance<T>().first()

    private fun following(pk: String): Boolean {
        var answer: Boolean? = null
        // Asks the server through the app's client, so the answer reflects what actually happened.
        // The `!!` fails if no status comes back.
        Instagram.friendshipStatus(pk) { _, f -> answer = f!!.following }
        waitFor { answer != null }
        return answer!!
    }

    @Test
    fun withoutAccountAsksForOneThenShowsFourPages() {
        val main = main()
        // With no account, the main screen asks for the accounts screen as a modal for a result
        // and gives the pager no adapter yet.
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(AccountsActivity::class.java.name, asked.intent.component!!.className)
        assertTrue(asked.intent.getBooleanExtra("is_modal", false))
        assertNull(main.pager.adapter)

        login()
        // Delivering result 999 after login creates the four pages in this order.
        shadowOf(main).receiveResult(asked.intent, 999, null)
        val pages = main.supportFragmentManager.fragments.map { it.javaClass }
        assertEquals(listOf(DiscoverFragment::class.java, SearchFragment::class.java, FollowingFragment::class.java,
                PreferencesFragment::class.java), pages)

        main.findViewById<View>(R.id.navigation_following).performClick()
        assertEquals(2, main.pager.currentItem)
        assertEquals("Following", main.title)
        main.findViewById<View>(R.id.navigation_search).performClick()
        assertEquals(1, main.pager.currentItem)

        // Switching account remakes the pages for it
        waitFor { main.page<FollowingFragment>().adapter.users.isNotEmpty() }
        // Choosing the accounts item asks for the accounts screen again, and result 999 after
        // dave's login rebuilds the pages.
        main.onOptionsItemSelected(RoboMenuItem(MainActivity.ACCOUNTS_ITEM))
        val again = shadowOf(main).nextStartedActivityForResult
        assertEquals(AccountsActivity::class.java.name, again.intent.component!!.className)
        login("dave", "secret4")
        shadowOf(main).receiveResult(again.intent, 999, null)
        val following = main.page<FollowingFragment>()
        // The Following page now belongs to the new account, with userID 1004, and lists alice
        // among its users.
        assertEquals("1004", following.userID)
        waitFor { following.adapter.users.any { it.username == "alice" } }
    }

    @Test
    fun discoverPagesFollowsAndListsUsers() {
        login("dave", "secret4")
        val page = main().page<DiscoverFragment>()
        val view = page.requireView()
        val grid = view.findViewById<RecyclerView>(R.id.usersList)
        val loaded = view.findViewById<TextView>(R.id.labelLoaded)
        // Each scroll to the bottom loads another page of 10, until the last page brings only 2:
        // 10, 20, then 22.
        waitFor { loaded.text == "10 loaded" }
        grid.scrollBy(0, 10000)
        waitFor { loaded.text == "20 loaded" }
        grid.scrollBy(0, 10000)
        waitFor { loaded.text == "22 loaded" }

        view.findViewById<View>(R.id.quickSelectButton).performClick()
        popup("Select users without photo")
        // Four of the 22 users have no photo. Following them drops the loaded count to 18, because
        // followed users leave the Discover list.
        assertEquals("4 selected", view.findViewById<TextView>(R.id.labelSelected).text)
        view.findViewById<View>(R.id.quickSelectFab).performClick()
        popup("Follow")
        dialog(0)
        waitFor { loaded.text == "18 loaded" }
        assertTrue(following("1009") && !following("1016"))
        // A pull to refresh starts at the top
        grid.scrollToPosition(0)
        // A refresh starts again from the first page, giving 10 users, none of them without a
        // photo.
        page.adapter.fetchDiscover(true)
        waitFor { page.adapter.users.size == 10 && grid.findViewHolderForAdapterPosition(0) != null }
        assertTrue(page.adapter.users.none { it.has_anonymous_profile_picture })

        // Tapping the first user's image selects them; both list actions then store that user's
        // pk.
        grid.tap(0, R.id.image)
        view.findViewById<View>(R.id.quickSelectFab).performClick()
        popup("Add to whitelist")
        view.findViewById<View>(R.id.quickSelectFab).performClick()
        popup("Add to blacklist")
        val realm = UserManager.currentUserRealm
        assertEquals(listOf(page.adapter.users[0].pk), realm.where(WhitelistUser::class.java).findAll().map { it.id })
        // The whitelist entity exposes `id` and the blacklist one `getId()`; both must hold the
        // same pk.
        assertEquals(listOf(page.adapter.users[0].pk), realm.where(BlacklistUser::class.java).findAll().map { it.getId() })
    }

    @Test
    fun searchFollowsUsersAndOpensProfilesAndTags() {
        login("dave", "secret4")
        val main = main()
        main.findViewById<View>(R.id.navigation_search).performClick()
        val page = main.page<SearchFragment>()
        val view = page.requireView()
        val results = view.findViewById<RecyclerView>(R.id.results)
        val query = view.findViewById<EditText>(R.id.searchQuery)
        query.setText("zo")
        waitFor { results.findViewHolderForAdapterPosition(0) != null }
        val zoe = page.adapter.userResults[0].pk
        val button = { results.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.followButton).text }
        // The first result for "zo" is already followed, so its button offers "Unfollow".
        assertEquals("Unfollow", button())
        results.tap(0, R.id.followButton)
        waitFor { button() == "Follow" }
        assertTrue(!following(zoe))
        results.tap(0, R.id.followButton)
        waitFor { button() == "Unfollow" }
        assertTrue(following(zoe))
        // Each tap counts against the free limit; at the limit a tap changes nothing and offers the upgrade
        assertEquals(2, UserManager.actionsCount)
        // Making the limit equal the count puts the next tap exactly at the limit.
        UserManager.actionsLimit = UserManager.actionsCount
        results.tap(0, R.id.followButton)
        waitFor { dialogTitle() == "Trial Ended" }
        // The tap at the limit leaves the follow and the button as they were and only shows the
        // "Trial Ended" dialog.
        assertTrue(following(zoe) && button() == "Unfollow")
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the row itself opens the profile with that user's pk as userID.
        assertEquals(zoe, shadowOf(main).nextStartedActivity.getStringExtra("userID"))

        view.findViewById<View>(R.id.searchOptions).performClick()
        // The popup title comes from the string resource, so the test does not depend on its
        // wording.
        popup(main.getString(R.string.search_tags))
        // The switch searches "zo" as tags; its answer comes before the next query
        waitFor { page.adapter.type == ResultType.TAG }
        query.setText("suns")
        waitFor { page.adapter.tagResults.firstOrNull()?.name == "sunset" && results.findViewHolderForAdapterPosition(0) != null }
        results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(TagFeed::class.java.name, opened.component!!.className)
        assertEquals("sunset", opened.getStringExtra("tagName"))

        // An answer that comes after the page's view is gone is kept for the next view
        query.setText("bea")
        main.supportFragmentManager.beginTransaction().detach(page).commitNow()
        // The results are still stored in the adapter after the detach.
        waitFor { page.adapter.tagResults.firstOrNull()?.name == "beach" }
    }

    @Test
    fun followingFiltersSelectsAutoLoadsAndUnfollows() {
        login()
        val main = main()
        val page = main.page<FollowingFragment>()
        val view = page.requireView()
        val loaded = view.findViewById<TextView>(R.id.labelLoaded)
        waitFor { loaded.text == "10 loaded" }
        view.findViewById<View>(R.id.quickSelectButton).performClick()
        popup("Auto load")
        // The "Auto load" dialog takes its count as text. An input of 11 loads one past the first
        // page of 10.
        dialog(input = "11")
        waitFor { loaded.text == "11 loaded" }

        view.findViewById<View>(R.id.quickSelectButton).performClick()
        popup("Select users not following you")
        // Polled because selecting users who don't follow back may need answers from the server
        // first.
        waitFor { view.findViewById<TextView>(R.id.labelSelected).text == "3 selected" }
        val others = listOf("grace", "niaj", "zoe")
        assertEquals(others, page.adapter.users.filter { it.isSelected }.map { it.username }.sorted())

        // With this preference on, a refresh lists only the three users who don't follow back.
        Captivate.prefs.edit().putBoolean("hide_users_that_follow_you_unfollow", true).apply()
        page.adapter.fetchFollowing(page.userID, true)
        waitFor { loaded.text == "3 loaded" }
        assertEquals(others, page.adapter.users.map { it.username }.sorted())
        view.findViewById<View>(R.id.quickSelectButton).performClick()
        popup("Select all")
        view.findViewById<View>(R.id.quickSelectFab).performClick()
        popup("Unfollow")
        dialog(0)
        // Unfollowing all three removes them from the list, so the count falls to 0.
        waitFor { loaded.text == "0 loaded" }

        Captivate.prefs.edit().putBoolean("hide_users_that_follow_you_unfollow", false).apply()
        page.adapter.fetchFollowing(page.userID, true)
        // With the preference off, the 11 users less the three unfollowed leave 8, and none of the
        // three comes back.
        waitFor { page.adapter.users.size == 8 }
        assertTrue(page.adapter.users.none { it.username in others })
        // An answer that comes after the page's view is gone reaches nothing
        page.adapter.fetchFollowing(page.userID, true)
        main.supportFragmentManager.beginTransaction().detach(page).commitNow()
        // The fetch still completes into the adapter after the view is detached, without any
        // error.
        waitFor { page.adapter.users.size == 8 }
    }
}
