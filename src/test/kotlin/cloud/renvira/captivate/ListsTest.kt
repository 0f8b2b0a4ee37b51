/*
 * Tests the whitelist and blacklist managers and the follow history, all with alice logged in
 * through the client. The first test fills both lists from bob's profile menu. For each manager
 * screen it then waits for the grid to load, selects everything through the quick-select popup and
 * removes it, until the screen shows its empty state. The second test records follows by running
 * Action objects directly, then deletes one history row and finally all of them. `pick` finds
 * popup menus among the activity's windows, and `yes` answers the newest confirmation.
 */
package cloud.renvira.captivate

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.activities.BlacklistActivity
import cloud.renvira.captivate.activities.FollowHistory
import cloud.renvira.captivate.activities.UserProfile
import cloud.renvira.captivate.activities.WhitelistActivity
import cloud.renvira.captivate.models.Action
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The whitelist and blacklist managers and the follow history. */
class ListsTest : AppTest() {

    /** Taps the row with this title in the last popup menu shown. */
    fun pick(activity: Activity, title: String) {
        // Collects every ListView in the tree depth-first, descending through ViewGroups; other
        // views add nothing.
        fun lists(v: View): List<ListView> = if (v is ListView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else listOf()
        // Popup menus are separate windows added through the activity's window manager. So the
        // last root holding a ListView is taken as the newest popup, and last() throws when there
        // is none.
        val list = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.flatMap { lists(it) }.last()
        // The adapter's items must be MenuItems for this cast. The first row whose title matches
        // is used, and first throws if none matches.
        val row = (0 until list.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        // A null view and id 0 are enough to run the list's item-click listener for that position.
        list.performItemClick(null, row, 0)
    }

    /**
     * The cast fails when the newest dialog is not an androidx AlertDialog.
     */
    fun yes() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()

    @Test
    fun managersListWhatTheProfileMenuAddedAndRemoveTheSelection() {
        login()
        val profile = Robolectric.buildActivity(UserProfile::class.java,
            Intent(RuntimeEnvironment.getApplication(), UserProfile::class.java).putExtra("userID", "1002")).setup().get()
        // The title becomes "@bob" only once the profile for userID 1002 has loaded; the menu
        // items are used after that.
        waitFor { profile.title == "@bob" }
        profile.onOptionsItemSelected(RoboMenuItem(3))
        profile.onOptionsItemSelected(RoboMenuItem(4))

        // Both screens go through the same steps; only the title of the removal item differs.
        for ((screen, remove) in listOf(WhitelistActivity::class.java to "Remove from whitelist", BlacklistActivity::class.java to "Remove from blacklist")) {
            val manager = Robolectric.buildActivity(screen).setup().get()
            val loaded = manager.findViewById<TextView>(R.id.labelLoaded)
            val grid = manager.findViewById<RecyclerView>(R.id.whitelist)
            // The count label is polled because the list loads asynchronously; bob must be the
            // only entry.
            waitFor { loaded.text == "1 loaded" }
            assertEquals("@bob", grid.getChildAt(0).findViewById<TextView>(R.id.label).text)
            manager.findViewById<View>(R.id.quickSelectButton).performClick()
            pick(manager, "Select all")
            assertEquals("1 selected", manager.findViewById<TextView>(R.id.labelSelected).text)
            manager.findViewById<View>(R.id.quickSelectFab).performClick()
            pick(manager, remove)
            waitFor { loaded.text == "0 loaded" }
            // Child 0 of the switcher is shown once the list is empty.
            assertEquals(0, manager.findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild)
        }
    }

    @Test
    fun followHistoryShowsSuccessfulFollowsAndDeletesThem() {
        val user = login()
        // The third follow fails: only the first two are recorded.
        for ((pk, name) in listOf("1003" to "carol", "1009" to "ivan", "9999" to "nobody")) {
            var done = false
            // The type is passed as its ordinal, and the callback flags completion so that waitFor
            // can return.
            Action(user.id, pk, name, Action.Type.Follow.ordinal).execute { done = true }
            waitFor { done }
        }
        val history = Robolectric.buildActivity(FollowHistory::class.java).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.list)
        // The title's count is already right at setup, before any row is laid out.
        assertEquals("Follow History (2)", history.title)
        waitFor { list.childCount == 2 }
        // A lambda, so each call re-reads whichever row is first at that moment.
        val row = { list.getChildAt(0).findViewById<TextView>(R.id.descriptionLabel).text }
        assertEquals("@carol", row())

        list.getChildAt(0).performClick()
        yes()
        // Deleting carol's row leaves ivan's as the first row and drops the count by one.
        waitFor { history.title == "Follow History (1)" && row() == "@ivan" }

        // Menu item 1 clears the whole history after the same confirmation.
        shadowOf(history).clickMenuItem(1)
        yes()
        waitFor { history.title == "Follow History (0)" }
        assertEquals(0, history.findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild)
    }
}
