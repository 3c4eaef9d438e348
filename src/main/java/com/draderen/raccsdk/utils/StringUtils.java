/*
 * Holds static string helpers: an email pattern check, parsing with defaults, number extraction
 * from free text, HTML tag stripping, hex conversion used by the encryption classes, and a fuzzy
 * lookup. getClosestMatchIndex uses getLevenshteinDistance to score each candidate.
 */
package com.draderen.raccsdk.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	private StringUtils() {

	}

	public static boolean validateEmail(final String email) {
		Pattern pattern;
		Matcher matcher;

		final String EMAIL_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@"
				+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Any parse failure, including null text, returns defaultValue.
	 */
	public static int tryToParseInt(String text, int defaultValue) {
		int res = defaultValue;
		try {
			res = Integer.parseInt(text);
		} catch (Exception e) {
		}
		return res;
	}

	public static float tryToParseFloat(String text, float defaultValue) {
		float res = defaultValue;
		try {
			res = Float.parseFloat(text);
		} catch (Exception e) {
		}
		return res;
	}

	public static double tryToParseDouble(String text, double defaultValue) {
		double res = defaultValue;
		try {
			res = Double.parseDouble(text);
		} catch (Exception e) {
		}
		return res;
	}

	public static boolean tryToParseBoolean(String text, boolean defaultValue) {
		boolean res = defaultValue;
		try {
			res = Boolean.parseBoolean(text);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * The fractional part is dropped by the cast, so "3,9 km" gives 3.
	 */
	public static int extractIntFromString(String text) {
		double d = extractDoubleFromString(text);
		return (int) d;
	}

	public static double extractDoubleFromString(String text) {
		double res = 0;
		try {
			// Commas become dots and all other non-digit characters are removed, then everything
			// from a second dot on is cut; for example "Precio: 1,234.5" becomes "1.234.5", then
			// "1.234", giving 1.234; text with no digits gives 0.
			String temp = text.replace(',', '.').replaceAll("[^\\d\\.]", "");
			int index = temp.indexOf('.');
			if (index != -1) {
				index = temp.indexOf('.', index + 1);
				if (index != -1) {
					temp = temp.substring(0, index);
				}
			}
			res = Double.parseDouble(temp);
		} catch (Exception e) {
		}

		return res;
	}
	
	public static String stringByRemovingHtmlTags(String text) {
		// Entities are decoded before tags are stripped, so escaped tags are removed as well; line
		// breaks and paragraph ends become blank lines first so they survive the final tag
		// removal.
		return text.replaceAll("&lt;", "<")
		.replaceAll("&gt;", ">")
		.replaceAll("<br>", "\n\n")
		.replaceAll("<br/>", "\n\n")
		.replaceAll("<br />", "\n\n")
		.replaceAll("</p>", "\n\n")
		.replaceAll("</P>", "\n\n")
		.trim()
		.replaceAll("<(.|\n)*?>", "");
	}

	public static byte[] toByteArray(String hexString) {
		// Each pair of hex digits makes one byte, for example "0AFF" gives {0x0A, (byte)0xFF}; a
		// trailing odd digit is ignored and non-hex text throws NumberFormatException.
		byte[] ret = new byte[hexString.length() / 2];
		for (int i = 0; i < ret.length; ++i) {
			int index = i * 2;
			int j = Integer.parseInt(hexString.substring(index, index + 2), 16);
			ret[i] = (byte) j;
		}
		return ret;
	}

	public static String toHexString(byte[] array) {
		if (array == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder(array.length * 2);
		for (int i = 0; i < array.length; i++) {
			appendHexByte(sb, array[i]);
		}
		return sb.toString();
	}

	private static void appendHexByte(StringBuilder sb, byte b) {
		// Masking after the shift keeps the sign bit out, so byte -1 gives "FF".
		sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xf)).append(
				"0123456789ABCDEF".charAt(b & 0xf));
	}
	
	/**
	 * Requires a non-empty query and non-empty list entries, since their first characters are
	 * read; returns -1 for an empty list.
	 */
	public static int getClosestMatchIndex(String query, List<String> listOfStrings)
    {
	int count = listOfStrings.size();
	if (count == 0) return -1;
        
	int first = 0;
		// The scan starts at the first entry sharing the query's first letter, or at index 0 if
		// none does.
		char firstLetter = query.charAt(0);
		for (int i = 0; i < count; i++) {
			String current = listOfStrings.get(i);
			if (current.charAt(0) == firstLetter) {
				first = i;
				break;
			}
		}
        int end = first;
        int current = first;
        int min = Integer.MAX_VALUE;
        int bestSoFar = -1;

        do
        {
			int dist = getLevenshteinDistance(query, listOfStrings.get(current));
            if ((dist < min) && (dist!=-1))
            {
			// A candidate counts only if its distance is below half its length, truncated; for
			// length 5 the limit is 2, so only distances 0 and 1 qualify.
			if (dist < (int) (listOfStrings.get(current).length() / 2.0)) {
					bestSoFar = current;
					min = dist;
					if (dist == 0) {
                		// we found the match of zero distance
						return current;
                    }
                }
            }

            // Wrapping around visits every entry exactly once, ending back at the starting index.
            current = (current + 1) % count;
        } while (current != end);

        return bestSoFar;

    }
	
	/**
	 * Returns -1 if either string is null; otherwise the edit distance, for example "kitten" to
	 * "sitting" gives 3.
	 */
	public static int getLevenshteinDistance(String source, String target) {

        if (source == null || target == null) {
			return -1;
		}

        int n = source.length();
        int m = target.length();

        if (n == 0) {
            return m;
        }

        if (m == 0) {
            return n;
        }

		// Two rows of length n+1 hold the previous and current columns, so memory grows with the
		// source length only.
		int[] previous = new int[n + 1];
		int[] current = new int[n + 1];
        
		for (int i = 0; i <= n; i++) {
			previous[i] = i;
        }

        for (int j = 1; j <= m; j++) {
			char targetChar = target.charAt(j - 1);
            current[0] = j;

            for (int i = 1; i <= n; i++)
            {
				int sourceChar = source.charAt(i - 1);
                int cost;

                if (sourceChar == targetChar) {
                    cost = 0;
                } else {
                    cost = 1;
                }
                
				// Takes the cheapest of insertion, deletion, or substitution, where substitution
				// costs nothing for equal characters.
				current[i] = Math.min(Math.min(current[i - 1] + 1,
						previous[i] + 1), previous[i - 1] + cost);
            }
            
			int[] swap = previous;
            previous = current;
            current = swap;
        }
        
        return previous[n];
    }

}
