package cloud.renvira.captivate.models

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cloud.renvira.captivate.Captivate
import cloud.renvira.captivate.R

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule


class WorkingMan(private var slowMode: Boolean = false) {
    enum class Message {
        Completed, TrialExpired, LimitReached, Error, Started, Stopped, Update
    }
    /**
     * Called on every state change with the current percentage and the completed and total counts.
     */
    interface Listener { fun update(worker: WorkingMan, message: Message, progress: Int, completed: Int, total: Int) }

    // Data
    private var totalActions = 0
    private var completedActions = 0
    var actions = arrayListOf<Action>()
    var successfulIDs = arrayListOf<String>()

    var currentAction: Action? = null
    var listener: Listener? = null
    private var timer: TimerTask? = null

    private val progress: Int
        get() = ((completedActions.toFloat() / totalActions) * 100).toInt()

    /**
     * 1. Initialise the Worker Man with an action array or fetch from the DB and execute
     * 2. Remove action from DB
     * 3. Execute action, upon complete (or error):
     *       Go to 3 if more actions remaining
     *       Update user action count on server when finished, stopped or failed
     */

    // Workhorse method
    private fun execute() {

        // No more actions remaining to execute
        if (actions.isEmpty()) {
            timer?.cancel()
            updateListener(Message.Completed)
            updateCounterOnServer()
            return
        }

        // Batch limit has been reached (used by scheduler), save the remaining actions for later
        if (!slowMode && completedActions == Captivate.prefs.getInt(Captivate.instance.getString(R.string.prefsMaximumBatchActions), 40)) {
            // The remaining actions are written back to Realm before the in-memory list is
            // cleared, so a later run can pick them up.
            copyActionsToLocalQueue(actions)
            timer?.cancel()
            actions.clear()
            updateListener(Message.LimitReached)
            updateCounterOnServer()
            return
        }

        // Trial mode limit reached
        if (!UserManager.isPro && UserManager.actionsCount >= UserManager.actionsLimit) {
            copyActionsToLocalQueue(actions)
            timer?.cancel()
            actions.clear()
            updateListener(Message.TrialExpired)
            updateCounterOnServer()
            return
        }

        // Always handle the first action
        val action = actions.first()

        currentAction = action

        // Have that action do something, and give feedback when its done
        action.execute { success ->

            // Success
            if (success) {
                successfulIDs.add(action.target)

                // The action is removed from memory and counted before its Realm copy is deleted,
                // so the listener sees the new count.
                actions.remove(action)
                completedActions += 1
                UserManager.actionsCount += 1

                deleteActionFromRealm(action.id)

                updateListener(Message.Update)

                if (slowMode && !actions.isEmpty()) {
                    // In slow mode the batch maximum is spread over an hour, so with a value of 50
                    // the next action starts after 3600 / 50 = 72 seconds (72000 ms). The division
                    // is on integers, so 3600 / 7 gives 514 seconds.
                    val secondsBetweenActions: Long = (3600 / Captivate.prefs.getInt(Captivate.instance.getString(R.string.prefsMaximumBatchActions), 50)).toLong()
                    val schedulerTimer = Timer()
                    timer = schedulerTimer.schedule(1000 * secondsBetweenActions) {
                        // Its one task has begun, so the Timer's thread ends with it
                        schedulerTimer.cancel()
                        execute()
                    }
                } else {
                    execute()
                }

            } else { // Failed

                // A failure ends the run. The action is dropped from Realm but stays at the head
                // of the in-memory list, and execute is not called again.
                timer?.cancel()
                deleteActionFromRealm(action.id)
                updateListener(Message.Error)
                updateCounterOnServer()
            }

        }

    }

    fun start(withActions: ArrayList<Action>? = null) {
        actions = withActions ?: getLocalActions()

        // Get blacklisted and whitelisted users
        val realm = UserManager.currentUserRealm

        val blacklistedUsers = realm.where(BlacklistUser::class.java).findAll().map { it.getId() }
        val whitelistedUsers = realm.where(WhitelistUser::class.java).findAll().map { it.id }
        val listedUserIds = (blacklistedUsers + whitelistedUsers).toTypedArray()

        // Remove queued actions that target blacklisted or whitelisted users
        val listedUserActions = realm.where(Action::class.java).`in`("target", listedUserIds).findAll()
        realm.beginTransaction()
        listedUserActions.deleteAllFromRealm()
        realm.commitTransaction()

        // Check our new actions against the blacklist and whitelist
        val blacklistActions = actions.filter { blacklistedUsers.contains(it.target) && it.type == Action.Type.Follow.ordinal}
        val whitelistActions = actions.filter { whitelistedUsers.contains(it.target) && it.type == Action.Type.Unfollow.ordinal}
        actions.removeAll(whitelistActions)
        actions.removeAll(blacklistActions)

        println("EXECUTING ${actions.size} actions | Skipping ${blacklistActions.size} blacklisted | Skipping ${whitelistActions.size} whitelisted users")

        // Initialise stats and go!
        completedActions = 0
        totalActions = actions.size

        updateListener(Message.Started)
        execute()
    }

    fun stop() {
        timer?.cancel()
        actions.clear()
        updateListener(Message.Stopped)
        updateCounterOnServer()
    }

    // Tell the listener to update its user interface
    // Or send communication back to services/tasks listening
    // Note: This only works on the same process
    private fun updateListener(message: Message) {
        sendBroadcast()

        listener?.apply {
            update(this@WorkingMan, message, progress, completedActions, totalActions)
        }
    }

    // Send the local action count to the server and adopt the server's count if it is higher
    private fun updateCounterOnServer() {
        CaptivateCloud.updateActionsCount(UserManager.actionsCount) { success, newCount ->
            if (success && newCount > UserManager.actionsCount) {
                UserManager.actionsCount = newCount
            }
        }
    }

    // Query actions from Realm
    // boolean is optional - pass true to delete from Realm (they are copies so that is OK)
    fun getLocalActions(shouldClearQueue: Boolean = false): ArrayList<Action> {
        val realm = UserManager.currentUserRealm

        val storedActions = realm.where(Action::class.java).findAll()
        // copyFromRealm returns detached objects, so they remain usable after clearLocalActions
        // deletes the stored rows.
        val localActions = ArrayList(realm.copyFromRealm(storedActions))

        if (shouldClearQueue) {
            clearLocalActions()
        }

        return localActions
    }

    // Save actions to Realm
    fun copyActionsToLocalQueue(actions: List<Action>) {
        val realm = UserManager.currentUserRealm

        realm.beginTransaction()
        realm.copyToRealmOrUpdate(actions)
        realm.commitTransaction()
    }

    // Delete all actions from Realm (copies of actions still in memory will be executed)
    fun clearLocalActions() {
        val realm = UserManager.currentUserRealm

        realm.beginTransaction()
        realm.delete(Action::class.java)
        realm.commitTransaction()
    }

    /*
     * BroadcastReceiver
     */
    private fun sendBroadcast() {
        // broadcast the update to local receivers
        val localBroadcastManager = LocalBroadcastManager.getInstance(Captivate.instance)
        localBroadcastManager.sendBroadcast(Intent(UPDATE))
    }

    /*
     * Delete action from realm
     */
    private fun deleteActionFromRealm(actionID: String) {
        val realm = UserManager.currentUserRealm
        val action = realm.where(Action::class.java).equalTo("id", actionID).findFirst()

        // The row may already be gone, for example after clearLocalActions, or if the action was
        // passed in and never stored.
        if (action != null && action.isValid) {
            realm.beginTransaction()
            action.deleteFromRealm()
            realm.commitTransaction()
        }
    }

    companion object {
        const val UPDATE = "UPDATE_WORKER"
    }
}
