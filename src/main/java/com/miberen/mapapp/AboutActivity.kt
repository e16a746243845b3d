/*
 * Shows the About screen: the app name, version, revision and build, links to the privacy policy
 * and software licenses, and an optional ad title. It also gives access to the system check and to
 * a device info dialog. The companion object reads the build data once, from a resource bundle and
 * an optional resource processed by RsaStreamCipher, and onCreate fills the text views from them.
 * The menu item ids Menu.FIRST + 15 and + 16 link onCreateOptionsMenu, onPrepareOptionsMenu and
 * onOptionsItemSelected, so all three must stay in step.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.dialog2.LabeledValuesDialog
import app.geo.DeviceInfo
import app.geo.DialogHelper
import app.geo.Logger
import common.AnimRes
import common.CommonStrings
import core.CoreStrings
import java.io.ByteArrayOutputStream
import java.util.MissingResourceException
import java.util.ResourceBundle

class AboutActivity : BaseActivity3() {

    companion object {

        /**
         * Optional resource holding the build name and the build time, one per line.
         */
        private val licenseResourcePath: String? = null

        /**
         * Resource bundle named after this class, holding the revision and build entries.
         */
        private var resourceBundle: ResourceBundle? = null

        private val buildTime: Long
        private val buildName: String?

        init {
            var _buildName: String? = null
            var _buildTime = -1L
            try {
                resourceBundle = ResourceBundle.getBundle(AboutActivity::class.java.name)

                // The text must have at least two non-empty trailing-trimmed lines: for
                // "name\n42\n\n" dropLastWhile gives ["name", "42"], so buildName is "name" and
                // buildTime is 42.
                licenseResourcePath?.let { licenseFile ->
                    val cipher = RsaStreamCipher.getInstance()
                    val baos = ByteArrayOutputStream()
                    cipher.process(
                        AboutActivity::class.java.getResourceAsStream(licenseFile),
                        baos
                    )

                    val str = baos.toString("utf-8")

                    Regex("\n"
                    ).split(str, 0).dropLastWhile { it.isEmpty() }.toTypedArray().let { arr ->
                        if (arr.size > 1) {
                            _buildName = arr[0]
                            // If this line is not a number, toLong throws after _buildName is
                            // already set, so the name survives while the time stays -1.
                            _buildTime = arr[1].toLong()
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }
            buildName = _buildName
            buildTime = _buildTime
        }
    }

    /**
     * Falls back in two ways: without a bundle it returns the "not available" text, and with a
     * bundle but no such key it returns the key itself.
     */
    private fun getBundleValue(key: String): String {
        return resourceBundle?.let {
            try {
                it.getString(key) ?: key
            } catch (e: MissingResourceException) {
                key
            }
        } ?: StringHelper.getStringWithSuffix(this, CommonStrings.not_available)
    }

    /**
     * Builds the version text from the version name and, if available, the version code.
     * @param ctx the context
     * @return the version string
     */
    private fun getVersionText(ctx: Context): String {
        // For version name "2.1" and code 57 the result reads like "Version : 2.1 (57)"; a code of
        // -1 is left out.
        val sb = StringBuilder("${getString(CommonStrings.version)} : ${AppHelper.getVersionName(ctx)}")
        val vCode = AppHelper.getVersionCode(ctx)
        if (vCode != -1) {
            sb.append(" ($vCode)")
        }
        return sb.toString()
    }

    private fun showSystemInfo(withSubInfo: Boolean) {
        // collectInfo yields a pair of label and value lists, copied into ArrayLists because
        // putStringArrayList requires that type.
        val l = DeviceInfo.collectInfo(this, withSubInfo)

        val lvd = LabeledValuesDialog()
        lvd.arguments = Bundle().apply {
            putStringArrayList("labels", ArrayList(l.first))
            putStringArrayList("values", ArrayList(l.second))
        }
        DialogHelper.showDialogIfAlive(this, lvd)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the closing uses the exit animation, with no enter
        // animation for the screen underneath.
        overridePendingTransition(0, AnimRes.exit_animation)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_about)

        val appNameTV = findViewById<TextView>(ResourceIds.tv_app_name)
        val versionNameTV = findViewById<TextView>(ResourceIds.tv_version)
        val revisionTV = findViewById<TextView>(ResourceIds.tv_revision)
        val buildTV = findViewById<TextView>(ResourceIds.tv_build)

        val appIconIV = findViewById<ImageView>(ResourceIds.iv_app_icon)
        appIconIV.setOnClickListener(object : View.OnClickListener {

            // Held in this listener object, so the count lasts while the activity instance lives.
            private var clickCount = 0

            override fun onClick(v: View) {
                clickCount++
                if (clickCount % 7 == 0) {
                    showSystemInfo(true)
                }
            }
        })

        appNameTV.setText(CoreStrings.app_name)
        versionNameTV.text = getVersionText(applicationContext)
        revisionTV.text = "${getString(StringRes.revision)}: ${getBundleValue("revision")}"
        buildTV.text =
            buildName?.let { it } ?: "Build   : ${getBundleValue("build")}"

        findViewById<Button>(ResourceIds.bt_privacy_policy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyFragmentActivity::class.java))
        }

        findViewById<Button>(ResourceIds.bt_software_licenses).setOnClickListener {
            startActivity(Intent(this, SoftwareLicensesFragmentActivity::class.java))
        }

        val adTV = findViewById<View>(ResourceIds.tv_ad) as TextView
        MapAppSpecificsProvider.getSpecifics(this).getAdItem(application)?.let { ad ->
            if (ad is ToolItemBase) {
                adTV.text = ad.getTitle(this)
                adTV.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, Menu.FIRST + 15, 0, CoreStrings.system_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, Menu.FIRST + 16, 0, StringRes.system_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Defaults to false, so the failed icon shows until a true value has been stored under
        // this key.
        val allChecksPassed = prefs.getBoolean("all_syschecks_passed", false)
        menu.findItem(Menu.FIRST + 15)?.let { item ->
            item.setIcon(if (allChecksPassed) DrawableResIds.ic_syscheck_passed else DrawableResIds.ic_syscheck_failed)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            Menu.FIRST + 15 -> {
                startActivity(Intent(this, SystemCheckActivity::class.java))
                true
            }
            Menu.FIRST + 16 -> {
                showSystemInfo(false)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
