/*
 * Builds the settings screen from an XML resource and keeps its summaries in step with shared
 * preferences and with the state of the local and cloud services. onCreatePreferences loads the
 * screen, tints the icons, registers a broadcast receiver that calls updateUI, and starts a timer
 * that polls the cloud status. Both the receiver and the timer are kept in fields so that
 * onDestroy can release them. Preference clicks either open activities or show confirmation
 * dialogs. The local service and the cloud service exclude each other, checked through cloudActive
 * and LocalBackgroundService.isRunning. The options menu adds four items whose ids are their
 * positions in the title array.
 */
package cloud.renvira.captivate.fragments

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference

import cloud.renvira.captivate.Captivate
import cloud.renvira.captivate.LocalBackgroundService
import cloud.renvira.captivate.R
import cloud.renvira.captivate.SettingsHeader
import cloud.renvira.captivate.activities.BlacklistActivity
import cloud.renvira.captivate.activities.CaptivateActivity
import cloud.renvira.captivate.activities.CloudQueue
import cloud.renvira.captivate.activities.FollowHistory
import cloud.renvira.captivate.activities.LocalActionsManager
import cloud.renvira.captivate.activities.LocalActivityLog
import cloud.renvira.captivate.activities.Stats
import cloud.renvira.captivate.activities.StoreActivity
import cloud.renvira.captivate.activities.WhitelistActivity
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.UserManager

import java.util.Timer
import java.util.TimerTask

class PreferencesFragment : PreferenceFragmentCompat() {
    private lateinit var prefs: SharedPreferences
    /**
     * Kept so that onDestroy can cancel the polling thread that onCreatePreferences started.
     */
    private var timer: Timer? = null
    /**
     * Kept so that onDestroy can unregister the receiver from the same LocalBroadcastManager it
     * was registered with.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Last cloud status reported back, true only when the status is 1. It is written only inside
     * runOnUiThread callbacks. It stays false until the first poll returns, so until then the
     * cloud dialog offers "Start".
     */
    var cloudActive = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setHasOptionsMenu(true)
        setPreferencesFromResource(R.xml.settings, rootKey)

        // Throws if the fragment is not attached to a context.
        prefs = PreferenceManager.getDefaultSharedPreferences(context!!)

        context?.let { tintIcons(preferenceScreen, ContextCompat.getColor(it, R.color.colorAccent)) }

        // Registered on the application-wide Captivate.instance rather than the fragment context,
        // so unregistering must use that same instance. When the fragment has no activity, the
        // update is dropped.
        LocalBroadcastManager.getInstance(Captivate.instance).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                activity?.runOnUiThread { updateUI() }
            }
        }.also { receiver = it }, IntentFilter(LocalBackgroundService.UPDATE))

        // Runs on the Timer's own background thread, which is why updateCloudStatus moves its UI
        // writes onto the main thread.
        val task = object : TimerTask() {
            override fun run() {
                updateCloudStatus()
            }
        }
        // Delay 0 makes the first check run at once, then it repeats every 10000 ms until
        // onDestroy cancels it.
        timer = Timer().apply { schedule(task, 0, 10000) }
    }

    override fun onStart() {
        super.onStart()
        updateUI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the Timer's thread with its task
        timer?.cancel()
        receiver?.let { LocalBroadcastManager.getInstance(Captivate.instance).unregisterReceiver(it) }
        println("ONDESTROY")
    }

    /**
     * Recurses through groups and tints only leaf preferences. mutate() gives each icon its own
     * drawable state, so the tint does not spread to other users of the same drawable.
     */
    private fun tintIcons(preference: Preference, color: Int) {
        if (preference is PreferenceGroup) {
            for (i in 0 until preference.preferenceCount) {
                tintIcons(preference.getPreference(i), color)
            }
        } else {
            preference.icon?.mutate()?.setTint(color)
        }
    }

    fun updateUI() {
        (findPreference("header") as SettingsHeader).updateUI()

        // For example, a stored 50 shows "50 actions", and an unset value shows "0 actions".
        findPreference(getString(R.string.prefsMaximumBatchActions)).summary = "${prefs.getInt(getString(R.string.prefsMaximumBatchActions), 0)} actions"

        (findPreference(getString(R.string.prefsHideUsersAlreadyFollowed)) as SwitchPreference).isChecked = prefs.getBoolean(getString(R.string.prefsHideUsersAlreadyFollowed), false)

        (findPreference(getString(R.string.prefsHideUsersThatFollowYou)) as SwitchPreference).isChecked = prefs.getBoolean(getString(R.string.prefsHideUsersThatFollowYou), false)

        (findPreference(getString(R.string.prefsHidePrivateProfiles)) as SwitchPreference).isChecked = prefs.getBoolean(getString(R.string.prefsHidePrivateProfiles), false)


        // Read from the service each time instead of from preferences, so the summary reflects the
        // actual running state.
        findPreference(getString(R.string.prefsLocalService)).summary = if (LocalBackgroundService.isRunning()) "Active" else "Stopped"

        findPreference("versionName").summary = "1.3.4 (49)"
    }

    fun updateCloudStatus() {
        // Looked up before the asynchronous call, and the callback captures this reference.
        val preference = findPreference(getString(R.string.prefsCloudServiceStatus))

        // The "check" request only queries the status. A status of 1 is shown as Active, and any
        // other value as Inactive.
        CaptivateCloud.checkCloudStatus("check") { status ->
            activity?.runOnUiThread {
                cloudActive = status == 1
                preference.summary = if (cloudActive) "Active" else "Inactive"
            }
        }
    }

    override fun onPreferenceTreeClick(preference: Preference?): Boolean {
        // The keys from string resources are resolved through getString on every click. A key with
        // no match does nothing here and falls through to the superclass call.
        when (preference?.key) {
            "header" -> startActivity(Intent(context, StoreActivity::class.java))
            getString(R.string.prefsLocalService) -> {
                // Returning true marks the click as handled and skips the superclass call.
                if (cloudActive) {
                    (activity as? CaptivateActivity)?.showAlert("Oops", "The Cloud Service is running. Please stop it in order to run the Local Background Service")
                    return true
                }

                // The title and message are chosen from the service state at the moment of the
                // tap.
                AlertDialog.Builder(context)
                    .setTitle(if (LocalBackgroundService.isRunning()) "Stop Local Service" else "Start Local Service")
                    .setMessage(if (LocalBackgroundService.isRunning()) "Do you wish to stop the Local Background Service?" else "Do you wish to start the Local Background Service?")
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setNeutralButton("What is this?") { d, _ ->
                        d.dismiss()

                        (activity as? CaptivateActivity)?.showAlert("Local Background Service", "The Local Background Service can run your actions from the Local Queue in background while the app is not running.\n\nDue to various reasons like low memory, low battery, etc., Android might stop this service. We recommend using the Cloud Service for long lists of actions.")
                    }.setNegativeButton("No", null)
                    .setPositiveButton("Yes") { d, _ ->
                        d.dismiss()

                        // Toggles the service, then refreshes the summaries so the Active/Stopped
                        // text follows at once.
                        if (LocalBackgroundService.isRunning()) {
                            LocalBackgroundService.stop()
                        } else {
                            LocalBackgroundService.start()
                        }

                        updateUI()
                    }.show()
            }
            getString(R.string.prefsLocalActivityStatistics) -> {
                startActivity(Intent(context, Stats::class.java))
            }
            getString(R.string.prefsLocalPendingQueue) -> {
                startActivity(Intent(context, LocalActionsManager::class.java))
            }
            getString(R.string.prefsLocalActivityLog) -> {
                startActivity(Intent(context, LocalActivityLog::class.java))
            }
            getString(R.string.prefsWhitelistManager) -> {
                startActivity(Intent(context, WhitelistActivity::class.java))
            }
            getString(R.string.prefsBlacklistManager) -> {
                startActivity(Intent(context, BlacklistActivity::class.java))
            }
            getString(R.string.prefsCloudPendingQueue) -> {
                startActivity(Intent(context, CloudQueue::class.java))
            }
            getString(R.string.prefsCloudActivityLog) -> {
                val intent = Intent(context, CloudQueue::class.java)
                // The same CloudQueue screen opens here, with logType 1 in the intent.
                intent.putExtra("logType", 1)
                startActivity(intent)
            }
            getString(R.string.prefsCloudServiceStatus) -> {
                // Mirrors the local-service check: the cloud dialog is refused while the local
                // service runs.
                if (LocalBackgroundService.isRunning()) {
                    (activity as? CaptivateActivity)?.showAlert("Oops", "The Local Background Service is running. Please stop it before running the Cloud Service")
                    return true
                }

                AlertDialog.Builder(context)
                    .setTitle(if (cloudActive) "Stop Cloud Service" else "Start Cloud Service")
                    .setMessage(if (cloudActive) "Do you wish to stop the Cloud Service?" else "Do you wish to start the Cloud Service?")
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setNeutralButton("No", null)
                    .setPositiveButton("Yes") { d, _ ->
                        d.dismiss()

                        // Sends "stop" when the service was active at tap time, otherwise "start".
                        // The returned status replaces cloudActive and the summary.
                        CaptivateCloud.checkCloudStatus(if (cloudActive) "stop" else "start") { status ->
                            activity?.runOnUiThread {
                                cloudActive = status == 1

                                val preference = findPreference(getString(R.string.prefsCloudServiceStatus))
                                preference.summary = if (cloudActive) "Active" else "Inactive"
                            }
                        }
                    }.show()
            }
            getString(R.string.prefsMaximumBatchActions) -> {
                // A dialog item's position is its index here, so the list order ties the choice to
                // the stored value.
                val values = arrayListOf(10, 20, 30, 40, 50, 100, 200)
                // indexOf gives -1 when the stored value is not in the list, for example the
                // default 0, and then no item is checked.
                val selected = values.indexOf(Captivate.prefs.getInt(getString(R.string.prefsMaximumBatchActions), 0))

                AlertDialog.Builder(context)
                    .setTitle("Maximum Batch Actions")
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setSingleChoiceItems(values.map { "$it actions" }.toTypedArray(), selected) { di, which ->
                        di.dismiss()
                        // Stores the actual value, not the index. For example, picking index 5
                        // stores 100.
                        prefs.edit().putInt(getString(R.string.prefsMaximumBatchActions), values[which]).apply()
                        updateUI()

                        // Indices 5 and 6 map to 100 and 200, the values above 50.
                        if (which > 4) {
                            (activity as? CaptivateActivity)?.showAlert("Tip", "Safe values are below or equal to 50")
                        }
                    }.setNeutralButton("Cancel", null)
                    .show()
            }
            getString(R.string.prefsFollowHistory) -> {
                startActivity(Intent(context, FollowHistory::class.java))
            }
        }

        // Every branch except the two early returns ends here.
        return super.onPreferenceTreeClick(preference)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // forEachIndexed gives the items ids 0 through 3, which onOptionsItemSelected matches by
        // number.
        arrayOf("Upgrade Options", "Terms & Conditions", "Contact us", "Help").forEachIndexed { id, title ->
            menu.add(0, id, 0, title)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            0 -> startActivity(Intent(context, StoreActivity::class.java))
            // Falls back to an empty string when no URL is stored.
            1 -> (activity as? CaptivateActivity)?.openURL(Captivate.prefs.getString("terms_url", "") ?: "")
            2 -> {
                // The user id, username, PRO and cloud flags, account count and action count are
                // placed in the email body, between the two marker lines.
                val debug = "\n\n\t\t\t\t=== Debug Information ===" +
                    "\n\t\t\t\tUserID: ${UserManager.current?.id}" +
                    "\n\t\t\t\tUsername: ${UserManager.current?.username}" +
                    "\n\t\t\t\tPRO: ${if (UserManager.isPro) "Yes" else "No"}" +
                    "\n\t\t\t\tCloud: ${if (!UserManager.hasCloud) "No" else "Yes"}" +
                    "\n\t\t\t\tAccounts: ${UserManager.users.size}" +
                    "\n\t\t\t\tActions: ${UserManager.actionsCount}" +
                    "\n\t\t\t\t=== Debug Information ===\n\t\t\t\t"

                (activity as? CaptivateActivity)?.openURL("mailto:support@appmaker.example?subject=Captivate for Android 1.3.4 (49)&body=$debug")
            }
            // Same empty-string fallback as the terms link, read from the "help_url" key.
            3 -> (activity as? CaptivateActivity)?.openURL(Captivate.prefs.getString("help_url", "") ?: "")
        }
        // Called for every item, including the four handled above.
        return super.onOptionsItemSelected(item)
    }
}
