/*
 * Shows a dialog whose content is a Compose layout inside a ComposeView, listing stop locations
 * from a WayPointListViewModel so the user can remove them one at a time. onCreate reads an
 * optional subtitle from the fragment arguments. onCreateView binds the view model to the context,
 * reads its items and builds the layout: a bold title, the subtitle if one was given, then either
 * an empty-state message or a scrolling list of StopItemRow entries, and an OK button. Each row's
 * clear button goes through removeStop to the view model, and the OK button only dismisses the
 * dialog.
 */
package app.stops

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.miberen.mapapp.StringRes
import geo2.NamedLocation
import res.ColorRes
import res.CommonStrings
import theme.AppTextColor
import theme.AppThemeMaterial2

class DisableStopLocationsDialogFragment : DialogFragment() {

    /**
     * Stays null when there are no arguments or no string under the subtitle key, and then the
     * subtitle row is left out of the layout.
     */
    private var subtitle: String? = null

    /**
     * The viewModels delegate creates the view model lazily on first access and scopes it to this
     * fragment, so it survives configuration changes together with the fragment.
     */
    private val viewModel by viewModels<WayPointListViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Callers pass the subtitle as a String under START_SUBTITLE in the fragment arguments.
        subtitle = arguments?.getString(START_SUBTITLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // DialogFragment puts the view returned here into the dialog, so asking for a title-less
        // window at this point comes before the dialog's content is set.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val ctx = requireContext()
        // Called before items is read on the next line, so whatever bind sets up is in place when
        // the list is taken.
        viewModel.bind(ctx)
        // Read once, outside setContent, so the composition below works on this one reference for
        // the life of the view.
        val items = viewModel.items
        return ComposeView(ctx).apply {
            setContent {
                AppThemeMaterial2 {
                    val isDark = isSystemInDarkTheme()
                    // fillMaxHeight(0.66f) limits the dialog body to two thirds of the height it
                    // is offered.
                    Column(
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.66f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(stringResource(StringRes.select_stops), color = AppTextColor.primary(isDark), fontWeight = FontWeight.Bold)
                            }

                            subtitle?.let { sstr ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp, 6.dp, 16.dp, 6.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text(sstr, color = colorResource(ColorRes.gray), fontSize = 12.sp)
                                }
                            }
                        }

                        // Both branches take weight(1f), so the middle section fills the space
                        // left between the header and the OK button, and the button stays at the
                        // bottom whether or not there are stops.
                        if (items.isEmpty()) {
                            Column(
                                modifier = Modifier.fillMaxWidth().weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                Text(
                                    stringResource(CommonStrings.no_active_stops_found),
                                    modifier = Modifier.padding(16.dp),
                                    color = AppTextColor.primary(isDark),
                                )
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.weight(1f).padding(start = 12.dp, end = 12.dp)
                            ) {
                                // Adds one item per stop in list order; no key is given, so the
                                // lazy list tells items apart by position.
                                for (wp in items) {
                                    item {
                                        StopItemRow(wp, isDark)
                                    }
                                }
                            }
                        }

                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp, 16.dp, 16.dp, 6.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Removals take effect at once through each row's clear button, so OK
                            // commits nothing and only closes the dialog.
                            Button(
                                onClick = {
                                    dialog?.dismiss()
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(stringResource(android.R.string.ok))
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun StopItemRow(stop: NamedLocation, isDark: Boolean) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Worked out once and shared by the label and the icon tint, so both follow the same
            // dark-theme setting.
            val textColor = AppTextColor.primary(isDark)
            // weight(1f) gives the label all the width the icon button leaves, so a long label
            // wraps instead of pushing the button out of the row.
            Text(
                stop.label,
                modifier = Modifier.weight(1f),
                color = textColor,
                fontSize = 14.sp,
            )
            IconButton(
                onClick = { removeStop(stop) },
            ) {
                // "Remove" is the content description that accessibility services read for the
                // icon.
                Icon(Icons.Default.Clear, "Remove", tint = textColor)
            }
        }
    }

    /**
     * The IconButton in each row calls this with its own stop; the stop is passed to
     * viewModel.removeStop, and whether the list redraws afterwards depends on viewModel.items.
     */
    private fun removeStop(stop: NamedLocation) {
        viewModel.removeStop(stop)
    }

    companion object {

        /**
         * Argument key that onCreate reads the subtitle from.
         */
        private const val START_SUBTITLE = "subtitle"

    }
}
