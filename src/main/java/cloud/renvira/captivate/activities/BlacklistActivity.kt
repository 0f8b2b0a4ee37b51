/*
 * Shows the signed-in account's blacklisted users in a three-column grid and lets the user select
 * them and remove them. A Realm query loads the rows asynchronously. Each change callback turns
 * every BlacklistUser into an IGUserProfile and gives UserListAdapter a fresh list. The adapter's
 * listener then updates the selected and loaded labels and shows or hides the floating button.
 * Removing users deletes their rows in a Realm transaction, which fires the same change callback,
 * so the grid refreshes without any extra call. The callback is detached in onDestroy.
 */
package cloud.renvira.captivate.activities

import android.os.Bundle
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.UserListAdapter
import cloud.renvira.captivate.models.BlacklistUser
import cloud.renvira.captivate.models.IGUserProfile
import cloud.renvira.captivate.models.UserManager
import io.realm.Realm
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_whitelist.*
import org.json.JSONObject

class BlacklistActivity : CaptivateActivity() {

    lateinit var realm: Realm
    /**
     * Kept as a field so that onDestroy can detach the change listener added in onCreate.
     */
    lateinit var users: RealmResults<BlacklistUser>
    lateinit var userListAdapter: UserListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whitelist)
        // setup the header
        title = "Blacklist Manager"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // setup the list adapter
        userListAdapter = UserListAdapter(this)
        userListAdapter.listener = object : UserListAdapter.Listener {
            override fun updateQuickSelectBar(selected: Int, loaded: Int) {
                labelSelected.text = "$selected selected"
                labelLoaded.text = "$loaded loaded"
                // The floating button appears only while at least one user is selected, so removal
                // is offered only when there is something to remove.
                if (selected > 0) quickSelectFab.show() else quickSelectFab.hide()
            }
        }
        whitelist.adapter = userListAdapter
        userListAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // Child 0 is the empty view and child 1 is the grid. Only onChanged is overridden,
                // so range-specific adapter notifications do not switch between them.
                viewSwitcher.displayedChild = if (userListAdapter.itemCount == 0) 0 else 1
            }
        })
        // make a good grid style
        whitelist.layoutManager = GridLayoutManager(this, 3)
        // get access to Realm
        realm = UserManager.currentUserRealm
        // get the users for this page
        users = realm.where(BlacklistUser::class.java).findAllAsync()
        // Fires when the async query first loads and again after each commit that changes
        // BlacklistUser rows, including the deletion in setupQuickSelectBar.
        users.addChangeListener { result ->
            // update users in adapter
            val userList = result.map { IGUserProfile(JSONObject().put("pk", it.getId()).put("username", it.getUsername()).put("profile_pic_url", it.getProfile_pic_url()).toString()) }
            userListAdapter.users = ArrayList(userList)
        }
        // setup the quick select bar
        setupQuickSelectBar()
    }

    fun setupQuickSelectBar() {
        // open quick select menu
        quickSelectButton.setOnClickListener {
            val popup = PopupMenu(this, quickSelectButton)
            popup.inflate(R.menu.quick_select_menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.select_users_without_photo -> userListAdapter.selectUsersWithoutPhoto()
                    R.id.crop_selection -> userListAdapter.cropSelection()
                    R.id.invert_selection -> userListAdapter.invertSelection()
                    R.id.deselect_all -> userListAdapter.deselectAll()
                    R.id.select_all -> userListAdapter.selectAll()
                    R.id.select_segment -> {
                        userListAdapter.selectSegment()
                        // Segment selection works through two taps, on the first and last items of
                        // the range, so the tip explains this right after the mode is switched on.
                        showAlert("Tip", "Tap the first item and the last item in the range to select a whole group.")
                    }
                }
                true
            }
            popup.show()
        }
        quickSelectFab.setOnClickListener {
            val popup = PopupMenu(this, quickSelectFab)
            popup.menu.add(0, 0, 0, "Remove from blacklist")
            popup.setOnMenuItemClickListener { item ->
                val selectedUsers = userListAdapter.users.filter { it.isSelected }
                // The menu has one item, added at order 0, so this branch is the only action.
                if (item.order == 0) {
                    // remove selected users from blacklist
                    val ids = selectedUsers.map { it.pk }.toTypedArray()
                    val currentUserRealm = UserManager.currentUserRealm
                    // The write happens inside a transaction. Committing it triggers the change
                    // listener above, which rebuilds the adapter's list without the removed users.
                    currentUserRealm.beginTransaction()
                    currentUserRealm.where(BlacklistUser::class.java).`in`("id", ids).findAll().deleteAllFromRealm()
                    currentUserRealm.commitTransaction()
                }
                true
            }
            popup.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops Realm callbacks from updating the adapter and views after the activity is
        // destroyed.
        users.removeAllChangeListeners()
    }

}
