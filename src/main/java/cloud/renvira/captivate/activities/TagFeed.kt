/*
 * Shows the posts for one hashtag, passed in the "tagName" extra, as a list that loads more pages
 * as it scrolls. refresh asks Instagram.downloadTagFeed for a page. A blank start id reloads from
 * the top and replaces the items, while adapter.nextMaxID is used to append the next page once the
 * list reaches its bottom. The swipe layout's refreshing flag also marks a request in flight,
 * which keeps pages from loading twice. startActivity is overridden so links carrying a fragment
 * open another tag feed and links with a user query open a profile.
 */
package cloud.renvira.captivate.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.MediaFeedAdapter
import cloud.renvira.captivate.models.Instagram
import kotlinx.android.synthetic.main.activity_media_feed.*

class TagFeed : CaptivateActivity() {

    // If this is blank, no title is set and refresh does nothing.
    var                 tagName                 = ""
    lateinit var        adapter                 : MediaFeedAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_feed)

        tagName = intent.getStringExtra("tagName") ?: ""
        if (!tagName.isBlank()) {
            title = String.format("#%s", tagName)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The adapter owns the item list and the nextMaxID cursor that refresh updates.
        adapter = MediaFeedAdapter(this, false)

        feed.adapter = adapter
        feed.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        feed.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // This runs when the list can't scroll further down. A blank nextMaxID means there
                // are no more pages, so nothing is requested, and nor is it while a page loads.
                if (!recyclerView.canScrollVertically(1) && adapter.nextMaxID.isNotBlank() && !swipeLayout.isRefreshing) {
                    refresh(adapter.nextMaxID)
                }
            }
        })

        swipeLayout.setOnRefreshListener {
            // A pull to refresh passes no start id, so the list is rebuilt from the first page.
            refresh() }

        refresh()
    }

    override fun startActivity(intent: Intent?) {
        // With no intent data, both values are null and the intent goes to super unchanged.
        val tagName: String? = intent?.data?.fragment
        val username: String? = intent?.data?.getQueryParameter("user")

        if (!tagName.isNullOrEmpty()) {
            // For example, data with fragment "cats" opens a new TagFeed with tagName "cats".
            val tagIntent = Intent(this, TagFeed::class.java)
            tagIntent.putExtra("tagName", tagName)
            super.startActivity(tagIntent)
            return
        }
        if (!username.isNullOrEmpty()) {
            val profileIntent = Intent(this, UserProfile::class.java)
            // A query of user=@name gives the userName "name".
            profileIntent.putExtra("userName", username.replace("@", ""))
            // This goes back through this override, but the new intent has no data, so it reaches
            // super.startActivity.
            this.startActivity(profileIntent)
            return
        }
        super.startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(Menu.NONE, 0, 0, getString(R.string.view_posts_in_grid_mode))
        menu?.add(Menu.NONE, 1, 0, "Go gome")

        val homeButton = menu?.findItem(1)
        homeButton?.setIcon(R.drawable.icon_home)
        homeButton?.setVisible(true)
        // The home item always shows as an icon in the action bar.
        homeButton?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            0 -> { val gridIntent = Intent(this, MediaGrid::class.java)
                // The grid view gets the same tag.
                gridIntent.putExtra("tagName", tagName)
                startActivity(gridIntent)
            }
            1 -> { val homeIntent = Intent(this, MainActivity::class.java)
                // CLEAR_TOP returns to an existing MainActivity and finishes the activities above
                // it, this one included.
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(homeIntent)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun refresh(fromID: String = "") {
        if (tagName.isBlank()) { return }
        // Setting this before the request makes the scroll listener skip further loads until the
        // result arrives.
        swipeLayout.isRefreshing = true

        Instagram.downloadTagFeed(tagName, fromID) {
                success, results ->

            runOnUiThread {
                // The flag is cleared on failure too, so a later scroll or pull can try again. On
                // failure the items are left as they were.
                swipeLayout.isRefreshing = false
                if (success) {
                    // A blank start id means the first page was loaded again
                    if (fromID.isBlank()) {
                        adapter.items.clear()
                    }
                    adapter.items.addAll(results.items)
                    // A blank nextMaxId ends paging, since the scroll listener then requests
                    // nothing.
                    adapter.nextMaxID = results.nextMaxId
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

}
