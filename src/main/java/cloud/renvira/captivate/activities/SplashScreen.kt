/*
 * Splash activity that makes sure device identifiers exist on creation, then on each start fetches
 * remote config behind a progress overlay and goes straight to the main screen when a current user
 * is already stored. The get-started button sends the user through the terms screen until terms
 * are accepted.
 */
package cloud.renvira.captivate.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.renvira.captivate.R
import cloud.renvira.captivate.extensions.hideProgress
import cloud.renvira.captivate.extensions.showProgress
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.UserManager

class SplashScreen: CaptivateActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        findViewById<Button>(R.id.termsButton).setOnClickListener { showTerms() }
        findViewById<Button>(R.id.getStartedButton).setOnClickListener { showAccounts() }

        // Both identifiers are generated only when both are empty; if just one is empty, neither
        // is regenerated.
        if (Instagram.GUID.isEmpty() && Instagram.DEVICE_ID.isEmpty()) {
            Instagram.GUID = Instagram.generateGUID()
            Instagram.DEVICE_ID = Instagram.generateDeviceID()
        }
        else {
            println("Device ID: ${Instagram.DEVICE_ID} | ${Instagram.GUID}")
        }
    }

    override fun onStart() {
        super.onStart()
        val layout = findViewById<ConstraintLayout>(R.id.mainLayout)
        layout.showProgress()
        // The callback may arrive off the main thread, so view and navigation work is posted with
        // runOnUiThread.
        CaptivateCloud.getConfig { success ->
            runOnUiThread {
                layout.hideProgress()
                if (success) {
                    // On success with no users or no current user, the splash stays so an account
                    // can be chosen.
                    if (UserManager.users.isNotEmpty() && UserManager.current != null) {
                        showMain()
                        finish()
                    }
                }
                else {
                    showToast(getString(R.string.unknown_error))
                }
            }
        }
    }

    fun showMain() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    fun showTerms() {
        // The request code 999 must match the check in onActivityResult.
        startActivityForResult(Intent(this, Terms::class.java), 999)
    }

    fun showAccounts() {
        if (UserManager.acceptedTerms) {
            startActivity(Intent(this, AccountsActivity::class.java))
        }
        else showTerms()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored, so only the stored acceptedTerms flag decides whether to continue
        // to accounts.
        if (requestCode == 999 && UserManager.acceptedTerms) showAccounts()
    }

}
