/*
 * Drives the accounts screen in Robolectric as a user would: login errors, the saved-account
 * limit, the contact menu, logout, two-factor and checkpoint codes, and switching or removing
 * saved accounts. Each step opens a new dialog. `dialogAfter` waits for it, `submit` fills its
 * fields by view id and presses its positive button, and `confirm` answers the app's androidx
 * confirmations. `loggedIn` waits for the screen to finish with result 999 and the expected
 * current user. Within a test, later AccountsActivity instances depend on the accounts that
 * earlier ones saved, so the steps must run in this order.
 */
package cloud.renvira.captivate

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.activities.AccountsActivity
import cloud.renvira.captivate.activities.MainActivity
import cloud.renvira.captivate.activities.StoreActivity
import cloud.renvira.captivate.models.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class AccountsTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume. Each call gives a new screen,
     * which reads whatever accounts are saved at that moment.
     */
    private fun accounts() = Robolectric.buildActivity(AccountsActivity::class.java).setup().get()

    /** Waits for an alert dialog newer than [old]. */
    private fun dialogAfter(old: AlertDialog?): AlertDialog {
        // The identity check matters because Robolectric's latest dialog is global. Without it,
        // the dialog already on screen would end the wait at once. With old null, any dialog
        // counts.
        waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== old } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun submit(dialog: AlertDialog, vararg fields: Pair<Int, String>) {
        // Each id must exist in that dialog: findViewById gives null otherwise and setText throws,
        // which fails the test.
        fields.forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Answers the latest androidx dialog (the app's confirmations) and returns its title. */
    private fun confirm(): String {
        // The title is read before the click, because answering dismisses the dialog. The `!!`
        // fails when the newest dialog is not an androidx AlertDialog, since dialogTitle then
        // gives null.
        val title = dialogTitle()!!
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the click posted to the main thread, so callers see its effects at
        // once.
        shadowOf(Looper.getMainLooper()).idle()
        return title
    }

    private fun row(activity: Activity, username: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.accountsList)
        // Only rows the RecyclerView has laid out are searched, matched by the shown "@username"
        // text; first throws when no row matches.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.username).text == "@$username" }
    }

    private fun loggedIn(activity: Activity, username: String) {
        waitFor { activity.isFinishing }
        assertEquals(999, shadowOf(activity).resultCode)
        assertEquals(username, UserManager.current!!.username)
    }

    @Test
    fun loginErrorLoginLimitSupportAndLogout() {
        val first = accounts()
        // No saved account: the login dialog opens at once.
        val login = dialogAfter(null)
        // A wrong password must produce both a "Login error" dialog and an error logged on the
        // backend.
        submit(login, R.id.username to "alice", R.id.password to "wrong")
        waitFor { backend.loggedErrors().isNotEmpty() }
        val error = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Login error", error.title)
        // The logged error names the user in quotes and carries the same message the dialog shows.
        assertTrue(backend.loggedErrors()[0].let { it.contains("\"alice\"") && it.contains(error.message) })

        first.findViewById<View>(R.id.showLoginButton).performClick()
        // Passing the first login dialog makes the wait skip it, so the reopened dialog is the one
        // filled.
        submit(dialogAfter(login), R.id.username to "alice", R.id.password to "secret1")
        // Result 999 comes only once the backend registered the user.
        loggedIn(first, "alice")
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        val second = accounts()
        second.findViewById<View>(R.id.showLoginButton).performClick()
        // With alice saved, the add-account button leads to an "Upgrade Needed" confirmation
        // instead of a login dialog. Confirming it starts the store screen.
        assertEquals("Upgrade Needed", confirm())
        assertEquals(StoreActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)

        // The contact menu item is addressed by the hash code of the string "contact".
        shadowOf(second).clickMenuItem("contact".hashCode())
        val chooser = shadowOf(second).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        // Without a session the logout fails: the screen is usable again and says so
        Captivate.clearCookies()
        second.findViewById<View>(R.id.logoutButton).performClick()
        confirm()
        waitFor { dialogTitle() == "Oops" }
        // After the failed logout no view tagged "progressOverlay" remains in the main layout.
        assertEquals(null, second.findViewById<View>(R.id.mainLayout).findViewWithTag<View>("progressOverlay"))
        // Logs alice in again through the client, so the next logout has a session to end.
        login()

        second.findViewById<View>(R.id.logoutButton).performClick()
        assertEquals("Logout @alice", confirm())
        waitFor { second.findViewById<View>(R.id.logoutButton).visibility == View.GONE }
        assertEquals(null, UserManager.current)
        // After logout the session cookie reads as an empty string, not null.
        assertEquals("", Captivate.getCookie("sessionid"))
    }

    @Test
    fun twoFactorCheckpointSwitchAndRemove() {
        // With a limit of 2, adding carol as a second account shows a login dialog rather than the
        // upgrade prompt.
        UserManager.freeAccountsLimit = 2
        val first = accounts()
        val login = dialogAfter(null)
        submit(login, R.id.username to "bob", R.id.password to "secret2")
        // Bob's login does not finish the screen; it answers with a code dialog that must be
        // filled first.
        val code = dialogAfter(login)
        assertEquals("Enter the code", shadowOf(code).title)
        submit(code, R.id.security_code to "246810")
        loggedIn(first, "bob")

        val second = accounts()
        second.findViewById<View>(R.id.showLoginButton).performClick()
        val login2 = dialogAfter(code)
        submit(login2, R.id.username to "carol", R.id.password to "secret3")
        val methods = dialogAfter(login2)
        // Carol's login offers two checkpoint methods, and item 1 is chosen.
        assertEquals(2, shadowOf(methods).items.size)
        shadowOf(methods).clickOnItem(1)
        val code2 = dialogAfter(methods)
        // The code dialog repeats the masked address the server gave for the chosen method.
        assertEquals("Enter the code we sent to c***@mail.example", code2.findViewById<TextView>(R.id.codeInfo).text)
        submit(code2, R.id.security_code to "135790")
        loggedIn(second, "carol")

        // Another saved account logs in again with its stored password.
        val third = accounts()
        row(third, "bob").performClick()
        loggedIn(third, "bob")

        val fourth = accounts()
        // A long press on a row asks to remove that account.
        row(fourth, "carol").performLongClick()
        assertEquals("Remove account", confirm())
        // Once carol is removed, only bob stays saved and no account is current.
        waitFor { UserManager.users.size == 1 }
        assertEquals("bob", UserManager.users.values.single().username)
        assertEquals(null, UserManager.current)
    }
}
