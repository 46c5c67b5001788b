/*
 * Maps the market's integer codes onto enums by ordinal, so the order of the constants must match
 * the market's numbering.
 */
package com.ixlazo.billing;

/**
 * The market's in-app billing (API version 2) codes.
 */
public class Consts {
	// the states of a purchase: the market's 0, 1, 2
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// Out of range, e.g. 3 or -1, gives CANCELED.
			return index < 0 || index >= values.length ? CANCELED : values[index];
		}
	}

	// the response codes of a request: the market's 0 to 6
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			// Out of range gives RESULT_ERROR. BillingService relies on this for a missing
			// response_code, which it reads as -1.
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}
}
