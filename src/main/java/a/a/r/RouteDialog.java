package a.a.r;

/**
 * Static marker holder read by the train monitor dialog. Empty (null); nothing sets it.
 */
public final class RouteDialog {

	private static String routeFilter;

	private RouteDialog() {
	}

	public static String getRouteFilter() {
		return routeFilter;
	}
}
