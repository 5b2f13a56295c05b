package unnamed;

/** The items a dashboard widget can show. */
public class DashboardItems {

	/** One item shown by a dashboard widget. */
	public static class DashboardItem {
	}
}
