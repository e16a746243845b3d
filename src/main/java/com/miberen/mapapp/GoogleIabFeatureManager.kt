package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper
import app.geo.Logger
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * Abstract helper class to handle the IAB features.
 */
abstract class GoogleIabFeatureManager protected constructor(app: Application, private val googlePBKey: String, iconRes: Int, titleRes: Int, tipsRes: Int, private val skuToFeatures: HashMap<ProductSku, Int>, private val proVersionEnablingProducts: List<ProductSku>) : ToolItemBase(iconRes, titleRes, tipsRes), BillingRepository.PurchaseCallback {
    /**
     * hold the initialization result of the billing repository
     */
    private var initResult: MapOverlay.OverlayResult? = null

    private var iabRepository: BillingRepository? = null

    private var initListener: MapOverlay.ResultCallback? = null

    /**
     * Stores the ORed feature flags of the purchased products.
     */
    private var purchasedFlags: Int = 0

    private val appContext: Context = app.applicationContext

    private var proStatus: MapOverlay.OverlayTier = MapOverlay.OverlayTier.Pending

    private val skuByFlag = SparseArray<String>()

    /**
     * Builds a flag-to-SKU index; a flag bit set on several products keeps the SKU iterated last,
     * in HashMap order.
     */
    init {
        for ((key, value) in skuToFeatures) {
            val sku = key.sku
            for (flag in allFlags) {
                if (hasFlag(value, flag)) {
                    skuByFlag.put(flag, sku)
                }
            }
        }
    }

    /**
     * Default flag for the given SKU, `-1` here.
     */
    open fun getDefaultSkuFlag(sku: String): Int {
        return -1
    }

    /**
     * Returns the flags of the first product whose sku matches, or 0 for an unknown SKU so ORing
     * it adds nothing.
     */
    private fun flagForSku(sku: String): Int {
        return skuToFeatures.firstNotNullOfOrNull {
            if (it.key.sku == sku) it.value else null
        } ?: 0
    }

    /**
     * Synchronized so it pairs with the lock in initialize; the listener is stored before the
     * repository is requested, since its init result comes back through onRepoInitFinished.
     */
    @Synchronized
    private fun initRepository(app: Application, googlePBKey: String, listener: MapOverlay.ResultCallback?) {
        this.initListener = listener
        iabRepository = BillingRepository.getInstance(app, googlePBKey, this)
    }

    override fun onBillingSetupResult(initResult: MapOverlay.OverlayResult) {
        Logger.logMessage("GoogleIABfm#iabRepoInitFinished $initResult")

        // Owned SKUs are ORed into the existing flags; flags are only ever added here, never
        // cleared.
        val skus = iabRepository?.getOwnedSkus()
        if (!skus.isNullOrEmpty()) {
            for (sku in skus) {
                purchasedFlags = purchasedFlags or flagForSku(sku)
            }
        }
        this.initResult = initResult
        // Must follow the initResult assignment: isLicensed reads initResult to choose between
        // purchased flags and LicenseChecker.
        proStatus = if (isLicensed(appContext)) MapOverlay.OverlayTier.Pro else MapOverlay.OverlayTier.Free

        // Only consumable, non-recurring products count when picking the owned SKU passed to
        // setTitle; it is null when none is owned.
        val productsSkuList = proVersionEnablingProducts.filter { it.isConsumable && !it.isRecurring }
        val hasPro = productsSkuList.firstNotNullOfOrNull {
            if (!skus.isNullOrEmpty() && skus.contains(it.sku)) it.sku else null
        }

        title = hasPro

        initListener?.onResult(initResult)
    }

    override fun onPurchasesUpdated(purchases: Set<Purchase?>) {
        Logger.logMessage("GoogleIABfm#newPurchase ${purchases.size}")
        // Keeps the previous flags so items can compare old and new values in onFlagsChanged.
        val oPurchasedFlags = purchasedFlags
        for (p in purchases) {
            for (sku in p!!.products) {
                purchasedFlags = purchasedFlags or flagForSku(sku)
            }
        }
        proStatus = if (isLicensed(appContext)) MapOverlay.OverlayTier.Pro else MapOverlay.OverlayTier.Free

        items.forEach { it.onFlagsChanged(oPurchasedFlags, purchasedFlags) }
    }

    /**
     * Initialize this map overlay.
     *
     * @param application
     * @param listener Listener to report the initialization result - may be null.
     */
    override fun initialize(application: Application, listener: MapOverlay.ResultCallback) {
        // Read before taking the lock, so a result set concurrently may be missed and the
        // repository requested again.
        val initResult = this.initResult

        synchronized(this) {
            // Once initialized, the cached result is replayed to the new listener without
            // contacting the repository.
            if (iabRepository != null && initResult != null) {
                listener.onResult(initResult)
            } else {
                initRepository(application, googlePBKey, listener)
            }
        }

    }

    /**
     * Check if the (given) feature(s) are enabled.
     *
     * @param ctx The context used to get the needed resources.
     * @param flag The flag(s) to use.
     * @return `true` if the (ORed) feature(s) set through the flag is/are enabled. `False` otherwise.
     */
    override fun isEnabled(ctx: Context, flag: Int): Boolean {
        // A feature counts as enabled when the base class enables it or any purchased product
        // carries all requested bits.
        return super.isEnabled(ctx, flag) || hasFlag(purchasedFlags, flag)
    }

    /**
     * Check if the google play billing service is available or not.
     *
     * @param ctx Context
     * @return `true` if the google play billing service is present. `False` otherwise.
     */
    override fun isPro(ctx: Context): Boolean {
        // Only tests whether a service answering the Play billing bind intent is installed;
        // ownership is not checked.
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        intent.setPackage("com.android.vending")

        val resolveInfo = ctx.packageManager.queryIntentServices(intent, 0)
        return resolveInfo.isNotEmpty()
    }

    override fun isLicensed(ctx: Context): Boolean {
        val initResult = this.initResult
        // Purchase flags decide when billing initialized without ERROR; otherwise, including
        // before init, LicenseChecker is used.
        return if (initResult != null && initResult.state != MapOverlay.OverlayResult.ResultStatus.ERROR) {
            isEnabled(ctx, 256)
        } else LicenseChecker.get(ctx).check()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Connections are ended on resume, not on pause.
        iabRepository?.endConnections()
    }

    override fun performAction(act: FragmentActivity, flag: Int) {
        performDefaultAction(act)
    }

    /**
     * Default action is to show the shop dialog.
     *
     * @param act The Activity used to show the dialog
     */
    override fun performDefaultAction(act: FragmentActivity) {
        val shopDialog = ShopDialogFragment()
        shopDialog.arguments = Bundle().apply { putBoolean("no_title", true) }
        DialogHelper.showDialogIfAlive(act, shopDialog)
    }

    fun launchPurchaseFlow(ctx: FragmentActivity, productDetails: ProductDetails) {
        iabRepository?.launchPurchaseFlow(ctx, productDetails)
    }

    fun queryProductDetails(listener: com.miberen.mapapp.ResultCallback) {
        if (iabRepository != null) {
            iabRepository?.queryProductDetails(proVersionEnablingProducts, listener)
        } else {
            // Fails at once when initialize has not yet created the repository.
            listener.onFailure("iab repository is null")
        }
    }

    companion object {
        /**
         * List of all feature flags handled by this feature manager.
         */
        private val allFlags = listOf(2, 4, 64, 1024, 1, 16, 32, 8, 256, 128, 512)
    }
}
