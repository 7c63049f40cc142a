package app.save;

/**
 * Stand-in for the carrier's platform layer, which is not rebuilt here.
 * init() reads the more-games address from the system property "xj.fm.url"
 * (null, and so no link, when it is not set); labels holds the purchase prompt texts.
 */
public class Engine {

	/** The more-games address handed to platformRequest. */
	public static String url;

	/** The purchase prompt texts; the last slot takes the text of a purchase event. */
	public static String[] labels = new String[1];

	public static void init() {
		url = System.getProperty("xj.fm.url");
	}
}
