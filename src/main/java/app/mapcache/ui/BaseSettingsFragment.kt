package app.mapcache.ui

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

open class BaseSettingsFragment : Fragment() {

    private var scale = 1f

    open val isAutoRemoveOutside = true

    private var dirty = false

    /**
     * Returns whether there are changes that have not been applied.
     */
    open val isDirty: Boolean
        get() = dirty

    open var isEnabled = true

    /** Whether the user may swipe away from this page; pages are editable unless they say otherwise. */
    open val isEditable: Boolean
        get() = true

    open val hintResId = -1

    /**
     * String resource id of the title.
     */
    @StringRes
    open val titleResId = com.miberen.mapapp.R.string.default_title

    /**
     * Result passed back from [applyAndFinish].
     */
    data class ApplyResult(val ok: Boolean, val dismiss: Boolean = true, val reload: Boolean = false)

    /**
     * Applies the entered values and passes the outcome to [cb].
     */
    open fun applyAndFinish(cb: (ApplyResult) -> Unit) {
        /**
         * The default implementation has nothing to validate, so it always reports success and
         * asks the host to dismiss without reloading.
         */
        cb(ApplyResult(true))
    }

    /**
     * Fills the views with the view model's data.
     */
    open fun fillFields() {}

}
