/*
 * Tests the Preferences page inside MainActivity under Robolectric: the account header, the stored
 * filter and batch settings, the Local Background Service switch, the Cloud Service switch without
 * Cloud, and the links and menu. Every test calls open() first, which logs in, builds
 * MainActivity, selects the preferences tab and keeps the found fragment in page. The tests then
 * act on preferences through pref(key) and read results from summaries, the latest dialog, or the
 * next started activity or service. close() runs after each test and tears down only a controller
 * that was created.
 */
package cloud.renvira.captivate

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import cloud.renvira.captivate.activities.*
import cloud.renvira.captivate.fragments.PreferencesFragment
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.UserManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The Preferences page, as page 3 of the main screen. */
class PreferencesTest : AppTest() {
    /**
     * Created by open(); its lifecycle is driven by the tests and by close().
     */
    lateinit var main: ActivityController<MainActivity>
    /**
     * The fragment found after the preferences tab is selected; all pref lookups go through it.
     */
    lateinit var page: PreferencesFragment
    /**
     * A getter, so every use shadows the current application; it gives the queues of started and
     * stopped services.
     */
    val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * login() comes before the activity is built, so the header shows the logged-in account. The
     * wait lets the cloud status check finish, so tests start from a settled summary rather than
     * "Checking…".
     */
    fun open() {
        login()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_preferences
        // [0] throws if selecting the tab did not attach a PreferencesFragment.
        page = main.get().supportFragmentManager.fragments.filterIsInstance<PreferencesFragment>()[0]
        waitFor { summary(R.string.prefsCloudServiceStatus) != "Checking…" }
    }

    // Destroying the page cancels its status timer.
    @After fun close() { if (::main.isInitialized) main.pause().stop().destroy() }

    /**
     * Keys are string resource ids, turned into the preference key with getString.
     */
    fun pref(key: Int) = page.findPreference(page.getString(key))
    /**
     * Turned into a String so assertions compare text, not span-carrying CharSequences.
     */
    fun summary(key: Int) = pref(key).summary?.toString()
    fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Idling the main looper runs the work posted by the click before the caller asserts.
     */
    fun yes() {
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun alert() = dialog().findViewById<TextView>(android.R.id.message).text.toString()
    /**
     * Each call takes the next activity off Robolectric's queue, so calls must follow the order of
     * the starts.
     */
    fun started() = shadowOf(main.get()).nextStartedActivity

    @Test
    fun headerShowsTheAccountAndLicenceAndOpensTheStore() {
        open()
        // The header is the first list child, so the test waits for the list to be laid out.
        waitFor { page.listView.childCount > 0 }
        val header = page.listView.getChildAt(0)
        val licence = header.findViewById<TextView>(R.id.headerLicense)
        assertEquals("@alice", header.findViewById<TextView>(R.id.headerUsername).text)
        // The licence reads "FREE (count/limit actions)"; the limit 50 comes from the config.
        assertEquals("FREE (0/50 actions)", licence.text)
        UserManager.actionsCount = 7
        // The pause–resume cycle makes the page read the counter again, so 7 shows as "FREE (7/50
        // actions)".
        main.pause().stop().restart().resume()
        waitFor { licence.text == "FREE (7/50 actions)" }
        header.performClick()
        assertEquals(StoreActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun tintsItsOwnIconsOnly() {
        open()
        // Reads the tint stored in the drawable's constant state by reflection; it gives null when
        // no tint is set.
        val tint = { d: Drawable -> ReflectionHelpers.getField<ColorStateList?>(d.constantState, "mTint")?.defaultColor }
        assertEquals(ContextCompat.getColor(page.context!!, R.color.colorAccent), tint(pref(R.string.prefsLocalActivityStatistics).icon))
        // The media feed's like button shows the same picture.
        assertNull(tint(ContextCompat.getDrawable(page.context!!, R.drawable.icon_like_off)!!))
    }

    @Test
    fun filtersAndMaximumBatchActionsAreStored() {
        open()
        pref(R.string.prefsHidePrivateProfiles).performClick()
        assertTrue(Captivate.prefs.getBoolean(page.getString(R.string.prefsHidePrivateProfiles), false))
        // -1 means no row is checked when the dialog first opens; after the first pass it holds 5.
        var checked = -1
        for ((row, tip) in listOf(5 to true, 1 to false)) {
            pref(R.string.prefsMaximumBatchActions).performClick()
            val choice = dialog() as AlertDialog
            assertEquals(checked, choice.listView.checkedItemPosition)
            shadowOf(choice).clickOnItem(row)
            // Row to value: row 5 stores 100, row 1 stores 20.
            val value = listOf(10, 20, 30, 40, 50, 100, 200)[row]
            assertEquals(value, Captivate.prefs.getInt(page.getString(R.string.prefsMaximumBatchActions), 0))
            assertEquals("$value actions", summary(R.string.prefsMaximumBatchActions))
            // Picking 100, above 50, opens a newer dialog with the tip. Picking 20 opens none, so
            // the latest dialog is still the choice.
            assertEquals(tip, dialog() !== choice)
            if (tip) assertEquals("Safe values are below or equal to 50", alert())
            checked = row
        }
    }

    @Test
    fun localServiceStartsAndStopsAndHoldsOffTheCloudService() {
        open()
        pref(R.string.prefsLocalService).performClick()
        yes()
        val intent = app.nextStartedService
        assertEquals(LocalBackgroundService::class.java.name, intent.component!!.className)
        // Android's part: it runs the service the intent names.
        val service = Robolectric.buildService(LocalBackgroundService::class.java, intent).create().startCommand(0, 1)
        waitFor { summary(R.string.prefsLocalService) == "Active" }

        pref(R.string.prefsCloudServiceStatus).performClick()
        // With the local service running, the cloud status click only shows this alert.
        assertEquals("The Local Background Service is running. Please stop it before running the Cloud Service", alert())

        pref(R.string.prefsLocalService).performClick()
        yes()
        assertEquals(LocalBackgroundService::class.java.name, app.nextStoppedService.component!!.className)
        service.destroy()
        waitFor { summary(R.string.prefsLocalService) == "Stopped" }
    }

    @Test
    fun cloudServiceDoesNotStartWithoutCloud() {
        open()
        assertEquals("Inactive", summary(R.string.prefsCloudServiceStatus))
        pref(R.string.prefsCloudServiceStatus).performClick()
        assertEquals("Start Cloud Service", shadowOf(dialog() as AlertDialog).title)
        // Clearing the summary means the later "Inactive" must be written again by the page after
        // the start attempt.
        pref(R.string.prefsCloudServiceStatus).summary = ""
        yes()
        waitFor { summary(R.string.prefsCloudServiceStatus) == "Inactive" }
        pref(R.string.prefsCloudServiceStatus).performClick()
        // The same start dialog again shows that the attempt left the service off.
        assertEquals("Start Cloud Service", shadowOf(dialog() as AlertDialog).title)
        var stopped = -1
        // -1 marks "no answer yet"; the stop request must answer 0.
        CaptivateCloud.checkCloudStatus("stop") { stopped = it }
        waitFor { stopped == 0 }
    }

    @Test
    fun linksAndMenuOpenTheirScreens() {
        var config = false
        // Loading the config first fills terms_url and help_url, which the menu checks below
        // compare against.
        CaptivateCloud.getConfig { config = it }
        waitFor { config }
        open()
        listOf(
            R.string.prefsLocalActivityStatistics to Stats::class.java,
            R.string.prefsLocalPendingQueue to LocalActionsManager::class.java,
            R.string.prefsLocalActivityLog to LocalActivityLog::class.java,
            R.string.prefsWhitelistManager to WhitelistActivity::class.java,
            R.string.prefsBlacklistManager to BlacklistActivity::class.java,
            R.string.prefsCloudPendingQueue to CloudQueue::class.java,
            R.string.prefsCloudActivityLog to CloudQueue::class.java,
            R.string.prefsFollowHistory to FollowHistory::class.java
        ).forEach { (key, screen) ->
            pref(key).performClick()
            val intent = started()
            assertEquals(screen.name, intent.component!!.className)
            // Both cloud entries open CloudQueue; only the logType extra tells them apart, 1 for
            // the log and 0, or absent, for the queue.
            assertEquals(if (key == R.string.prefsCloudActivityLog) 1 else 0, intent.getIntExtra("logType", 0))
            if (screen == CloudQueue::class.java) {
                // Without Cloud both are empty
                val cloud = Robolectric.buildActivity(CloudQueue::class.java, intent).setup()
                // The title counts entries, so "(0)" shows that the list is empty.
                waitFor { cloud.get().title == if (key == R.string.prefsCloudActivityLog) "Cloud Log (0)" else "Cloud Queue (0)" }
                cloud.pause().stop().destroy()
            }
        }

        // Menu items by position: 0 the store, 1 the terms link, 2 a support mail carrying the
        // username, 3 the help link.
        shadowOf(main.get()).clickMenuItem(0)
        assertEquals(StoreActivity::class.java.name, started().component!!.className)
        shadowOf(main.get()).clickMenuItem(1)
        assertEquals(Captivate.prefs.getString("terms_url", ""), started().dataString)
        shadowOf(main.get()).clickMenuItem(2)
        val mail = started().data!!
        assertEquals("mailto", mail.scheme)
        assertTrue(mail.toString().contains("Username: alice"))
        shadowOf(main.get()).clickMenuItem(3)
        assertEquals(Captivate.prefs.getString("help_url", ""), started().dataString)
    }
}
