/*
 * Shows a palette as a horizontal row of round swatches and calls cb with the tapped colour. All
 * setup runs in init, and no selection is kept, so every tap calls cb again.
 */
package palette

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Fills a horizontal [RecyclerView] with one swatch per colour of a palette and reports the colour
 * the user taps.
 */
class ColorPaletteController(
    ctx: Context,
    recyclerView: RecyclerView,
    colors: IntArray,
    cb: (selectedColor: Int) -> Unit
) {
    private class SwatchHolder(view: View) : RecyclerView.ViewHolder(view)

    init {
        recyclerView.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        /**
         * Converts 40 dp to pixels and truncates, so density 2.625 gives 105.
         */
        val size = (40 * ctx.resources.displayMetrics.density).toInt()
        recyclerView.adapter = object : RecyclerView.Adapter<SwatchHolder>() {
            override fun getItemCount() = colors.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                SwatchHolder(View(parent.context).apply { layoutParams = ViewGroup.MarginLayoutParams(size, size) })

            override fun onBindViewHolder(holder: SwatchHolder, position: Int) {
                val color = colors[position]
                holder.itemView.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
                // The listener is set on every bind, so a recycled view reports the colour of its
                // current position, not the one it first showed.
                holder.itemView.setOnClickListener { cb(color) }
            }
        }
    }
}
