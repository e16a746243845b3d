/*
 * Builds a settings panel with a text scale spinner and a render theme spinner, and pushes each
 * choice into the shared RenderThemeConfig. The theme list is assembled at construction from
 * bundled resource arrays, then from user themes saved as JSON in the activity preferences, and it
 * ends with a special entry that starts a file import. createView must run before the listeners or
 * addUserTheme touch the lateinit spinners. An imported file comes back through onActivityResult,
 * which accepts one XML file or unpacks a zip and adds each XML file at its top level; each added
 * theme is checked, selected, applied and saved.
 */
package app.maprender

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.geo.ImportManager
import app.geo.ImportManager.ImportParams
import app.geo.Logger
import app.geo.ZipExtractor
import app.maprender.RenderThemeConfig.RenderThemeInfo
import com.miberen.mapapp.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.mapsforge.map.rendertheme.ExternalRenderTheme

class ThemeConfigPanel(activity: Activity, private val mfConfig: RenderThemeConfig) {
    private lateinit var themeSpinner: Spinner
    private lateinit var textScaleSpinner: Spinner
    /**
     * Order is bundled themes, then saved user themes, then USER_THEME_ENTRY last; addUserTheme
     * replaces this with a new list.
     */
    private var themes: MutableList<ThemeEntry>
    private val importManager by lazy { ImportManager() }

    // Set while the theme spinner is changed programmatically, so that its selection listener
    // ignores these selections.
    private var ignoringSelection = false

    /**
     * The user_themes key holds the JSON array written by addUserTheme and read back in init.
     */
    private val prefs = activity.getPreferences(Context.MODE_PRIVATE)

    init {
        // The themes included in the application package
        themes = ArrayList()
        val labels = activity.resources.getStringArray(R.array.theme_labels)
        val values = activity.resources.getStringArray(R.array.theme_values)
        // Labels and values are paired by index, and extra items in the longer array are ignored,
        // e.g. 5 labels and 4 values give 4 themes.
        for (i in 0 until minOf(labels.size, values.size)) {
            themes.add(ThemeEntry(labels[i], RenderThemeInfo(values[i], true)))
        }

        // Custom themes added by the user, stored in the preferences
        val jdata = prefs.getString("user_themes", null)
        if (jdata != null) {
            // A malformed array or entry ends the loop, and themes parsed before the failure stay
            // in the list.
            try {
                val jthemes = JSONArray(jdata)
                for (i in 0 until jthemes.length()) {
                    val jtheme = jthemes.getJSONObject(i)
                    val renderThemeJson = jtheme.getJSONObject("renderThemeInfo")
                    val themeInfo = RenderThemeInfo.fromJson(renderThemeJson)
                    // Entries whose theme info cannot be parsed are skipped.
                    if (themeInfo != null) {
                        val label = jtheme.getString("label")
                        themes.add(ThemeEntry(label, themeInfo))
                    }
                }
            } catch (e: JSONException) {
                Logger.logException(e)
            }
        }
        // Appended after all real themes so the import entry is always the last item.
        themes.add(USER_THEME_ENTRY)
    }

    fun createView(activity: Activity, inflater: LayoutInflater): View {
        val panel = inflater.inflate(R.layout.mapsforge_renderer_config, null)
        textScaleSpinner = panel.findViewById(R.id.spTextScale)
        themeSpinner = panel.findViewById(R.id.spTheme)
        themeSpinner.adapter = ThemeAdapter(activity, themes)
        // A null configured theme matches the import entry, whose info is null; -1 means nothing
        // in the list matches.
        val themeIndex = findThemePosition(mfConfig.renderTheme)
        if (themeIndex != -1) {
            themeSpinner.setSelection(themeIndex)
        } else {
            themeSpinner.setSelection(themeSpinner.childCount - 1)
        }

        textScaleSpinner.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                // The item is expected to be a numeric string such as "1.5", which becomes 1.5f;
                // toFloat throws on anything else.
                val v = textScaleSpinner.getItemAtPosition(pos) as String
                mfConfig.setTextScale(v.toFloat())
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        themeSpinner.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                // Skips the selection made by addUserTheme itself.
                if (ignoringSelection) return
                val entry = themeSpinner.getItemAtPosition(pos) as ThemeEntry
                // Picking the import entry leaves the theme unchanged; it starts an import with
                // IMPORT_THEME_RC, whose result is handled in onActivityResult.
                if (entry.isUserDefined) {
                    val themesDir = getUserThemesDir(activity)
                    if (!themesDir.exists()) themesDir.mkdir()
                    importManager.startImport(activity, IMPORT_THEME_RC, ImportParams(), themesDir)
                } else {
                    // Bundled and saved entries apply their theme directly; an entry with null
                    // info does nothing.
                    entry.getThemeInfo()?.let { mfConfig.setRenderTheme(it) }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        return panel
    }


    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and results without data are dropped before the import manager sees
        // them.
        if (resultCode != Activity.RESULT_OK || data == null) return
        importManager.onActivityResult(activity, requestCode, resultCode, data) { importResult ->
            val xmlFile = importResult?.file ?: return@onActivityResult
            val name = xmlFile.name
            if (name.endsWith(".xml", ignoreCase = true)) {
                addUserTheme(activity, xmlFile)
            } else if (name.endsWith(".zip", ignoreCase = true)) {
                val themesDir = getUserThemesDir(activity)
                // Drops the four-character extension, e.g. "alpine.zip" unpacks into
                // themesDir/alpine.
                val folderName = name.substring(0, name.length - 4)
                val destDir = File(themesDir, folderName)
                if (!destDir.exists()) {
                    destDir.mkdir()
                }
                // Unzipping and listing run on the IO dispatcher, while addUserTheme runs back on
                // Main because it changes the spinner.
                CoroutineScope(Dispatchers.Main).launch {
                    val xmlFiles = try {
                        withContext(Dispatchers.IO) {
                            ZipExtractor.unzip(xmlFile, destDir)
                            // Only XML files directly inside destDir are taken, not those in
                            // subfolders; a null from listFiles becomes an empty list.
                            destDir.listFiles()
                                ?.filter { it.isFile && it.name.endsWith(".xml", true) }
                                ?: emptyList()
                        }
                    } catch (e: Exception) {
                        Logger.logException(e)
                        mfConfig.reportError(e.localizedMessage ?: e.message ?: "Mapsforge error")
                        emptyList()
                    }
                    xmlFiles.forEach { addUserTheme(activity, it) }
                }
            }
        }
    }


    private fun getUserThemesDir(context: Context): File {
        return File(context.getExternalFilesDir(null), "mapsforgeUserRenderThemes")
    }

    /**
     * Compares with RenderThemeInfo equality, so a null argument finds the import entry.
     */
    private fun findThemePosition(themeInfo: RenderThemeInfo?): Int {
        for (i in themes.indices) {
            if (themeInfo == themes[i].getThemeInfo()) return i
        }
        return -1
    }

    /**
     * Compares by reference, as ThemeEntry does not override equals; returns 0 when the entry is
     * not found.
     */
    private fun findEntryPosition(entry: ThemeEntry): Int {
        for (i in 0 until themeSpinner.count) {
            if (themeSpinner.getItemAtPosition(i) == entry) return i
        }
        return 0
    }

    /**
     * Validation comes first, so an unusable file leaves the list, spinner and preferences
     * unchanged and only reports the error.
     */
    private fun addUserTheme(context: Context, themeFile: File) {
        try {
            // Creating the render theme throws for an unusable file
            ExternalRenderTheme(themeFile)

            // Remove the entry for creating a custom theme...
            themes = themes.filterNot { entry -> entry.isUserDefined }.toMutableList()
            val themeInfo = RenderThemeInfo(
                themeFile.absolutePath, false,
                true, themeFile.parentFile
            )
            // .. add the entry for the new custom theme, and then restore the entry for creating again
            val entry = ThemeEntry(themeFile.name, themeInfo)
            themes.add(entry)
            themes.add(USER_THEME_ENTRY)
            // A new adapter is needed because themes now refers to a new list.
            themeSpinner.adapter = ThemeAdapter(context, themes)

            // Now the theme is known and hs been created, set the spinner to select it
            ignoringSelection = true // avoid recursive calls to the selection listener...
            val newIndex = findEntryPosition(entry)
            if (newIndex != -1) {
                themeSpinner.setSelection(newIndex)
            }
            ignoringSelection = false

            // This is the important part, actually changing "the" theme
            mfConfig.setRenderTheme(themeInfo)

            // Store the user themes in the preferences
            val jthemes = JSONArray()
            for (t in themes) {
                if (!t.isUserDefined) {
                    val ti = t.getThemeInfo()
                    if (ti != null && ti.isUserDefined) {
                        jthemes.put(t.toJson())
                    }
                }
            }
            val edit = prefs.edit()
            edit.putString("user_themes", jthemes.toString())
            // apply writes to disk asynchronously and does not report failures.
            edit.apply()
        } catch (e: Exception) {
            Logger.logException(e)
            val msg = e.localizedMessage ?: e.message ?: "Mapsforge error"
            mfConfig.reportError(msg)
        }
    }

    /**
     * The ArrayAdapter shows each entry through toString, which returns the label.
     */
    private class ThemeEntry : Any {
        private val renderTheme: RenderThemeInfo?
        private val label: String
        private val userDefined: Boolean

        constructor(label: String, renderTheme: RenderThemeInfo?) {
            this.label = label
            this.renderTheme = renderTheme
            this.userDefined = false
        }

        constructor(label: String, renderTheme: RenderThemeInfo?, isUserDefined: Boolean) {
            this.label = label
            this.renderTheme = renderTheme
            this.userDefined = isUserDefined
        }

        fun getThemeInfo(): RenderThemeInfo? {
            return renderTheme
        }

        val isUserDefined: Boolean
            /**
             * A special entry in the spinner for adding a user-defined theme.
             */
            get() = userDefined

        /**
         * Produces the shape init reads back, with label and renderThemeInfo keys; renderThemeInfo
         * is left out when there is no info or it serializes to null.
         */
        fun toJson(): JSONObject {
            val jthemeInfo = JSONObject()
            jthemeInfo.put("label", label)
            if (renderTheme != null) {
                val themeInfo = renderTheme.toJson()
                if (themeInfo != null) {
                    jthemeInfo.put("renderThemeInfo", themeInfo)
                }
            }
            return jthemeInfo
        }

        override fun toString(): String {
            return label
        }
    }

    private inner class ThemeAdapter : ArrayAdapter<ThemeEntry> {
        constructor(context: Context, themes: MutableList<ThemeEntry>) : super(
            context,
            android.R.layout.simple_spinner_item, themes
        ) {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Ids are positions, so an id names a slot in the list rather than a particular theme.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    companion object {
        /**
         * Passed to startImport and forwarded with the result to importManager.onActivityResult.
         */
        private const val IMPORT_THEME_RC = 123
        /**
         * One shared instance that addUserTheme removes by its flag and adds back at the end.
         */
        private val USER_THEME_ENTRY = ThemeEntry("User defined...", null, true)
    }
}
