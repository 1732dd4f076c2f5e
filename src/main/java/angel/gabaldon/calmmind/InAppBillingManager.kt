/*
 * Wraps a Google Play BillingClient to sell a single one-time product with id "pro". Construction
 * starts the connection, and once setup reports OK the product details are fetched into
 * proDetails. purchasePro can open Play's purchase sheet only after that fetch has stored them.
 * Play returns the outcome through onPurchasesUpdated, which acknowledges new purchases and hands
 * each purchased one to the PurchaseListener.
 */
package angel.gabaldon.calmmind

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

class InAppBillingManager(
    private val activity: Activity, private val listener: PurchaseListener
) : PurchasesUpdatedListener {

    interface PurchaseListener {
        fun onPurchaseCompleted(purchase: Purchase)
    }

    /**
     * setListener(this) routes every purchase result from this client to onPurchasesUpdated below.
     */
    private val billingClient = BillingClient.newBuilder(activity).setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    // Stays null while billing is unavailable or Google Play doesn't know the product.
    private var proDetails: ProductDetails? = null

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProDetails()
                }
            }

            // A disconnect is ignored: nothing reconnects and proDetails keeps its current value.
            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun queryProDetails() {
        val product = QueryProductDetailsParams.Product.newBuilder().setProductId("pro")
            .setProductType(BillingClient.ProductType.INAPP).build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()

        // The response code is not checked; proDetails becomes the first product in the list, or
        // null when the list is empty.
        billingClient.queryProductDetailsAsync(params) { _, productDetailsList ->
            proDetails = productDetailsList.firstOrNull()
        }
    }

    fun purchasePro() {
        // A call made before the details arrive returns without opening any purchase flow.
        val details = proDetails ?: return
        val productParams =
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()

        billingClient.launchBillingFlow(
            activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
        )
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Any result other than OK, such as a cancellation, returns without reaching the listener.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return

        // Pending purchases unlock nothing until Google Play reports them as purchased.
        purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                // Only purchases not yet acknowledged are acknowledged, and the empty callback
                // ignores the outcome.
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) {}
            }
            // The listener is called for every purchased item in the batch, including ones that
            // were already acknowledged.
            listener.onPurchaseCompleted(purchase)
        }
    }
}
