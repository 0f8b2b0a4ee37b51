/*
 * Shows the current user's locally stored log entries in a list, newest first, and lets the user
 * clear them. onCreate wires the adapter and then calls refreshUI, which rereads every log record
 * from the user's Realm and switches between the empty and list views. After a confirmed clear,
 * all records are deleted in one transaction and refreshUI runs again.
 */
package cloud.renvira.captivate.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.LogAdapter
import cloud.renvira.captivate.models.LogItem
import cloud.renvira.captivate.models.UserManager
import io.realm.Sort
import kotlinx.android.synthetic.main.log_layout.*

class LocalActivityLog : CaptivateActivity() {

    lateinit var adapter: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_layout)

        title = "Local Log"

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = LogAdapter()
        adapter.listener = object : LogAdapter.Listener {
            override fun didTapItem(position: Int) {
            }
        }
        list.adapter = adapter

        // The log is local, so pulling to refresh only dismisses the indicator
        swipeLayout.setOnRefreshListener { swipeLayout.isRefreshing = false }

        // Must run after the adapter is assigned, since refreshUI reads the lateinit adapter.
        refreshUI()
    }

    fun refreshUI() {
        val items = UserManager.currentUserRealm.where(LogItem::class.java).sort("date", Sort.DESCENDING).findAll()
        adapter.items = ArrayList(items)
        // The title count comes from the adapter after its items are replaced.
        title = "Local Log (${adapter.itemCount})"

        // Child 0 is shown when there are no entries, child 1 otherwise.
        viewSwitcher.displayedChild = if (items.isEmpty()) 0 else 1
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Item id 1 is the id matched in onOptionsItemSelected.
        menu?.add(Menu.NONE, 1, Menu.NONE, "Clear log")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            1 -> showConfirmation("Clear log", "Do you want to clear the activity log?", "Yes") {
                val realm = UserManager.currentUserRealm
                // Realm only allows deletes inside a write transaction.
                realm.beginTransaction()
                realm.delete(LogItem::class.java)
                realm.commitTransaction()
                refreshUI()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
