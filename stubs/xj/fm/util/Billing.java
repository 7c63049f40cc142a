package xj.fm.util;

/**
 * Stand-in for the carrier's SMS billing layer, which is not rebuilt here.
 * No purchase can be made: every request is answered as not paid.
 */
public class Billing {

	/** Whether a request counts as paid. Nothing in the game sets it. */
	private static boolean paid;

	public static boolean confirmActivation(int code) {
		return paid;
	}

	public static boolean confirmUnlock(int code) {
		return paid;
	}

	public static boolean confirmExpPack(int code) {
		return paid;
	}

	public static boolean confirmMoneyPack(int code) {
		return paid;
	}

	public static boolean confirmPurchase(int code) {
		return paid;
	}

	public static boolean confirmRevive(int code) {
		return paid;
	}
}
