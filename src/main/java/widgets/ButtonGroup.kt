/*
 * Keeps one enabled flag for all the buttons in a container. The setter pushes the flag onto the
 * current children, and add applies it to each new button.
 */
package widgets

import android.view.View
import android.view.ViewGroup

/** A row of buttons in one container, cleared, filled and enabled together. */
class ButtonGroup(val container: ViewGroup) {

    /** Enables or disables every button of the group (and those added later). */
    var isEnabled: Boolean = true
        set(value) {
            field = value
            for (i in 0 until container.childCount) container.getChildAt(i).isEnabled = value
        }

    fun clear() {
        // clear leaves isEnabled as it was, so buttons added afterwards still follow the group's
        // state.
        container.removeAllViews()
    }

    fun add(button: View) {
        // The state is set before addView, so the button never appears with another state.
        button.isEnabled = isEnabled
        container.addView(button)
    }
}
