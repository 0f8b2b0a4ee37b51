/*
 * Lists the whitelisted users stored in the current user's Realm as a three-column grid and lets
 * the user select some of them and remove them from the whitelist. An asynchronous Realm query
 * feeds a change listener that rebuilds the adapter's list. An adapter data observer switches
 * between the empty view and the grid, and the adapter's listener keeps the selection counts and
 * the action button in step. Deleting records in a Realm transaction fires the same change
 * listener, so the grid refreshes by itself until onDestroy detaches it.
 */
package cloud.renvira.captivate.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.UserListAdapter
import cloud.renvira.captivate.models.IGUserProfile
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WhitelistUser
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import org.json.JSONObject

class WhitelistActivity : CaptivateActivity() {

    lateinit var realm: Realm
    lateinit var userListAdapter: UserListAdapter
    lateinit var users: RealmResults<WhitelistUser>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whitelist)

        title = "Whitelist Manager"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        userListAdapter = UserListAdapter(this)

        // The adapter calls this with the selected and loaded counts; the floating button appears
        // only while at least one user is selected, because its one action works on the selection.
        userListAdapter.listener = object: UserListAdapter.Listener{
            override fun updateQuickSelectBar(selected: Int, loaded: Int) {
                findViewById<TextView>( R.id.labelSelected).text = "$selected selected"
                findViewById<TextView>( R.id.labelLoaded ).text = "$loaded loaded"

                if( selected > 0 )
                    findViewById<FloatingActionButton>(R.id.quickSelectFab).show()
                else
                    findViewById<FloatingActionButton>(R.id.quickSelectFab).hide()

            }
        }

        findViewById<RecyclerView>(R.id.whitelist).adapter = userListAdapter

        // Child 0 is shown for an empty adapter and child 1 otherwise; only full onChanged
        // notifications switch it, not item-range notifications.
        userListAdapter.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver(){
            override fun onChanged() {
                super.onChanged()

                findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild =
                    if( userListAdapter.itemCount == 0 ){ 0 }else { 1 }
            }
        })

        findViewById<RecyclerView>(R.id.whitelist).layoutManager = GridLayoutManager(this, 3)


        realm = UserManager.currentUserRealm

        // The async query returns results that fill in later; the listener below runs once they
        // load and again after later changes to WhitelistUser records.
        users = realm.where(WhitelistUser::class.java).findAllAsync()

        users.addChangeListener(object: RealmChangeListener<RealmResults<WhitelistUser>>{
            override fun onChange(results: RealmResults<WhitelistUser>) {

                // Each record becomes an IGUserProfile built from a JSON string with pk, username
                // and profile_pic_url, so a record with id 5 shows up with pk 5; the whole list is
                // replaced on every change.
                userListAdapter.users = ArrayList(
                    results.map {
                        IGUserProfile(JSONObject()
                            .put("pk", it.id)
                            .put("username", it.username)
                            .put("profile_pic_url", it.profile_pic_url)
                            .toString())
                    }
                )

            }
        })

        setupQuickSelectBar()


    }

    fun setupQuickSelectBar(){

        findViewById<Button>(R.id.quickSelectButton).setOnClickListener {

            val popup = PopupMenu(this, findViewById<Button>(R.id.quickSelectButton))
            popup.inflate(R.menu.quick_select_menu)
            // Every item returns true, which marks the click as handled even when no branch
            // matched.
            popup.setOnMenuItemClickListener { item ->
                when(item.itemId){

                    R.id.select_all -> userListAdapter.selectAll()
                    R.id.select_segment -> {
                        userListAdapter.selectSegment()
                        showAlert("Tip",
                            "Tap the first item and the last item in the range to select a whole group.")
                    }
                    R.id.invert_selection -> userListAdapter.invertSelection()
                    R.id.deselect_all -> userListAdapter.deselectAll()
                    R.id.crop_selection -> userListAdapter.cropSelection()
                    R.id.select_users_without_photo -> userListAdapter.selectUsersWithoutPhoto()

                }
                true
            }

            popup.show()

        }

        findViewById<FloatingActionButton>(R.id.quickSelectFab).setOnClickListener {

            val popup = PopupMenu(this, findViewById<FloatingActionButton>(R.id.quickSelectFab))
            // The single item is added with order 0, and the when block below matches on that
            // order.
            popup.menu.add(0,0, 0, "Remove from whitelist")
            popup.setOnMenuItemClickListener { item ->

                val listSelected = userListAdapter.users.filter { u -> u.isSelected }

                when(item.order){
                    0 -> {
                        // The pk values of the selected profiles are matched against the id field
                        // and deleted in one transaction. For example, selecting pk 5 and 9
                        // removes both records, which fires the results listener and drops them
                        // from the grid.
                        val ids = listSelected.map { u -> u.pk }.toTypedArray()
                        val realm = UserManager.currentUserRealm
                        realm.beginTransaction()
                        realm.where(WhitelistUser::class.java).`in`("id", ids).findAll().deleteAllFromRealm()
                        realm.commitTransaction()
                    }
                }
                true
            }

            popup.show()

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the listener stops later Realm changes from updating the adapter of a
        // destroyed activity.
        users.removeAllChangeListeners()
    }

}
