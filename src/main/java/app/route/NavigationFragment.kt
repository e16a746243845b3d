/*
 * Shows turn-by-turn navigation as a fragment over a TileMapActivity map. onCreateView inflates
 * the controller layout, binds its views and opens the top flipper on a loading child with an
 * indeterminate progress bar. Route updates come in through postRouteUpdate, which queues
 * applyRouteUpdate on the root view so that distances, the next instruction, the route name and
 * the status are written on the UI thread. attachNavigation and detachNavigation fade the root
 * view out or in and toggle the activity toolbar. The view lifecycle hides overlay 11 while the
 * fragment shows and restores it in onDestroyView.
 */
package app.route

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import app.geo.Measurement
import app.geo.UnitFormatter
import app.geo.ViewAnimations
import app.geo.setStringOrHide
import app.navigation.NavigationState
import app.navigation.NavigationStatus
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.ui.AProgressbar
import com.miberen.mapapp.ui.setDisplayedChildIfChanged
import com.miberen.mapapp.ui.setVisibilityIfChanged
import com.miberen.views.RouteSignView

class NavigationFragment : Fragment() {

    private lateinit var viewFlipperTop: ViewFlipper
    private lateinit var topContainer: View
    private lateinit var routeSignView: RouteSignView
    private lateinit var tvNextDistance: TextView
    private lateinit var tvNextName: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btFinish: ImageButton

    private lateinit var viewFlipperBottom: ViewFlipper
    private lateinit var tvCurrent: TextView
    private lateinit var tvNextTurnSmall: TextView
    private lateinit var tvDistRemain: TextView
    private lateinit var tvEta: TextView
    private lateinit var tvDistRemainSmall: TextView

    private lateinit var navControllerRootView: View

    /**
     * Set only when onCreateView hid overlay 11, so onDestroyView restores only an overlay that
     * this fragment hid.
     */
    private var mapLayerHidden = false
    /**
     * Makes attach and detach act only on a real state change; it stays unchanged when the
     * fragment has no context.
     */
    private var navAttached = false

    /**
     * One instance is passed to every formatDistanceWith call in applyRouteUpdate.
     */
    private val distanceFormat = Measurement()

    private fun onFinishClick(view: View) {
        (activity as TileMapActivity?)?.trackingService?.stopNavigation()
    }

    /**
     * Must run on the UI thread, which postRouteUpdate ensures; both remaining-distance labels get
     * the same string, and the top flipper moves from the loading child 1 to child 0 on the first
     * update.
     */
    private fun applyRouteUpdate(updateInfo: NavigationState, ctx: Context) {
        val formatter = UnitFormatter
        tvNextDistance.text = formatter.formatDistanceWith(updateInfo.getDistanceAlongRoute(), true, distanceFormat).formatWithValue(ctx)

        val remainingStr = formatter.formatDistanceWith(updateInfo.getRemainingDistance(), true, distanceFormat).formatWithValue(ctx)
        tvDistRemain.text = remainingStr
        tvDistRemainSmall.text = remainingStr
        viewFlipperTop.setDisplayedChildIfChanged(0)

        // With no instruction the top card is hidden and the bottom flipper falls back to child 1.
        val instruction = updateInfo.takeInstruction()
        if (instruction != null) {
            routeSignView.setTurnInstruction(instruction)
            tvNextName.setStringOrHide(instruction.getName())
            topContainer.visibility = View.VISIBLE

            val rn = updateInfo.getRouteName()
            tvCurrent.text = rn ?: ""
            // Child 2 when the route has a name, otherwise child 1; for example a null name leaves
            // tvCurrent empty and shows child 1.
            viewFlipperBottom.setDisplayedChildIfChanged(if (rn != null) 2 else 1)

            // Status text appears only when the status is not OnRoute, using that status's display
            // name.
            if (updateInfo.getStatus() == NavigationStatus.OnRoute) {
                tvStatus.setVisibilityIfChanged(View.GONE)
            } else {
                tvStatus.text = updateInfo.getStatus().getDisplayName(ctx)
                tvStatus.setVisibilityIfChanged(View.VISIBLE)
            }
        } else {
            topContainer.visibility = View.GONE
            viewFlipperBottom.setDisplayedChildIfChanged(1)
        }
    }

    /**
     * Returns early without changing navAttached if navigation is already attached or the fragment
     * has no context.
     */
    fun attachNavigation() {
        if (navAttached) return
        val ctx = context ?: return
        ViewAnimations.fadeOut(ctx, navControllerRootView)
        navAttached = true
        (activity as TileMapActivity?)?.showToolbar()
    }

    /**
     * Mirror of attachNavigation: fades the root view back in and hides the toolbar, only when
     * currently attached.
     */
    fun detachNavigation() {
        if (!navAttached) return
        val ctx = context ?: return
        ViewAnimations.fadeIn(ctx, navControllerRootView)
        navAttached = false
        (activity as TileMapActivity?)?.hideToolbar()
    }

    /**
     * Call only after onCreateView, because navControllerRootView is lateinit and reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    fun postRouteUpdate(ctx: Context, updateInfo: NavigationState) {
        navControllerRootView.post {
            applyRouteUpdate(updateInfo, ctx)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.navController, container, false)
        navControllerRootView = v

        // -- Top card --
        viewFlipperTop = v.findViewById(ResourceIds.viewFlipperTop)
        val initTv = v.findViewById<TextView>(ResourceIds.tvInitMessage)
        initTv.setText(StringRes.navInitMessage)
        initTv.visibility = View.VISIBLE
        val pb = v.findViewById<AProgressbar>(ResourceIds.progressBar)
        pb.visibility = View.VISIBLE
        pb.setIndeterminate(true)
        // The loading child stays visible until the first applyRouteUpdate switches to child 0.
        viewFlipperTop.displayedChild = 1

        topContainer = v.findViewById(ResourceIds.topContainer)
        // Hidden until an update carries an instruction.
        topContainer.visibility = View.GONE
        routeSignView = v.findViewById<RouteSignView>(ResourceIds.routeSignView)

        tvNextDistance = v.findViewById<TextView>(ResourceIds.tvNextDistance)
        tvStatus = v.findViewById<TextView>(ResourceIds.tvStatus)
        tvNextName = v.findViewById<TextView>(ResourceIds.tvNextName)
        btFinish = v.findViewById<ImageButton>(ResourceIds.btFinish).apply {
            setOnClickListener { onFinishClick(it) }
        }

        // -- Bottom card --
        viewFlipperBottom = v.findViewById(ResourceIds.viewFlipperBottom)
        tvCurrent = v.findViewById(ResourceIds.tvCurrent)
        tvNextTurnSmall = v.findViewById(ResourceIds.tvNextTurnSmall)
        tvDistRemain = v.findViewById(ResourceIds.tvDistRemain)
        tvEta = v.findViewById(ResourceIds.tvEta)
        tvDistRemainSmall = v.findViewById(ResourceIds.tvDistRemainSmall)

        // Unchecked cast, so the hosting activity must be a TileMapActivity or a
        // ClassCastException is thrown.
        val tma = activity as TileMapActivity
        tma.hideToolbar()

        // Hides overlay 11 only if it is active, and records that in mapLayerHidden for
        // onDestroyView.
        tma.overlayManager?.let {
            if (it.isOverlayActive(11)) {
                it.getOverlay(11)?.setVisible(false)
                mapLayerHidden = true
            }
        }

        return v
    }

    override fun onDestroyView() {
        val tma = activity as TileMapActivity
        tma.showToolbar()

        // Restores the overlay and calls release only when this fragment hid it; the flag is reset
        // so a second pass does nothing.
        if (mapLayerHidden) {
            tma.overlayManager?.let {
                it.getOverlay(11)?.setVisible(true)
            }
            tma.mapView.release()
            mapLayerHidden = false
        }

        super.onDestroyView()
    }
}
