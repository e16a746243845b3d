/*
 * Lets the user restyle the selected geo data object. Each time the shared view model publishes a
 * style, the observer shows the marker, stroke and area sections whose style type that object
 * implements and hides the rest. Each shown section gets new palette, icon-list and seekbar
 * controllers. Their callbacks write the choice straight into that style object and then ask the
 * hosting activity's map preview to redraw. The style is changed in place, so no new value is
 * posted to the live data. Views must be bound in onCreateView before the observer is registered,
 * because every callback reads them.
 */
package app.geo.io

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.drawing.objects.Drawable2
import app.drawing.objects.FillStyle
import app.drawing.objects.MarkerStyle
import com.miberen.mapapp.R
import com.miberen.mapapp.IconFactory
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.ui.MapIconListController
import com.miberen.mapapp.view.WideSeekbar
import palette.ColorPaletteController

/**
 * Shows controllers for the style options of the geo data object that is currently selected.
 */
class StyleEditorFragment : Fragment() {

    /**
     * Scoped to the hosting activity, so this fragment reads the same selectedStyle instance that
     * the activity or its other fragments set.
     */
    private val viewModel: StyleEditorViewModel by activityViewModels()

    /**
     * Section containers whose visibility is switched for each published style according to which
     * style types it implements.
     */
    private lateinit var containerMarker: View
    private lateinit var containerStroke: View
    private lateinit var containerArea: View

    private lateinit var recyclerviewMarkerColor: RecyclerView
    private lateinit var wsMarkerSize: WideSeekbar
    private lateinit var recyclerViewMarkerSymbol: RecyclerView

    private lateinit var recyclerViewContourColor: RecyclerView
    private lateinit var wsStrokeWidth: WideSeekbar
    private lateinit var wsStrokeOpacity: WideSeekbar

    private lateinit var recyclerviewFillColor: RecyclerView
    private lateinit var wsFillOpacity: WideSeekbar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_style_editor, container, false)

        containerMarker = rootView.findViewById(R.id.container_marker)
        containerStroke = rootView.findViewById(R.id.container_stroke)
        containerArea = rootView.findViewById(R.id.container_area)

        recyclerviewMarkerColor = rootView.findViewById(R.id.recyclerview_marker_color)
        wsMarkerSize = rootView.findViewById(R.id.marker_size_seekbar)
        recyclerViewMarkerSymbol = rootView.findViewById(R.id.recyclerview_marker_symbol)

        recyclerViewContourColor = rootView.findViewById(R.id.recyclerview_contour_colors)
        wsStrokeWidth = rootView.findViewById(R.id.stroke_width_seekbar)
        wsStrokeOpacity = rootView.findViewById(R.id.stroke_opacity_seekbar)

        recyclerviewFillColor = rootView.findViewById(R.id.recyclerview_fill_colors)
        wsFillOpacity = rootView.findViewById(R.id.fill_opacity_seekbar)

        // Registered only after all the views above are bound, since the observer's sections and
        // callbacks use them.
        observeStyles()

        return rootView
    }

    private fun observeStyles() {
        // Bound to the view lifecycle, so the observer is removed when the view is destroyed and a
        // recreated view registers a fresh one.
        viewModel.selectedStyle.observe(viewLifecycleOwner) { style ->
            val ctx = requireContext()

            // The three type checks are independent, so a style implementing more than one of
            // MarkerStyle, Drawable2 and FillStyle shows several sections at once.
            if (style is MarkerStyle) {
                containerMarker.visibility = View.VISIBLE
                ColorPaletteController(ctx, recyclerviewMarkerColor, resources.getIntArray(R.array.style_colors)) { selectedColor ->
                    style.setMarkerColor(selectedColor)
                    requestStyleUpdate()
                }

                // Order must match sizeDescriptions: seekbar index 0 is Small, 1 is Medium and 2
                // is Large.
                val sizeValues = listOf(MarkerStyle.SizeClass.Small, MarkerStyle.SizeClass.Medium, MarkerStyle.SizeClass.Large)
                val sizeDescriptions = listOf(
                    getString(R.string.small),
                    getString(R.string.medium),
                    getString(R.string.large)
                )
                // Starts at the Medium label whatever size the style currently has.
                val defaultSizeMapper = WideSeekbar.ListValueMapper(sizeDescriptions, getString(R.string.medium))
                wsMarkerSize.setValueMapper(defaultSizeMapper)
                // The listener reads selectedIndex from the mapper, for example moving to the
                // third label stores Large.
                defaultSizeMapper.setSelectionListener { _, _ ->
                    style.setMarkerSize(sizeValues[defaultSizeMapper.selectedIndex])
                    requestStyleUpdate()
                }

                // Lists Waypoint icons; the callback stores the chosen icon type as text, and a
                // null selection becomes the text "null" through the safe call and toString.
                MapIconListController(
                    ctx,
                    recyclerViewMarkerSymbol,
                    IconFactory.MarkerCategory.Waypoint,
                    true
                ) { selectedMapIcon ->
                    style.setMarkerSymbol(selectedMapIcon?.type.toString())
                    requestStyleUpdate()
                }
            } else {
                // Each section is hidden for styles that lack it and shown again for styles that
                // have it.
                containerMarker.visibility = View.GONE
            }

            if (style is Drawable2) {
                containerStroke.visibility = View.VISIBLE
                ColorPaletteController(ctx, recyclerViewContourColor, resources.getIntArray(R.array.style_colors)) { selectedColor ->
                    style.setStrokeColor(selectedColor)
                    requestStyleUpdate()
                }

                // Stroke width runs from 1 to 8.
                val strokeWidthMapper = WideSeekbar.DecimalValueMapper(1f, 8f)
                strokeWidthMapper.setListener { value, _ ->
                    style.setStrokeWidth(value)
                    requestStyleUpdate()
                }
                wsStrokeWidth.setValueMapper(strokeWidthMapper)

                val strokeOpacityMapper = WideSeekbar.DecimalValueMapper(0f, 1f)
                // Seeds the slider with the style's current opacity, in the 0 to 1 range, so it
                // opens at the object's existing value.
                strokeOpacityMapper.setCurrentValue(style.getStrokeOpacity())
                strokeOpacityMapper.setListener { value, _ ->
                    style.setStrokeOpacity(value)
                    requestStyleUpdate()
                }
                wsStrokeOpacity.setValueMapper(strokeOpacityMapper)
            } else {
                containerStroke.visibility = View.GONE
            }

            if (style is FillStyle) {
                containerArea.visibility = View.VISIBLE
                // The fill palette comes from its own color array rather than the style_colors
                // array shared by the marker and stroke palettes.
                ColorPaletteController(ctx, recyclerviewFillColor, resources.getIntArray(res.R.array.fill_colors)) { selectedColor ->
                    style.setFillColor(selectedColor)
                    requestStyleUpdate()
                }

                val opacityMapper = WideSeekbar.DecimalValueMapper(0f, 1f)
                opacityMapper.setCurrentValue(style.getFillOpacity())
                opacityMapper.setListener { value, _ ->
                    style.setFillOpacity(value)
                    requestStyleUpdate()
                }
                wsFillOpacity.setValueMapper(opacityMapper)
            } else {
                containerArea.visibility = View.GONE
            }
        }
    }

    /**
     * Requires the host to be EditGDObjectStylePropertiesWithMapActivity. The cast throws if the
     * fragment is hosted elsewhere or is no longer attached.
     */
    private fun requestStyleUpdate() {
        (activity as EditGDObjectStylePropertiesWithMapActivity).mapPreviewFrag.redrawMap()
    }

}
