/*
 * Holds route calculation state that survives view recreation and is shared by one activity's
 * fragments. init finds the provider, and loadDefaults publishes its route types and picks the
 * current one. calculateRoute asks the provider on the IO dispatcher and publishes the routes
 * found, and selectAlternative switches among them. Observers attaching later still get the latest
 * LiveData values.
 */
package route

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.geo.Logger
import app.route.RouteProviderFinder
import geo2.GeoPoint
import geo2.RouteResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import routing.RouteProvider
import routing.RouteResultHolder
import routing.RouteType

/** The route calculation the route screens share: the provider's route types, the routes it found and the chosen one. */
class RouteDetailsViewModel : ViewModel() {

    val errorMessage = MutableLiveData<String?>()
    val routeTypes = MutableLiveData<List<RouteType>>()
    val alternativeCount = MutableLiveData<Int>()
    val selectedAlternative = MutableLiveData<Int>()
    val routeReady = MutableLiveData<Boolean>()
    /**
     * routeHolder keeps every route found so selectAlternative can switch among them; routeResult
     * is the one shown.
     */
    val routeHolder = MutableLiveData<RouteResultHolder>()
    val routeResult = MutableLiveData<RouteResult>()

    /** The route type the next calculation uses. */
    var routeType: RouteType? = null
        private set

    private var provider: RouteProvider? = null

    fun init(ctx: Context) {
        provider = RouteProviderFinder.findDefaultProvider(ctx)
    }

    /** Publishes the provider's route types (the first is the default), or the error that there is no provider. */
    fun loadDefaults(ctx: Context) {
        val rp = provider
        if (rp == null) {
            errorMessage.value = ctx.getString(StringRes.no_route_provider)
            return
        }
        val types = rp.getRouteTypes(ctx)
        // An earlier type is kept only if the new list has an equal RouteType. An empty list sets
        // it to null, and calculateRoute then returns at once.
        if (routeType == null || routeType !in types) routeType = types.firstOrNull()
        routeTypes.value = types
    }

    fun selectRouteType(type: RouteType) {
        routeType = type
    }

    fun selectAlternative(idx: Int) {
        // Ignored before any route exists or for an index out of range: with 3 routes, 2 picks the
        // third and 3 changes nothing.
        val routes = routeHolder.value?.routes ?: return
        if (idx !in routes.indices) return
        selectedAlternative.value = idx
        routeResult.value = routes[idx]
    }

    /** Asks the provider for the routes between the points; the first found is selected. */
    fun calculateRoute(ctx: Context, start: GeoPoint, end: GeoPoint) {
        val rp = provider ?: return
        val type = routeType ?: return
        val appCtx = ctx.applicationContext
        routeReady.value = false
        errorMessage.value = null
        viewModelScope.launch {
            val holder = try {
                withContext(Dispatchers.IO) { rp.calculateRoute(appCtx, start, end, type) }
            } catch (e: Exception) {
                // Any exception ends the run. Its message, or the missing-provider text when it
                // has none, is shown, and the previous route stays published.
                Logger.logException(e)
                errorMessage.value = e.localizedMessage ?: appCtx.getString(StringRes.no_route_provider)
                return@launch
            }
            if (holder.routes.isEmpty()) {
                errorMessage.value = appCtx.getString(res.StringRes.no_route_found)
                return@launch
            }
            routeHolder.value = holder
            alternativeCount.value = holder.routes.size
            // Every new calculation selects the first route again.
            selectedAlternative.value = 0
            routeResult.value = holder.routes[0]
            routeReady.value = true
        }
    }
}
