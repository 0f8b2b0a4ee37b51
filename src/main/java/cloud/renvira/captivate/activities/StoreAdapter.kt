/*
 * Lists billing SkuDetails one row each, showing the title, description and price strings as the
 * billing library supplies them, and hands the tapped product to the listener.
 */
package cloud.renvira.captivate.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.R
import com.android.billingclient.api.SkuDetails

/**
 * One row per store product; a tap hands the product to the listener.
 */
class StoreAdapter : RecyclerView.Adapter<StoreAdapter.ProductRow>() {

    interface Listener {
        fun didTapRow(product: SkuDetails)
    }

    /**
     * Assigning a new list does not refresh the rows; the adapter must be notified separately.
     */
    var products: ArrayList<SkuDetails> = arrayListOf()
    var listener: Listener? = null

    class ProductRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun populate(product: SkuDetails) {
            itemView.findViewById<TextView>(R.id.productTitle).text = product.title
            itemView.findViewById<TextView>(R.id.productDescription).text = product.description
            itemView.findViewById<TextView>(R.id.productPrice).text = product.price
        }
    }

    override fun getItemCount(): Int = products.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductRow =
        ProductRow(LayoutInflater.from(parent.context).inflate(R.layout.store_row, parent, false))

    override fun onBindViewHolder(holder: ProductRow, position: Int) {
        val product = products[position]
        holder.populate(product)
        // The click captures the product bound to this row, so a recycled row reports its newest
        // product; with no listener a tap does nothing.
        holder.itemView.setOnClickListener { listener?.didTapRow(product) }
    }
}
