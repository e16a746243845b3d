/*
 * Keeps the chosen render theme and text scale for map rendering, turns them into a JSON string
 * through getTitle and restores them from that string with loadState. setRenderTheme and
 * setTextScale change the state and then pass a key built from the theme path and scale to the
 * listener's onSelect. A listener must be set first, or these changes are stored without notice.
 * createView builds a ThemeConfigPanel and keeps it so that onActivityResult reaches it, and
 * reportError passes text to the listener's onMessage.
 */
package app.maprender

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import app.geo.Logger
import com.miberen.mapapp.ActivityResultHandler
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class RenderThemeConfig(ctx: Context) : ActivityResultHandler {

    /**
     * Holds the infos for a render theme.
     */
    data class RenderThemeInfo(
        val themeFilePath: String,
        val isAssetTheme: Boolean,
        val isUserDefined: Boolean = false,
        private val resourceDir: File? = null
    ) {
        /**
         * resourceDir is written only when it is set, and fromJson reads a missing key back as
         * null.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("renderthemePath", themeFilePath)
                put("assetTheme", isAssetTheme)
                put("userDefined", isUserDefined)
                resourceDir?.let {
                    put("resourceDir", it.absolutePath)
                }
            }
        }

        companion object {
            /**
             * The path and both flags are required. A missing or mistyped key is logged and gives
             * null, not an exception.
             */
            fun fromJson(json: JSONObject): RenderThemeInfo? {
                return try {
                    val themePath = json.getString("renderthemePath")
                    val isAssetTheme = json.getBoolean("assetTheme")
                    val isUserDefined = json.getBoolean("userDefined")
                    val resDirStr = if (json.has("resourceDir")) json.getString("resourceDir") else null
                    val resourceDir = resDirStr?.let { File(it) }
                    RenderThemeInfo(themePath, isAssetTheme, isUserDefined, resourceDir)
                } catch (e: JSONException) {
                    Logger.logException(e)
                    null
                }
            }
        }
    }

    private val appContext = ctx.applicationContext

    /**
     * This asset theme is the start value, and loadState falls back to it when the saved state
     * cannot be parsed.
     */
    private var currentRenderTheme: RenderThemeInfo = RenderThemeInfo("renderthemes/osmarender.xml", true)

    val renderTheme: RenderThemeInfo
        get() = currentRenderTheme

    private var currentTextScale = 1f

    val textScale: Float
        get() = currentTextScale

    /**
     * Only the first slash and the first dot count. For example, "renderthemes/osmarender.xml"
     * gives start 13 and end 23, so "osmarender". With scale 1.5 the key becomes "osmarenderx1.5",
     * and scale 1 adds no suffix.
     */
    private fun compileThemeKey(): String {
        val startPos = renderTheme.themeFilePath.indexOf('/').let { firstIdx ->
            if (firstIdx == -1) 0 else firstIdx + 1
        }
        val endPos = renderTheme.themeFilePath.indexOf('.').let { dotIdx ->
            if (dotIdx == -1) renderTheme.themeFilePath.length else dotIdx
        }
        val sb = StringBuilder(renderTheme.themeFilePath.substring(startPos, endPos))
        if (textScale != 1f) {
            sb.append("x")
            sb.append(textScale.toString())
        }
        return sb.toString()
    }

    private var themeView: ThemeConfigPanel? = null

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        themeView?.onActivityResult(activity, requestCode, resultCode, intent)
    }

    override fun getTitle(): String? {
        try {
            // The string has the theme keys plus "textscale", the exact form that loadState reads
            // back.
            return renderTheme.toJson().also{it.put("textscale", textScale.toDouble())}.toString()
        } catch (e: JSONException) {
            Logger.logException(e)
        }
        return null
    }

    fun createView(activity: Activity, inflater: LayoutInflater): View {
        // Each call replaces the kept panel, so only the newest panel receives activity results.
        return ThemeConfigPanel(activity, this).apply { themeView = this }.createView(activity, inflater)
    }

    fun reportError(errMsg: String) {
        listener?.onMessage(errMsg)
    }

    /**
     * A null string changes nothing. A missing "textscale" throws and resets both values to the
     * defaults. If the scale parses but a theme key is missing, fromJson gives null, so the new
     * scale is applied while the old theme stays.
     */
    fun loadState(s: String?) {
        s?.let { stateStr ->
            try {
                val json = JSONObject(stateStr)
                currentTextScale = json.getDouble("textscale").toFloat()
                RenderThemeInfo.fromJson(json)?.let { theme ->
                    currentRenderTheme = theme
                }
            } catch (e: JSONException) {
                Logger.logException(e)
                currentTextScale = 1f
                currentRenderTheme = RenderThemeInfo("renderthemes/osmarender.xml", true)
            }
        }
    }

    private var listener: ActivityResultHandler.ResultListener? = null
    fun setListener(l: ActivityResultHandler.ResultListener) {
        listener = l
    }

    fun setRenderTheme(renderThemeInfo: RenderThemeInfo) {
        currentRenderTheme = renderThemeInfo
        // A path whose slash is directly followed by its dot, such as "a/.xml", gives an empty
        // key, and no listener is called.
        compileThemeKey().takeIf { it.isNotBlank() }?.let {
            val currListener = listener
            if (currListener != null) {
                currListener.onSelect(appContext, it)
            }
        }
    }

    fun setTextScale(scale: Float) {
        currentTextScale = scale
        compileThemeKey().takeIf { it.isNotBlank() }?.let {
            val currListener = listener
            if (currListener != null) {
                currListener.onSelect(appContext, it)
            }
        }
    }
}
