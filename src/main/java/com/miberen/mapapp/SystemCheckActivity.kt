package com.miberen.mapapp

import android.content.Context
import android.text.format.Formatter
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.geo.FileUtils
import core.CoreStrings
import java.io.File

/**
 * The system check the About screen opens: every storage place the app can keep its data in is checked for access,
 * and whether all passed is kept in pref "all_syschecks_passed" (the About menu's icon).
 */
class SystemCheckActivity : TextPageActivity(CoreStrings.system_check) {

    /** The access check of one storage place. */
    class StorageCheck(private val item: CacheRoots.CacheRootItem) : SystemCheck {
        override val isSupported: Boolean get() = true
        override val isMounted: Boolean get() = item.file.exists()
        override val isRemovable: Boolean get() = item.isRemovable()

        override fun getIconRes(large: Boolean): Int = DrawableResIds.ic_syscheck_passed

        override fun getLabel(ctx: Context): String = item.label

        override fun getSummary(ctx: Context): String = item.file.absolutePath

        override fun checkAccess(activity: FragmentActivity, sdcardPath: File): SystemCheck.ResultStatus = when {
            FileUtils.isWritable(sdcardPath) -> SystemCheck.ResultStatus.Ok
            sdcardPath.canRead() -> SystemCheck.ResultStatus.Warn
            else -> SystemCheck.ResultStatus.Error
        }
    }

    override fun pageText(): CharSequence {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val lines = ArrayList<String>()
        var allPassed = true
        for (item in CacheRoots.listStorageLocations(this, prefs.getString("sdcard.cache.root", null))) {
            val check = StorageCheck(item)
            val label = check.getLabel(this)
            lines += when (check.checkAccess(this, item.file)) {
                SystemCheck.ResultStatus.Ok -> getString(R.string.system_check_ok, label, Formatter.formatFileSize(this, item.availableBytes))
                SystemCheck.ResultStatus.Warn -> getString(R.string.system_check_warn, label).also { allPassed = false }
                else -> getString(R.string.system_check_error, label).also { allPassed = false }
            }
        }
        prefs.edit { putBoolean("all_syschecks_passed", allPassed) }
        return lines.joinToString("\n")
    }
}
