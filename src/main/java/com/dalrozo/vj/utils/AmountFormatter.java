/*
 * Parses the trimmed amount as a BigDecimal; null gives "" and text that does not parse is
 * returned as given.
 */
package com.dalrozo.vj.utils;

import java.math.BigDecimal;

/** Amount strings for display: trailing zeros of the decimals dropped ("1.50" -> "1.5", "2.00" -> "2"). */
public class AmountFormatter {

	public static String format(String amount) {
		if (amount == null) {
			return "";
		}
		try {
			BigDecimal value = new BigDecimal(amount.trim());
			// "100.00" strips to 1E+2, which toPlainString prints as "100".
			return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return amount;
		}
	}
}
