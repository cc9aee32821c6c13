package a.a.r;

/**
 * Static marker holder read by the log and monitor dialogs. Empty (null); nothing sets it.
 */
public final class RouteDialog {

	private static String route;
	private static String routeFilter;

	private RouteDialog() {
	}

	public static String getRoute() {
		return route;
	}

	public static String getRouteFilter() {
		return routeFilter;
	}
}
