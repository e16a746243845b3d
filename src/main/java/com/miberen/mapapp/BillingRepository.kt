package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.miberen.mapapp.MapOverlay.OverlayResult as BillingSetupResult
import util.ExceptionMessages
import app.geo.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Class IABRepository handles the setup, queries billing related stuff and stores the purchased skus.
 *
 * @constructor
 * Creates a IAB repository.
 * @param application Application Context.
 * @param publicKey The public key.
 * @param callback Callback on success or error.
 */
class BillingRepository private constructor(
    private val application: Application,
    private val publicKey: String,
    private val callback: PurchaseCallback
) : PurchasesUpdatedListener, BillingClientStateListener {
    private val purchaseStore = PurchaseStore.getInstance(application.applicationContext)
    private val ownedSkus = HashSet<String>()
    private val purchasesBySku = HashMap<String, Purchase?>()

    interface PurchaseCallback {
        fun onPurchasesUpdated(purchases: Set<Purchase?>)

        /**
         * Called with the result of the billing setup.
         *
         * @param result BillingSetupResult.
         */
        fun onBillingSetupResult(result: BillingSetupResult)
    }

    init {
        Logger.logMessage("IABRepository5#init")
    }

    /**
     * The builder registers this instance as the purchase listener, so it must exist before
     * connectToBillingService runs in the later init block.
     */
    private val billingClient = BillingClient.newBuilder(application.applicationContext)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    /**
     * This init block comes after billingClient in declaration order, so the client is built
     * before the first connection attempt.
     */
    init {
        connectToBillingService()
    }

    private fun connectToBillingService(): Boolean {
        Logger.logMessage("connectToPlayBillingService")
        // This avoids a second startConnection while the client is ready; it returns true only
        // when a connection was started.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    private var productDetailsById = HashMap<String, ProductDetails?>()

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                Logger.logMessage("onBillingSetupFinished successfully")
                queryPurchases(callback)
            }

            // When billing is unavailable, ownership falls back to the skus kept in PurchaseStore,
            // and setup still reports FALLBACK.
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                Logger.logMessage(billingResult.debugMessage)
                restoreOwnedSkus(); callback.onBillingSetupResult(
                    BillingSetupResult(
                        BillingSetupResult.ResultStatus.FALLBACK, "Billing unavailable"
                    )
                )
            }

            else -> {
                Logger.logMessage(billingResult.debugMessage)
                restoreOwnedSkus()
                callback.onBillingSetupResult(
                    BillingSetupResult(
                        BillingSetupResult.ResultStatus.FALLBACK,
                        application.getString(R.string.billing_setup_failed)
                    )
                )
            }
        }
    }

    /**
     * The connection is retried right away, once per disconnect callback.
     */
    override fun onBillingServiceDisconnected() {
        Logger.logMessage("onBillingServiceDisconnected")
        connectToBillingService()
    }

    /**
     * Closes the connection between this app and Play Billing Library.
     */
    fun endConnections() {
        billingClient.endConnection()
        Logger.logMessage("endDataSourceConnections")
    }

    /**
     * Returns the OWNED status sku set.
     *
     * @return Owned sku HashSet.
     */
    fun getOwnedSkus(): HashSet<String> {
        return ownedSkus
    }

    /**
     * Acknowledges the given purchases.
     *
     * @param list Purchases list.
     */
    private fun acknowledgePurchases(list: List<Purchase?>) {
        for (purchase in list) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase!!.purchaseToken)
                .build()
            // A response code of 0 is OK; any other result is only logged and is not retried.
            billingClient.acknowledgePurchase(params) { billingResult ->
                if (billingResult.responseCode != 0) {
                    Logger.logMessage(
                        "acknowledgePurchasesAsync response is " + billingResult.debugMessage
                    )
                }
            }
        }
    }

    /**
     * Mark all purchased products as purchased in the ownedSkus HashSet and add the purchase to the purchasesBySku HashMap.
     *
     * @param purchase Purchase item.
     */
    private fun recordPurchase(purchase: Purchase) {
        // A purchase can cover several products, so every product id is marked owned and mapped to
        // that same purchase.
        purchase.products.forEach { sku ->
            ownedSkus.add(sku)
            purchasesBySku[sku] = purchase
        }
    }

    /**
     * Records verified PURCHASED purchases as owned, keeps PENDING purchases by sku, stores the purchased skus and acknowledges the batch.
     *
     * @param newBatch Set of Purchase items.
     * @param callback PurchaseCallback if initial startup - otherwise null and the result is posted to the callback of the repository.
     */
    private fun processPurchases(
        newBatch: MutableSet<Purchase?>, callback: PurchaseCallback? = null
    ): Job = CoroutineScope(Job() + Dispatchers.IO).launch {
        Logger.logMessage("processPurchases called")
        Logger.logMessage("processPurchases newBatch content $newBatch")

        val purchasedSkus = mutableListOf<String>()

        // PURCHASED entries count only when the signature check passes. PENDING entries are kept
        // for createProductItem but are not owned. Other states are ignored.
        newBatch.forEach { purchase ->
            when (purchase!!.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    if (isValidPurchase(purchase)) {
                        recordPurchase(purchase)
                        purchase.products.forEach { sku ->
                            purchasedSkus.add(sku)
                        }
                    }
                }

                Purchase.PurchaseState.PENDING -> {
                    purchase.products.forEach { sku ->
                        purchasesBySku[sku] = purchase
                    }
                    // Handle pending purchases (e.g. confirm with user, notify user)
                    Logger.logMessage("Received a pending purchase of SKU: ${purchase.products}")
                }
            }
        }

        // Only verified PURCHASED skus from this batch are written, and pending ones are left out.
        purchaseStore.put(application.applicationContext, purchasedSkus)

        // The whole batch is acknowledged, including pending and unverified purchases.
        val ackList = mutableListOf<Purchase?>()
        ackList.addAll(newBatch)
        acknowledgePurchases(ackList)

        // A non-null callback marks the startup query, which ends setup with OK. Otherwise
        // listeners receive the changed batch.
        if (callback != null) {
            callback.onBillingSetupResult(BillingSetupResult(BillingSetupResult.ResultStatus.OK))
        } else {
            this@BillingRepository.callback.onPurchasesUpdated(newBatch)
        }
    }

    /**
     * Queries the purchases for both the inapp and subscription categories.
     */
    private fun queryPurchases(callback: PurchaseCallback? = null) {
        Logger.logMessage("queryPurchasesAsync called")
        val purchasesResult = HashSet<Purchase?>()

        // INAPP and SUBS are queried one after the other, so the results build up in one set
        // before processing.
        var params = QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()
        billingClient.queryPurchasesAsync(params) { billingResult: BillingResult?, purchases: List<Purchase?> ->
            if (billingResult!!.responseCode == BillingResponseCode.OK) {
                Logger.logMessage(
                    "queryPurchasesAsync INAPP results: ${purchases.size}"
                )
                purchasesResult.addAll(purchases)
            }
            params = QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
            billingClient.queryPurchasesAsync(params) { billingResult2: BillingResult, purchases2: List<Purchase?> ->
                if (billingResult2.responseCode == BillingResponseCode.OK) {
                    Logger.logMessage(
                        "queryPurchasesAsync SUBS results: ${purchases2.size}"
                    )
                    purchasesResult.addAll(purchases2)
                    processPurchases(purchasesResult, callback)
                }
            }
        }
    }

    /**
     * A null list on OK is ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase?>?) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                if (list != null) {
                    processPurchases(list.toMutableSet())
                }
            }

            BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToBillingService()
            }

            // If the item is already owned, purchases are queried again, so the local state
            // catches up with the store.
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.logMessage(billingResult.debugMessage)
                queryPurchases()
            }

            else -> Logger.logMessage(billingResult.debugMessage)
        }
    }

    /**
     * Restores the owned skus from the local storage.
     */
    private fun restoreOwnedSkus() {
        val storedSkus = purchaseStore.getOwnedSkus()
        // Stored skus are only added, so anything already owned stays owned.
        if (storedSkus.isNotEmpty()) {
            ownedSkus.addAll(storedSkus)
        }
    }

    /**
     * Verifies the purchase by its signature.
     *
     * @param purchase Purchase object to verify.
     * @return boolean
     */
    private fun isValidPurchase(purchase: Purchase?): Boolean {
        val jsonData = purchase!!.originalJson
        val signature = purchase.signature
        return SignatureVerifier.verifyPurchase(publicKey, jsonData, signature)
    }

    /**
     * Return ProductPurchase item from the ProductDetails and optionally a corresponding Purchase - null if nothing was purchased.
     *
     * @param productDetails ProductDetails
     * @return ProductPurchase
     */
    private fun createProductItem(productDetails: ProductDetails): ProductPurchase {
        // The purchase is null when nothing was purchased or pending for that product id.
        return ProductPurchase(productDetails, purchasesBySku[productDetails.productId])
    }

    /**
     * Returns the offerToken of the first subscription offer, null for other product types.
     *
     * @param productDetails ProductDetails
     * @return offerToken For this is needed for launching a purchase flow for subscriptions.
     */
    private fun getOfferToken(productDetails: ProductDetails): String? {
        if (productDetails.productType == ProductType.SUBS) {
            val offerTokens = productDetails.subscriptionOfferDetails
            // Only the first offer is used, and it is null when the product has no offers.
            return offerTokens?.firstOrNull()?.offerToken
        }
        return null
    }

    /**
     * Launch the purchase flow for the given ProductDetails object.
     *
     * @param activity Activity instance.
     * @param productDetails ProductDetails
     */
    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val builder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
        // An offer token is set only for subscriptions, since one-time products have none.
        getOfferToken(productDetails)?.let {
            builder.setOfferToken(it)
        }

        val productDetailsParamsList = listOf(builder.build())

        val billingFlowParams = BillingFlowParams
            .newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()

        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Query the ProductDetails for the given List<ProductSku>
     *
     * @param items List<ProductSku>
     * @param listener Data source callback listener.
     */
    fun queryProductDetails(items: List<ProductSku>, listener: ResultCallback) {
        // the parts that are not recurring
        val nonSubItems = items.filter { !it.isRecurring }
        // Recurring items are dropped before the split, so subscriptions are never queried here.
        val (consumables, inAppOneTimes) = nonSubItems.partition { it.isConsumable }
        // the larger group is queried first
        val (inApps, permanentPurchases) = if (inAppOneTimes.size > consumables.size) {
            Pair(inAppOneTimes, consumables)
        } else {
            Pair(consumables, inAppOneTimes)
        }
        val inAppList = inApps.map { ProductTextFormatter.format(it) }
        val oneTimeList = permanentPurchases.map { ProductTextFormatter.format(it) }

        try {
            val listParams = QueryProductDetailsParams.newBuilder()
                .setProductList(inAppList)
                .build()
            // The second list goes through the callback so it can be queried after the first one
            // answers.
            billingClient.queryProductDetailsAsync(listParams) { billingResult, ppd ->
                onInAppProductDetails(this, ArrayList(oneTimeList), listener, billingResult, ppd)
            }
        } catch (e: Exception) {
            listener.onFailure(ExceptionMessages.getErrorMessage(e))
            Logger.logException(e)
        }
    }

    /**
     * Handles the product details of the first query and queries the remaining products.
     *
     * @param repo BillingRepository
     * @param products1 permanentPurchases
     * @param listener ResultCallback
     * @param billingResult0 BillingResult
     * @param productDetails0 List<ProductDetails> of the first query
     */
    private fun onInAppProductDetails(
        repo: BillingRepository,
        products1: ArrayList<QueryProductDetailsParams.Product>,
        listener: ResultCallback,
        billingResult0: BillingResult,
        productDetails0: List<ProductDetails?>
    ) {
        if (billingResult0.responseCode == BillingResponseCode.OK) {
            val availProducts = mutableListOf<ProductPurchase>()
            productDetails0.forEach { productDetails ->
                val productId = productDetails!!.productId
                repo.productDetailsById[productId] = productDetails
                availProducts.add(repo.createProductItem(productDetails))
            }

            // With no second group, the listener gets the results of the first query only.
            if (products1.isEmpty()) {
                listener.onItemsLoaded(availProducts)
            } else {
                val listParams2 = QueryProductDetailsParams.newBuilder()
                    .setProductList(products1)
                    .build()
                repo.billingClient.queryProductDetailsAsync(listParams2) { billingResult1, ppd1 ->
                    onAvailableProductDetails(repo, availProducts, listener, billingResult1, ppd1)
                }
            }
        } else {
            listener.onFailure(billingResult0.debugMessage)
            Logger.logMessage(billingResult0.debugMessage)
        }
    }

    /**
     * Handles the product details of the second query and reports all available products.
     *
     * @param repo BillingRepository
     * @param availProducts products of the first query
     * @param listener ResultCallback
     * @param billingResult1 BillingResult
     * @param productDetails1 List<ProductDetails> of the second query
     */
    private fun onAvailableProductDetails(
        repo: BillingRepository,
        availProducts: MutableList<ProductPurchase>,
        listener: ResultCallback,
        billingResult1: BillingResult,
        productDetails1: List<ProductDetails?>
    ) {
        // If the second query fails, the listener is never called, neither onItemsLoaded nor
        // onFailure.
        if (billingResult1.responseCode == BillingResponseCode.OK) {
            productDetails1.forEach { productDetails ->
                val productId = productDetails!!.productId
                repo.productDetailsById[productId] = productDetails
                availProducts.add(repo.createProductItem(productDetails))
            }
            listener.onItemsLoaded(availProducts)
        }
    }

    companion object {
        @Volatile
        private var __instance: BillingRepository? = null

        val _instance: BillingRepository?
            get() {
                return __instance
            }

        /**
         * Setting this to null lets the next getInstance build a new repository.
         */
        fun setInstance(repository: BillingRepository?) {
            __instance = repository
        }

        fun getInstance(
            application: Application,
            pKey: String,
            callback: PurchaseCallback
        ): BillingRepository {
            // This is double-checked locking on the volatile field. Later calls return the
            // existing instance and ignore their arguments.
            return _instance ?: synchronized(this) {
                return _instance ?: kotlin.run {
                    val instance = BillingRepository(application, pKey, callback)
                    setInstance(instance)
                    instance
                }
            }
        }
    }
}
