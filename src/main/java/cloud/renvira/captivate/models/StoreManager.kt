/*
 * Wraps the Play Billing client for two one-time products, the pro and cloud upgrades, and reports
 * outcomes to an optional Listener. Construction starts a connection, a successful setup fetches
 * product details into products, and a dropped connection reconnects. buy launches the purchase
 * flow, whose result arrives in onPurchasesUpdated, while fetchHistory restores past purchases.
 * Both paths feed handlePurchase, which verifies each known SKU through CaptivateCloud before
 * setting the matching UserManager flag.
 */
package cloud.renvira.captivate.models

import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class StoreManager(var activity: AppCompatActivity) : PurchasesUpdatedListener,
    BillingClientStateListener {
    /**
     * Built with this instance as the purchases listener; it is not connected until connect runs
     * from init.
     */
    var billingService = BillingClient.newBuilder(activity)
        .setListener(this).build()

    val upgrade_pro = "upgrade_pro"
    val upgrade_cloud = "upgrade_cloud"
    var products = ArrayList<SkuDetails>()
    /**
     * Set by the owner after construction; while null, every product list, error and upgrade
     * message is dropped, and since init already connects, early callbacks may find it null.
     */
    var listener : Listener? = null

    init {
        connect()
    }

    fun connect() {
        billingService.startConnection(this)
    }

    fun fetchProducts() {
        println("FETCHING PRODUCTS")

        // Without a ready client the query cannot run, so the listener is told to retry and
        // nothing is fetched.
        if(!billingService.isReady) {
            this.listener?.onStoreManagerError("Please try again later.")
            return
        }

        val skuList = listOf(upgrade_pro, upgrade_cloud)
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            .build()
        // The response code is not checked; any non-null list replaces products wholesale and is
        // pushed to the listener, while a null list leaves the previous products in place.
        billingService.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(responseCode: Int, skus: MutableList<SkuDetails>?) {
                    println("FETCH RESPONSE: $responseCode | PRODUCTS: $skus")
                    skus?.let {
                        products = ArrayList(skus)
                        listener?.onStoreManagerUpdateProducts(products)
                    }
                }

            }
        )
    }

    override fun onBillingSetupFinished(resultCode: Int) {
       println("BILLING SETUP RESULT CODE: $resultCode")

        // Products are fetched only after a successful setup; on any other code this method does
        // nothing more.
        if(resultCode == BillingResponse.OK) {
            this.fetchProducts()
        }
    }

    /**
     * Reconnects straight away with no delay or retry limit, which leads back to
     * onBillingSetupFinished and a fresh product fetch.
     */
    override fun onBillingServiceDisconnected() {
        connect()
    }

    override fun onPurchasesUpdated(
        responseCode: Int,
        purchases: MutableList<Purchase>?
    ) {
        println("ON PURCHASE UPDATED: $responseCode | $purchases")
       // An already-owned item triggers a history query to restore it plus an error message; if
       // purchases is also non-null, the loop below handles them too.
       if(responseCode == BillingResponse.ITEM_ALREADY_OWNED) {
           fetchHistory()
           listener?.onStoreManagerError("Looks like you already bought this product. We'll restore your purchases.")
       }

        if ((responseCode == BillingResponse.OK || responseCode == BillingResponse.ITEM_ALREADY_OWNED) &&
            purchases != null
        ) {
            for (purchase in purchases) {
               handlePurchase(purchase)
            }
        }
        // Any other code (cancelled, unavailable) ends the purchase; the listener hides the progress.
        if (responseCode != BillingResponse.OK && responseCode != BillingResponse.ITEM_ALREADY_OWNED) {
            listener?.onStoreManagerError("The purchase was not completed.")
        }
    }


    /**
     * With no argument, consumes the default token string; the result is only printed, so callers
     * get no success or failure signal.
     */
    fun consumeProduct(token: String = "inapp:cloud.renvira.captivate:android.test.purchased") {
        println("CONSUMING PRODUCT: $token")
        billingService.consumeAsync(token, object : ConsumeResponseListener {
            override fun onConsumeResponse(responseCode: Int, purchaseToken: String?) {
                println("CONSUMED PRODUCT: $responseCode | $purchaseToken")
            }
        })
    }

    /**
     * Each purchase returned from history goes through handlePurchase, so restored purchases are
     * verified the same way as new ones.
     */
    fun fetchHistory() {
        if (billingService.isReady) {
            println("FETCHING BILLING HISTORY")
            billingService.queryPurchaseHistoryAsync(
                BillingClient.SkuType.INAPP,
                object : PurchaseHistoryResponseListener {
                    override fun onPurchaseHistoryResponse(
                        responseCode: Int,
                        purchasesList: MutableList<Purchase>?
                    ) {
                        println("BILLING HISTORY RESPONSE: $responseCode | $purchasesList")
                        // The response code is ignored: a failed query with a null list reports
                        // the same nothing-to-restore message as an empty history.
                        if (purchasesList.isNullOrEmpty()) {
                            listener?.onStoreManagerError(
                                "We couldn't find any purchase to restore."
                            )
                        } else {
                            for (purchase in purchasesList) {
                                handlePurchase(purchase)
                            }

                        }
                    }
                }
            )
        } else {
            listener?.onStoreManagerError("We couldn't fetch your purchase history at this moment.")
        }
    }

    /**
     * Delegates to CaptivateCloud with the purchase's SKU and token and passes its boolean result
     * through unchanged.
     */
    fun verifyPurchase(purchase: Purchase, completion: (Boolean) -> Unit) {
        CaptivateCloud.verifyPurchase(purchase.sku, purchase.purchaseToken) {
            completion(it)
        }
    }

    fun buy(product: SkuDetails) {
        if (billingService.isReady) {
            println("BUYING PRODUCT: ${product.title}")

            val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(product)
                .build()
            billingService.launchBillingFlow(activity, flowParams)
        } else {
            listener?.onStoreManagerError("Can't buy this product right now. Please try again")
        }
    }


    /**
     * Each SKU is checked separately, so a purchase matching neither upgrade_pro nor upgrade_cloud
     * is ignored with no message.
     */
    private fun handlePurchase(purchase: Purchase) {
        println("HANDLING PURCHASE: ${purchase.originalJson}")

        if (purchase.sku == upgrade_pro) {
            verifyPurchase(purchase) {
                // A failed verification clears isPro as well as reporting, so restoring a purchase
                // that does not verify revokes a flag set earlier.
                if(it) {
                    UserManager.isPro = true
                    listener?.onStoreManagerUpgrade("You've been upgraded to PRO.\nEnjoy Captivate!")
                } else {
                    UserManager.isPro = false
                    listener?.onStoreManagerError("Sorry. We couldn't verify your purchase.")
                }
            }
        }

        if (purchase.sku == upgrade_cloud) {
            verifyPurchase(purchase) {
                if(it) {
                    UserManager.hasCloud = true
                    listener?.onStoreManagerUpgrade("You've been upgraded to Cloud.\nEnjoy Captivate!")
                } else {
                    UserManager.hasCloud = false
                    listener?.onStoreManagerError("Sorry. We couldn't verify your purchase")
                }
            }
        }

    }


    /**
     * Receives results from this class; onStoreManagerUpgrade carries a ready-to-show message, and
     * onStoreManagerUpdateProducts the latest products list.
     */
    interface Listener {
        fun onStoreManagerError(message: String)
        fun onStoreManagerUpgrade(message: String)
        fun onStoreManagerUpdateProducts(products: ArrayList<SkuDetails>)
    }
}
