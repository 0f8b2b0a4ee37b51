/*
 * Lists the current user's locally stored Action records and lets the user run them, delete them
 * one at a time or all together, or move them to the cloud queue. refreshUI reads the actions from
 * UserManager.currentUserRealm into the adapter, then updates the title and the empty-state view.
 * A WorkingMan instance runs the queue and reports through its listener, which drives a progress
 * overlay on mainLayout and reloads the list when a run ends. Menu items 1 to 3 go to the worker,
 * a bulk Realm delete, or CaptivateCloud. onDestroy detaches the listener and stops the worker.
 */
package cloud.renvira.captivate.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.LogAdapter
import cloud.renvira.captivate.extensions.hideProgress
import cloud.renvira.captivate.extensions.showProgress
import cloud.renvira.captivate.extensions.updateProgress
import cloud.renvira.captivate.models.Action
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WorkingMan

class LocalActionsManager : CaptivateActivity() {

    /**
     * Assigned in onCreate; the menu handlers and onDestroy depend on that having already run.
     */
    lateinit var worker: WorkingMan
    lateinit var adapter: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_layout)

        title = "Local Queue"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        worker = WorkingMan()
        // Each callback is posted to the UI thread before it touches views. Every message other
        // than Started and Update hides the overlay and calls refreshUI, so the list is reread
        // from Realm after every run.
        worker.listener = object : WorkingMan.Listener {
            override fun update(worker: WorkingMan, message: WorkingMan.Message, progress: Int, completed: Int, total: Int) {
                runOnUiThread {
                    when (message) {
                        WorkingMan.Message.Started ->
                            findViewById<RelativeLayout>(R.id.mainLayout).showProgress { worker.stop() }
                        WorkingMan.Message.Update ->
                            findViewById<RelativeLayout>(R.id.mainLayout).updateProgress(progress, "Processing $completed/$total")
                        WorkingMan.Message.Completed -> {
                            findViewById<RelativeLayout>(R.id.mainLayout).hideProgress()
                            showToast(getString(R.string.worker_actions_complete))
                            refreshUI()
                        }
                        WorkingMan.Message.Stopped -> {
                            findViewById<RelativeLayout>(R.id.mainLayout).hideProgress()
                            // A stopped run shows the same toast as a completed one.
                            showToast(getString(R.string.worker_actions_complete))
                            refreshUI()
                        }
                        WorkingMan.Message.Error -> {
                            findViewById<RelativeLayout>(R.id.mainLayout).hideProgress()
                            showAlert("Oops", getString(R.string.instagram_follow_error))
                            refreshUI()
                        }
                        WorkingMan.Message.TrialExpired -> {
                            findViewById<RelativeLayout>(R.id.mainLayout).hideProgress()
                            showTrialPopup(false)
                            refreshUI()
                        }
                        WorkingMan.Message.LimitReached -> {
                            findViewById<RelativeLayout>(R.id.mainLayout).hideProgress()
                            showAlert("Oops", getString(R.string.worker_batch_limit_reached))
                            refreshUI()
                        }
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        adapter = LogAdapter()
        adapter.listener = object : LogAdapter.Listener {
            override fun didTapItem(position: Int) {
                showConfirmation("Delete action", "Are you sure you want to delete this local pending action?", "Yes") {
                    // The position was captured when the row was tapped, and the list can be
                    // refreshed before the dialog is confirmed, so it is checked against the
                    // current items again.
                    if (position !in adapter.items.indices)
                        return@showConfirmation
                    val actionToDestroy = adapter.items[position] as? Action
                    val actionToDestroyId = actionToDestroy?.id ?: return@showConfirmation
                    val realm = UserManager.currentUserRealm
                    // The adapter holds detached copies, so the managed object is looked up again
                    // by id. If it is already gone, nothing happens.
                    val action = realm.where(Action::class.java).equalTo("id", actionToDestroyId).findFirst() ?: return@showConfirmation
                    // Realm only allows deleteFromRealm inside a write transaction.
                    realm.beginTransaction()
                    action.deleteFromRealm()
                    realm.commitTransaction()
                    refreshUI()
                }
            }
        }
        findViewById<RecyclerView>(R.id.list).adapter = adapter

        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            // The spinner is cleared at once because refreshUI reloads synchronously.
            findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
            refreshUI()
        }

        refreshUI()

    }

    fun refreshUI() {
        val realm = UserManager.currentUserRealm
        // Sorted by date in ascending order, so the oldest action comes first.
        val actions = realm.where(Action::class.java).sort("date").findAll()
        // copyFromRealm returns unmanaged objects, so the adapter's items stay readable after
        // later transactions delete the rows behind them.
        adapter.items = ArrayList(realm.copyFromRealm(actions))
        // With four stored actions the title reads "Local Queue (4)". View 0 is the empty state
        // and view 1 is the list.
        title = "Local Queue (${actions.size})"
        findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild = if (actions.isEmpty()) 0 else 1
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The item ids 1, 2 and 3 are the keys that onOptionsItemSelected switches on.
        menu?.add(0, 1, 0, "Execute local actions")
        menu?.add(0, 2, 0, "Cancel local actions")
        menu?.add(0, 3, 0, "Move local actions to cloud queue")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            1 -> {
                showConfirmation("Execute local actions", "Are you sure you want to execute all local actions?", "Execute") {
                    worker.start()
                }
            }
            2 -> {
                showConfirmation("Cancel local actions", "Are you sure you want to cancel all local actions?", "Delete") {
                    val realm = UserManager.currentUserRealm
                    realm.beginTransaction()
                    // Removes every Action row in the current user's realm in a single
                    // transaction.
                    realm.delete(Action::class.java)
                    realm.commitTransaction()
                    refreshUI()
                }
            }
            3 -> {
                // The actions are read before the cloud check. Their count is reused in the
                // success toast.
                val actions = worker.getLocalActions()
                if(!UserManager.hasCloud) {
                    // Users without cloud access get the trial popup instead of the transfer.
                    showTrialPopup(true)
                } else {
                    CaptivateCloud.moveActionsToCloud(actions) {
                        this.runOnUiThread {
                            // The callback's Boolean signals success. Only then are the local
                            // actions cleared.
                            if (it) {
                                worker.clearLocalActions()
                                Toast.makeText(this, "${actions.size} actions moved to Cloud Queue", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
        // Every selection, including the home-up button, still reaches the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A closed screen gets no more worker updates, and the worker runs no further actions.
        worker.listener = null
        worker.stop()
    }
}
