package cloud.renvira.captivate

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.activities.CloudQueue
import cloud.renvira.captivate.activities.LocalActionsManager
import cloud.renvira.captivate.activities.StoreActivity
import cloud.renvira.captivate.models.Action
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

class StoreCloudTest : AppTest() {

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString()

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun overlay(activity: Activity) =
        activity.findViewById<View>(R.id.mainLayout).findViewWithTag<View>("progressOverlay")

    @Test
    fun storeListsByPriceAndNothingUpgrades() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        waitFor { rows(store).size == 2 }
        val titles = rows(store).map { it.findViewById<TextView>(R.id.productTitle).text.toString() }
        assertEquals(listOf("PRO Upgrade", "Cloud Upgrade"), titles)

        rows(store)[1].performClick()
        assertEquals("You need to purchase the PRO Upgrade first.", message())

        rows(store)[0].performClick()
        waitFor { overlay(store) == null }
        assertEquals("The purchase was not completed.", message())

        store.findViewById<View>(R.id.restoreButton).performClick()
        waitFor { overlay(store) == null }
        assertEquals("We couldn't find any purchase to restore.", message())
        assertFalse(UserManager.isPro || UserManager.hasCloud)
    }

    @Test
    fun cloudQueueFetchDeleteCancelAndLog() {
        val user = login()
        // Cloud unpaid: the local queue offers the upgrade instead of moving.
        val local = Robolectric.buildActivity(LocalActionsManager::class.java).setup().get()
        local.onOptionsItemSelected(RoboMenuItem(3))
        assertEquals("Upgrade Required", title(dialog()))

        val actions = listOf("erin", "frank", "grace").mapIndexed { i, name ->
            Action(user.id, "${1005 + i}", name, Action.Type.Follow.ordinal)
        }
        var moved = false
        CaptivateCloud.moveActionsToCloud(actions) { moved = it }
        waitFor { moved }

        val queue = Robolectric.buildActivity(CloudQueue::class.java).setup().get()
        waitFor { queue.title == "Cloud Queue (3)" }
        assertEquals("Follow erin", rows(queue)[0].findViewById<TextView>(R.id.descriptionLabel).text)
        rows(queue)[0].performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { queue.title == "Cloud Queue (2)" }
        queue.onOptionsItemSelected(RoboMenuItem(1))
        waitFor { queue.title == "Cloud Queue (0)" }

        val log = Robolectric.buildActivity(CloudQueue::class.java, Intent().putExtra("logType", 1)).setup().get()
        waitFor { log.title == "Cloud Log (3)" }
    }
}
