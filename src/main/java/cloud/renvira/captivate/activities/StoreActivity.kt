/*
 * Lists purchasable products in a refreshable list and runs purchases and restores through a
 * StoreManager. This activity is both the adapter's row listener and the manager's callback
 * target. onCreate wires both to it before any request is made. Taps and the restore button call
 * showProgress on mainLayout, and the manager callbacks hide it again. An upgrade callback
 * refetches the products and registers the current user with CaptivateCloud.
 */
package cloud.renvira.captivate.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.Captivate
import cloud.renvira.captivate.R
import cloud.renvira.captivate.extensions.hideProgress
import cloud.renvira.captivate.extensions.showProgress
import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.StoreManager
import cloud.renvira.captivate.models.UserManager
import com.android.billingclient.api.SkuDetails
import kotlinx.android.synthetic.main.activity_store.*

class StoreActivity : CaptivateActivity(), StoreAdapter.Listener, StoreManager.Listener {
    lateinit var store: StoreManager
    lateinit var adapter: StoreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)

        store = StoreManager(this)
        store.listener = this

        title = "Upgrade"
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = StoreAdapter()
        adapter.listener = this

        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        swipeLayout.setOnRefreshListener {
            fetch()
        }

        // The spinner stays on until onStoreManagerUpdateProducts clears it.
        swipeLayout.isRefreshing = true
        restoreButton.setOnClickListener {
            mainLayout.showProgress()
            store.fetchHistory()
        }
    }

    override fun didTapRow(product: SkuDetails) {
        // The cloud upgrade can only be bought after the PRO upgrade. The check returns before
        // showProgress, so no progress view is left showing.
        if (product.sku == "upgrade_cloud" && !UserManager.isPro) {
            showAlert("Oops", "You need to purchase the PRO Upgrade first.")
            return
        }

        mainLayout.showProgress()
        store.buy(product)
    }

    private fun fetch() {
        swipeLayout.isRefreshing = true
        store.fetchProducts()
    }

    override fun onStoreManagerUpdateProducts(products: ArrayList<SkuDetails>) {
        swipeLayout.isRefreshing = false
        mainLayout.hideProgress()
        adapter.products = products
        // Sorts ascending by price in micros, so a product at 990000 comes before one at 2990000.
        if (adapter.products.size > 1) {
            adapter.products.sortBy { it.priceAmountMicros }
        }
        adapter.notifyDataSetChanged()
    }

    override fun onStoreManagerError(message: String) {
        // UI changes are posted to the main thread, whichever thread the manager calls back on.
        runOnUiThread {
            mainLayout.hideProgress()
            showAlert("Oops", message)
        }
    }

    override fun onStoreManagerUpgrade(message: String) {
        runOnUiThread {
            mainLayout.hideProgress()
            // Refetching shows the products in their state after the upgrade. The registration
            // callback only logs.
            fetch()

            CaptivateCloud.register(UserManager.current!!) {
                println("UPDATED USER ON CAPTIVATE CLOUD")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The item ids 2 and 3 must match the cases in onOptionsItemSelected.
        menu?.add(Menu.NONE, 2, 0, "Restore purchases")
        menu?.add(Menu.NONE, 3, 0, "Help")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            2 -> store.fetchHistory()
            3 ->  {
                // The help URL comes from preferences and is an empty string when the key is
                // missing.
                val url = Captivate.prefs.getString("upgrades_url", "")
                openURL(url ?: "")
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
