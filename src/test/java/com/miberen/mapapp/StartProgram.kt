/*
 * Runs the app's start chain end to end under Robolectric and records every screen as a picture.
 * start points the app at local tile and web API servers, gives the device the store's billing
 * service and disk room, and binds the tracking service. It then builds each activity the previous
 * one started until none is queued. Each screen is settled and drawn to a numbered PNG, and a
 * licence accept button, if shown, is clicked before the chain is waited on. settle and snap share
 * the looper and the screen counter, so files are numbered in the order screens are reached.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the program under Robolectric, its host here (README, Start). Not a test, and no test pattern matches its
 * name. On a device that has the store app it launches the manifest's launcher activity, answers the first start as
 * a user would (accepts the licence), lets the start chain run, writes a PNG of each screen it reaches under
 * target/screens/ and prints where it stopped.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {

    /**
     * Relative to the working directory of the test run, created when the instance is built.
     */
    private val screens = File("target/screens").apply { mkdirs() }
    /**
     * Incremented before use, so the first file is numbered 01.
     */
    private var count = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("mapapp.osm.url", TileServerStub.start()) // the map's tiles come from the stand-in tile server
        System.setProperty("mapapp.webapi.url", WebApiStub.start()) // which the app's web API (a stand-in) names
        WebApiStub.defaultLayer = WebApiStub.tileServer(TileServerStub.tileBaseUrl, ".png")
        StoreApp.install(app)
        // the device's storage has room (Robolectric's file systems report none by default)
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000)
        // the host binds services through Robolectric, which hands over the real service's binder
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        val serviceIntent = Intent(app, TrackingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(app, TrackingService::class.java), service.onBind(serviceIntent))
        // Null when the manifest names no launcher activity.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (intent == null) {
            println("Start reached: nothing, the manifest declares no launcher activity yet")
            return
        }
        var last: Activity? = null
        // Each pass builds the activity the previous one started; the loop ends once the
        // application's queue holds no intent.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val act = Robolectric.buildActivity(cls, intent).setup().get()
            settle()
            snap(act)
            // Only a view whose whole text equals the accept label gets the click.
            findText(act.window.decorView, act.getString(R.string.license_accept))?.let {
                it.performClick()
                // the startup checks and the billing setup run in the background
                for (i in 0 until 10) {
                    settle()
                    if (shadowOf(app).peekNextStartedActivity() != null || act.isFinishing) break
                }
                snap(act)
            }
            last = act
            // nextStartedActivity removes the intent from the queue; null ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
        // the map's tiles arrive from the tile server in the background: the last screen once more with them
        last?.let { settle(); snap(it) }
        println("Start reached: ${last?.javaClass?.name}${if (last?.isFinishing == true) " (finishing)" else ""}")
    }

    /**
     * Depth first with children in order; returns the first TextView whose whole text equals text,
     * or null.
     */
    private fun findText(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Lets the main looper and the background work of the start run until nothing is left to do. */
    private fun settle() {
        // 40 rounds of draining the main looper and sleeping 50 ms, about 2 s in all; the sleep
        // gives background threads time to post their results.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Draws the activity's window, and a dialog on top of it, into target/screens/NN-<name>.png. */
    private fun snap(act: Activity) {
        // The activity's window comes first, so attached dialogs are drawn over it.
        val views = mutableListOf(act.window.decorView)
        if (act is FragmentActivity) {
            act.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                .mapNotNullTo(views) { it.dialog?.window?.decorView }
        }
        val root = views.first()
        // createBitmap rejects a zero width or height, so an unmeasured window still yields a 1 x
        // 1 picture.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Each view draws from the bitmap's top-left corner; dialog parts past the activity's size
        // are cut off.
        for (v in views) v.draw(canvas)
        // The third screen, reached in MainMapActivity, becomes 03-MainMapActivity.png.
        val file = File(screens, "%02d-%s.png".format(++count, act.javaClass.simpleName))
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $file")
    }
}
