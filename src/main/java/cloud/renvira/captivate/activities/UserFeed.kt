/*
 * Shows a grid of users (a user's followers or following, or a post's likers), chosen by intent
 * extras, and lets the user select some and act on them. onCreate reads the extras, wires a worker
 * whose progress callbacks are moved onto the UI thread to drive a progress overlay, and wires the
 * adapter's callbacks to the selection bar and the same overlay before the first fetch. Scrolling
 * to the bottom asks for another page while the adapter's nextMaxID is not blank. The floating
 * button turns the selection into follow actions (run now, queued locally or sent to the cloud
 * queue) or writes it to the whitelist or blacklist in the current user's Realm.
 */
package cloud.renvira.captivate.activities

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.UserListAdapter
import cloud.renvira.captivate.extensions.hideProgress
import cloud.renvira.captivate.extensions.showProgress
import cloud.renvira.captivate.extensions.updateProgress
import cloud.renvira.captivate.models.Action
import cloud.renvira.captivate.models.BlacklistUser
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WhitelistUser
import cloud.renvira.captivate.models.WorkingMan
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

class UserFeed : CaptivateActivity() {

    /**
     * Assigned in onCreate before anything reads it. onDestroy also reads it, so it relies on
     * onCreate having finished.
     */
    lateinit var adapter : UserListAdapter
    /**
     * Assigned in onCreate before its listener is set. The selection menu and onDestroy use it
     * afterwards.
     */
    lateinit var worker: WorkingMan

    /**
     * Stays empty when the extra is missing. fetch then skips the followers and following loads,
     * leaving the list empty.
     */
    var userID = ""
    var postID = ""

    /**
     * The true default never takes effect, because onCreate overwrites all three flags with extras
     * that default to false.
     */
    var showFollowers = true
    var showFollowing = false
    var showLikers = false

    /**
     * Extra names that callers put on the intent to pick which list this screen loads.
     */
    object Keys {
        val FOLLOWERS = "showFollowers"
        val FOLLOWING = "showFollowing"
        val LIKERS = "showLikers"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_feed)
        userID = intent.getStringExtra("userID") ?: ""
        postID = intent.getStringExtra("postID") ?: ""
        showFollowers = intent.getBooleanExtra(Keys.FOLLOWERS, false)
        showFollowing = intent.getBooleanExtra(Keys.FOLLOWING, false)
        // More than one flag can be true. The title checks followers first, then following, and
        // otherwise says "Likes", while fetch loads every flagged list into the same adapter.
        showLikers = intent.getBooleanExtra(Keys.LIKERS, false)

        //Set Title based on type
        setTitle(if (showFollowers) "Followers" else if (showFollowing) "Following" else "Likes")

        worker = WorkingMan()
        worker.listener = object : WorkingMan.Listener{
            override fun update(worker: WorkingMan, message: WorkingMan.Message, progress: Int, completed: Int, total: Int) {
                // Worker callbacks may arrive off the main thread, and every view and adapter call
                // below needs the UI thread.
                runOnUiThread {
                    //Remove any exposed successful users
                    adapter.removeSuccessfulUserIDs(worker.successfulIDs)
                    // Every message first removes successfulIDs from the adapter, so users already
                    // acted on vanish from the grid even during a run.
                    when (message) {
                        // Cancelling the overlay only calls worker.stop; hiding the overlay is
                        // left to whichever message follows.
                        WorkingMan.Message.Started -> {
                            //Show progress hud
                            findViewById<FrameLayout>(R.id.mainLayout).showProgress(onCancel = {
                                worker.stop()
                            })
                        }
                        WorkingMan.Message.Update -> {
                            // The worker's progress value goes to the overlay unchanged, unlike
                            // onProcessingUpdate, which computes a percentage itself.
                            findViewById<FrameLayout>(R.id.mainLayout).updateProgress(progress, "Processing $completed/$total")
                        }
                        WorkingMan.Message.Completed -> {
                            findViewById<FrameLayout>(R.id.mainLayout).hideProgress()
                            showToast(getString(R.string.worker_actions_complete))
                        }
                        // A user-stopped run shows the same completion toast as a finished one.
                        WorkingMan.Message.Stopped -> {
                            findViewById<FrameLayout>(R.id.mainLayout).hideProgress()
                            showToast(getString(R.string.worker_actions_complete))
                        }
                        WorkingMan.Message.Error -> {
                            findViewById<FrameLayout>(R.id.mainLayout).hideProgress()
                            showAlert("Oops", getString(R.string.instagram_follow_error))
                        }
                        // Passes false here, while the cloud-queue branch below passes true when
                        // the account has no cloud access.
                        WorkingMan.Message.TrialExpired -> {
                            findViewById<FrameLayout>(R.id.mainLayout).hideProgress()
                            showTrialPopup(false)
                        }
                        WorkingMan.Message.LimitReached -> {
                            findViewById<FrameLayout>(R.id.mainLayout).hideProgress()
                            showAlert("Oops", getString(R.string.worker_batch_limit_reached))
                        }
                    }
                }
            }
        }

        // The worker listener above refers to adapter only when it runs, which is after this
        // assignment.
        adapter = UserListAdapter(this)
        adapter.listener = object : UserListAdapter.Listener{
            override fun updateQuickSelectBar(selected: Int, loaded: Int) {
                findViewById<TextView>(R.id.labelSelected).text = "${selected} selected"
                findViewById<TextView>(R.id.labelLoaded).text = "${loaded} loaded"
                // The action button is visible only while at least one user is selected.
                if (selected > 0){
                    findViewById<FloatingActionButton>(R.id.quickSelectFab).show()
                } else {
                    findViewById<FloatingActionButton>(R.id.quickSelectFab).hide()
                }
            }

            override fun onFetchStart() {
                findViewById<FrameLayout>(R.id.mainLayout).showProgress()
            }

            override fun onFetchStop() {
                findViewById<FrameLayout>(R.id.mainLayout).hideProgress()
            }

            override fun onFetchError(error: String) {
                showAlert("Error", getString(R.string.unknown_error))
            }

            override fun onProcessingStart() {
                findViewById<FrameLayout>(R.id.mainLayout).showProgress(label = "Processing")
            }

            override fun onProcessingEnd() {
                findViewById<FrameLayout>(R.id.mainLayout).hideProgress()

            }

            // Percentage example: completed 3 of total 12 gives 3/12 = 0.25, times 100 = 25. With
            // total 0 and completed 0 the division is NaN, which toInt turns into 0.
            override fun onProcessingUpdate(completed: Int, total: Int) {
                findViewById<FrameLayout>(R.id.mainLayout).updateProgress(((completed.toFloat()/total.toFloat())*100).toInt(), "Processing $completed/$total")
            }
        }
        // Shows child 0 when the adapter is empty and child 1 otherwise. Only a full data-set
        // change reaches this override, because range notifications use other observer methods
        // that are not overridden here.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver(){
            override fun onChanged() {
                findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild = if (adapter.itemCount == 0) 0 else 1
            }
        })
        findViewById<RecyclerView>(R.id.userFeed).adapter = adapter
        // Three columns in portrait and six otherwise, decided once when the activity is created.
        findViewById<RecyclerView>(R.id.userFeed).layoutManager = GridLayoutManager(this, if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 6)
        findViewById<RecyclerView>(R.id.userFeed).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the bottom has been reached. A blank nextMaxID means there is no further page.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!adapter.nextMaxID.isBlank()) {
                        println("FETCH MORE USERS")
                        fetch()
                    }
                }
            }
        })

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // The swipe spinner is cleared at once because onFetchStart shows the progress
                // overlay instead.
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setRefreshing(false)
                fetch(true)
            }
        })

        // The initial load uses refresh = true, and the selection bar's click handlers are
        // attached afterwards.
        fetch(true)
        setupQuickSelectBar()
    }

    /**
     * Requests every flagged list whose id is not empty. refresh is passed to the followers and
     * following loads only, because fetchLikers takes no such flag.
     */
    fun fetch(refresh : Boolean = false){
        if (showFollowers && userID.length > 0){
            adapter.fetchFollowers(userID, refresh)
        }
        if (showFollowing && userID.length > 0){
            adapter.fetchFollowing(userID, refresh)
        }
        if (showLikers && postID.length > 0){
            adapter.fetchLikers(postID)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Ids 1 and 0 match the branches in onOptionsItemSelected. Only the home item gets an icon
        // and always sits in the action bar.
        menu?.add(0, 1, 0, "Scroll to top")
        menu?.add(0, 0, 0, "Go home")
        menu?.findItem(0)?.setIcon(R.drawable.icon_home)?.setVisible(true)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            0 -> {
                val intent = Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TOP brings back a MainActivity already in the task and finishes the
                    // activities above it, instead of stacking a new copy.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(intent)
            }
            1 -> {
                findViewById<RecyclerView>(R.id.userFeed).scrollToPosition(0)
            }
        }
        // Both handled items still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    fun setupQuickSelectBar(){
        findViewById<Button>(R.id.quickSelectButton).setOnClickListener{
            PopupMenu(this, findViewById(R.id.quickSelectButton)).apply {
                inflate(R.menu.quick_select_menu)
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        // These selection calls change state in the adapter. The new counts come
                        // back through updateQuickSelectBar.
                        R.id.select_all -> {
                            adapter.selectAll()
                        }
                        R.id.invert_selection -> {
                            adapter.invertSelection()
                        }
                        R.id.deselect_all -> {
                            adapter.deselectAll()
                        }
                        R.id.select_nonfollowing -> {
                            adapter.selectNonFollowing()
                        }
                        R.id.crop_selection -> {
                            adapter.cropSelection()
                        }
                        R.id.select_users_without_photo -> {
                            adapter.selectUsersWithoutPhoto()
                        }
                        R.id.select_segment -> {
                            adapter.selectSegment()
                            showAlert("Tip", "Tap the first item and the last item in the range to select a whole group.")
                        }
                        R.id.auto_load -> {
                            AlertDialog.Builder(this@UserFeed).apply {
                                setTitle(getString(R.string.auto_load_title))
                                // Inflated with no parent because the dialog attaches the view
                                // itself.
                                val layout = layoutInflater.inflate(R.layout.input_layout, null)
                                setView(layout)
                                setNeutralButton("Cancel", null)
                                setPositiveButton("Done", DialogInterface.OnClickListener { _, _ ->
                                    // Ignore input that is not a whole number
                                    val enteredAmount = layout.findViewById<TextInputEditText>(R.id.textInput).text.toString().toIntOrNull() ?: return@OnClickListener
                                    // Only a whole number reaches this point. The list is then
                                    // fetched again with refresh so the new threshold applies from
                                    // the start.
                                    adapter.autoLoadThreshold = enteredAmount
                                    fetch(true)
                                })
                            }.show()
                        }
                    }
                    // Returning true marks every item click as handled, including ids not matched
                    // above.
                    true
                }
            }.show()
        }

        findViewById<FloatingActionButton>(R.id.quickSelectFab).setOnClickListener{
            PopupMenu(this, findViewById(R.id.quickSelectFab)).apply {
                menu.add(0, 0, 0, "Follow")
                menu.add(0, 1, 0, "Add to whitelist")
                menu.add(0, 2, 0, "Add to blacklist")
                setOnMenuItemClickListener { item ->
                    val selectedUsers = adapter.users.filter{ it.isSelected }
                    // selectedUsers is taken when the item is tapped, so later selection changes
                    // do not affect the actions built from it.
                    when (item.itemId) {
                        0 -> {
                            val actions = ArrayList<Action>()
                            selectedUsers.forEach {
                                // Each action carries the signed-in account's id;
                                // UserManager.current!! throws if there is no current user.
                                actions.add(Action(UserManager.current!!.id, it.pk, it.username, Action.Type.Follow.ordinal))
                            }
                            AlertDialog.Builder(this@UserFeed).apply {
                                setTitle("Follow ${selectedUsers.size} users?")
                                setIcon(R.mipmap.ic_launcher_round)
                                // which is the index into the array of item labels, so 0, 1 and 2
                                // match "Start now", "Add to local queue" and "Add to cloud
                                // queue".
                                setItems(arrayOf("Start now", "Add to local queue", "Add to cloud queue"), DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                    when (which) {
                                        0 -> {
                                            // Progress and results of this run arrive through the
                                            // worker listener set in onCreate.
                                            worker.start(actions)
                                        }
                                        1 -> {
                                            worker.copyActionsToLocalQueue(actions)
                                            showToast("${selectedUsers.size} actions were added to local queue")
                                        }
                                        2 -> {
                                            if (!UserManager.hasCloud) {
                                                showTrialPopup(true)
                                            } else {
                                                // The result callback may come off the main thread,
                                                // so both toasts are posted through runOnUiThread.
                                                CaptivateCloud.moveActionsToCloud(actions){success ->
                                                    runOnUiThread {
                                                        if (success) {
                                                            Toast.makeText(this@UserFeed, "${actions.size} actions moved to Cloud Queue", Toast.LENGTH_SHORT).show()
                                                        } else {
                                                            Toast.makeText(this@UserFeed, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                })
                                setNeutralButton("Cancel", null)
                            }.show()

                        }
                        1 -> {
                            // Each selected user is wrapped for storage. copyToRealmOrUpdate
                            // inserts new rows and updates ones whose primary key already exists,
                            // so adding a user twice does not duplicate them.
                            val whitelist = selectedUsers.map{WhitelistUser(it)}
                            val realm = UserManager.currentUserRealm
                            // Realm accepts writes only inside a transaction, which is committed
                            // before the toast reports the count.
                            realm.beginTransaction()
                            realm.copyToRealmOrUpdate(whitelist)
                            realm.commitTransaction()
                            showToast("${whitelist.size} users were added to whitelist.")
                        }
                        2 -> {
                            val blacklist = selectedUsers.map{BlacklistUser(it)}
                            val realm = UserManager.currentUserRealm
                            realm.beginTransaction()
                            realm.copyToRealmOrUpdate(blacklist)
                            realm.commitTransaction()
                            showToast("${blacklist.size} users were added to blacklist.")
                        }
                    }
                    true
                }
                show()
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Clearing the listeners stops adapter and worker callbacks from calling findViewById after
        // the activity is gone, and the worker runs no further actions.
        adapter.listener = null
        worker.listener = null
        worker.stop()
    }
}
