/*
 * Tests the local queue from four sides. Unfollowing on the Following page adds to it; its screen
 * orders rows by date, deletes one, refuses one menu action with an upgrade prompt and runs the
 * rest. The local log and stats screens count by age, and the background service works through the
 * queue until stopped. Tests either fill the queue through the app's own screens or write it
 * directly with WorkingMan. Results are checked against the server with following() and against
 * stored objects with stored(). The one test that opens MainActivity keeps its controller in
 * `main`, so close() can destroy it after the test.
 */
package cloud.renvira.captivate

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.activities.*
import cloud.renvira.captivate.fragments.FollowingFragment
import cloud.renvira.captivate.models.*
import cloud.renvira.captivate.models.Action.Type.*
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** Unfollow into the local queue, the local queue, log and stats screens and the local service. */
class LocalQueueTest : ActionsTest() {
    /**
     * A getter, so each use fetches the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null for the tests that never open the main screen, so close() does nothing for them.
     */
    var main: ActivityController<MainActivity>? = null

    // Destroying the main screen cancels the Preferences page's status timer.
    @After fun close() { main?.pause()?.stop()?.destroy() }

    /**
     * trim strips only leading and trailing spaces, so the two spaces before "(failed)" inside log
     * rows stay in the text.
     */
    fun rows(screen: Activity) = screen.findViewById<RecyclerView>(R.id.list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.descriptionLabel).text.toString().trim() }
    }

    fun queue(vararg actions: Action) = WorkingMan().copyActionsToLocalQueue(actions.toList())
    fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()
    /**
     * Calls the handler directly with a fake item of that id, so no menu needs to be inflated.
     */
    fun menu(screen: Activity, id: Int) = screen.onOptionsItemSelected(RoboMenuItem(id))

    @Test
    fun unfollowOnTheFollowingPageFillsTheLocalQueue() {
        login()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_following
        val page = home.supportFragmentManager.fragments.filterIsInstance<FollowingFragment>()[0]
        waitFor { page.adapter.users.isNotEmpty() }
        // Unfollow trent, to run later
        val grid = page.requireView().findViewById<RecyclerView>(R.id.usersList)
        // Trent's row must already be laid out, or the `!!` fails. Tapping its image selects that
        // user.
        grid.findViewHolderForAdapterPosition(page.adapter.users.indexOfFirst { it.username == "trent" })!!
            .itemView.findViewById<View>(R.id.image).performClick()
        page.requireView().findViewById<View>(R.id.quickSelectFab).performClick()
        // The quick-select menu is the latest PopupWindow, and its content view is taken to be its
        // list.
        val popup = shadowOf(app).latestPopupWindow.contentView as ListView
        popup.performItemClick(null, (0 until popup.count).first { (popup.adapter.getItem(it) as MenuItem).title == "Unfollow" }, 0)
        // Chooses item 1 in the newest dialog's list, which sends the unfollow to the local queue
        // rather than running it, as the toast then reports.
        dialog().listView.performItemClick(null, 1, 0)
        assertEquals("1 actions were added to local queue", ShadowToast.getTextOfLatestToast())
        val queue = open(LocalActionsManager::class.java)
        assertEquals(listOf("Unfollow @trent"), rows(queue))
        // After menu item 2 and its confirmation the queue is empty and user 1017 is still
        // followed.
        menu(queue, 2)
        confirm()
        assertEquals("Local Queue (0)", queue.title)
        assertEquals(0, queue.findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild)
        assertTrue(following(1017))
    }

    @Test
    fun theLocalQueueListsByDateDeletesOneAndExecutesAll() {
        login()
        // Olivia is queued second but dated a minute earlier, and she is listed first. So rows are
        // ordered by date: olivia, rupert, yasmin.
        queue(act(1015, "rupert", Unfollow), act(1013, "olivia", Unfollow).apply { date = Date(date.time - 60000) },
            act(1021, "yasmin", Follow))
        val queue = open(LocalActionsManager::class.java)
        assertEquals(listOf("Unfollow @olivia", "Unfollow @rupert", "Follow @yasmin"), rows(queue))

        // Child 1 is rupert's row; confirming removes it from the list.
        queue.findViewById<RecyclerView>(R.id.list).getChildAt(1).performClick()
        confirm()
        assertEquals(listOf("Unfollow @olivia", "Follow @yasmin"), rows(queue))

        // Menu item 3 only shows "Upgrade Required", and both actions stay queued.
        menu(queue, 3)
        assertEquals("Upgrade Required", dialogTitle())
        assertEquals("Local Queue (2)", queue.title)

        menu(queue, 1)
        confirm()
        waitFor { queue.title == "Local Queue (0)" }
        assertEquals("Actions complete", ShadowToast.getTextOfLatestToast())
        // Running the queue leaves 1013 unfollowed and 1021 followed. 1015 stays followed, because
        // its unfollow was deleted before the run.
        assertEquals(listOf(false, true, true), listOf(1013, 1021, 1015).map { following(it) })
    }

    @Test
    fun theLocalLogListsAndClearsAndStatsCountByAge() {
        login()
        // Builds a log entry from an action with the given state and backdates it by minutesAgo
        // minutes. State 3 is shown as "(failed)" in the log.
        fun log(type: Action.Type, name: String, minutesAgo: Int, state: Int = 1) = Logger().log(
            LogItem(act(0, name, type).apply { this.state = state }).apply { date = Date(date.time - minutesAgo * 60000L) })
        log(Follow, "bob", 1)
        log(Follow, "kim", 2, 3)
        log(Unfollow, "erin", 120)
        log(Like, "zoe", 2000, 3)

        val stats = open(Stats::class.java)
        // Entries are 1, 2, 120 and 2000 minutes old. Last hour: bob and kim make 2 follows. Last
        // day adds erin's unfollow at 120 minutes. Overall adds zoe's like at 2000 minutes, past
        // 1440. Failed: kim counts in every range and zoe only overall, giving 1, 1, 2. Failed
        // follows are still counted among follows.
        assertEquals(listOf("2", "0", "0", "2", "1", "0", "2", "1", "1", "1", "1", "2"),
            listOf(R.id.lastHourFollows, R.id.lastHourUnfollows, R.id.lastHourLikes, R.id.lastDayFollows,
                R.id.lastDayUnfollows, R.id.lastDayLikes, R.id.overallFollows, R.id.overallUnfollows, R.id.overallLikes,
                R.id.lastHourFailed, R.id.lastDayFailed, R.id.overallFailed)
                .map { stats.findViewById<View>(it).findViewById<TextView>(R.id.number).text.toString() })

        val log = open(LocalActivityLog::class.java)
        // Rows are newest first, which is the reverse of their age order.
        assertEquals(listOf("Follow bob", "Follow kim  (failed)", "Unfollow erin", "Like zoe's post  (failed)"), rows(log))
        menu(log, 1)
        confirm()
        assertEquals("Local Log (0)", log.title)
        assertEquals(0, stored(LogItem::class.java).size)
    }

    @Test
    fun theLocalServiceRunsTheQueueSlowlyUntilStopped() {
        login()
        queue(act(1012, "niaj", Unfollow), act(1010, "judy", Unfollow))
        var updates = 0
        // Counts each UPDATE broadcast, so the test can tell how many times the service reported
        // progress.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates++ }
        }, IntentFilter(LocalBackgroundService.UPDATE))

        // start() only records a start request. The test builds the service from that recorded
        // intent and calls onCreate and onStartCommand itself.
        LocalBackgroundService.start()
        val service = Robolectric.buildService(LocalBackgroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(LocalBackgroundService.isRunning())
        // After niaj's unfollow runs, one queued action and two updates remain, while judy is
        // still followed. The service does not take the whole queue at once.
        waitFor { stored(Action::class.java).size == 1 && updates == 2 }
        assertFalse(following(1012))
        assertTrue(following(1010))
        assertEquals(2, updates)

        LocalBackgroundService.stop()
        assertEquals(LocalBackgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric does not destroy the service on stop(), so the test calls destroy itself.
        // Only after that does isRunning() report false.
        service.destroy()
        assertFalse(LocalBackgroundService.isRunning())
        assertEquals(listOf("judy"), stored(Action::class.java).map { it.name })
    }
}
