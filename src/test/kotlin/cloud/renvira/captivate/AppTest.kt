package cloud.renvira.captivate

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.InstagramAuthListener
import cloud.renvira.captivate.models.User
import cloud.renvira.captivate.models.UserManager
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.BackendServer
import standin.InstagramServer

/**
 * Runs the app in Robolectric against fresh stand-in servers for each test class; the address
 * settings point at them before the Captivate application is created.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var instagram: InstagramServer
        lateinit var backend: BackendServer

        @BeforeClass @JvmStatic
        fun startServers() {
            instagram = InstagramServer(0).apply { start() }
            backend = BackendServer(0).apply { start() }
            System.setProperty("captivate.instagram.url", instagram.url())
            System.setProperty("captivate.server.url", backend.url())
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            instagram.stop()
            backend.stop()
        }
    }

    @Before
    fun setUpApp() {
        // The host's part: Robolectric does not create the manifest's providers.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        UserManager.loadUsers()
    }

    // Screens closed at a test's end still send the action count; its answer must not reach the next test.
    @After
    fun settle() = waitFor { Captivate.httpClient.dispatcher().runningCallsCount() == 0 }

    /** Runs the main looper until the condition holds, while OkHttp's threads answer. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The title of the app's newest dialog. */
    fun dialogTitle() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(R.id.alertTitle)?.text?.toString()

    /** Logs in through the app's own client, as the login dialog does. */
    fun login(username: String = "alice", password: String = "secret1"): User {
        var done = false
        Instagram.authListener = object : InstagramAuthListener {
            override fun onRequestStart() {}
            override fun onRequestStop() {}
            override fun onLoginSuccessful(user: User) { done = true }
            override fun onLoginError(username: String, error: String, body: String) {}
            override fun onTwoFactorRequired(username: String, identifier: String) {}
            override fun onShowCheckpointMethods(apiPath: String, token: String, methods: Map<Int, String>) {}
            override fun onShowInputCodeForCheckpointMethod(apiPath: String, token: String, message: String?) {}
        }
        Instagram.login(username, password)
        waitFor { done }
        Instagram.authListener = null
        return UserManager.current!!
    }
}
