/*
 * Provides the app's activities with shared helpers. A spinner activity is started for a result
 * and finished by request code 10000. Alert and confirmation dialogs are skipped once the activity
 * is finishing, and upgrade prompts open StoreActivity. runAction sends one action through
 * WorkingMan. There are also toasts, URL opening and Up navigation. onCreate must run before
 * showSpinner, because it creates spinnerIntent. spinnerVisible only records the last show or hide
 * call.
 */
package cloud.renvira.captivate.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cloud.renvira.captivate.R
import cloud.renvira.captivate.models.Action
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WorkingMan

abstract class CaptivateActivity : AppCompatActivity() {

    var spinnerVisible = false
    lateinit var spinnerIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setup the global spinner
        spinnerIntent = Intent(this, SpinnerActivity::class.java)
    }

    fun showSpinner() {
        // finishActivity in hideSpinner uses the same request code, which is what closes the
        // spinner.
        startActivityForResult(spinnerIntent, 10000)
        spinnerVisible = true
    }

    fun hideSpinner() {
        finishActivity(10000)
        spinnerVisible = false
    }

    fun showAlert(title: String, message: String) {
        if (isFinishing) return
        val alert = AlertDialog.Builder(this)
        // A blank title leaves out both the title and the icon, giving a dialog with only a
        // message.
        if (title.isNotBlank()) {
            alert.setTitle(title)
            alert.setIcon(R.mipmap.ic_launcher_round)
        }
        alert.setMessage(message)
        alert.setPositiveButton("Ok", null)
        alert.show()
    }

    fun showConfirmation(title: String, message: String, actionLabel: String = "Ok", completion: () -> Unit) {
        if (isFinishing) return
        val alert = AlertDialog.Builder(this)
        alert.setTitle(title)
        alert.setIcon(R.mipmap.ic_launcher_round)
        alert.setMessage(message)
        // "No" has no handler, so it only dismisses the dialog and never calls completion.
        alert.setNeutralButton("No", null)
        alert.setPositiveButton(actionLabel) { dialog, _ ->
            runOnUiThread {
                dialog.dismiss()
                completion()
            }
        }
        alert.show()
    }

    fun showTrialPopup(needsCloud: Boolean) {
        // Both branches lead to StoreActivity; needsCloud only chooses the wording.
        if (needsCloud) {
            showConfirmation("Upgrade Required", "You need to purchase the Cloud Upgrade to use this feature.", "Upgrade Options") {
                val storeActivity = Intent(this, StoreActivity::class.java)
                startActivity(storeActivity)
            }
        } else {
            showConfirmation("Trial Ended", "Your remaining actions were moved to the local queue.\n\nWould you like to upgrade?",  "Upgrade Options") {
                val storeActivity = Intent(this, StoreActivity::class.java)
                startActivity(storeActivity)
            }
        }
    }

    /**
     * Runs a single tap's action through WorkingMan, so the trial limit, the skips, the counter and
     * the log apply to it as to any other. completion gets, on the UI thread, whether it ran.
     */
    fun runAction(target: String, name: String, type: Action.Type, completion: (Boolean) -> Unit) {
        val worker = WorkingMan()
        worker.listener = object : WorkingMan.Listener {
            override fun update(worker: WorkingMan, message: WorkingMan.Message, progress: Int, completed: Int, total: Int) {
                // Started and Update only report progress. Any other message is treated as the end
                // of the run.
                if (message == WorkingMan.Message.Started || message == WorkingMan.Message.Update) return
                runOnUiThread {
                    // On TrialExpired the trial-ended prompt is shown, and completion still runs
                    // afterwards.
                    if (message == WorkingMan.Message.TrialExpired) showTrialPopup(false)
                    // Counts as success when WorkingMan recorded at least one successful ID; with
                    // a single action, that means this action ran.
                    completion(worker.successfulIDs.isNotEmpty())
                }
            }
        }
        // Throws if no user is signed in, because current is forced non-null. The action type is
        // stored as its enum ordinal.
        worker.start(arrayListOf(Action(UserManager.current!!.id, target, name, type.ordinal)))
    }

    fun showToast(message: String) {
        if (!isFinishing)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun openURL(url: String) {
        // An empty url is ignored; any other string is parsed and handed to ACTION_VIEW.
        if (url.isNotEmpty()) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Makes the action bar's Up arrow, which subclasses enable, act like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
