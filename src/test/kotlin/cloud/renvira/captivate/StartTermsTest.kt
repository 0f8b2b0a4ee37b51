/*
 * Follows the app's start in two cases: a first run that goes from the splash screen through the
 * terms to the accounts screen, and a restart with a saved session that goes straight to
 * MainActivity. The first test moves between screens by hand, building each activity from the
 * intent the one before it started and passing the terms result back with receiveResult. The
 * second test sets different counters on the server and on the device, runs the application's
 * onCreate again, and checks that the higher count from the server wins and that the session still
 * works.
 */
package cloud.renvira.captivate

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import cloud.renvira.captivate.activities.AccountsActivity
import cloud.renvira.captivate.activities.MainActivity
import cloud.renvira.captivate.activities.SplashScreen
import cloud.renvira.captivate.activities.Terms
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.IGUserProfile
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartTermsTest : AppTest() {

    @Test
    fun firstStartGoesThroughTermsToAccounts() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Device identifiers exist once the splash screen has started.
        assertTrue(Instagram.GUID.isNotEmpty() && Instagram.DEVICE_ID.startsWith("android-"))
        // The config answer takes the progress overlay away; without a user the splash stays.
        waitFor { splash.findViewById<View>(R.id.mainLayout).findViewWithTag<View>("progressOverlay") == null }
        // With no logged-in user the splash screen stays open after the config arrives.
        assertFalse(splash.isFinishing)

        splash.findViewById<View>(R.id.getStartedButton).performClick()
        // Terms is started for a result; its request intent is kept so the result can be delivered
        // back later.
        val toTerms = shadowOf(splash).nextStartedActivityForResult
        val terms = Robolectric.buildActivity(Terms::class.java, toTerms.intent).setup().get()
        assertEquals(Captivate.prefs.getString("terms_url", ""), shadowOf(terms.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        terms.findViewById<View>(R.id.acceptTermsButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { terms.isFinishing }
        // Accepting stores the flag that the splash screen reads next.
        assertTrue(UserManager.acceptedTerms)

        // The result code is RESULT_CANCELED, yet the splash screen still goes on to
        // AccountsActivity, because the accepted flag is already stored.
        shadowOf(splash).receiveResult(toTerms.intent, Activity.RESULT_CANCELED, null)
        assertEquals(AccountsActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun restartKeepsSessionSyncsCounterAndSkipsToMain() {
        val user = login()
        var stored = false
        // The server now holds 30 while the device is set to 5, so a sync must pull the higher
        // count.
        CaptivateCloud.updateActionsCount(30) { ok, _ -> stored = ok }
        waitFor { stored }
        UserManager.actionsCount = 5

        // Created again: a new cookie jar on the same prefs, a new client, the counter synced.
        (RuntimeEnvironment.getApplication() as Captivate).onCreate()
        waitFor { UserManager.actionsCount == 30 }
        var profile: IGUserProfile? = null
        // A profile load succeeding after onCreate shows that the session cookie survived.
        Instagram.loadProfile(user.id) { _, p -> profile = p }
        waitFor { profile != null }

        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // With a logged-in user the splash screen finishes by itself.
        waitFor { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
