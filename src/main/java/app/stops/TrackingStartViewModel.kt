/*
 * Keeps the on/off choice per stop shown while a recording starts, runs a countdown on the view
 * model scope and reports the end through doneFlow. startCountdown fills selections with every
 * stop switched on and starts the timer; toggleSelection and deselectAll edit the map;
 * applySelection hands the switched-off ids to the service and completes. statusText and
 * selections are Compose state, so screens that read them redraw when they change.
 */
package app.stops

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.miberen.mapapp.TrackingService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The stops a starting recording watches: each can be switched off; applying takes the switched-off ones off the
 * service's stop list. A countdown closes the choice on its own, keeping the stops as they are.
 */
class TrackingStartViewModel(application: Application) : AndroidViewModel(application) {

    /** Stop id to whether the recording keeps watching it. */
    val selections = mutableStateMapOf<Long, Boolean>()

    /** The text of the apply button: OK and the seconds left. */
    val statusText: MutableState<String> = mutableStateOf(okText())

    /**
     * Exposed read-only through doneFlow; as a StateFlow it holds false until set, and setting
     * true a second time emits nothing new.
     */
    private val done = MutableStateFlow(false)

    /** Emits true once the choice is applied or the countdown ran out. */
    val doneFlow: StateFlow<Boolean> get() = done

    private var countdown: Job? = null

    /** Selects all [stops] and starts the countdown of [COUNTDOWN_SECONDS]. */
    fun startCountdown(stops: List<TrackingService.StopLocation>?) {
        // A null list selects nothing but still starts the timer; stops already in the map are set
        // back to true.
        stops?.forEach { selections[it.id] = true }
        // Cancels any earlier timer so that only the newest one keeps writing statusText and done.
        countdown?.cancel()
        countdown = viewModelScope.launch {
            // Counts 10, 9, down to 1 with one second each, so the button reads the OK text
            // followed by (10) down to (1) before the plain text returns.
            for (left in COUNTDOWN_SECONDS downTo 1) {
                statusText.value = "${okText()} ($left)"
                delay(1000L)
            }
            statusText.value = okText()
            // Completes without calling the service, so nothing is removed from its stop list.
            done.value = true
        }
    }

    fun toggleSelection(id: Long) {
        // An id not in the map reads as null, which is not true, so a first toggle switches it on;
        // true becomes false and false becomes true.
        selections[id] = selections[id] != true
    }

    fun deselectAll() {
        // Writes through a copied key list rather than iterating the live key set while the map is
        // being changed.
        for (id in selections.keys.toList()) selections[id] = false
    }

    /** Takes the switched-off stops off the stop list of [service] and ends the choice. */
    fun applySelection(service: TrackingService.TrackingBinder?) {
        countdown?.cancel()
        // Collects the ids mapped to false; for example {1: true, 2: false, 3: false} gives {2,
        // 3}. Ids never put into the map are not included.
        val off = selections.filterValues { !it }.keys
        // A null binder skips the removal, yet the choice still completes on the next line.
        service?.removeStopLocations(off)
        done.value = true
    }

    /** Ends the countdown; a finished choice closes nothing more. */
    fun setFinished(finished: Boolean) {
        // Passing false leaves the timer running; done is not changed either way.
        if (finished) countdown?.cancel()
    }

    /**
     * Uses the platform's own OK string, so the text follows the device language.
     */
    private fun okText(): String = getApplication<Application>().getString(android.R.string.ok)

    companion object {
        /** Seconds until the choice closes by itself. */
        const val COUNTDOWN_SECONDS = 10
    }
}
