/*
 * Finds the launcher activity by asking the package manager for the launch intent and loading its
 * class by name, then waits for the config to be stored. It walks the visible view tree to list
 * the screen's texts and checks for the two start buttons and the action limit the config set.
 */
package cloud.renvira.captivate

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The start: creates the launcher activity that the manifest names, as Android does, and prints
 * what its screen shows. `mvn test -Dtest=StartApp` runs it alone.
 */
class StartApp : AppTest() {

    @Test
    fun startsOnTheSplashScreen() {
        val app = RuntimeEnvironment.getApplication() as Captivate
        // getLaunchIntentForPackage reads the launcher entry from the manifest; the !! fails the
        // test if there is none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // terms_url becomes non-empty only once the config answer has been stored.
        waitFor { Captivate.prefs.getString("terms_url", "")!!.isNotEmpty() }

        val shown = ArrayList<String>()
        fun walk(view: View) {
            // An invisible view and its whole subtree are skipped.
            if (view.visibility != View.VISIBLE) return
            // Buttons are written in brackets so they can be told apart from plain text in the
            // list.
            if (view is Button) shown.add("[${view.text}]") else if (view is TextView) shown.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        println("Started ${launcher.simpleName}; config from ${Captivate.prefs.getString("terms_url", "")}")
        shown.forEach { println("  $it") }

        assertTrue(shown.containsAll(listOf("[Terms & Conditions]", "[Get started]")))
        // 50 is the actions limit the config stores, the same one the licence line shows.
        assertEquals(50, Captivate.prefs.getInt("actionsLimit", 0))
    }
}
