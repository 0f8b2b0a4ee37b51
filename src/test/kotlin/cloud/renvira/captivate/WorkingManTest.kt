/*
 * Runs the action engine WorkingMan over lists of follow, unfollow, like and unlike actions and
 * checks the progress messages its listener sends, then the state that is left behind. run()
 * records each message as "message progress completed/total" and waits for the first message that
 * is neither Started nor Update. The tests then read the server through the friendship and likers
 * calls, and the account's Realm for queued actions, followed users and log items. ActionsTest
 * holds the helpers the action screens share: building an action for the current account, reading
 * stored objects and confirming the latest dialog.
 */
package cloud.renvira.captivate

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import cloud.renvira.captivate.activities.LocalActionsManager
import cloud.renvira.captivate.models.*
import cloud.renvira.captivate.models.Action.Type.*
import io.realm.RealmObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/** What the action tests share: actions for the current account, the stand-in's state, dialogs. */
abstract class ActionsTest : AppTest() {
    /**
     * The action's target id is stored as a string and its type as the enum ordinal.
     */
    fun act(pk: Int, name: String, type: Action.Type) = Action(UserManager.current!!.id, "$pk", name, type.ordinal)

    /**
     * Asks the server for the friendship status, so the answer reflects the actions already run.
     */
    fun following(pk: Int): Boolean {
        var answer: IGFriendship? = null
        Instagram.friendshipStatus("$pk") { _, status -> answer = status }
        waitFor { answer != null }
        return answer!!.following
    }

    fun <T : RealmObject> stored(type: Class<T>): List<T> = UserManager.currentUserRealm.where(type).findAll()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The looper is idled so the work started by the click has run before the caller checks.
     */
    fun confirm() {
        dialog().getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The action engine against the Instagram and backend stand-ins. */
class WorkingManTest : ActionsTest() {
    /**
     * A CopyOnWriteArrayList lets the test thread read heard while the listener adds to it.
     */
    val heard = CopyOnWriteArrayList<String>()

    /** Runs the actions as the screens' "Start now" does and gives what the listener heard. */
    fun run(vararg actions: Action): List<String> {
        WorkingMan().apply {
            listener = object : WorkingMan.Listener {
                override fun update(worker: WorkingMan, message: WorkingMan.Message, progress: Int, completed: Int, total: Int) {
                    heard.add("$message $progress $completed/$total")
                }
            }
            start(arrayListOf(*actions))
        }
        // Started and Update are the only messages that come before the end of a run, so any other
        // last message means the run has stopped.
        waitFor { heard.isNotEmpty() && heard.last().split(" ")[0] !in listOf("Started", "Update") }
        return heard
    }

    @Test
    fun blacklistSkipsFollowsAndWhitelistSkipsUnfollows() {
        login()
        UserManager.currentUserRealm.apply {
            beginTransaction()
            // The blacklisted user's follow and the whitelisted user's unfollow are both skipped.
            copyToRealmOrUpdate(BlacklistUser().apply { setId("1025"); setUsername("kim") })
            copyToRealmOrUpdate(WhitelistUser().apply { id = "1008"; username = "heidi" })
            // The queued copy of heidi's unfollow must be gone afterwards, as the empty Action
            // table shows.
            copyToRealmOrUpdate(act(1008, "heidi", Unfollow))
            commitTransaction()
        }
        // Skipped actions drop out of the total, so 4 actions count as 2 and each one done adds
        // 50%.
        assertEquals(listOf("Started 0 0/2", "Update 50 1/2", "Update 100 2/2", "Completed 100 2/2"),
            run(act(1025, "kim", Follow), act(1008, "heidi", Unfollow), act(1020, "xena", Follow), act(1017, "trent", Unfollow)))
        // kim stays unfollowed and heidi followed, while xena is followed and trent unfollowed.
        assertEquals(listOf(false, true, true, false), listOf(1025, 1008, 1020, 1017).map { following(it) })
        assertEquals(0, stored(Action::class.java).size)
        assertEquals(listOf("xena"), stored(FollowedUser::class.java).map { it.getUsername() })
        assertEquals(listOf("Follow xena", "Unfollow trent"), stored(LogItem::class.java).map { it.niceDescription().trim() })
    }

    fun liked(post: Int): Boolean {
        var likers: List<String>? = null
        Instagram.downloadLikersForPostID("$post") { _, found -> likers = found.users.map { it.username } }
        waitFor { likers != null }
        return "alice" in likers!!
    }

    @Test
    fun likesRunAndAFailedActionEndsTheRunLoggedAsFailed() {
        login()
        // Following the account itself fails at the third action; the run ends there with "Error",
        // and yasmin's follow never runs.
        assertEquals(listOf("Started 0 0/4", "Update 25 1/4", "Update 50 2/4", "Error 50 2/4"),
            run(act(3027, "zoe", Like), act(3031, "zoe", Unlike), act(1001, "alice", Follow), act(1021, "yasmin", Follow)))
        assertEquals(listOf(true, false), listOf(3027, 3031).map { liked(it) })
        assertFalse(following(1021))
        // Two log items share one state; the third, the failed follow, has another.
        assertEquals(listOf(1, 1, 3), stored(LogItem::class.java).map { it.state })
        assertEquals(0, stored(FollowedUser::class.java).size)
    }

    @Test
    fun theBatchLimitMovesTheRestToTheLocalQueue() {
        login()
        // A batch limit of 1 stops the run after the first action.
        Captivate.prefs.edit().putInt(Captivate.instance.getString(R.string.prefsMaximumBatchActions), 1).apply()
        assertEquals(listOf("Started 0 0/2", "Update 50 1/2", "LimitReached 50 1/2"),
            run(act(1023, "quinn", Follow), act(1024, "uma", Follow)))
        assertEquals(listOf(true, false), listOf(1023, 1024).map { following(it) })
        // The action not done is kept in the local queue.
        assertEquals(listOf("uma"), stored(Action::class.java).map { it.name })
    }

    @Test
    fun theTrialLimitQueuesTheRestAndTheCounterTakesTheServersHigherCount() {
        login("dave", "secret4")
        var sent = false
        // Another device of dave's has counted 70 actions.
        CaptivateCloud.updateActionsCount(70) { ok, _ -> sent = ok }
        waitFor { sent }
        // 49 leaves one action before the limit of 50.
        UserManager.actionsCount = 49
        WorkingMan().copyActionsToLocalQueue(listOf(act(1005, "erin", Follow), act(1006, "frank", Follow)))
        val queue = Robolectric.buildActivity(LocalActionsManager::class.java).setup().get()
        // Menu item 1 starts the queue, and confirm() accepts its dialog.
        queue.onOptionsItemSelected(RoboMenuItem(1))
        confirm()
        waitFor { dialogTitle() == "Trial Ended" }
        // One action ran and reached the limit; the other stays in the queue.
        assertEquals("Local Queue (1)", queue.title)
        assertEquals(listOf(true, false), listOf(1005, 1006).map { following(it) })
        // The device's 49 + 1 gives way to the server's higher 70.
        waitFor { UserManager.actionsCount == 70 }
    }
}
