/*
 * Lists either pending cloud actions or the cloud log, chosen by the "logType" intent extra, in a
 * swipe-to-refresh list. fetch() asks CaptivateCloud for entries of that type, then on the UI
 * thread stops the spinner, puts the entry count in the title and replaces the adapter's items.
 * The adapter's data observer switches the ViewSwitcher between its empty child and the list. Only
 * in queue mode can the user delete a tapped action after confirming, or use a menu item to cancel
 * all pending actions; each reloads the list when it succeeds.
 */
package cloud.renvira.captivate.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.LogAdapter
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.CloudQueueAction

class CloudQueue : CaptivateActivity(), LogAdapter.Listener {
    // 0 shows the pending queue, anything else the log
    var logType = 0
    lateinit var adapter: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_layout)

        // A missing extra falls back to 0, so the screen opens as the queue.
        logType = intent.getIntExtra("logType", 0)
        title = if (logType == 0) "Cloud Queue" else "Cloud Log"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = LogAdapter()
        adapter.listener = this
        // Only onChanged is handled, which the notifyDataSetChanged call in fetch triggers: child
        // 1 when there are items, child 0 when the list is empty.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild = if (adapter.itemCount != 0) 1 else 0
            }
        })
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        fetch()

        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            fetch()
        }
    }

    fun fetch() {
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
        // The callback is handed to runOnUiThread before touching views. If logs is null, the
        // spinner stops but the title and list keep their previous contents.
        CaptivateCloud.fetchCloudActions(logType) { logs ->
            runOnUiThread {
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                logs?.let { logs ->
                    title = "${if (logType == 0) "Cloud Queue" else "Cloud Log"} (${logs.size})"
                    adapter.items = ArrayList(logs)
                    adapter.shouldDisplayDateInsteadOfNiceDescription = true
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun didTapItem(position: Int) {
        // In log mode a tap does nothing.
        if (logType == 0) {
            showConfirmation("Delete action", "Do you really want to delete this action?", "Delete") {
                // The index is checked again once the user confirms, because a refresh while the
                // dialog was open can shrink the list; a stale index simply aborts.
                if (!adapter.items.indices.contains(position)) return@showConfirmation

                // The cast relies on queue mode having filled the adapter with CloudQueueAction
                // items.
                val action = adapter.items[position] as CloudQueueAction
                CaptivateCloud.cancelCloudAction(action.identifier) { success ->
                    runOnUiThread {
                        if (success) {
                            showToast("Action deleted")
                            // Reloads so the deleted action disappears and the count in the title
                            // updates.
                            fetch()
                        } else {
                            showToast(getString(R.string.unknown_error))
                        }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (logType == 0) {
            // Item id 1 is the one onOptionsItemSelected matches.
            menu?.add(0, 1, 0, "Cancel pending actions")
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            1 -> {
                // On failure nothing is shown, unlike the single delete, which toasts an error.
                CaptivateCloud.cancelPendingCloudActions { success ->
                    runOnUiThread {
                        if (success) {
                            showToast("Cancelled all actions")
                            fetch()
                        }
                    }
                }
            }
        }

        // Every item, including id 1, is still passed on to the superclass.
        return super.onOptionsItemSelected(item)
    }
}
