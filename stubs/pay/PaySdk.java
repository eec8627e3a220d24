package pay;

/**
 * Stands in for the payment SDK (Alipay / UnionPay) that PayActivity hands a purchase to. Nothing is
 * charged here and every purchase answers unpaid; only a test's own call to setPaid changes that.
 */
public class PaySdk {

	private static boolean sPaid = false;

	/** For tests only: what later purchases answer. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	/** Buys VIP package vipLevel through channel ("alipay" or "upmp"); true when paid. */
	public static boolean pay(String channel, int vipLevel) {
		return sPaid;
	}
}
