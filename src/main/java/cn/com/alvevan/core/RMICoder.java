/*
 * Scrambles remote-call requests and unscrambles responses with one fixed 128-entry character
 * substitution table. encodeRequest URL-encodes the class name, method name and parameter string,
 * joins them with '+', and passes the result through encode. decodeResponse applies the same table
 * to a response string. Characters at or above code 128, and those with no table entry, pass
 * through unchanged in both directions.
 */
package cn.com.alvevan.core;

import java.io.IOException;
import java.net.URLEncoder;

public class RMICoder {
	/**
	 * Indexed by char code; an entry of 0 means the character has no substitution.
	 */
	private static byte[] encodeArray = new byte[128];

	// Character substitution table shared by request encoding and response decoding
	static {
		encodeArray['!'] = 'P';
		encodeArray['%'] = '/';
		encodeArray['\''] = 'n';
		encodeArray['('] = 'A';
		encodeArray[')'] = 'E';
		encodeArray['*'] = 's';
		encodeArray['+'] = '+';
		encodeArray['-'] = 'f';
		encodeArray['.'] = 'q';
		encodeArray['0'] = '7';
		encodeArray['1'] = '1';
		encodeArray['2'] = 'u';
		encodeArray['3'] = 'N';
		encodeArray['4'] = 'K';
		encodeArray['5'] = 'J';
		encodeArray['6'] = 'M';
		encodeArray['7'] = '9';
		encodeArray['8'] = '\'';
		encodeArray['9'] = 'm';
		encodeArray['A'] = 'O';
		encodeArray['B'] = 'V';
		encodeArray['C'] = 't';
		encodeArray['D'] = 'T';
		encodeArray['E'] = 'a';
		encodeArray['F'] = 'x';
		encodeArray['G'] = 'H';
		encodeArray['H'] = 'r';
		encodeArray['I'] = 'c';
		encodeArray['J'] = 'v';
		encodeArray['K'] = 'l';
		encodeArray['L'] = '8';
		encodeArray['M'] = 'F';
		encodeArray['N'] = '3';
		encodeArray['O'] = 'o';
		encodeArray['P'] = 'L';
		encodeArray['Q'] = 'Y';
		encodeArray['R'] = 'j';
		encodeArray['S'] = 'W';
		encodeArray['T'] = '*';
		encodeArray['U'] = 'z';
		encodeArray['V'] = 'Z';
		encodeArray['W'] = '!';
		encodeArray['X'] = 'B';
		encodeArray['Y'] = ')';
		encodeArray['Z'] = 'U';
		encodeArray['_'] = 'y';
		encodeArray['a'] = '(';
		encodeArray['b'] = '~';
		encodeArray['c'] = 'i';
		encodeArray['d'] = 'h';
		encodeArray['e'] = 'p';
		encodeArray['f'] = '_';
		encodeArray['g'] = '-';
		encodeArray['h'] = 'I';
		encodeArray['i'] = 'R';
		encodeArray['j'] = '.';
		encodeArray['k'] = 'G';
		encodeArray['l'] = 'S';
		encodeArray['m'] = 'd';
		encodeArray['n'] = '6';
		encodeArray['o'] = 'w';
		encodeArray['p'] = '5';
		encodeArray['q'] = '0';
		encodeArray['r'] = '4';
		encodeArray['s'] = 'D';
		encodeArray['t'] = 'k';
		encodeArray['u'] = 'Q';
		encodeArray['v'] = 'g';
		encodeArray['w'] = 'b';
		encodeArray['x'] = 'C';
		encodeArray['y'] = '2';
		encodeArray['z'] = 'X';
		encodeArray['~'] = 'e';
	}

	public static String decodeResponse(String encode) {
		char[] charList = encode.toCharArray();

		for (int i = 0; i < charList.length; i++) {
			char c = charList[i];
			// Only the first 128 codes can index the table; anything else, such as non-ASCII text,
			// is left as it is.
			if (c < encodeArray.length) {
				char mapped = (char) encodeArray[c];
				// '%' is always kept here, even though the table has an entry for it, so percent
				// escapes keep their marker.
				if (mapped != 0 && c != '%')
					charList[i] = mapped;
			}
		}

		return new String(charList);
	}

	public static char[] encode(String resultStr) {
		char[] result = resultStr.toCharArray();

		for (int i = 0; i < result.length; i++) {
			char ch = result[i];

			if (ch < encodeArray.length) {
				// '%' and '/' are left untouched when encoding, whatever the table holds for them.
				if (ch == '%' || ch == '/')
					continue;

				char mapped = (char) encodeArray[ch];
				if (mapped != 0)
					result[i] = mapped;
			}
		}

		return result;
	}

	public static String encodeRequest(String className, String methodName,
			String paramsStr) throws IOException {
		// URL-encoding first turns spaces into '+' and other characters into %XX escapes, and '+'
		// maps to itself in the table, so the two joining separators survive the substitution.
		String data = URLEncoder.encode(className, "UTF-8") + "+"
				+ URLEncoder.encode(methodName, "UTF-8") + "+"
				+ URLEncoder.encode(paramsStr, "UTF-8");
		return String.valueOf(encode(data));
	}
}
