/*
 * Drives whole screens in Robolectric: opening the about screen from the map drawer and its hidden
 * system info; when the rating prompt appears and how deferring it sticks; the shop, with no
 * billing service to answer; the banner box in the waypoint list; the edit screen's
 * unsaved-changes question; and a backup file opened with the app. Work that other threads finish
 * is waited for through settle and idle, which run tasks posted back to the main looper. Each
 * MainMap.open() starts a new map activity; the rating test relies on counting those starts.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.dialog2.LabeledValuesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.view.ActionMode
import app.bulkdownload.WaypointStore
import com.google.android.gms.ads.AdView
import geo2.NamedLocation
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowToast
import java.io.File
import com.miberen.mapapp.wizard.ImportSwitchActivity
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppInfoJobsTest {

    /**
     * Robolectric gives each test its own application, so preferences and databases start empty.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task already posted to the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theDrawersAboutButtonShowsTheVersionAndSevenTapsTheSystemInfo() {
        val map = MainMap.open()
        // A single ACTION_DOWN at (0, 0) is all that is sent; the next assertion expects the about
        // screen to have been asked for.
        map.getNavigationDrawer().requireView().findViewById<android.view.View>(R.id.btAbout)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Robolectric records the started intent without launching it, so the about screen is
        // built from that intent by hand.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, next.component!!.className)

        val about = Robolectric.buildActivity(AboutActivity::class.java, next).setup().get()
        assertEquals("${app.getString(common.CommonStrings.version)} : 1.0 (1)",
            about.findViewById<TextView>(ResourceIds.tv_version).text.toString())
        val icon = about.findViewById<android.view.View>(ResourceIds.iv_app_icon)
        // Six taps must not open the system info; the seventh, below, must.
        repeat(6) { icon.performClick() }
        idle()
        assertTrue(about.supportFragmentManager.fragments.none { it is LabeledValuesDialog })
        icon.performClick()
        idle()
        assertTrue(about.supportFragmentManager.fragments.any { it is LabeledValuesDialog })
    }

    /**
     * Flushes the pending fragment transactions so a dialog shown through the fragment manager is
     * in the list before it is searched; returns null when no prompt was shown.
     */
    private fun ratingShown(act: FragmentActivity, starts: Int): RatingDialogFragment? {
        RatingDialogFragment.maybeShowRatingPrompt(act, starts)
        act.supportFragmentManager.executePendingTransactions()
        idle()
        return act.supportFragmentManager.fragments.filterIsInstance<RatingDialogFragment>().firstOrNull()
    }

    @Test
    fun theRatingPromptWaitsForTheThirdStartAndLaterDefersIt() {
        // Neither the first nor the second open shows the prompt.
        assertNull(MainMap.open().supportFragmentManager.fragments.firstOrNull { it is RatingDialogFragment }) // the first start
        assertNull(MainMap.open().supportFragmentManager.fragments.firstOrNull { it is RatingDialogFragment })
        val map = MainMap.open() // the third start
        idle()
        // single() also fails if the prompt was added twice.
        val prompt = map.supportFragmentManager.fragments.filterIsInstance<RatingDialogFragment>().single()
        assertTrue(prompt.dialog!!.isShowing)
        (prompt.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // Preferences file "rating" in private mode: the neutral button stored ask_later as true.
        assertTrue(app.getSharedPreferences("rating", 0).getBoolean("ask_later", false))
        // Once deferred, even a count of 50 starts shows nothing.
        assertNull(ratingShown(map, 50))
    }

    /** Lets the main looper run while work on other threads (billing, databases) reports back. */
    private fun settle(rounds: Int = 40) = MainMap.idleUntil(rounds)

    /** Taps the entry [id] of the map's navigation drawer. */
    private fun drawerEntry(map: MainMapActivity, id: Int) {
        // Taps the entry, then lets the main looper run 40 rounds.
        MainMap.drawerEntry(map, id)
        settle()
    }

    @Test
    fun theDrawersPurchaseEntryOpensTheShopWhichTheStoreLeavesEmpty() {
        val map = MainMap.open()
        // Taps drawer entry 14.
        drawerEntry(map, 14)
        // the shop asked the billing library for the products: it has no store service to ask, says so, and the shop closes
        val shop = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(0, shop.listView.adapter.count)
        assertEquals("Service connection is disconnected.", ShadowToast.getTextOfLatestToast())
        assertTrue(map.supportFragmentManager.fragments.none { it is ShopDialogFragment })
        // With no billing answer the app holds no licence and no owned product.
        assertFalse(AppHelper.checkLicense(app))
        assertTrue(PurchaseStore.getInstance(app).getOwnedSkus().isEmpty())
    }

    @Test
    fun theFreeVersionsWaypointListShowsABannerTheStandInFillsWithNoAd() {
        val list = MainMap.waypointList(MainMap.open())
        val all = ArrayList<android.view.View>()
        // Collects the whole view tree depth-first, including the root.
        fun walk(v: android.view.View) { all.add(v); if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(list.requireView())
        // single() fails if there is no AdView or more than one.
        val banner = all.filterIsInstance<AdView>().single() // in the list's ad box
        // The banner holds no child views, so no ad was put in it.
        assertEquals(0, banner.childCount)
    }

    /** The edit screen of a new waypoint "Hut", as the waypoint list's edit action opens it. */
    private fun editHut(): EditWaypointActivity {
        // The row goes into the store before the list is opened, so the list shows it.
        WaypointStore.get(app).insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        val frag = MainMap.waypointList(MainMap.open())
        val list = frag.listView
        // first() throws if no row is labelled "Hut".
        val hut = (0 until list.count).first { (list.getItemAtPosition(it) as NamedLocation).label == "Hut" }
        // The click is followed by reading actionMode, so the test expects it to have opened the
        // list's action mode.
        list.performItemClick(list.adapter.getView(hut, null, list), hut, list.getItemIdAtPosition(hut)); settle()
        // getDeclaredField finds only fields declared on MultiSelectListFragment itself, so the
        // field must live in that class.
        val mode = MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
        mode.menu.performIdentifierAction(201, 0); settle() // edit
        // The edit action asked for an activity start, which is built here from the recorded
        // intent.
        return Robolectric.buildActivity(EditWaypointActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /** Leaves [edit] with Back and answers the unsaved-changes question with [button]. */
    private fun leaveAndAnswer(edit: EditWaypointActivity, button: Int) {
        // With unsaved changes, Back must not close the screen and must ask first.
        edit.onBackPressed(); settle()
        assertFalse(edit.isFinishing)
        // Exactly one AlertDialogFragment, the question, must be on screen.
        val ask = edit.supportFragmentManager.fragments.filterIsInstance<app.dialog2.AlertDialogFragment>().single()
        (ask.dialog as AlertDialog).getButton(button).performClick(); settle()
        // Either answer closes the edit screen.
        assertTrue(edit.isFinishing)
    }

    @Test
    fun leavingAnEditedWaypointAsksFirstAndSavesOnConfirm() {
        val edit = editHut()
        edit.findViewById<EditText>(ViewIds.et_wp_name).setText("Mountain hut")
        leaveAndAnswer(edit, DialogInterface.BUTTON_POSITIVE)
        // The positive answer stored the new name.
        assertEquals(1, WaypointStore.get(app).queryWaypoints("name = ?", arrayOf("Mountain hut")).size)
    }

    @Test
    fun theConfirmItemShowsOnlyOnceEditedAndDiscardingLeavesTheWaypointAsItWas() {
        val edit = editHut()
        // Builds a new menu on each call and runs both the create and the prepare callback, so
        // item 1609's visibility reflects the current state.
        val confirmShown = {
            val menu = androidx.appcompat.view.menu.MenuBuilder(edit)
            edit.onCreateOptionsMenu(menu); edit.onPrepareOptionsMenu(menu)
            menu.findItem(1609).isVisible
        }
        assertFalse(confirmShown())
        edit.findViewById<EditText>(ViewIds.et_wp_name).setText("Mountain hut")
        assertTrue(confirmShown())
        leaveAndAnswer(edit, DialogInterface.BUTTON_NEGATIVE)
        // The negative answer stored nothing: the new name is absent and the old row is still
        // there, once.
        assertEquals(0, WaypointStore.get(app).queryWaypoints("name = ?", arrayOf("Mountain hut")).size)
        assertEquals(1, WaypointStore.get(app).queryWaypoints("name = ?", arrayOf("Hut")).size)
    }

    @Test
    fun aBackupFileOpenedWithTheAppIsNotRestoredInTheFreeVersion() {
        val map = MainMap.open()
        // A file in the cache directory with the backup extension.
        val zip = File(app.cacheDir, "old.atlbackup")
        // The zip holds a JSON meta entry naming this package and one waypoint, plus a
        // waypoints.db of 16 zero bytes.
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("meta.inf"))
            out.write("""{"app_name":"Map","package":"${app.packageName}","version_name":"1.0","count_waypoints":1}""".toByteArray())
            out.putNextEntry(ZipEntry("waypoints.db")); out.write(ByteArray(16))
        }
        // Registers ImportJobsTest's provider under the authority picked.files so the URI below
        // can be resolved.
        Robolectric.setupContentProvider(ImportJobsTest.PickedFiles::class.java, "picked.files")
        val uri = Uri.parse("content://picked.files" + zip.absolutePath)
        // Opening the URI through the content resolver yields the zip's bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { zip.inputStream() }
        // The database file's length is kept to prove nothing was restored.
        val before = app.getDatabasePath("waypoints.db").length()
        // a file opened with the app goes through the import switch, which hands a backup to the restore screen
        Robolectric.buildActivity(ImportSwitchActivity::class.java,
            Intent(map, ImportSwitchActivity::class.java).setData(uri).putExtra("start_from_app", true)).setup()
        settle()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(RestoreActivity::class.java.name, next.component!!.className)
        val restore = Robolectric.buildActivity(RestoreActivity::class.java, next).setup().get()
        settle()
        // The restore screen shows the not_available text and closes.
        assertEquals(app.getString(StringResIds.not_available), ShadowToast.getTextOfLatestToast())
        assertTrue(restore.isFinishing)
        // The waypoint database kept its size, so nothing was restored.
        assertEquals(before, app.getDatabasePath("waypoints.db").length())
    }
}
