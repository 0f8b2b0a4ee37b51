/*
 * Shows the current user's stored FollowedUser records as a list and lets the user delete one
 * entry or clear them all, each after a confirmation dialog. onCreate wires the adapter, the
 * empty-state icon and swipe-to-refresh, then calls refreshUI. refreshUI queries the Realm again
 * and runs after every change. The tap handler reads positions against the latest results query.
 */
package cloud.renvira.captivate.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.LogAdapter
import cloud.renvira.captivate.models.FollowedUser
import cloud.renvira.captivate.models.UserManager
import io.realm.Realm
import io.realm.RealmResults
import kotlinx.android.synthetic.main.log_layout.*

class FollowHistory : CaptivateActivity() {
    // Set from UserManager.currentUserRealm in onCreate; every query and delete goes through it.
    lateinit var realm: Realm
    // Replaced on each refreshUI call, which runs at the end of onCreate, so it is set before any
    // tap arrives.
    lateinit var results: RealmResults<FollowedUser>
    lateinit var adapter: LogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.log_layout)
        title = "Follow History"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        realm = UserManager.currentUserRealm

        emptyStateIcon.setImageResource(R.drawable.icon_following)
        // 100 dp square: at density 2.75 the icon is 275 px.
        emptyStateIcon.layoutParams.width = (resources.displayMetrics.density * 100).toInt()
        emptyStateIcon.layoutParams.height = (resources.displayMetrics.density * 100).toInt()

        list.layoutManager = LinearLayoutManager(this)
        adapter = LogAdapter()
        adapter.listener = object : LogAdapter.Listener {
            override fun didTapItem(position: Int) {
                showConfirmation("Delete item", "Are you sure you want to delete this item?", "Yes") {
                    // The list may have changed while the dialog was open, so a position outside
                    // results does nothing.
                    if(!results.indices.contains(position)) return@showConfirmation
                    val targetItem = results[position] ?: return@showConfirmation
                    val targetId = targetItem.getId()
                    // Looks the record up again by its id; if it is gone, nothing is deleted.
                    val item = realm.where(FollowedUser::class.java).equalTo("id", targetId).findFirst() ?: return@showConfirmation
                    realm.beginTransaction()
                    item.deleteFromRealm()
                    realm.commitTransaction()
                    refreshUI()
                }
            }
        }
        list.adapter = adapter

        swipeLayout.setOnRefreshListener {
            // The indicator stops at once because refreshUI finishes synchronously.
            swipeLayout.isRefreshing = false
            refreshUI()
        }

        refreshUI()
    }

    fun refreshUI() {
        results = realm.where(FollowedUser::class.java).findAll()
        title = "Follow History (${results.size})"
        // The adapter gets a new ArrayList of the results, so it changes only when refreshUI runs
        // again.
        adapter.items = ArrayList(results)
        // Child 1 is shown when there are results, child 0 when there are none.
        viewSwitcher.displayedChild = if(results.isNotEmpty()) 1 else 0
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Item id 1 matches the branch in onOptionsItemSelected.
        menu?.add(0, 1, 0, "Clear history")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            1 -> {
                showConfirmation("Clear history", "Are you sure you want to clear the follow history?", "Yes") {
                    realm.beginTransaction()
                    // Removes every FollowedUser in this Realm within one transaction.
                    realm.delete(FollowedUser::class.java)
                    realm.commitTransaction()
                    refreshUI()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
