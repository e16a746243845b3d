/*
 * Fills a RecyclerView with one image item per MarkerIcon in the given list and reports taps as
 * the tapped icon's type. Each item is inflated from icon_list_item and bound by its list index.
 * The click handler set during binding forwards the tap to the optional listener.
 */
package app.dialog2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.IconFactory.MarkerIcon

class MapIconAdapter(private val context: Context, private val icons: MutableList<MarkerIcon>, private val listener: OnIconSelectedListener?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    interface OnIconSelectedListener {
        fun onIconSelected(type: Int)
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(ViewIds.iv_icon)
    }

    /**
     * With a null listener, a tap does nothing.
     */
    private fun onIconClick(mapIcon: MarkerIcon, view: View) {
        listener?.onIconSelected(mapIcon.type)
    }

    /**
     * The click lambda captures the icon at this position, so a recycled holder reports the icon
     * it was most recently bound to.
     */
    fun bindIcon(holder: IconViewHolder, position: Int) {
        val icon = icons[position]
        holder.imageView.setImageResource(icon.resId)
        holder.imageView.setOnClickListener { view: View -> onIconClick(icon, view) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        return IconViewHolder(inflater.inflate(LayoutIds.icon_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    /**
     * The cast holds because onCreateViewHolder only creates IconViewHolder instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindIcon(holder as IconViewHolder, position)
    }
}
