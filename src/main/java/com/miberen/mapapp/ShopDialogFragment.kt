/*
 * Builds an alert dialog whose list starts empty and is filled when the billing overlay answers
 * the product query; the chosen row's product details go to the overlay's purchase flow. The
 * products list and the adapter gain entries in the same order, so a row index picks the matching
 * product.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.ProductDetails

/** The shop: lists the products of the billing overlay with their prices; a tap starts the store's purchase flow. */
class ShopDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val overlay = MapAppSpecificsProvider.getSpecifics(act).getOverlay(act.application) as GoogleIabFeatureManager
        val products = ArrayList<ProductDetails>()
        val adapter = ArrayAdapter<String>(act, android.R.layout.simple_list_item_1)
        val builder = AlertDialog.Builder(act)
            .setAdapter(adapter) { _, which -> overlay.launchPurchaseFlow(act, products[which]) }
            .setNegativeButton(android.R.string.cancel, null)
        // The title is shown unless the no_title argument is true.
        if (arguments?.getBoolean("no_title") != true) builder.setTitle(R.string.shop)
        overlay.queryProductDetails(object : ResultCallback {
            override fun onFailure(msg: String) {
                act.runOnUiThread {
                    Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
                    // On a failed query the message is toasted and the dialog closed; allowing
                    // state loss lets the dismissal go through even after the state was saved.
                    dismissAllowingStateLoss()
                }
            }

            override fun onItemsLoaded(charts: List<*>) {
                act.runOnUiThread {
                    for (item in charts) {
                        val details = (item as ProductPurchase).productDetails
                        products.add(details)
                        // Uses the one-time price, else the first phase of the first subscription
                        // offer; with neither, the row shows the name alone.
                        val price = details.oneTimePurchaseOfferDetails?.formattedPrice
                            ?: details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
                        adapter.add(if (price != null) "${details.name} ($price)" else details.name)
                    }
                }
            }
        })
        return builder.create()
    }
}
