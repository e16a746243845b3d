/*
 * Reports the device's manufacturer, model, Android release with SDK level and first supported
 * ABI, either as parallel key and value lists or as one joined string. The build values are read
 * once, when the object is first used.
 */
package app.geo

import android.content.Context
import android.os.Build
import app.R

object DeviceInfo {

    private val manufacturer = Build.MANUFACTURER
    private val model = Build.MODEL
    private val sdkVersion = Build.VERSION.SDK_INT
    private val releaseVersion = Build.VERSION.RELEASE
    private val abi = Build.SUPPORTED_ABIS[0]

    private val description = "Android $releaseVersion ($sdkVersion), $abi"

    /**
     * The two lists stay index-aligned, so keys[i] labels values[i]. With includePackage they grow
     * from three to five entries, adding the package name and the target SDK.
     */
    fun collectInfo(ctx: Context, includePackage: Boolean): Pair<List<String>, List<String>> {
        val keys: MutableList<String> = ArrayList(
            listOf(
                ctx.getString(R.string.M),
                ctx.getString(R.string.R),
                ctx.getString(R.string.i1)
            )
        )
        val values: MutableList<String> = arrayListOf(manufacturer, model, description)

        if (includePackage) {
            val packageInfo = ctx.applicationInfo
            keys += "PackageName"
            values += packageInfo.packageName
            keys += "TargetSDKVersion"
            values += packageInfo.targetSdkVersion.toString()
        }
        return Pair(keys, values)
    }

    fun formatInfo(separator: String = "\n"): String {
        return "$manufacturer$separator$model$separator$description"
    }

    override fun toString(): String {
        return formatInfo()
    }
}
