/*
 * Binds a list of IGMediaItem thumbnails into UserFeedCell grid cells, keeping each item's
 * selection on the item itself, and reports the selected and loaded counts to one Listener after
 * each change. The bulk operations (select all, deselect all, invert, crop, remove by id) change
 * the items and then call notifyDataSetChanged, which the observer registered in init turns into a
 * count report. Taps report directly. selectSegment arms a one-shot mode that uses the next two
 * taps as the ends of a range to select.
 */
package cloud.renvira.captivate.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.UserFeedCell
import cloud.renvira.captivate.models.IGMediaItem

/**
 * Grid of post thumbnails for MediaGrid. A tap toggles an item's selection; after selectSegment
 * the next two taps also select everything between them.
 */
class MediaGridAdapter : RecyclerView.Adapter<UserFeedCell>() {

    interface Listener {
        fun updateQuickSelectBar(selectionCount: Int, loadedCount: Int)
    }

    var items: ArrayList<IGMediaItem> = arrayListOf()
    var nextMaxID = ""
    private var selectionListener: Listener? = null
    private var isSelectingSegment = false
    /**
     * Adapter positions of the taps made since selectSegment; the range is applied as soon as two
     * are held, in either order.
     */
    private val selectedRangeIndexes = ArrayList<Int>()

    init {
        // Also follows the pages MediaGrid adds and notifies itself, so the loaded count stays
        // current.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = updateQuickSelectBar()
        })
    }

    fun setListener(l: Listener) {
        selectionListener = l
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserFeedCell =
        UserFeedCell(LayoutInflater.from(parent.context).inflate(R.layout.user_feed_cell, parent, false))

    override fun onBindViewHolder(holder: UserFeedCell, position: Int) {
        val item = items[position]
        holder.populate(item.thumbURL, "", item.isSelected)
        holder.itemView.findViewById<View>(R.id.image).setOnClickListener {
            // The tap toggles first, so in segment mode an end cell that was already selected is
            // briefly deselected, then reselected by the range fill.
            item.isSelected = !item.isSelected
            holder.populate(item.thumbURL, "", item.isSelected)
            if (isSelectingSegment && holder.adapterPosition != RecyclerView.NO_POSITION) {
                selectedRangeIndexes.add(holder.adapterPosition)
                if (selectedRangeIndexes.size == 2) {
                    isSelectingSegment = false
                    // Sorting lets the taps come in any order: taps at 7 and then 2 select items 2
                    // through 7 inclusive. Tapping one cell twice gives a one-item range.
                    selectedRangeIndexes.sort()
                    for (i in selectedRangeIndexes.first()..selectedRangeIndexes.last()) {
                        items[i].isSelected = true
                    }
                    // A full refresh is needed because cells other than the tapped one changed; it
                    // also triggers the observer's count report.
                    notifyDataSetChanged()
                }
            }
            updateQuickSelectBar()
        }
    }

    private fun updateQuickSelectBar() {
        selectionListener?.updateQuickSelectBar(items.count { it.isSelected }, items.size)
    }

    fun removeSuccessfulMediaIDs(ids: ArrayList<String>) {
        // Items whose id is in ids are dropped; ids not in the list are ignored.
        items.removeAll { ids.contains(it.id) }
        notifyDataSetChanged()
    }

    fun selectAll() {
        items.forEach { it.isSelected = true }
        notifyDataSetChanged()
    }

    fun deselectAll() {
        items.forEach { it.isSelected = false }
        notifyDataSetChanged()
    }

    fun invertSelection() {
        items.forEach { it.isSelected = !it.isSelected }
        notifyDataSetChanged()
    }

    fun selectSegment() {
        isSelectingSegment = true
        selectedRangeIndexes.clear()
    }

    // Drops every item that is not selected.
    fun cropSelection() {
        items.removeAll { !it.isSelected }
        notifyDataSetChanged()
    }
}
