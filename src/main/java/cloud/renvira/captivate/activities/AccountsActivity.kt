/*
 * Manages the saved Instagram accounts: it lists them, adds one through a login dialog, switches
 * between them, and logs out or removes them. Before adding, switching, logging out or deleting,
 * it checks whether LocalBackgroundService is running and offers to stop it instead of going on.
 * Login requests go to Instagram, which reports back through the InstagramAuthListener methods
 * below (progress, success, error, two-factor and checkpoint prompts). Each of these moves its
 * view work onto the UI thread. A successful login is registered with CaptivateCloud before the
 * app moves on to the main screen, and an adapter observer keeps the empty view and the logout
 * button in step with UserManager.
 */
package cloud.renvira.captivate.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cloud.renvira.captivate.LocalBackgroundService
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.AccountsAdapter
import cloud.renvira.captivate.extensions.hideProgress
import cloud.renvira.captivate.extensions.showProgress
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.InstagramAuthListener
import cloud.renvira.captivate.models.User
import cloud.renvira.captivate.models.UserManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

class AccountsActivity: CaptivateActivity(), AccountsAdapter.Delegate, InstagramAuthListener {
	/**
	 * Set in onCreate before any click handler or callback can use it; the logout and delete
	 * callbacks refresh the list through it.
	 */
	lateinit var adapter : AccountsAdapter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_accounts)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setHomeButtonEnabled(true)
		title = "Manage Accounts"

		// Every account-changing action repeats this guard: a running background service blocks
		// the action and the only offer is to stop it.
		findViewById<FloatingActionButton>(R.id.showLoginButton).setOnClickListener {
			if (checkIfBackgroundServiceIsRunning()) {
				showConfirmation("Oops", "You need to stop the Local Background Service before adding another account.", "Stop") {
					LocalBackgroundService.stop()
				}
				return@setOnClickListener
			}
			showLogin()
		}

		findViewById<Button>(R.id.logoutButton).setOnClickListener {
			if (checkIfBackgroundServiceIsRunning()) {
				showConfirmation("Oops", "You need to stop the Local Background Service before logout.", "Stop") {
					LocalBackgroundService.stop()
				}
				return@setOnClickListener
			}

			showConfirmation("Logout @${UserManager.current?.username}", "Are you sure you want to logout from this account?", "Yes") {
				val layout = findViewById<RelativeLayout>(R.id.mainLayout)
				layout.showProgress()
				// The logout result may arrive off the main thread, so all view work is wrapped in
				// runOnUiThread.
				Instagram.logout { success ->
					runOnUiThread {
						layout.hideProgress()
						if (success) {
							// The current user is cleared and saved before the refresh, so the
							// observer below hides the logout button.
							UserManager.current = null
							UserManager.saveUsers()
							adapter.notifyDataSetChanged()
						} else {
							showAlert("Oops", getString(R.string.unknown_error))
						}
					}
				}
			}
		}


		findViewById<Button>(R.id.addButton).setOnClickListener {
			if (checkIfBackgroundServiceIsRunning()) {
				showConfirmation("Oops", "You need to stop the Local Background Service before adding another account.", "Stop") {
					LocalBackgroundService.stop()
				}
				return@setOnClickListener
			}
			showLogin()
		}

		adapter = AccountsAdapter()
		adapter.delegate = this

		findViewById<RecyclerView>(R.id.accountsList).adapter = adapter

		// The observer is registered before the first notify so the initial state is applied at
		// once; with zero accounts the switcher shows child 1 instead of the list.
		adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
			override fun onChanged() {
				findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild = if (adapter.itemCount == 0) 1 else 0
				findViewById<Button>(R.id.logoutButton).visibility = if (UserManager.current == null) View.GONE else View.VISIBLE
			}
		})
		adapter.notifyDataSetChanged()

		findViewById<RecyclerView>(R.id.accountsList).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
		// From here on, results of Instagram.login and the checkpoint calls are delivered to the
		// listener methods below.
		Instagram.authListener = this

		// When no accounts are saved, the login dialog opens right away.
		if (UserManager.users.isEmpty()) {
			showLogin()
		}
	}

	override fun onBackPressed() {
		// In modal mode, back is refused until an account is current, so the caller never gets
		// control back without one.
		if (intent.getBooleanExtra("is_modal", false) && UserManager.current == null) {
			showAlert("Oops", "You need to select an account first")
		} else {
			super.onBackPressed()
		}
	}

	private fun showLogin() {
		// Non-PRO users can hold at most freeAccountsLimit accounts; when the list is already that
		// size, the upgrade prompt shows instead of the login form.
		if (UserManager.users.size >= UserManager.freeAccountsLimit && !UserManager.isPro) {
			showConfirmation("Upgrade Needed", """You need to upgrade to PRO in order to add multiple accounts.
				|
				|Would you like to see upgrade options?
			""".trimMargin(), "Upgrade Options") {
				startActivity(Intent(this, StoreActivity::class.java))
			}
			return
		}
		val loginLayout = layoutInflater.inflate(R.layout.login_layout, null)
		val builder = AlertDialog.Builder(this)
		builder.setTitle("Login")
		builder.setIcon(R.mipmap.ic_launcher_round)
		builder.setView(loginLayout)
		builder.setNeutralButton("Cancel", null)
		// Both fields are trimmed. The dialog closes before the request, and the result arrives
		// only through the listener callbacks.
		builder.setPositiveButton("Login") { dialog, _ ->
			val username = loginLayout.findViewById<TextInputEditText>(R.id.username).text.toString().trim()
			val password = loginLayout.findViewById<TextInputEditText>(R.id.password).text.toString().trim()
			dialog.dismiss()
			Instagram.login(username, password)
		}
		// Not cancelable, so the dialog closes only through its Cancel or Login buttons.
		builder.setCancelable(false)
		builder.show()
	}

	override fun didSelectAccount(user: User) {
		if (checkIfBackgroundServiceIsRunning()) {
			showConfirmation("Oops", "You need to stop the Local Background Service before switching to another account.", "Stop") {
				LocalBackgroundService.stop()
			}
			return
		}

		// Tapping the current account just moves on. Any other account is logged in again with its
		// stored credentials, and the switch completes in onLoginSuccessful.
		if (user == UserManager.current) {
			goToMain()
		} else {
			Instagram.login(user.username, user.password)
		}
	}

	override fun didLongPressAccount(user: User) {
		if (checkIfBackgroundServiceIsRunning()) {
			showConfirmation("Oops", "You need to stop the Local Background Service before deleting an account.", "Stop") {
				LocalBackgroundService.stop()
			}
			return
		}
		showConfirmation("Remove account", "Do you really want to logout and remove this account?", "Yes") {
			val layout = findViewById<RelativeLayout>(R.id.mainLayout)
			layout.showProgress()
			// The list is refreshed whether or not deletion succeeded; the boolean only decides
			// whether the error alert shows.
			UserManager.deleteUser(user.id) {
				runOnUiThread {
					layout.hideProgress()
					adapter.notifyDataSetChanged()
					if (!it) showAlert("Oops", getString(R.string.unknown_error))
				}
			}
		}
	}

	fun checkIfBackgroundServiceIsRunning(): Boolean {
		return LocalBackgroundService.isRunning()
	}

	//region - navigation
	fun goToMain() {
		// In modal mode it only finishes, returning to the activity that opened it; otherwise it
		// opens MainActivity first.
		if (intent.getBooleanExtra("is_modal", false)) {
			finish()
		} else {
			startActivity(Intent(this, MainActivity::class.java))
			finish()
		}
	}
	//endregion

	//region - Instagram auth listener
	override fun onRequestStart() {
		runOnUiThread {
			findViewById<RelativeLayout>(R.id.mainLayout).showProgress()
		}
	}

	override fun onRequestStop() {
		runOnUiThread {
			findViewById<RelativeLayout>(R.id.mainLayout).hideProgress()
		}
	}

	/**
	 * Navigation happens only after the cloud registration succeeds; on failure the user stays
	 * here with a toast, even though the Instagram login worked.
	 */
	override fun onLoginSuccessful(user: User) {
		CaptivateCloud.register(user) { success ->
			runOnUiThread {
				if (success) {
					findViewById<RecyclerView>(R.id.accountsList).adapter?.notifyDataSetChanged()
					// The result is set before goToMain finishes the activity, so a modal caller
					// receives 999.
					setResult(999)
					goToMain()
				} else {
					showToast("Couldn't register user. Please try again later.")
				}
			}
		}
	}

	override fun onLoginError(username: String, error: String, body: String) {
		runOnUiThread {
			// The callback can arrive after the activity has started closing, so no dialog is
			// built in that case.
			if (isFinishing) return@runOnUiThread

			AlertDialog.Builder(this)
				.setTitle("Login error")
				.setIcon(R.mipmap.ic_launcher_round)
				.setMessage(error)
				.setPositiveButton("Ok", null)
				.setCancelable(false)
				.show()

			// The error is also sent to CaptivateCloud; its outcome is only printed and never
			// shown to the user.
			CaptivateCloud.logError(username, error, body) { success ->
				println(if (success) "Logged error" else "Couldn't log error")
			}
		}
	}

	fun contactSupport(username: String?, error: String?) {
		val intent = Intent(Intent.ACTION_SEND)
		intent.type = "text/plain"
		intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
		intent.putExtra(Intent.EXTRA_SUBJECT, "Hi. I'm having trouble adding my account to Captivate")
		intent.putExtra(Intent.EXTRA_TEXT,
			"I'm trying to log in with my account${if (username.isNullOrBlank()) "" else " ($username)"}${if (error.isNullOrBlank()) "" else " and I get this error:\n\n$error"}")
		startActivity(Intent.createChooser(intent, "Send Email"))
	}

	override fun onTwoFactorRequired(username: String, identifier: String) {
		runOnUiThread {
			if (isFinishing) return@runOnUiThread

			val codeLayout = layoutInflater.inflate(R.layout.security_code_layout, null)
			val builder = AlertDialog.Builder(this).setView(codeLayout)
			builder.setTitle(getString(R.string.enter_the_code))
			builder.setIcon(R.mipmap.ic_launcher_round)
			builder.setNeutralButton("Cancel", null)
			// Unlike the login fields, the code is passed on untrimmed.
			builder.setPositiveButton("Validate") { _, _ ->
				val code = codeLayout.findViewById<TextInputEditText>(R.id.security_code).text.toString()
				Instagram.sendTwoFactorValidationCode(username, code, identifier)
			}
			builder.setNegativeButton("No code?") { _, _ ->
				openURL("https://help.example/articles/360022179813")
			}
			builder.setCancelable(false)
			builder.show()
		}
	}

	override fun onShowCheckpointMethods(apiPath: String, token: String, methods: Map<Int, String>) {
		runOnUiThread {
			if (isFinishing) return@runOnUiThread

			// With no verification methods offered, the user is told to validate inside Instagram
			// and no picker opens.
			if (methods.isEmpty()) {
				showAlert("Error", getString(R.string.validate_in_instagram))
				return@runOnUiThread
			}

			val builder = AlertDialog.Builder(this)
			builder.setTitle("Select how to verify your account")
			builder.setIcon(R.mipmap.ic_launcher_round)
			// The list index picks the matching entry from the keys array, relying on the map
			// giving keys and values in the same order; e.g. {0:"SMS", 1:"Email"}, tapping "Email"
			// sends method 1.
			builder.setItems(methods.values.toTypedArray()) { dialog, which ->
				dialog.dismiss()
				val method = methods.keys.toIntArray()[which]
				Instagram.selectCheckpointMethodForApiPath(apiPath, method, token)
			}
			builder.setCancelable(false)
			builder.show()
		}
	}

	override fun onShowInputCodeForCheckpointMethod(apiPath: String, token: String, message: String?) {
		runOnUiThread {
			if (isFinishing) return@runOnUiThread

			val codeLayout = layoutInflater.inflate(R.layout.security_code_layout, null)
			val builder = AlertDialog.Builder(this).setView(codeLayout)
			builder.setIcon(R.mipmap.ic_launcher_round)
			builder.setTitle(getString(R.string.enter_the_code))

			// The layout's default info text stays unless a non-blank message is supplied.
			if (!message.isNullOrBlank()) {
				codeLayout.findViewById<TextView>(R.id.codeInfo).text = message
			}
			builder.setNeutralButton("Cancel", null)
			builder.setPositiveButton("Validate") { _, _ ->
				val code = codeLayout.findViewById<TextInputEditText>(R.id.security_code).text.toString()
				Instagram.validateCheckpointCodeForApiPath(apiPath, code, token)
			}
			builder.setNegativeButton("No code?") { _, _ ->
				openURL("https://help.example/articles/360022179813")
			}
			builder.setCancelable(false)
			builder.show()
		}
	}
	//endregion

	//region - options menu
	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		// The item id is derived from the same hashCode expression that onOptionsItemSelected
		// matches, so the two must stay identical.
		menu?.add(0, "contact".hashCode(), 0, "Contact support")
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		when (item?.itemId) {
			"contact".hashCode() -> contactSupport(null, null)
			else -> {}
		}
		// The handled item still goes to super, and super's value is returned.
		return super.onOptionsItemSelected(item)
	}
	//endregion - options menu
}
