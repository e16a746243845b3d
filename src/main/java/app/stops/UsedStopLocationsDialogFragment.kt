/*
 * Shows a dialog that lists stop locations, each with a switch whose on/off state lives in
 * TrackingStartViewModel and is keyed by stop id. Two buttons either clear every selection or pass
 * the current selection to the tracking binder. Both the list and the binder come from
 * companion-object fields that must be set before the fragment builds its view. onCreateView hands
 * the list to the view model on first creation, builds the Compose tree, and closes the dialog
 * when doneFlow emits true; onDestroy marks the view model finished.
 */
package app.stops

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.geo.Logger
import app.geo.UnitFormatter
import com.miberen.mapapp.AppBoolRes
import com.miberen.mapapp.AppStringRes
import com.miberen.mapapp.TrackingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import res.BoolRes
import res.ColorRes
import res.StringRes
import theme.AppColors
import theme.AppTheme

class UsedStopLocationsDialogFragment : DialogFragment() {
    /**
     * Scoped to this fragment by viewModels(), so the same instance and its selections survive
     * configuration changes, which is why startCountdown is only called when there is no saved
     * state.
     */
    private val viewModel: TrackingStartViewModel by viewModels()

    companion object {
        // Shared by every instance of this dialog. Null or empty makes onCreateView show only the
        // no-stop-locations message in place of the list.
        var stopLocations: List<TrackingService.StopLocation>? = null
        // Read each time the apply button is clicked rather than captured at composition, so a
        // value set later is still used; it may be null.
        var selectedService: TrackingService.TrackingBinder? = null
    }

    @Composable
    private fun showBottomButtons() {
        // A two-pane layout puts the buttons side by side in a Row; otherwise they are stacked
        // full-width in a Column.
        val appTwoPane = resources.getBoolean(BoolRes.two_pane)
        if (appTwoPane) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f, fill = false) caps each button at an equal share of the row while
                // letting it shrink to its content, with a 16dp gap between the two.
                val modifier = Modifier.weight(1f, fill = false)
                disableAllButton(modifier)
                Spacer(
                    modifier = Modifier.width(16.dp)
                )
                applyButton(modifier)
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val modifier = Modifier.fillMaxWidth()
                disableAllButton(modifier)
                applyButton(modifier)
            }
        }
    }

    @Composable
    private fun applyButton(modifier: Modifier) {
        val viewModel = viewModel

        Button(
            onClick = {
                viewModel.applySelection(selectedService)
            },
            modifier = modifier,
        ) {
            // The label is read from the view model's statusText state, so the button recomposes
            // whenever the view model changes that value.
            Text(text = viewModel.statusText.value)
        }
    }

    @Composable
    private fun disableAllButton(modifier: Modifier) {
        val viewModel = viewModel

        // Clicking calls deselectAll, and each switch redraws from the shared selections map.
        Button(
            onClick = {
                viewModel.deselectAll()
            },
            modifier = modifier,
        ) {
        }
    }

    @Composable
    private fun stopItemRow(context: Context, stopLocation: TrackingService.StopLocation, isDarkMode: Boolean) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Comparing with true makes an id that is missing from selections (null) show as
            // unchecked.
            Switch(
                checked = viewModel.selections[stopLocation.id] == true,
                onCheckedChange = {
                    viewModel.toggleSelection(stopLocation.id)
                },
                modifier = Modifier.wrapContentWidth()
            )
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(6.dp)
                    .clickable {
                        // Same toggle as the switch, so tapping the name or the distance flips the
                        // row just like the switch does.
                        viewModel.toggleSelection(stopLocation.id)
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stopLocation.name,
                    fontSize = 14.sp,
                    color = AppColors.textColor(isDarkMode)
                )
                Text(
                    text = UnitFormatter.formatDistanceDefault(stopLocation.distance.toDouble(), null).formatWithValue(context),
                    style = TextStyle(fontSize = 12.sp),
                    color = AppColors.textColor(isDarkMode)
                )
            }
        }

    }

    @Composable
    private fun stopItemsList(context: Context, stopLocations: List<TrackingService.StopLocation>) {
        val isDarkMode = isSystemInDarkTheme()
        // fillMaxHeight(.66f) limits the title, list and buttons to two thirds of the available
        // height; the LazyColumn below takes weight(1f, fill = false) so a long list scrolls
        // inside that space while showButtons stays visible beneath it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(.66f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = stringResource(AppStringRes.stop_locations_title), color = AppColors.textColor(isDarkMode), fontWeight = FontWeight.Bold)
                }

                // shouldShowHint decides visibility: always in single-pane layouts, otherwise by
                // the show_hint resource.
                if (shouldShowHint()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(text = stringResource(id = AppStringRes.stop_locations_hint), fontSize = 12.sp, color = colorResource(id = ColorRes.hint_text))
                    }
                }
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(start = 12.dp, end = 12.dp),
            ) {
                // One lazy item per stop in list order, with no explicit keys, so items are
                // identified by position.
                stopLocations.forEach { stopLocation ->
                    item {
                        stopItemRow(context, stopLocation, isDarkMode)
                    }
                }
            }
            showBottomButtons()
        }
    }

    // The hint is always shown in single-pane layouts; in two-pane layouts a resource flag decides.
    private fun shouldShowHint() = if (!resources.getBoolean(BoolRes.two_pane)) {
        true
    } else {
        resources.getBoolean(AppBoolRes.show_hint)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Only on first creation; after recreation the retained view model has already received
        // the list.
        if (savedInstanceState == null) {
            viewModel.startCountdown(stopLocations)
        }

        val context = requireContext()
        return ComposeView(context).apply {
            setContent {
                AppTheme {
                    // A local copy lets the null-or-empty check smart-cast the mutable companion
                    // property to a non-null list for stopItemsList.
                    val stopLocations = stopLocations
                    if (stopLocations.isNullOrEmpty()) {
                        Text(
                            text = stringResource(id = StringRes.no_stop_locations),
                            modifier = Modifier.padding(16.dp),
                            color = AppColors.textColor(isSystemInDarkTheme())
                        )
                    } else {
                        stopItemsList(context, stopLocations)
                    }
                }
            }
        }.also {
            // Close the dialog once the view model reports that it is done
            viewLifecycleOwner.lifecycleScope.launch {
                // Collection is tied to the view lifecycle. On each true value the dialog tagged
                // "stopLocsDlg" is removed through a parent-manager transaction, or dismiss is
                // called when no fragment has that tag; any exception is logged and not rethrown,
                // so collection continues.
                viewModel.doneFlow.collect {
                    if (it) {
                        try {
                            with(parentFragmentManager) {
                                (findFragmentByTag("stopLocsDlg"))?.also { fragment ->
                                    beginTransaction().remove(fragment).commit()
                                } ?: dismiss()
                            }
                        } catch (e: Exception) {
                            Logger.logException(e)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Runs on every destruction of this fragment instance, including recreation, and sets the
        // flag before the superclass teardown.
        viewModel.setFinished(true)
        super.onDestroy()
    }
}
