/*
 * Runs a two-page wizard for a custom tile layer: the first page edits the tile source and the
 * second edits the cache settings. Both pages share one EditorViewModel with this fragment. An
 * overflow menu item offers layer suggestions. Its path is showSuggestions, then either the list
 * cached in the view model or downloadSuggestions. The download shows a progress dialog, makes an
 * async request and hands the JSON reply to parseSuggestions. That method fills the list, which
 * showLayerChoice stores in the view model and shows as a list of names.
 */
package app.mapcache.ui

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import app.bulkdownload.LayerDatabase
import app.dialog2.AlertDialogFragment
import app.dialog2.ListChoiceDialogFragment
import app.geo.DialogHelper
import app.geo.JsonHelper
import app.geo.Logger
import app.geo.NetworkUtils

import com.miberen.mapapp.SignInListener
import com.miberen.mapapp.MapWebApi
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ui.ProgressDialogFragment

import org.json.JSONException
import org.json.JSONObject

import res.CommonStrings

/**
 * The outer fragment handling the state of the [EditorViewModel] and the hosted [ViewPager] instance for the different
 * fragments to enter a layer's config values.
 */
class LayerSelectFragment : WizardFragment<LayerSelectFragment.LayerPagerAdapter>() {

    /**
     * The adapter implementation.
     */
    class LayerPagerAdapter(fragment: Fragment) : WizardPagerAdapter(fragment) {
        /**
         * Position 0 builds the tile source page and any other position builds the cache settings
         * page; each new page is passed to registerPage under its position before it is returned.
         */
        override fun createFragment(position: Int): Fragment {
            val f = if (position == 0) {
                CustomTileSourceFragment()
            } else {
                CacheSettingsFragment()
            }
            registerPage(position, f)
            return f
        }

        /**
         * Two pages, so the pager only ever asks for positions 0 and 1.
         */
        override fun getItemCount(): Int = 2
    }

    /**
     * activityViewModels gives this fragment and the pages of the same activity the same
     * EditorViewModel instance, so values entered on one page stay in place when the pager
     * switches pages.
     */
    private val viewModel by activityViewModels<EditorViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // SHOW_AS_ACTION_NEVER keeps the suggestions entry in the overflow menu instead of the
        // action bar.
        menu.add(0, MENU_ID_SUGGESTIONS, 0, StringRes.suggestions).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            MENU_ID_SUGGESTIONS -> {
                showSuggestions()
                true
            }
            MENU_ID_DEBUG_STATE -> {
                val dlg = AlertDialogFragment()
                val args = Bundle()
                // The dialog shows the view model's multi-line summary built by its toString.
                args.putString("msg", viewModel.toString())
                dlg.arguments = args
                DialogHelper.showInParent(this@LayerSelectFragment, dlg)
                true
            }
            MENU_ID_DEBUG_BASE_URL -> {
                viewModel.baseUrl = "Test, 123"
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // findItem returns null when the item is absent; the suggestions entry is shown only on
        // the first page (currentItem 0), where the tile source is entered.
        val suggestionMenuItem: MenuItem? = menu.findItem(MENU_ID_SUGGESTIONS)
        suggestionMenuItem?.isVisible = viewpager.currentItem == 0
    }

    /**
     * Check the viewmodels saved value and either start downloading if needed or directly show
     * the suggestions.
     */
    private fun showSuggestions() {
        // A list stored by an earlier call is shown again without a download, even when it is
        // empty.
        viewModel.layerList?.let {
            showLayerChoice(it)
            return
        }
        downloadSuggestions()
    }

    /**
     * Check if the progress-dialog is still shown and try to close it.
     */
    private fun dismissProgress() {
        val fm = childFragmentManager
        // The dialog is looked up by TAG_PROGRESS; when it is already gone, nothing happens.
        // commitAllowingStateLoss lets the removal run even when the reply arrives after the
        // fragment's state was saved.
        val pgrFrag = fm.findFragmentByTag(TAG_PROGRESS)
        if (pgrFrag != null) {
            fm.beginTransaction().remove(pgrFrag).commitAllowingStateLoss()
        }
    }

    /**
     * Start downloading the suggestions from the APIs.
     */
    private fun downloadSuggestions() {
        // A detached fragment has no context, so the request is skipped.
        val ctx = context ?: return

        if (!NetworkUtils.isOnline(ctx)) {
            Toast.makeText(ctx, CommonStrings.no_network, Toast.LENGTH_LONG).show()
            return
        }

        val progressDialog = ProgressDialogFragment()
        val args = Bundle()
        args.putBoolean("prg_ind", true)
        args.putString("msg", getString(CommonStrings.loading))
        progressDialog.arguments = args
        // The progress dialog is added under TAG_PROGRESS so that dismissProgress can find it
        // later.
        DialogHelper.showOrAddDialog(childFragmentManager, progressDialog, true, TAG_PROGRESS)
        // On success the reply goes to parseSuggestions with the captured context; on error the
        // progress dialog is closed and the error message is shown.
        MapWebApi.requestUrlAsync(ctx, MapWebApi.getPrimaryUrl(ctx), { reply -> parseSuggestions(ctx, reply) }, object : SignInListener {
            override fun onError(code: SignInListener.SignInError, errorMsg: String?) {
                dismissProgress()
                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Parse the [OnlineLayerFragment.LayerInfo] suggestions from the [reply]
     */
    private fun parseSuggestions(ctx: Context, reply: JSONObject) {
        // The progress dialog is closed first, so it also closes when parsing fails.
        dismissProgress()

        val layerList = ArrayList<OnlineLayerFragment.LayerInfo>()
        try {
            // A missing "result" array or a bad entry throws JSONException. The catch then drops
            // the whole list and stores nothing, so the next menu selection downloads again.
            // Optional keys fall back to defaults, for example a missing "minz" gives minZoom 0.
            val resultArr = reply.getJSONArray("result")
            for (i in 0 until resultArr.length()) {
                val jResult = resultArr.getJSONObject(i)
                val item = OnlineLayerFragment.LayerInfo()

                item.name = jResult.getString("name")
                item.baseUrl = jResult.getString("baseUrl")
                item.urlSuffix = if (jResult.has("urlSuffix")) jResult.getString("urlSuffix") else ""
                item.cachingAllowed = jResult.getBoolean("cachingAllowed")
                item.minZoom = if (jResult.has("minz")) jResult.getInt("minz") else 0
                item.maxZoom = JsonHelper.getFirstInt(jResult, "maxz", "maxZoomLevel")
                item.imgExt = jResult.getString("imgExt")
                item.termsHref = if (jResult.has("termsOfUseHref")) jResult.getString("termsOfUseHref") else null
                item.setUrlScheme(jResult.getString("urlScheme"))

                layerList.add(item)
            }

            showLayerChoice(layerList)
        } catch (e: JSONException) {
            Logger.logException(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Save the [layerList] and show a [ListChoiceDialogFragment] with the names.
     */
    private fun showLayerChoice(layerList: ArrayList<OnlineLayerFragment.LayerInfo>) {
        // The list is stored before the dialog opens, so later selections reuse it.
        viewModel.layerList = layerList

        val listChoiceDialog = ListChoiceDialogFragment()
        val args = Bundle()
        args.putInt("action", ACTION_LAYER_ID)
        val labels = ArrayList<String>()
        // An entry whose name is null adds no label.
        layerList.forEach { info ->
            info.name?.let {
                labels.add(it)
            }
        }
        // The dialog receives ACTION_LAYER_ID under "action" and the names under "slct.arr".
        args.putStringArray("slct.arr", labels.toTypedArray())
        listChoiceDialog.arguments = args
        DialogHelper.showInParent(this@LayerSelectFragment, listChoiceDialog)
    }

    /**
     * No layer config for this wizard.
     */
    override fun getWizardConfig(): LayerDatabase.LayerInfo? {
        return null
    }

    /**
     * Create the [LayerPagerAdapter]
     */
    override fun createAdapter(host: Fragment): LayerPagerAdapter {
        return LayerPagerAdapter(host)
    }

    companion object {
        private const val MENU_ID_SUGGESTIONS = 1
        private const val MENU_ID_DEBUG_BASE_URL = 3
        private const val MENU_ID_DEBUG_STATE = 4
        private const val ACTION_LAYER_ID = 1
        private const val TAG_PROGRESS = "pgrFrag"
    }
}
