/*
 * Both fields hold the same layout id, R.layout.menu_button, so changing that layout changes both.
 */
package routing;

/** The layouts of the route screens' buttons: route types and alternatives, a plain button each. */
public final class RoutingLayouts {
    public static final int button = com.miberen.mapapp.R.layout.menu_button;
    public static final int routeTypeButton = com.miberen.mapapp.R.layout.menu_button;
}
