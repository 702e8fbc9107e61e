package com.velledex.android.whistle;

import android.telephony.PhoneNumberUtils;

/**
 * Number rules: special numbers, and formatting for display.
 */
final class NumberUtils {
	// 112 and the N11 codes 211 to 911
	static boolean isSpecial(String number) {
		return number.matches("112|[2-9]11");
	}

	// the platform's formatting; what it cannot format stays as it is
	static String format(String number) {
		String formatted = PhoneNumberUtils.formatNumber(number);
		return (formatted != null) ? formatted : number;
	}
}
