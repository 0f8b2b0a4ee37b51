/*
 * Opens the store with no purchases available and checks the order of its products and the message
 * from each failed path. The helpers read the latest AlertDialog's message, the attached list rows
 * and the progress overlay, which is gone once a request has ended.
 */
package cloud.renvira.captivate

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.activities.StoreActivity
import cloud.renvira.captivate.models.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class StoreTest : AppTest() {

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun rows(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Only attached children count, so the wait on two rows also waits for layout.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun overlay(activity: Activity) =
        activity.findViewById<View>(R.id.mainLayout).findViewWithTag<View>("progressOverlay")

    @Test
    fun storeListsByPriceAndNothingUpgrades() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        waitFor { rows(store).size == 2 }
        val titles = rows(store).map { it.findViewById<TextView>(R.id.productTitle).text.toString() }
        // Listed by price: PRO first, then Cloud.
        assertEquals(listOf("PRO Upgrade", "Cloud Upgrade"), titles)

        rows(store)[1].performClick()
        // Cloud requires PRO, so the click stops at this message without a purchase.
        assertEquals("You need to purchase the PRO Upgrade first.", message())

        rows(store)[0].performClick()
        waitFor { overlay(store) == null }
        assertEquals("The purchase was not completed.", message())

        store.findViewById<View>(R.id.restoreButton).performClick()
        waitFor { overlay(store) == null }
        assertEquals("We couldn't find any purchase to restore.", message())
        // None of the failed paths grants PRO or Cloud.
        assertFalse(UserManager.isPro || UserManager.hasCloud)
    }
}
