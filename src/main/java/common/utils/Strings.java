package common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Strings {

	/**
	 * Value of attribute name in paramString (e.g. src="a.png" order="front">), quoted with " or '
	 * or unquoted. "" when absent.
	 */
	public static String extractParamFromString(String paramString, String name) {
		Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]*))")
				.matcher(paramString);
		if (!m.find())
			return "";
		for (int i = 1; i <= 3; i++) {
			if (m.group(i) != null)
				return m.group(i);
		}
		return "";
	}

	/**
	 * src of the first tag named tagName in html (any case), or null.
	 */
	public static String findTagSrcAttributeInHtml(String html, String tagName) {
		if (html == null)
			return null;
		Matcher m = Pattern.compile("<" + Pattern.quote(tagName) + "(\\s[^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
		if (!m.find())
			return null;
		String src = extractParamFromString(m.group(1), "src");
		return src.length() > 0 ? src : null;
	}

	public static String removeAccents(String s) {
		if (s == null)
			return null;
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/** 32 lower-case hex digits of the MD5 of s's UTF-8 bytes **/
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces every occurrence of each search string by its replacement in one pass, left to right;
	 * at each point the earliest match wins (the lowest index on a tie), and replaced text is not
	 * scanned again. With repeat, the result is replaced again, at most timeToLive more times.
	 */
	public static String replaceEach(String text, String[] searchList, String[] replacementList,
			boolean repeat, int timeToLive) {
		StringBuilder buf = new StringBuilder();
		int start = 0;
		while (true) {
			int textIndex = -1;
			int replaceIndex = -1;
			for (int i = 0; i < searchList.length; i++) {
				int found = text.indexOf(searchList[i], start);
				if (found != -1 && (textIndex == -1 || found < textIndex)) {
					textIndex = found;
					replaceIndex = i;
				}
			}
			if (textIndex == -1)
				break;
			buf.append(text, start, textIndex).append(replacementList[replaceIndex]);
			start = textIndex + searchList[replaceIndex].length();
		}
		buf.append(text, start, text.length());
		if (!repeat || timeToLive <= 0 || start == 0)
			return buf.toString();
		return replaceEach(buf.toString(), searchList, replacementList, repeat, timeToLive - 1);
	}
}
