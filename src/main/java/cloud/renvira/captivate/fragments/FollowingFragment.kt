/*
 * Shows the accounts that the current user follows in a paged grid, and lets the user select some
 * of them and unfollow, whitelist or blacklist them. onViewCreated builds a WorkingMan and a
 * UserListAdapter, wires both listeners to the progress overlay on mainLayout and the selection
 * labels, and starts the first fetchFollowing. Later pages load when the grid hits its bottom, and
 * swipe-to-refresh and the auto-load dialog refetch. The floating button turns the selected users
 * into Action lists, which are run by the worker, copied to the local queue or moved to the cloud,
 * or it writes whitelist and blacklist records to the user's Realm. The adapter, worker and userID
 * fields are shared by every handler, so onViewCreated must set them before any handler can run,
 * and onDestroyView detaches them.
 */
package cloud.renvira.captivate.fragments

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cloud.renvira.captivate.R
import cloud.renvira.captivate.activities.CaptivateActivity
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

class FollowingFragment: Fragment() {

    /**
     * Holds the loaded users, their isSelected flags and the nextMaxID paging cursor; it is
     * lateinit, so any use before onViewCreated assigns it throws.
     */
    lateinit var adapter: UserListAdapter
    /**
     * Runs lists of Action and reports Started, Update, end and failure messages through its
     * listener; a new one is made each time the view is created.
     */
    lateinit var worker: WorkingMan
    /**
     * Id of the account whose following list is fetched, read once in onViewCreated; it stays an
     * empty string if there is no current user at that moment.
     */
    var userID: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every id looked up later (mainLayout, usersList, swipeLayout, viewSwitcher, the labels
        // and both quick-select buttons) must exist in this layout, or requireView().findViewById
        // returns null and the typed calls fail.
        return inflater.inflate(R.layout.activity_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this, onCreateOptionsMenu is not called and the scroll-to-top item never
        // appears.
        setHasOptionsMenu(true)

        userID = UserManager.current?.id ?: ""

        worker = WorkingMan()
        worker.listener = object : WorkingMan.Listener {
            override fun update(worker: WorkingMan, message: WorkingMan.Message, progress: Int, completed: Int, total: Int) {
                // Worker callbacks may come from a background thread, so all view work is posted
                // to the UI thread; if the fragment has no activity, the update is dropped.
                activity?.runOnUiThread {
                    // This runs before every message, including Update, so users whose actions
                    // succeeded leave the grid while the run is still going.
                    adapter.removeSuccessfulUserIDs(worker.successfulIDs)

                    when (message) {
                        WorkingMan.Message.Started -> {
                            requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                                // Unlike the fetch overlay in onFetchStart, this overlay is given
                                // a block that calls worker.stop().
                                showProgress {
                                    worker.stop()
                                }
                            }
                        }

                        WorkingMan.Message.Update -> {
                            requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                                // The worker supplies the progress value directly, whereas
                                // onProcessingUpdate computes its own percentage.
                                updateProgress(progress, "Processing $completed/$total")
                            }
                        }

                        // A finished run and a stopped run both hide the overlay and show the same
                        // toast.
                        WorkingMan.Message.Completed, WorkingMan.Message.Stopped -> {
                            requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                                hideProgress()
                            }
                            Toast.makeText(context, getString(R.string.worker_actions_complete), Toast.LENGTH_SHORT).show()
                        }

                        // The alert only appears when the host is a CaptivateActivity; otherwise
                        // the error just hides the overlay.
                        WorkingMan.Message.Error -> {
                            requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                                hideProgress()
                            }
                            (activity as? CaptivateActivity)?.showAlert("Oops", getString(R.string.instagram_follow_error))
                        }

                        WorkingMan.Message.TrialExpired -> {
                            requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                                hideProgress()
                            }
                            val a = activity as? CaptivateActivity
                            a?.showTrialPopup(false)
                        }

                        WorkingMan.Message.LimitReached -> {
                            requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                                hideProgress()
                            }
                            (activity as? CaptivateActivity)?.showAlert("Oops", getString(R.string.worker_batch_limit_reached))
                        }
                    }
                }

            }
        }

        // The unchecked cast requires the fragment to be hosted by a CaptivateActivity; in any
        // other host it throws.
        adapter = UserListAdapter(context as CaptivateActivity).apply {
            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // Only full data-set changes reach onChanged; range notifications such as
                // notifyItemRangeInserted do not call it.
                override fun onChanged() {
                    // A late fetch after the view is gone finds no switcher.
                    this@FollowingFragment.view?.findViewById<ViewSwitcher>(R.id.viewSwitcher)?.apply {
                        // Child 0 is shown for an empty list and child 1 otherwise, so a fetch
                        // that returns 0 users shows child 0.
                        displayedChild = if (adapter.itemCount == 0) 0 else 1
                    }
                }
            })
        }

        requireView().findViewById<RecyclerView>(R.id.usersList).apply {
            adapter = this@FollowingFragment.adapter
            val orientation = this@FollowingFragment.resources.configuration.orientation
            // Columns depend on orientation when the view is built: 3 in portrait and 6 in any
            // other orientation.
            val numColumns = if (orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 6
            layoutManager = GridLayoutManager(this@FollowingFragment.context, numColumns)
        }

        adapter.listener = object : UserListAdapter.Listener {
            // The floating action button is hidden while the selection count is 0, so the bulk
            // actions are reachable only with at least one user selected.
            override fun updateQuickSelectBar(selected: Int, loaded: Int) {
                requireView().findViewById<TextView>(R.id.labelSelected).apply {
                    text = "$selected selected"
                }

                requireView().findViewById<TextView>(R.id.labelLoaded).apply {
                    text = "$loaded loaded"
                }

                if (selected > 0) {
                    requireView().findViewById<FloatingActionButton>(R.id.quickSelectFab).show()
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.quickSelectFab).hide()
                }
            }

            override fun onFetchStart() {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).apply {
                    // The swipe spinner is cleared at once because the overlay on mainLayout takes
                    // over as the loading indicator.
                    isRefreshing = false
                }

                requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                    showProgress()
                }
            }

            override fun onFetchStop() {
                requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                    hideProgress()
                }
            }

            // The error text is discarded, and the user sees only the generic unknown_error
            // message.
            override fun onFetchError(error: String) {
                (activity as? CaptivateActivity)?.showToast(getString(R.string.unknown_error))
            }

            override fun onProcessingStart() {
                requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                    showProgress()
                }
            }

            override fun onProcessingUpdate(completed: Int, total: Int) {
                requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                    // The percentage comes from float division, so 3 of 12 gives 0.25 × 100 = 25;
                    // with 0 of 0 the result is NaN, and toInt turns that into 0.
                    updateProgress(((completed.toFloat() / total.toFloat()) * 100).toInt(), "Processing $completed/$total")
                }
            }

            override fun onProcessingEnd() {
                requireView().findViewById<ConstraintLayout>(R.id.mainLayout).apply {
                    hideProgress()
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.usersList).apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // A direction of 1 means downward, so a fetch happens only when the grid can
                    // scroll no further down and the adapter still has a non-blank nextMaxID; once
                    // the cursor is null or blank, scrolling loads nothing more.
                    if (!recyclerView.canScrollVertically(1) && !this@FollowingFragment.adapter.nextMaxID.isNullOrBlank()) {
                        println("FETCH MORE FOLLOWING")
                        this@FollowingFragment.adapter.fetchFollowing(userID)
                    }
                }
            })
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).apply {
            setOnRefreshListener {
                // Refresh passes true as the second argument, as the auto-load dialog does, unlike
                // the initial and scroll fetches.
                adapter.fetchFollowing(userID, true)
            }
        }

        // The first fetch comes after adapter.listener is set, so onFetchStart can already show
        // the overlay.
        adapter.fetchFollowing(userID)

        // The quick-select handlers use adapter and worker, so this call must stay after both are
        // assigned.
        setupQuickSelectBar()
    }

    fun setupQuickSelectBar() {
        requireView().findViewById<Button>(R.id.quickSelectButton).apply {
            setOnClickListener {

                // context!! throws if the fragment is detached by the time the button is tapped.
                val menu = PopupMenu(this@FollowingFragment.context!!, requireView().findViewById<Button>(R.id.quickSelectButton))
                menu.inflate(R.menu.quick_select_menu)

                menu.setOnMenuItemClickListener { item ->

                    when (item.itemId) {
                        R.id.select_all -> {
                            adapter.selectAll()
                        }

                        R.id.deselect_all -> {
                            adapter.deselectAll()
                        }

                        R.id.invert_selection -> {
                            adapter.invertSelection()
                        }

                        R.id.crop_selection -> {
                            adapter.cropSelection()
                        }

                        R.id.select_nonfollowing -> {
                            adapter.selectNonFollowing()
                        }

                        R.id.select_users_without_photo -> {
                            adapter.selectUsersWithoutPhoto()
                        }

                        R.id.select_segment -> {
                            adapter.selectSegment()
                        }

                        // Asks for a number, stores it as the adapter's autoLoadThreshold and
                        // refetches the following list with true.
                        R.id.auto_load -> {
                            val builder = AlertDialog.Builder(this@FollowingFragment.context!!)
                            builder.setTitle(getString(R.string.auto_load_title))

                            val inputLayout = layoutInflater.inflate(R.layout.input_layout, null)
                            builder.setView(inputLayout)

                            builder.setNeutralButton("Cancel", null)

                            builder.setPositiveButton("Done", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    // Ignore input that is not a whole number
                                    val amount = inputLayout.findViewById<TextInputEditText>(R.id.textInput).text.toString().toIntOrNull() ?: return
                                    adapter.autoLoadThreshold = amount
                                    adapter.fetchFollowing(userID, true)
                                }
                            })

                            builder.show()
                        }
                    }
                    // Returning true marks every menu click as handled, including ids that no
                    // branch matches.
                    true
                }

                menu.show()
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.quickSelectFab).apply {
            setOnClickListener {

                val menu = PopupMenu(this@FollowingFragment.context!!, requireView().findViewById<FloatingActionButton>(R.id.quickSelectFab))

                // These item ids 0, 1 and 2 are the values matched by the when block below.
                menu.menu.add(0,0,0,"Unfollow")
                menu.menu.add(0,1,0,"Add to whitelist")
                menu.menu.add(0,2,0,"Add to blacklist")

                menu.setOnMenuItemClickListener { item ->

                    val selectedUsers = adapter.users.filter { it.isSelected }

                    when (item.itemId) {
                        0 -> {
                            // Each Action stores the current user's id, the target's pk and
                            // username, and Action.Type.Unfollow by ordinal, so reordering that
                            // enum changes what stored actions mean; UserManager.current!! throws
                            // if no one is signed in.
                            val actions = ArrayList(selectedUsers.map { Action(UserManager.current!!.id, it.pk, it.username, Action.Type.Unfollow.ordinal) })

                            val builder = AlertDialog.Builder(this@FollowingFragment.context!!)
                            builder.setTitle("Unfollow ${selectedUsers.size} users?")
                            builder.setIcon(R.mipmap.ic_launcher_round)

                            // The which index follows the order of this array: 0 runs now, 1
                            // copies to the local queue, 2 moves to the cloud queue.
                            builder.setItems(arrayOf("Start now", "Add to local queue", "Add to cloud queue"), object : DialogInterface.OnClickListener {
                                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                                    dialogInterface.dismiss()

                                    when(which) {
                                        0 -> {
                                            worker.start(actions)
                                        }

                                        1 -> {
                                            worker.copyActionsToLocalQueue(actions)
                                            Toast.makeText(this@FollowingFragment.context, "${selectedUsers.size} actions were added to local queue", Toast.LENGTH_SHORT).show()
                                        }

                                        2 -> {
                                            // Without a cloud account, nothing is moved and the
                                            // trial popup is shown instead.
                                            if (UserManager.hasCloud) {
                                                CaptivateCloud.moveActionsToCloud(actions, { success ->
                                                    activity?.runOnUiThread {
                                                        if (success) {
                                                            Toast.makeText(this@FollowingFragment.context, "${actions.size} actions moved to Cloud Queue", Toast.LENGTH_SHORT).show()
                                                        } else {
                                                            Toast.makeText(this@FollowingFragment.context, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
                                                        }
                                                    }
                                                })
                                            } else {
                                                val a = activity as? CaptivateActivity
                                                a?.showTrialPopup(true)
                                            }
                                        }
                                    }
                                }
                            })

                            builder.setNeutralButton("Cancel", null)
                            builder.show()
                        }

                        1 -> {
                            val whitelistedUsers = ArrayList(selectedUsers.map { WhitelistUser(it) })

                            // Inside one transaction, copyToRealmOrUpdate updates existing records
                            // that have the same primary key instead of adding duplicates.
                            UserManager.currentUserRealm.apply {
                                beginTransaction()
                                copyToRealmOrUpdate(whitelistedUsers)
                                commitTransaction()
                            }

                            Toast.makeText(this@FollowingFragment.context, "${whitelistedUsers.size} users were added to whitelist.", Toast.LENGTH_SHORT).show()
                        }

                        2 -> {
                            val blacklistedUsers = ArrayList(selectedUsers.map { BlacklistUser(it) })

                            UserManager.currentUserRealm.apply {
                                beginTransaction()
                                copyToRealmOrUpdate(blacklistedUsers)
                                commitTransaction()
                            }

                            Toast.makeText(this@FollowingFragment.context, "${blacklistedUsers.size} users were added to blacklist.", Toast.LENGTH_SHORT).show()
                        }
                    }

                    true
                }

                menu.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The item id is the hash of "scrolltop", and onOptionsItemSelected computes the same
        // hash, so the two always match.
        menu.add(2, "scrolltop".hashCode(), Menu.NONE, "Scroll to top")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            "scrolltop".hashCode() -> {
                // Only moves the grid to the first item; no new fetch is started.
                requireView().findViewById<RecyclerView>(R.id.usersList).scrollToPosition(0)
            }
        }

        // The result of super is returned even after scroll-to-top has been handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing the listeners makes late worker or adapter callbacks do nothing instead of
        // reaching this fragment's view, and the worker runs no further actions. A new view
        // makes a new adapter and worker.
        adapter.listener = null
        worker.listener = null
        worker.stop()
    }
}
