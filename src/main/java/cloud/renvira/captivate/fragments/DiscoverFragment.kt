/*
 * Shows a grid of suggested users loaded page by page by UserListAdapter, and lets the selection
 * be followed now, queued locally or in the cloud, or saved to the whitelist or blacklist in the
 * current user's Realm. Two listeners drive the screen: the adapter's reports selection counts and
 * fetch and processing progress, and the WorkingMan's reports follow progress and outcomes; both
 * drive one progress overlay on mainLayout. Worker and adapter are made in onViewCreated and cut
 * loose in onDestroyView. Paging comes from scrolling to the bottom and from swipe refresh.
 */
package cloud.renvira.captivate.fragments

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

/**
 * Grid of suggested users. Selected users can be followed, whitelisted or blacklisted.
 */
class DiscoverFragment : Fragment() {

    lateinit var adapter: UserListAdapter
    /**
     * A new worker is made for each view and stopped when the view is destroyed.
     */
    lateinit var worker: WorkingMan

    /**
     * Looked up on every use, so it works only while the view exists; requireView throws
     * otherwise.
     */
    private val mainLayout: ViewGroup
        get() = requireView().findViewById(R.id.mainLayout)

    /**
     * Null when detached or hosted by another activity type, in which case alerts and popups are
     * skipped.
     */
    private val captivateActivity: CaptivateActivity?
        get() = activity as? CaptivateActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        worker = WorkingMan()
        worker.listener = object : WorkingMan.Listener {
            override fun update(worker: WorkingMan, message: WorkingMan.Message, progress: Int, completed: Int, total: Int) {
                // Worker updates are posted to the UI thread because they touch views; with no
                // activity attached the update is dropped.
                activity?.runOnUiThread {
                    // Followed users leave the grid on every update.
                    adapter.removeSuccessfulUserIDs(worker.successfulIDs)

                    when (message) {
                        // Cancel stops the worker, and the overlay's own cancel handler hides it
                        // at once.
                        WorkingMan.Message.Started -> mainLayout.showProgress { worker.stop() }
                        // progress is passed straight to the bar as its value.
                        WorkingMan.Message.Update -> mainLayout.updateProgress(progress, "Processing $completed/$total")
                        // Completed and Stopped end the same way, with the same toast.
                        WorkingMan.Message.Completed, WorkingMan.Message.Stopped -> {
                            mainLayout.hideProgress()
                            Toast.makeText(context, getString(R.string.worker_actions_complete), Toast.LENGTH_SHORT).show()
                        }
                        WorkingMan.Message.Error -> {
                            mainLayout.hideProgress()
                            // Error, TrialExpired and LimitReached each hide the overlay first,
                            // then show their own message.
                            captivateActivity?.showAlert("Oops", getString(R.string.instagram_follow_error))
                        }
                        WorkingMan.Message.TrialExpired -> {
                            mainLayout.hideProgress()
                            captivateActivity?.showTrialPopup(false)
                        }
                        WorkingMan.Message.LimitReached -> {
                            mainLayout.hideProgress()
                            captivateActivity?.showAlert("Oops", getString(R.string.worker_batch_limit_reached))
                        }
                    }
                }
            }
        }

        // The adapter is given the host cast to CaptivateActivity, so this fragment must live in
        // one.
        adapter = UserListAdapter(context as CaptivateActivity).apply {
            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // Only full refreshes switch the view; range notifications such as
                // notifyItemChanged leave the switcher as it was.
                override fun onChanged() {
                    // Child 0 is the empty state and child 1 the grid.
                    this@DiscoverFragment.view?.findViewById<ViewSwitcher>(R.id.viewSwitcher)?.displayedChild =
                        if (adapter.itemCount == 0) 0 else 1
                }
            })
        }

        adapter.listener = object : UserListAdapter.Listener {
            override fun updateQuickSelectBar(selected: Int, loaded: Int) {
                // The counts come from the adapter; the floating button below appears only while
                // something is selected.
                requireView().findViewById<TextView>(R.id.labelSelected).text = "$selected selected"
                requireView().findViewById<TextView>(R.id.labelLoaded).text = "$loaded loaded"
                requireView().findViewById<FloatingActionButton>(R.id.quickSelectFab).apply {
                    if (selected > 0) show() else hide()
                }
            }

            override fun onFetchStart() {
                // Only the progress overlay shows while fetching.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                mainLayout.showProgress()
            }

            override fun onFetchStop() = mainLayout.hideProgress()

            override fun onFetchError(error: String) {
                captivateActivity?.showToast(getString(R.string.unknown_error))
            }

            override fun onProcessingStart() = mainLayout.showProgress()

            override fun onProcessingUpdate(completed: Int, total: Int) {
                // Percent for the bar: 3 of 12 completed gives 25. With 0 of 0 the float division
                // gives NaN, which toInt turns into 0.
                mainLayout.updateProgress(((completed.toFloat() / total.toFloat()) * 100).toInt(), "Processing $completed/$total")
            }

            override fun onProcessingEnd() = mainLayout.hideProgress()
        }

        requireView().findViewById<RecyclerView>(R.id.usersList).apply {
            adapter = this@DiscoverFragment.adapter
            // Three columns in portrait, six otherwise.
            val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            layoutManager = GridLayoutManager(context, if (portrait) 3 else 6)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The next page is fetched at the bottom of the grid while there is one.
                    if (!recyclerView.canScrollVertically(1) && this@DiscoverFragment.adapter.nextMaxID.isNotBlank()) {
                        this@DiscoverFragment.adapter.fetchDiscover()
                    }
                }
            })
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            // Swipe refresh fetches with true, the same call the auto-load dialog makes after
            // setting its threshold.
            adapter.fetchDiscover(true)
        }

        // The first page is requested as soon as the view exists.
        adapter.fetchDiscover()

        setupQuickSelectBar()
    }

    fun setupQuickSelectBar() {
        val quickSelectButton = requireView().findViewById<Button>(R.id.quickSelectButton)
        quickSelectButton.setOnClickListener {
            // The quick-select menu comes from a menu resource, anchored to the button; every
            // entry acts on the adapter's current items.
            val menu = PopupMenu(requireContext(), quickSelectButton)
            menu.inflate(R.menu.quick_select_menu)
            menu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.select_all -> adapter.selectAll()
                    R.id.deselect_all -> adapter.deselectAll()
                    R.id.invert_selection -> adapter.invertSelection()
                    R.id.crop_selection -> adapter.cropSelection()
                    R.id.select_nonfollowing -> adapter.selectNonFollowing()
                    R.id.select_users_without_photo -> adapter.selectUsersWithoutPhoto()
                    R.id.select_segment -> adapter.selectSegment()
                    R.id.auto_load -> {
                        // Inflated with no parent because the dialog, not this layout, hosts the
                        // field.
                        val inputLayout = layoutInflater.inflate(R.layout.input_layout, null)
                        AlertDialog.Builder(requireContext())
                            .setTitle(getString(R.string.auto_load_title))
                            .setView(inputLayout)
                            .setNeutralButton("Cancel", null)
                            .setPositiveButton("Done") { _, _ ->
                                // Input that is not a whole number is ignored.
                                val amount = inputLayout.findViewById<TextInputEditText>(R.id.textInput).text.toString().toIntOrNull()
                                if (amount != null) {
                                    // The threshold is stored on the adapter first, then a fetch
                                    // with true starts.
                                    adapter.autoLoadThreshold = amount
                                    adapter.fetchDiscover(true)
                                }
                            }
                            .show()
                    }
                }
                // Returning true marks every entry as handled, including ids matched by no branch.
                true
            }
            menu.show()
        }

        val quickSelectFab = requireView().findViewById<FloatingActionButton>(R.id.quickSelectFab)
        quickSelectFab.setOnClickListener {
            // Built in code each time, anchored to the floating button.
            val menu = PopupMenu(requireContext(), quickSelectFab)
            // These item ids are the ones matched below.
            menu.menu.add(0, 0, 0, "Follow")
            menu.menu.add(0, 1, 0, "Add to whitelist")
            menu.menu.add(0, 2, 0, "Add to blacklist")

            // The selection is read when an entry is chosen, not when the menu opens.
            menu.setOnMenuItemClickListener { item ->
                val selectedUsers = adapter.users.filter { it.isSelected }

                when (item.itemId) {
                    0 -> {
                        // One Follow action per selected user, carrying the current account's id;
                        // UserManager.current must be set or the !! throws.
                        val actions = ArrayList(selectedUsers.map { Action(UserManager.current!!.id, it.pk, it.username, Action.Type.Follow.ordinal) })

                        AlertDialog.Builder(requireContext())
                            .setTitle("Follow ${selectedUsers.size} users?")
                            .setIcon(R.mipmap.ic_launcher_round)
                            .setItems(arrayOf("Start now", "Add to local queue", "Add to cloud queue")) { dialog, which ->
                                dialog.dismiss()
                                // which is the index into the three item labels above.
                                when (which) {
                                    // The worker runs the actions in this fragment, with progress
                                    // shown by the worker listener above.
                                    0 -> worker.start(actions)
                                    1 -> {
                                        // The actions are copied into the local queue and not run
                                        // here.
                                        worker.copyActionsToLocalQueue(actions)
                                        Toast.makeText(context, "${selectedUsers.size} actions were added to local queue", Toast.LENGTH_SHORT).show()
                                    }
                                    2 -> {
                                        // The cloud queue needs the Cloud upgrade.
                                        if (UserManager.hasCloud) {
                                            // The result arrives through a callback, so the toast
                                            // is posted to the UI thread; with no activity
                                            // attached it is dropped.
                                            CaptivateCloud.moveActionsToCloud(actions) { success ->
                                                activity?.runOnUiThread {
                                                    val message = if (success) "${actions.size} actions moved to Cloud Queue" else getString(R.string.unknown_error)
                                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        } else {
                                            // Without Cloud, the upgrade popup shows and nothing
                                            // is moved.
                                            captivateActivity?.showTrialPopup(true)
                                        }
                                    }
                                }
                            }
                            .setNeutralButton("Cancel", null)
                            .show()
                    }

                    1 -> {
                        val whitelistedUsers = selectedUsers.map { WhitelistUser(it) }
                        // Written in one transaction on the current user's Realm;
                        // copyToRealmOrUpdate updates a record with the same primary key rather
                        // than adding another.
                        UserManager.currentUserRealm.apply {
                            beginTransaction()
                            copyToRealmOrUpdate(whitelistedUsers)
                            commitTransaction()
                        }
                        // The count is of selected users, including any that were already on the
                        // list.
                        Toast.makeText(context, "${whitelistedUsers.size} users were added to whitelist.", Toast.LENGTH_SHORT).show()
                    }

                    2 -> {
                        // Same as the whitelist branch, writing BlacklistUser records.
                        val blacklistedUsers = selectedUsers.map { BlacklistUser(it) }
                        UserManager.currentUserRealm.apply {
                            beginTransaction()
                            copyToRealmOrUpdate(blacklistedUsers)
                            commitTransaction()
                        }
                        Toast.makeText(context, "${blacklistedUsers.size} users were added to blacklist.", Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }
            menu.show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The item id is the hash of "scrolltop", matched again in onOptionsItemSelected, in group
        // 2.
        menu.add(2, "scrolltop".hashCode(), Menu.NONE, "Scroll to top")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == "scrolltop".hashCode()) {
            requireView().findViewById<RecyclerView>(R.id.usersList).scrollToPosition(0)
        }
        // The superclass result is returned even after the scroll, so the item is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Late worker or adapter callbacks then reach nobody, and the worker runs no further actions.
        adapter.listener = null
        worker.listener = null
        worker.stop()
    }
}
