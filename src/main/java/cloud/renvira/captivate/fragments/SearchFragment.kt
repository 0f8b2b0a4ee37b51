/*
 * Shows a searchable list of users or tags. Each edit of the query, and each change of search
 * type, starts an Instagram search, and the answer replaces the adapter's results on the UI
 * thread. A counter numbers every search, so only the latest request can update the list. The
 * adapter lives as long as the fragment, while the observer that switches between empty and filled
 * states is tied to each view.
 */
package cloud.renvira.captivate.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.ResultType
import cloud.renvira.captivate.adapters.SearchAdapter
import cloud.renvira.captivate.models.Instagram

class SearchFragment : Fragment() {
    /**
     * This flag belongs to the fragment instance, so the hint toast appears only on the first
     * focus.
     */
    var hasSeenToast = false
    /**
     * Chooses which Instagram call search makes and which result list it fills.
     */
    var searchType: SearchType = SearchType.USERS
    var adapter: SearchAdapter = SearchAdapter()
    // Removed with the view that registered it
    private var observer: RecyclerView.AdapterDataObserver? = null
    // Counts the searches, so only the newest one's answer is shown
    private var searches = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer reacts to full refreshes, such as the notifyDataSetChanged call made by the
        // clear button.
        adapter.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                val viewSwitcher = requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher)
                // With no items the first child is shown, and otherwise the second.
                viewSwitcher.displayedChild = if (adapter.itemCount == 0) 0 else 1
            }
        }.also { observer = it })

        requireView().findViewById<RecyclerView>(R.id.results).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.results).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // Search stuff
        requireView().findViewById<EditText>(R.id.searchQuery).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every keystroke starts a new search, so fast typing sends several requests, and only
            // the last one passes the counter check.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<ImageButton>(R.id.clearButton).visibility =
                    if (requireView().findViewById<EditText>(R.id.searchQuery).text.isNullOrBlank())
                        View.GONE else View.VISIBLE
                search(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<EditText>(R.id.searchQuery).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !hasSeenToast) {
                hasSeenToast = true
                Toast.makeText(context, "You can search for users or tags", Toast.LENGTH_SHORT).show()
            }
        }
        requireView().findViewById<ImageButton>(R.id.searchOptions).setOnClickListener {
            // Picking an entry re-runs the current text under the new type, which also discards
            // any answer still pending for the old type.
            val menu = PopupMenu(context!!, requireView().findViewById<ImageButton>(R.id.searchOptions))

            val searchUsers = getString(R.string.search_users)
            val searchTags = getString(R.string.search_tags)

            menu.menu.add(searchUsers).setOnMenuItemClickListener {
                searchType = SearchType.USERS
                requireView().findViewById<EditText>(R.id.searchQuery).hint = searchUsers
                search(requireView().findViewById<EditText>(R.id.searchQuery).text.toString())
                true
            }
            menu.menu.add(searchTags).setOnMenuItemClickListener {
                searchType = SearchType.TAGS
                requireView().findViewById<EditText>(R.id.searchQuery).hint = searchTags
                search(requireView().findViewById<EditText>(R.id.searchQuery).text.toString())
                true
            }

            menu.show()
        }
        // Clearing the text fires onTextChanged, which calls search with an empty query and bumps
        // the counter, so an answer still in flight cannot refill the lists emptied here.
        requireView().findViewById<ImageButton>(R.id.clearButton).setOnClickListener {
            requireView().findViewById<EditText>(R.id.searchQuery).text.clear()
            it.visibility = View.GONE
            adapter.userResults.clear()
            adapter.tagResults.clear()
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, the adapter, which outlives the view, would keep calling onChanged, and
        // requireView would fail.
        observer?.let { adapter.unregisterAdapterDataObserver(it) }
    }

    private fun search(query: String) {
        // The counter is bumped before the length check, so an ignored query still cancels earlier
        // ones: "a" gets 1, "ab" gets 2 and sends a request, and deleting back to "a" gets 3, so
        // the answer for 2 is dropped.
        val search = ++searches
        // Queries shorter than 2 chars are ignored
        if (query.length < 2)
            return

        // Perform and swap results
        if (searchType == SearchType.USERS) {
            Instagram.searchUser(query) { success, results ->
                activity?.runOnUiThread {
                    view?.findViewById<RecyclerView>(R.id.results)?.scrollToPosition(0)
                    // On failure the list still scrolls to the top, but the current results stay,
                    // as they do when a later search was made. Null results become an empty list.
                    if (success && search == searches) {
                        adapter.type = ResultType.USER
                        adapter.userResults = results ?: ArrayList()
                    }
                }
            }
        } else {
            // This branch follows the same flow as the user branch, but fills tagResults and
            // switches the adapter to tag rows.
            Instagram.searchTag(query) { success, results ->
                activity?.runOnUiThread {
                    view?.findViewById<RecyclerView>(R.id.results)?.scrollToPosition(0)
                    if (success && search == searches) {
                        adapter.type = ResultType.TAG
                        adapter.tagResults = results ?: ArrayList()
                    }
                }
            }
        }
    }

    enum class SearchType {
        USERS, TAGS
    }
}
