/*
 * Presents an in-app help manual. A WebView shows an HTML page from the assets, and a right-hand
 * drawer lists a two-level index read from a semicolon-separated file. Action-bar items search the
 * page, change its font size, toggle the index and print a PDF copy. onCreate resolves the
 * localized or default asset paths, builds the index adapter and loads the page, optionally
 * jumping to a "helpAnchorId" extra; index clicks later reload the page at baseUrl plus an anchor.
 * The font size step is kept across visits in the activity's preferences, and printing copies the
 * PDF asset to the cache directory on a worker thread before handing it to the print framework on
 * the UI thread.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ActionProvider
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.geo.FileUtils
import app.geo.LocalizedAssets
import app.geo.Logger
import res.AnimRes
import res.DialogLayoutIds
import res.FontSizeViewIds
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.text.DecimalFormat
import kotlin.concurrent.thread

/**
 * Shows the help pages from the assets, preferring localized files and
 * falling back to the default ones (e.g. index.csv) if no localized file exists.
 */
class HelpActivity : AppCompatActivity(), ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Static helpers that each forward to one private member of the given activity; the nested
     * font size provider and the search and find listeners reach activity state through them.
     */
    companion object {

        private fun getDefaultFontSize(activity: HelpActivity): Int {
            return activity.defaultFontSize
        }

        private fun getFontScale(activity: HelpActivity): Float {
            return activity.fontScale
        }

        private fun getWebView(activity: HelpActivity): WebView {
            return activity.webView
        }

        private fun getPdfAssetPath(act: HelpActivity): String {
            return act.findPdfAsset()
        }

        private fun launchPrintPdf(act: HelpActivity, file: File) {
            act.printPdf(file)
        }

        private fun getFontSizeStep(act: HelpActivity): Int {
            return act.fontSizeStep
        }

        private fun setFontSizeStep(act: HelpActivity, i: Int) {
            act.fontSizeStep = i
        }

        private fun setSearchQuery(act: HelpActivity, query: String) {
            act.searchQuery = query
        }

        /**
         * Receives WebView find progress, which can arrive several times for one search while
         * counting runs. Only when counting is finished and the total is zero does it show a toast
         * naming the last submitted searchQuery; every other report is just logged.
         */
        private fun showFindResult(
            act: HelpActivity,
            activeMatchOrdinal: Int,
            numberOfMatches: Int,
            isDoneCounting: Boolean
        ) {
            Logger.logDebug("activeMAtchOrdinal: $activeMatchOrdinal, numberOfMatches: $numberOfMatches, isDoneCounting: $isDoneCounting")
            if (numberOfMatches == 0 && isDoneCounting) {
                Toast.makeText(act, act.getString(StringRes.noResultsFor, act.searchQuery), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Root layout whose right-edge drawer holds the index; the back key, the home button and menu
     * item 1 all close or open it at Gravity.RIGHT.
     */
    private lateinit var drawerLayout: DrawerLayout

    private lateinit var webView: WebView

    /**
     * The index list inside the drawer; it receives its adapter, click listeners and expanded
     * groups in loadIndex.
     */
    private lateinit var indexList: ExpandableListView

    /**
     * Set only once the index file has been read completely; while it is null both click handlers
     * return false without navigating.
     */
    private var indexAdapter: IndexAdapter? = null

    /**
     * The WebView's own default font size as captured in onCreate, used as the 100% base for every
     * step.
     */
    private var defaultFontSize = 0

    /**
     * The size change per font size step, a quarter of the default font size
     */
    private var fontScale = 0f

    /**
     * The font size step to currently use.
     * 0 is the default font size, each step changes it by [fontScale]
     */
    private var fontSizeStep: Int = 0

    /**
     * Assigned in onCreateOptionsMenu; onPrepareOptionsMenu, onKeyDown and onOptionsItemSelected
     * read it, so they rely on the menu having been created first.
     */
    private lateinit var searchItem: MenuItem

    /**
     * Last submitted non-blank query, kept so the no-results toast can name it.
     */
    private var searchQuery: String = ""

    private var pdfFile: File? = null

    private var baseUrl: String? = null

    /**
     * Sets the WebView visible after every finished page load, including anchor jumps from the
     * index.
     */
    class PageFinishedClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Action view for menu item 2 that shows the current size as a percentage between decrease and
     * increase buttons. The step stays between -2 and 2: each button's guard stops at its bound,
     * and the button is disabled there.
     */
    private inner class FontSizeActionProvider(ctx: Context) : ActionProvider(ctx) {

        private val percentFormat = DecimalFormat("###%")

        private lateinit var incButton: ImageButton
        private lateinit var decButton: ImageButton
        private lateinit var fontSizeText: TextView

        override fun onCreateActionView(): View {
            // Inflates with the platform Theme wrapped around the activity, so the action view's
            // styling comes from that theme.
            val inflater = layoutInflater.cloneInContext(ContextThemeWrapper(this@HelpActivity, android.R.style.Theme))
            val v = inflater.inflate(DialogLayoutIds.fontSizeActionView, null)

            fontSizeText = v.findViewById(FontSizeViewIds.percentText)
            decButton = v.findViewById(FontSizeViewIds.decreaseButton)
            decButton.setOnClickListener { onDecClick(it) }

            incButton = v.findViewById(FontSizeViewIds.increaseButton)
            incButton.setOnClickListener { onIncClick(it) }

            // Applies the step restored in onCreate to the WebView; until this runs the page shows
            // at the WebView's default size.
            applyFontSize((getFontSizeStep(this@HelpActivity)))

            return v
        }

        /**
         * At step -2 the guard returns; from -1 the step becomes -2, so -2 is the lowest value
         * reachable.
         */
        private fun onDecClick(view: View) {
            if (getFontSizeStep(this@HelpActivity) < -1)
                return

            val step = getFontSizeStep(this@HelpActivity) - 1
            setFontSizeStep(this@HelpActivity, step)
            applyFontSize(step)
        }

        /**
         * Mirrors onDecClick: from 1 the step becomes 2, and at 2 the guard returns.
         */
        private fun onIncClick(view: View) {
            if (getFontSizeStep(this@HelpActivity) > 1)
                return

            val step = getFontSizeStep(this@HelpActivity) + 1
            setFontSizeStep(this@HelpActivity, step)
            applyFontSize(step)
        }

        private fun applyFontSize(step: Int) {
            // Size is default plus fontScale times step, truncated to Int. With a default of 16,
            // fontScale is 4, so step 2 gives 24 and step -2 gives 8.
            val newSize = (getDefaultFontSize(this@HelpActivity) + (getFontScale(this@HelpActivity) * step)).toInt()
            getWebView(this@HelpActivity).settings.defaultFontSize = newSize
            // Ratio to the unscaled default, formatted with "###%": 24 / 16 shows 150% and 8 / 16
            // shows 50%.
            val percent = newSize.toFloat() / getDefaultFontSize(this@HelpActivity)
            fontSizeText.text = percentFormat.format(percent)
            updateButtons()
        }

        private fun updateButtons() {
            // Disables each button at its bound, matching the guards in onDecClick and onIncClick.
            decButton.isEnabled = getFontSizeStep(this@HelpActivity) >= -1
            incButton.isEnabled = getFontSizeStep(this@HelpActivity) <= 1
        }
    }

    /**
     * An index group as an element of the expandable index list. Does also contain index items as "children".
     */
    class IndexGroup(val title: String, val href: String) {

        /**
         * Children in file order, filled by loadIndex with each non-zero-level line that follows
         * this group's line.
         */
        val items = ArrayList<IndexItem>()
    }

    /**
     * An index item is a child item of [IndexGroup].
     * It's parsed from a line of the index csv file.
     */
    class IndexItem(s: String) {
        val title: String
        val anchor: String
        val level: Int

        init {
            // Splits one line on ";" with trailing empty fields dropped. The line "Maps;maps;0"
            // gives title "Maps", anchor "maps" and level 0; loadIndex only tests whether the
            // level is 0.
            val a = Regex(";").split(s, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            title = a[0]
            anchor = a[1]
            // A third field that is missing or not an integer is logged and yields level 1, so
            // "Layers;layers" becomes a child item.
            level = try{
                a[2].toInt()
            } catch (e: Exception) {
                Logger.logException(e)
                1
            }
        }

        override fun toString(): String = "$title ($anchor)"
    }

    /**
     * Adapter over the parsed groups. Ids are plain positions reported as stable, and both row
     * kinds reuse a TextView through a ViewHolder kept in the view's tag.
     */
    private class IndexAdapter(private val inflater: LayoutInflater, private val groups: ArrayList<IndexGroup>) : BaseExpandableListAdapter() {
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return groups[groupPosition].items[childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

        override fun getChildTypeCount(): Int = 1

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // Reuses convertView with its tagged ViewHolder when one is given; otherwise inflates
            // a new row whose root must be a TextView.
            var v = convertView
            val holder: ViewHolder

            val item = groups[groupPosition].items[childPosition]

            if (v == null) {
                v = inflater.inflate(LayoutIds.helpIndexChild, parent, false)
                holder = ViewHolder(v as TextView)
                v.tag = holder
            } else {
                holder = v.tag as ViewHolder
            }

            holder.textView.text = item.title

            return v
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return groups[groupPosition].items.size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groups[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {

            var v = convertView
            val holder: ViewHolder

            if (v == null) {
                v = inflater.inflate(LayoutIds.helpIndexGroup, null)
                holder = ViewHolder(v as TextView)
                v.tag = holder
            } else {
                holder = v.tag as ViewHolder
            }

            val item = getGroup(groupPosition) as IndexGroup
            holder.textView.text = item.title

            return v
        }

        override fun hasStableIds(): Boolean = true

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

        /**
         * Holds the row's TextView so a recycled row needs no new lookup.
         */
        private class ViewHolder(val textView: TextView)
    }

    /**
     * Try to use a print pdf from assets for the current language - if exists - or go with the default one.
     */
    private fun findPdfAsset(): String {
        val assets = applicationContext.assets
        val withLang = LocalizedAssets.localizedFileName("help/help", ".pdf")

        // Falls back to the fixed default path whenever LocalizedAssets reports that the localized
        // name is absent.
        return if (!LocalizedAssets.assetExists(assets, withLang))
            "help/help.pdf"
        else withLang
    }

    /**
     * Try to use localized index.
     * If assets don't contain a file for the requested locale, the default value will be used.
     */
    private fun resolveIndexAsset(): String {
        val assets = applicationContext.assets
        val withLang = LocalizedAssets.localizedFileName("help/index", ".csv")

        return if (!LocalizedAssets.assetExists(assets, withLang))
            "help/index.csv"
        else withLang
    }

    /**
     * Try to use localized help.
     * If assets don't contain a file for the requested locale, the default value will be used.
     */
    private fun resolveHelpPagePath(): String {
        val assets = applicationContext.assets
        val withLang = LocalizedAssets.localizedFileName("help/help", ".html")

        return if (!LocalizedAssets.assetExists(assets, withLang))
            "help/help.html"
        else withLang
    }

    /**
     * Reads the index one line at a time. A level-0 line opens a new IndexGroup, and each later
     * line joins the latest group; lines before the first group are dropped because curr is still
     * null. An exception while reading is logged, and the list is then left without an adapter.
     */
    private fun loadIndex(`is`: InputStream) {
        var curr: IndexGroup? = null
        val groups = ArrayList<IndexGroup>()
        try {
            BufferedReader(InputStreamReader(`is`)).use { br ->
                var line = br.readLine()
                while (line != null) {
                    val i = IndexItem(line)
                    if (i.level == 0) {
                        curr = IndexGroup(i.title, i.anchor)
                        groups.add(curr!!)
                    } else {
                        curr?.items?.add(i)
                    }

                    line = br.readLine()
                }
            }

            val inflater = layoutInflater
            val adapter = IndexAdapter(inflater, groups)
            indexAdapter = adapter
            indexList.setAdapter(adapter)
            indexList.setOnChildClickListener(this)
            indexList.setOnGroupClickListener(this)

            // Expands every group, animated, so all items are visible when the drawer first opens.
            for (i in groups.indices) {
                indexList.expandGroup(i, true)
            }

        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    /**
     * Sends the cached PDF to the print framework under the help document title, requesting
     * monochrome A4 as the initial attributes.
     */
    private fun printPdf(pdfFile: File) {
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val attrBuilder = PrintAttributes.Builder()
        attrBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
        attrBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        val pa = attrBuilder.build()

        val printAdapter = object : PrintDocumentAdapter() {

            override fun onLayout(
                oldAttributes: PrintAttributes,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle
            ) {
                // A cancelled layout is reported as such before any document info is built.
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }

                val info = PrintDocumentInfo.Builder(getString(StringRes.helpDocumentTitle))
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build()

                // Reports the layout as changed on each call; no page count is set on the info.
                callback.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<PageRange>, destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal, callback: WriteResultCallback
            ) {

                // Copies the entire file into the destination descriptor and reports ALL_PAGES,
                // whatever ranges were requested.
                try {
                    val fis = FileInputStream(pdfFile)
                    val fos = FileOutputStream(destination.getFileDescriptor())
                    FileUtils.copyFileChannels(fis, fos)
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    Logger.logException(e)
                }

            }
        }
        printManager.print(getString(StringRes.helpDocumentTitle), printAdapter, pa)
    }

    /**
     * Copies the resolved PDF asset to "help.pdf" in the cache directory on a background thread,
     * then on the UI thread prints it or shows a file-not-found toast when the copy left no file.
     */
    private fun printHelpPdf() {
        thread {
            val assetPdf = getPdfAssetPath(this@HelpActivity)
            val targetFile = File(cacheDir, "help.pdf")
            val `is` = assets.open(assetPdf)
            FileUtils.copyStreamToFile(`is`, targetFile)
            runOnUiThread {
                if (targetFile.exists()) launchPrintPdf(
                    this@HelpActivity,
                    targetFile
                ) else Toast.makeText(
                    this@HelpActivity,
                    getString(StringRes.fileNotFound, targetFile.name),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Jumps to the child's anchor within the current help page and closes the drawer. It returns
     * false, leaving the click to the list, when the adapter, item or baseUrl is missing.
     */
    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        val adapter = indexAdapter ?: return false
        val item = adapter.getChild(groupPosition, childPosition) as IndexItem? ?: return false
        val baseUrl = this@HelpActivity.baseUrl ?: return false
        webView.loadUrl("$baseUrl#${item.anchor}")
        drawerLayout.closeDrawer(Gravity.RIGHT)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityHelp)
        webView = findViewById(ResourceIds.webview)
        webView.settings.builtInZoomControls = false
        webView.webViewClient = PageFinishedClient()

        // Captured before any step is applied, so it is the WebView's unscaled default.
        defaultFontSize = webView.settings.defaultFontSize

        // One step is a quarter of the default, so steps -2 to 2 span 50% to 150%.
        fontScale = defaultFontSize / 4f

        val prefs = getPreferences(Context.MODE_PRIVATE)
        // Restores the step saved by onPause; it reaches the WebView only when the font size
        // action view is created.
        fontSizeStep = prefs.getInt("ft.sz_n", 0)

        drawerLayout = findViewById<DrawerLayout>(ResourceIds.drawerLayout)!!
        drawerLayout.setScrimColor(Color.parseColor("#33000000"))
        indexList = findViewById<ExpandableListView>(ResourceIds.listIndex)!!

        val sah = supportActionBar
        if (sah != null) {
            sah.setDisplayHomeAsUpEnabled(true)
            sah.setDisplayShowHomeEnabled(true)
        }

        // Optional anchor from the caller, used to open the page already at that section.
        val helpAnchor = intent.extras?.getString("helpAnchorId")

        val assetIndex = resolveIndexAsset()
        var inputStream = assets.open(assetIndex)
        // loadIndex closes the stream through use. Index clicks arrive only after onCreate, by
        // which time baseUrl holds the page URL.
        loadIndex(inputStream)

        val assetHelpPage = resolveHelpPagePath()
        baseUrl = "file:///android_asset/$assetHelpPage"
        // The first load may carry the caller's anchor, but baseUrl does not, so each index click
        // appends its own anchor.
        val helpUrl = StringBuilder(assetHelpPage)
        if (helpAnchor != null) {
            helpUrl.append("#$helpAnchor")
        }
        webView.loadUrl("file:///android_asset/$helpUrl")

        // Reports from findAllAsync, started by the search listener, arrive here.
        webView.setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
            showFindResult(
                this,
                activeMatchOrdinal,
                numberOfMatches,
                isDoneCounting
            )
        }
    }

    /**
     * Builds the action bar: search (id 3), font size (2), index toggle (1), print (4) and open in
     * browser (6). onOptionsItemSelected dispatches on these same ids.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val searchItem = menu.add(Menu.NONE, 3, Menu.NONE, StringRes.search)
            .setIcon(DrawableResIds.icSearch)
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        val context = supportActionBar!!.themedContext
        val searchView = SearchView(context)
        searchView.isIconifiedByDefault = false
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Blank queries return false and are not searched. Other queries are stored for
                // the no-results toast and highlighted with findAllAsync.
                if (query.isBlank()) return false
                setSearchQuery(this@HelpActivity, query)
                getWebView(this@HelpActivity).findAllAsync(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        searchItem.actionView = searchView
        this.searchItem = searchItem

        // Expanding refreshes the menu so onPrepareOptionsMenu hides the font size item, then
        // focuses the field and toggles the soft keyboard. Collapsing clears the highlights and
        // refreshes the menu again so the item returns.
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                invalidateOptionsMenu()
                item.actionView?.requestFocus()

                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
                    0,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )

                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                getWebView(this@HelpActivity).clearMatches()
                invalidateOptionsMenu()
                return true
            }
        })

        val fontSizeItem = menu.add(0, 2, 0, "Fonts")
        // The provider keeps no step of its own; it reads and writes fontSizeStep on the activity.
        val provider = FontSizeActionProvider(this)
        MenuItemCompat.setActionProvider(fontSizeItem, provider)
        fontSizeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(0, 1, 0, StringRes.helpIndex).setIcon(DrawableResIds.icIndex)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 4, 0, StringRes.print).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 6, 0, StringRes.openInBrowser).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Works like onChildClick but jumps to the group's href, taken from its level-0 line.
     */
    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        val adapter = indexAdapter ?: return false
        val item = adapter.getGroup(groupPosition) as IndexGroup? ?: return false
        val baseUrl = this@HelpActivity.baseUrl ?: return false
        webView.loadUrl("$baseUrl#${item.href}")
        drawerLayout.closeDrawer(Gravity.RIGHT)
        return true
    }

    /**
     * Back first closes the drawer, then collapses an open search, and only then finishes with the
     * custom transition; in every case the key is consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT)
            } else if (searchItem.isActionViewExpanded) {
                searchItem.collapseActionView()
            } else {
                finish()
                overridePendingTransition(AnimRes.enter, AnimRes.exit)
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            3 -> {
                searchItem.expandActionView()
                searchItem.actionView?.requestFocus()
                return true
            }
            // Up follows the same order as the back key but finishes without the custom
            // transition.
            android.R.id.home -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                } else if (searchItem.isActionViewExpanded) {
                    searchItem.collapseActionView()
                } else
                    finish()
                return true
            }

            // Toggles the index drawer.
            1 -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT)
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT)
                }
                return true
            }

            4 -> {
                printHelpPdf()
                return true
            }

            6 -> {
                val pdfFile = this.pdfFile
                if (pdfFile != null) {
                    val intentUri = Uri.fromFile(pdfFile)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.setDataAndType(intentUri, "text/html")
                    startActivity(intent)
                }
                return true
            }
        }

        // Ids not handled above return false.
        return false
    }

    /**
     * Saves the step under "ft.sz_n", the key onCreate reads, so the chosen size comes back on the
     * next visit.
     */
    override fun onPause() {
        super.onPause()
        val prefs = getPreferences(Context.MODE_PRIVATE)
        prefs.edit().putInt("ft.sz_n", fontSizeStep).apply()
    }

    /**
     * Hides the font size item while search is expanded; the invalidateOptionsMenu calls in the
     * expand and collapse listeners trigger this.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val fontSizeItem = menu.findItem(2)
        fontSizeItem.isVisible = !searchItem.isActionViewExpanded
        return true
    }
}
