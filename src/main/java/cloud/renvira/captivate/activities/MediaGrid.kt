/*
 * Shows a grid of media for a user (`userID`) or a hashtag (`tagName`), lets the user select
 * items, and then likes or downloads the selected ones. `onCreate` reads the intent extras and
 * wires up the adapter, the scroll-to-bottom paging listener, the worker callbacks and
 * pull-to-refresh, then loads the first page. `fetchFeed` appends each page to `adapter.items` and
 * stores `adapter.nextMaxID` as the cursor for the next page. Like actions go to `WorkingMan`,
 * whose progress messages are handled on the UI thread and prune finished items from the grid.
 * `onDestroy` detaches the worker's listener and stops the worker.
 */
package cloud.renvira.captivate.activities

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cloud.renvira.captivate.R
import cloud.renvira.captivate.extensions.hideProgress
import cloud.renvira.captivate.extensions.showProgress
import cloud.renvira.captivate.extensions.updateProgress
import cloud.renvira.captivate.models.Action
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WorkingMan

import kotlinx.android.synthetic.main.activity_media_grid.*

class MediaGrid : CaptivateActivity() {

    // These come from intent extras and are empty strings when an extra is missing. A non-blank
    // `userID` or `tagName` decides which feed `fetchFeed` requests, and if both are set, both
    // feeds are appended to the same list.
    private lateinit var tagName : String
    private lateinit var userID : String
    private lateinit var userName : String
    // Holds the loaded items, their selection state and the `nextMaxID` paging cursor, which
    // `fetchFeed` and the scroll listener both read and write.
    private lateinit var adapter : MediaGridAdapter
    // Runs like actions one after another and reports progress through its listener; it is created
    // in `onCreate` and stopped in `onDestroy`.
    private lateinit var worker : WorkingMan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_grid)

        // Defaulting to "" lets the later `isNotBlank` checks stand in for null checks.
        userID = intent.getStringExtra("userID") ?: ""
        userName = intent.getStringExtra("userName") ?: ""
        tagName = intent.getStringExtra("tagName") ?: ""

        // `userName` takes priority over `tagName`; for example, `userName` "ann" gives the title
        // "@ann" even if a tag was also passed.
        title =  when {
            userName.isNotBlank() -> "@$userName"
            tagName.isNotBlank() -> "#$tagName"
            else -> "Media Grid"
        }

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        adapter = MediaGridAdapter()
        adapter.setListener(object : MediaGridAdapter.Listener{
            // The adapter calls this whenever the selection or loaded count changes, so the action
            // button is only visible while at least one item is selected.
            override fun updateQuickSelectBar(selectionCount: Int, loadedCount: Int) {

                labelSelected.text = "$selectionCount selected"
                labelLoaded.text = "$loadedCount loaded"

                if(selectionCount > 0){
                    quickSelectFab.show()
                }else{
                    quickSelectFab.hide()
                }
            }

        })

        // Three columns in portrait, six in landscape
        mediaGrid.layoutManager =
            GridLayoutManager(
                this,
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 6
            )
        mediaGrid.adapter = adapter

        mediaGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // `canScrollVertically(1)` returning false means the list is at its bottom, and a
                // blank `nextMaxID` means the last page has already been loaded.
                if(!recyclerView.canScrollVertically(1) && !adapter.nextMaxID.isBlank()){
                    // Scroll callbacks keep firing at the bottom; `fetchFeed` sets `isRefreshing`
                    // before requesting, so this check stops duplicate page requests while one is
                    // in flight.
                    if(!swipeLayout.isRefreshing){
                        println("FETCH MORE")
                        fetchFeed(adapter.nextMaxID)
                    }
                }

            }
        })

        worker = WorkingMan()
        worker.listener = object : WorkingMan.Listener{
            override fun update(
                worker: WorkingMan,
                message: WorkingMan.Message,
                progress: Int,
                completed: Int,
                total: Int
            ) {
                // Views are touched here, so the handling is posted to the UI thread. Pruning
                // `successfulIDs` on every message keeps already-processed items out of the grid,
                // even when the run stops early or fails.
                runOnUiThread {
                    adapter.removeSuccessfulMediaIDs(worker.successfulIDs)
                    when(message){

                        WorkingMan.Message.Started -> {
                            // The progress view's cancel action stops the worker, which then
                            // reports `Stopped` and hides the view.
                            mainLayout.showProgress {
                                worker.stop()
                            }
                        }

                        WorkingMan.Message.Update -> {
                            mainLayout.updateProgress(progress, "Processing $completed/$total")
                        }

                        WorkingMan.Message.Completed -> {
                            mainLayout.hideProgress()
                            showToast(getString(R.string.worker_actions_complete))
                        }

                        WorkingMan.Message.Stopped -> {
                            mainLayout.hideProgress()
                            showToast(getString(R.string.worker_actions_complete))
                        }

                        WorkingMan.Message.Error -> {
                            mainLayout.hideProgress()
                            showAlert("Oops", getString(R.string.instagram_follow_error))
                        }

                        WorkingMan.Message.TrialExpired -> {
                            mainLayout.hideProgress()
                            showTrialPopup(false)
                        }

                        WorkingMan.Message.LimitReached -> {
                            mainLayout.hideProgress()
                            showAlert("Oops",getString(R.string.worker_batch_limit_reached))
                        }
                    }
                }
            }
        }

        // Pull-to-refresh calls `fetchFeed` with no cursor, so the list is cleared and reloaded
        // from the first page.
        swipeLayout.setOnRefreshListener {
            fetchFeed()
        }

        setupQuickSelectBar()

        fetchFeed()
    }

    // Sets up two popups: the selection menu on the quick-select button, and the action menu on
    // the floating button.
    fun setupQuickSelectBar(){

        quickSelectButton.setOnClickListener {
            val menu = PopupMenu(this, quickSelectButton)
            menu.inflate(R.menu.quick_select_menu)
            // The shared menu resource includes user-oriented options that are removed here.
            menu.menu.removeItem(R.id.select_nonfollowing)
            menu.menu.removeItem(R.id.select_users_without_photo)
            menu.setOnMenuItemClickListener {
                when(it.itemId){

                    R.id.select_all -> {
                        adapter.selectAll()
                    }

                    R.id.deselect_all -> {
                        adapter.deselectAll()
                    }

                    R.id.invert_selection -> {
                        adapter.invertSelection()
                    }
                    R.id.select_segment -> {
                        adapter.selectSegment()
                        showAlert("Tip", "Tap the first item and the last item in the range to select a whole group.")
                    }
                    R.id.crop_selection -> {
                        adapter.cropSelection()
                    }
                }
                true
            }
            menu.show()
        }

        quickSelectFab.setOnClickListener {

            val menu = PopupMenu(this, quickSelectFab)

            menu.menu.apply {
                add(0,0,0, "Like")
                add(0,0,1, "Download")
            }

            menu.setOnMenuItemClickListener {
                // The selection is read when a menu entry is tapped, so it reflects any changes
                // made after the menu opened.
                val selected = adapter.items.filter { it.isSelected }

                // Both entries were added with item id 0, so they are told apart by their order: 0
                // is Like, 1 is Download.
                when(it.order){

                    0 -> {
                        // Builds one Like action per selected item, tagged with the current user's
                        // id. `UserManager.current!!` throws if no user is signed in.
                        val actions  = ArrayList<Action>()
                        selected.forEach { item ->
                            actions.add(
                                Action(
                                    UserManager.current!!.id,
                                    item.id,
                                    item.user.username,
                                    Action.Type.Like.ordinal
                                )

                            )
                        }

                        val alert = AlertDialog.Builder(this)
                        alert.setTitle("Like ${actions.size} items?")
                        alert.setIcon(R.mipmap.ic_launcher_round)
                        alert.setItems(arrayOf("Start now","Add to local queue", "Add to cloud queue"),
                            DialogInterface.OnClickListener { dialog, idx ->
                                dialog.dismiss()
                                // `idx` is the position in the items array: 0 starts the worker
                                // now, 1 queues the actions locally, 2 sends them to the cloud
                                // queue.
                                when(idx){
                                    0 -> {
                                        worker.start(actions)
                                    }
                                    1 -> {
                                        worker.copyActionsToLocalQueue(actions)
                                        showToast("${selected.size} actions were added to local queue")
                                    }
                                    2 -> {
                                        // Users without cloud access are shown the trial popup
                                        // instead, and nothing is queued.
                                        if(!UserManager.hasCloud){
                                            showTrialPopup(true)
                                        }else{
                                            CaptivateCloud.moveActionsToCloud(actions){success ->
                                                runOnUiThread {
                                                    // The cloud callback is posted back to the UI
                                                    // thread, where either a count or a generic error is
                                                    // shown.
                                                    if(success)
                                                        Toast.makeText(
                                                            this@MediaGrid,
                                                            "${actions.size} actions moved to Cloud Queue",
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                    else
                                                        Toast.makeText(
                                                            this@MediaGrid,
                                                            getString(R.string.unknown_error),
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                        alert.setNeutralButton("Cancel", null)
                        alert.show()
                    }

                    1 -> {
                        // The prompt appears only when both storage permissions are denied; if
                        // either one is granted, the download branch runs.
                        if (ContextCompat.checkSelfPermission(
                                this@MediaGrid,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                                this@MediaGrid,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            showConfirmation(
                                "Permissions needed",
                                "You need to grant permissions to write to storage before downloading and then try again",
                                "Got it"
                            ) {
                                // This only asks for permission; nothing is downloaded afterwards,
                                // so the user has to choose Download again, as the message says.
                                ActivityCompat.requestPermissions(
                                    this@MediaGrid,
                                    arrayOf(
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ),
                                    777
                                )
                            }
                        } else {
                            showToast("${selected.size} images are downloading in the background")

                            val manager =
                                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                            // Each selected item becomes its own `DownloadManager` request under
                            // `Downloads/Captivate`, named by owner and by 1-based position within
                            // the selection. For example, the first item from "ann" is titled
                            // "ann's image 1.".
                            selected.forEachIndexed { index, item ->
                                val filename = "${item.user.username}'s image ${index + 1}."
                                val uri = Uri.parse(item.imageURL)
                                val request = DownloadManager.Request(uri)
                                    .setDestinationInExternalPublicDir(
                                        Environment.DIRECTORY_DOWNLOADS,
                                        "Captivate/$filename.jpg"
                                    )
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    .setTitle(filename)

                                // Lets the media scanner index the finished file, so it appears in
                                // gallery apps.
                                request.allowScanningByMediaScanner()
                                manager.enqueue(request)
                            }
                        }
                    }
                }
                true
            }

            menu.show()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // "Go home" uses item id 0 and is always shown in the action bar as an icon.
        menu?.add(0,0,0, "Go home")?.apply {
            setIcon(R.drawable.icon_home)
            isVisible = true
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        // The scroll item's id is the string's hash code, and the same expression is matched in
        // `onOptionsItemSelected`.
        menu?.add(0,"scrolltop".hashCode(),0, "Scroll to top")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when(item?.itemId){
            0 -> {
                // `FLAG_ACTIVITY_CLEAR_TOP` returns to an existing `MainActivity` and finishes the
                // activities above it, including this one, rather than stacking a new copy.
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
            "scrolltop".hashCode() -> {
                mediaGrid.scrollToPosition(0)
            }
        }

        // The superclass is still called for every item, so items not matched here, such as the up
        // button, are handled there.
        return super.onOptionsItemSelected(item)
    }


    // A blank `fromID` means load the first page. The list is cleared immediately, but the grid is
    // only redrawn when a response arrives.
    private fun fetchFeed(fromID : String = ""){
        swipeLayout.isRefreshing = true

        if(fromID.isBlank())
            adapter.items.clear()

        if(userID.isNotBlank()){
            // The callback replaces the cursor with the page's `nextMaxId`; a blank value there
            // ends paging through the scroll listener.
            Instagram.downloadUserFeed(userID, fromID){ success, feed ->
                runOnUiThread {
                    swipeLayout.isRefreshing = false
                    if(success){
                        adapter.items.addAll(feed.items)
                        adapter.nextMaxID = feed.nextMaxId
                        adapter.notifyDataSetChanged()

                    }else{
                        // On failure the cursor is left unchanged, so scrolling to the bottom
                        // again retries the same page.
                        showToast(getString(R.string.unknown_error))
                    }
                }
            }
        }

        if(tagName.isNotBlank()){
            Instagram.downloadTagFeed(tagName, fromID){ success, feed ->
                runOnUiThread {
                    // When both feeds are requested, whichever response arrives first clears the
                    // refreshing flag, which re-enables paging before the other has returned.
                    swipeLayout.isRefreshing = false
                    if(success){
                        adapter.items.addAll(feed.items)
                        adapter.nextMaxID = feed.nextMaxId
                        adapter.notifyDataSetChanged()

                    }else{
                        showToast(getString(R.string.unknown_error))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A closed screen gets no more worker updates, and the worker runs no further actions.
        worker.listener = null
        worker.stop()
    }
}
