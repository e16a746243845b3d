/*
 * Follows the app's first start and its startup checks under Robolectric. The tests cover the
 * licence accepted or declined, the storage chosen, startup warnings shown as an
 * AlertDialogFragment whose "action" argument tells them apart, the billing check that either
 * blocks the start or opens the map, a finished mapsforge download, and the theme setting. Each
 * test resets the view-model factory first and launches through MainMap.launch. State between
 * steps lives in the default shared preferences, which tests write beforehand to skip or force
 * parts of the chain.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.dialog2.AlertDialogFragment
import app.dialog2.CacheRootSelectionDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartChainTest {

    /**
     * Stored once per instance; JUnit builds a new instance for every test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun freshViewModelFactory() = MainMap.freshViewModelFactory()

    private fun launch() = MainMap.launch()

    private fun settle(act: FragmentActivity) = MainMap.settle(act)

    /** Clicks the licence screen's button with the given label. */
    private fun click(act: FragmentActivity, label: Int) {
        // findViewsWithText matches any view whose text contains the label, ignoring case, so
        // single() fails if the licence screen shows it twice or not at all.
        val found = arrayListOf<View>()
        act.supportFragmentManager.findFragmentByTag("lic")!!.requireView()
            .findViewsWithText(found, app.getString(label), View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    /**
     * Returns null when no AlertDialogFragment is attached; callers apply !!, so a missing dialog
     * fails the test there.
     */
    private fun dialog(act: FragmentActivity) =
        act.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().firstOrNull()

    /**
     * Registers 1,000,000 blocks for the root path, with 500,000 free and 500,000 available, so
     * space checks find room.
     */
    private fun roomOnDisk() = ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000)

    /**
     * Writes the same flag that accepting the licence stores, as the first test shows.
     */
    private fun accepted() = prefs.edit().putBoolean("lic.accepted", true).commit()

    @Test
    fun firstStartAcceptedStoresTheAcceptanceAndTheChosenStorage() {
        val act = launch()
        click(act, R.string.license_accept)
        // Runs the transactions the click queued, so the cache-root dialog is attached before it
        // is looked up.
        act.supportFragmentManager.executePendingTransactions()
        assertTrue(prefs.getBoolean("lic.accepted", false))
        assertTrue(act.supportFragmentManager.findFragmentByTag("dlg.cache_root") is CacheRootSelectionDialogFragment)
        // Settling lets the dialog's choice be stored; the root path and the from-list flag are
        // expected afterwards.
        settle(act)
        assertNotNull(prefs.getString("sdcard.cache.root", null))
        assertTrue(prefs.getBoolean("cache_selected_from_list", false))
    }

    /** The map that a first start opens (the licence accepted, the storage chosen) shows the tutorial over it. */
    @Test
    fun theFirstStartsMapOpensWithTheTutorial() {
        roomOnDisk()
        StoreApp.install(app)
        val act = launch()
        click(act, R.string.license_accept)
        settle(act)
        // The map is built from the intent the start chain queued on the application.
        val map = Robolectric.buildActivity(MainMapActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The tutorial arrives after setup returns, so the test idles until its fragment exists
        // and then until its view has a height.
        assertTrue(MainMap.idleUntil { map.supportFragmentManager.findFragmentByTag("tutorial") != null })
        val hints = map.supportFragmentManager.findFragmentByTag("tutorial")!!.requireView().findViewById<View>(ViewIds.x6)
        MainMap.idleUntil { hints.height > 0 }
        assertTrue(hints.isShown && hints.height > 0)
    }

    @Test
    fun firstStartDeclinedEnds() {
        val act = launch()
        click(act, R.string.license_decline)
        // Declining finishes the start activity and leaves the flag unwritten, read here with a
        // default of false.
        assertTrue(act.isFinishing)
        assertFalse(prefs.getBoolean("lic.accepted", false))
    }

    @Test
    fun startupChecksWarnOfAnUnwritableFolderAndOfLowSpace() {
        accepted()
        // A plain file; the root below is a folder inside it, which cannot be created.
        val notADir = File(app.filesDir, "gone").apply { writeText("") }
        prefs.edit().putString("sdcard.cache.root", File(notADir, "maps").path).commit()
        // With the licence accepted, the unusable root yields a dialog carrying action 2.
        assertEquals(2, dialog(launch())!!.requireArguments().getInt("action"))

        // The same test launches again with the root setting removed; the acceptance written above
        // still holds.
        prefs.edit().remove("sdcard.cache.root").commit()
        // Robolectric's file systems report no free space unless told otherwise
        assertEquals(1, dialog(launch())!!.requireArguments().getInt("action"))
    }

    @Test
    fun withoutTheStoresBillingServiceOnlyExitIsOffered() {
        accepted()
        roomOnDisk()
        // StoreApp.install is not called here, so the billing bind intent resolves to nothing.
        val args = dialog(launch())!!.requireArguments()
        assertEquals(5, args.getInt("action"))
        // Both flags are read with a default of true, so they pass only when the dialog arguments
        // store false.
        assertFalse(args.getBoolean("bt.neg.visible", true))
        assertFalse(args.getBoolean("dlg_cnc", true))
        // peek leaves the queue as it is; null means nothing was started past this dialog.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun withBillingAndNothingBoughtTheMainMapOpensAsTheFreeVersion() {
        accepted()
        roomOnDisk()
        StoreApp.install(app)
        val act = launch()
        // nextStartedActivity removes the intent from the queue, so it is kept in next to build
        // the map below.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainMapActivity::class.java.name, next.component!!.className)
        assertTrue(act.isFinishing)

        val map = Robolectric.buildActivity(MainMapActivity::class.java, next).setup().get()
        assertFalse(map.getSettings().isProVersion())
        // the drawer opens its screens; the purchase entry shows for the free version
        val list = map.getNavigationDrawer().requireView().findViewById<ListView>(R.id.navframe_listview)
        // Every adapter item is a NavigationItem; titles are compared with localised strings.
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as NavigationDrawerFragment.NavigationItem).title }
        assertTrue(titles.contains(app.getString(R.string.navdrwr_item_purchase)))
        val options = titles.indexOf(app.getString(R.string.settings))
        // The click passes id 0; the screen is expected to open from the position alone.
        list.performItemClick(list.adapter.getView(options, null, list), options, 0)
        assertEquals(com.miberen.mapapp.prefs.V11OptionsActivity::class.java.name,
            shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDownloadedMapsforgeMapOpensTheAddMapScreen() {
        // An empty file suffices, since only its path is sent and checked.
        val map = File(app.filesDir, "area.map").apply { writeText("") }
        // LocalBroadcastManager delivers on the main looper, hence the idle before the started
        // activity is read.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("ADOWNLOAD_COMPLETE")
            .putExtra(MapApplication.EXTRA_KEY_CONTENT_TYPE_ID, "mapsforge")
            .putExtra(MapApplication.EXTRA_KEY_URI_STR, "file://" + map.path))
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AddLocalRenderedMapActivity::class.java.name, next.component!!.className)
        // filesDir is absolute, so the path in the file URI and absolutePath name the same file.
        assertEquals(map.absolutePath, next.getStringExtra("fpath"))
        // Building the add-map activity from that intent checks that it starts without throwing.
        Robolectric.buildActivity(AddLocalRenderedMapActivity::class.java, next).setup()
    }

    /**
     * The sw600dp qualifier gives the device the smallest width of a large screen.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun largeScreensFollowTheThemeSetting() {
        // Only the preference is written and the looper idled; no activity is launched, so code
        // already running applies the night mode.
        prefs.edit().putString("app_theme", "night").commit()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun smallScreensStayLight() {
        // The same night setting on the default small screen, this time with a launch, must leave
        // the mode at no night.
        prefs.edit().putString("app_theme", "night").commit()
        launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
