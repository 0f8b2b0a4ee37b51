/*
 * Shows the comments of one Instagram post, whose id comes from the "postID" intent extra, in a
 * swipe-to-refresh list. refresh() runs on creation and on each swipe; it downloads the post's
 * comments and then, on the UI thread, stops the spinner and either shows an alert or replaces the
 * adapter's items. A data observer on the adapter switches the ViewSwitcher between its empty
 * child and the list whenever the data set changes.
 */
package cloud.renvira.captivate.activities

import android.os.Bundle
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.CommentsAdapter
import cloud.renvira.captivate.models.Instagram

class Comments : CaptivateActivity() {
    lateinit var adapter: CommentsAdapter
    lateinit var postID: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)

        postID = intent.getStringExtra("postID")
        // finish() only asks for the activity to close; the setup below still runs, including the
        // first refresh.
        if (postID.isBlank()) finish()
        title = "Comments"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = CommentsAdapter()

        findViewById<RecyclerView>(R.id.comments).adapter = adapter
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // Child 1 when there are comments, child 0 when the list is empty.
                findViewById<ViewSwitcher>(R.id.viewSwitcher).displayedChild = if (adapter.itemCount != 0) 1 else 0
            }
        })
        findViewById<RecyclerView>(R.id.comments).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            refresh()
        }
        // Initial load; later loads come from the swipe listener.
        refresh()
    }

    private fun refresh() {
        findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = true
        // A failure keeps the list and says so.
        Instagram.downloadCommentsForPost(postID) { success, comments ->
            runOnUiThread {
                findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
                if (!success) {
                    showAlert("Oops", getString(R.string.unknown_error))
                    return@runOnUiThread
                }
                // The downloaded items replace the whole list rather than being merged into it.
                adapter.items = comments.items
                adapter.notifyDataSetChanged()
            }
        }
    }
}
