/*
 * Turns a list of integers into a short string and back. The decoder keeps the last value it
 * rebuilt and applies each marker and number pair to it. For example, [3, 4, 5, 9] encodes to
 * "3i2s4", and decoding that string gives back [3, 4, 5, 9].
 */
package com.teltetro.great.gadgets.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EncoderIntegersList {

	private static String identifierIncrement = "i";

	private static String identifierSkip = "s";

	/*
	 * Encodes the sorted list as its first value followed by runs of consecutive
	 * values ("i" + run length) and gaps ("s" + difference).
	 */
	public static String encodeListOfUniqueIntegers(List<Integer> arrayList) {
		if (arrayList == null || arrayList.isEmpty()) {
			return "";
		}
		// Sorts the caller's list in place, so the caller sees it reordered; an unmodifiable list
		// throws UnsupportedOperationException here.
		Collections.sort(arrayList);
		Integer currentBase = arrayList.get(0);
		String result = currentBase.toString();
		Integer runLength = 0;
		int diff;
		for (int i = 1; i < arrayList.size(); i++) {
			diff = arrayList.get(i) - currentBase;
			if (diff == 1) {
				runLength++;
			}
			else {
				if (runLength > 0) {
					result += identifierIncrement + runLength;
					runLength = 0;
				}
				// A duplicate gives a diff of 0 and writes "s0", which the decoder turns back into
				// a repeated value.
				result += identifierSkip + diff;
			}
			currentBase = arrayList.get(i);
		}
		if (runLength > 0) {
			result += identifierIncrement + runLength;
		}
		return result;
	}

	public static List<Integer> decodeStringToListOfUniqueIntegers(String encodedValue) {
		List<Integer> result = new ArrayList<>();
		if (encodedValue == null) {
			return result;
		}
		String currentValue = "";
		String currentIdentifier = null;
		Integer lastNumberFound = 0;
		for (int i = 0; i < encodedValue.length(); i++) {
			char currentChar = encodedValue.charAt(i);
			if (currentChar == identifierIncrement.charAt(0) ||
				currentChar == identifierSkip.charAt(0)) {
				// The leading number, with no marker before it, is taken as an absolute value; a
				// string that starts with a marker, or has two markers in a row, leaves no digits
				// and makes Integer.valueOf throw NumberFormatException.
				if (currentIdentifier == null) {
					lastNumberFound = Integer.valueOf(currentValue);
					result.add(lastNumberFound);
				}
				else if (currentIdentifier.equals(identifierSkip)) {
					lastNumberFound += Integer.valueOf(currentValue);
					result.add(lastNumberFound);
				}
				else if (currentIdentifier.equals(identifierIncrement)) {
					for (int j = 0; j < Integer.valueOf(currentValue); j++) {
						lastNumberFound++;
						result.add(lastNumberFound);
					}
				}
				if (currentChar == identifierIncrement.charAt(0)) {
					currentIdentifier = identifierIncrement;
				}
				else if (currentChar == identifierSkip.charAt(0)) {
					currentIdentifier = identifierSkip;
				}
				currentValue = "";
			}
			else {
				currentValue += currentChar;
			}
		}
		// The last number has no marker after it, so it is applied here; an empty input never
		// reaches this and yields an empty list.
		if (!currentValue.isEmpty()) {
			if (currentIdentifier == null) {
				lastNumberFound = Integer.valueOf(currentValue);
				result.add(lastNumberFound);
			}
			else if (currentIdentifier.equals(identifierSkip)) {
				lastNumberFound += Integer.valueOf(currentValue);
				result.add(lastNumberFound);
			}
			else if (currentIdentifier.equals(identifierIncrement)) {
				for (int j = 0; j < Integer.valueOf(currentValue); j++) {
					lastNumberFound++;
					result.add(lastNumberFound);
				}
			}
		}
		return result;
	}
}
