/*
 * Converts and compares Chinese-learning text: tone-marked pinyin to numbered pinyin, numbered
 * pinyin to zhuyin, Chinese plus pinyin into paired per-syllable lists, and it also sanitises and
 * compares strings and hashes two strings for the server. The zhuyin path runs
 * getZhuyinFromNumeric, then zhuyinOfSyllable for each whitespace-separated token, which reads the
 * tables built once in the static block. Every converter returns null for null input and passes
 * tokens it cannot convert through unchanged.
 */
package com.quanetia.zenvito.shared.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TCStringUtils
{
	public static final boolean IS_ANDROID = true;

	/**
	 * Four tone marks per vowel, in the order of PLAIN_VOWELS, so index / 4 gives the plain vowel
	 * and index % 4 + 1 gives the tone; 'ǜ' is index 23, giving 'ü' and tone 4.
	 */
	private static final String TONED_VOWELS = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜ";
	private static final String PLAIN_VOWELS = "aeiouü";

	/**
	 * These are pairs of pinyin and zhuyin, and the order matters: the first startsWith match
	 * wins, so "zh", "ch" and "sh" must come before "z", "c" and "s".
	 */
	private static final String[] ZHUYIN_INITIALS = { "zh", "ㄓ", "ch", "ㄔ", "sh", "ㄕ", "b", "ㄅ", "p", "ㄆ", "m", "ㄇ", "f", "ㄈ",
		"d", "ㄉ", "t", "ㄊ", "n", "ㄋ", "l", "ㄌ", "g", "ㄍ", "k", "ㄎ", "h", "ㄏ", "j", "ㄐ", "q", "ㄑ", "x", "ㄒ", "r", "ㄖ",
		"z", "ㄗ", "c", "ㄘ", "s", "ㄙ" };
	private static final Map<String, String> ZHUYIN_FINALS = new HashMap<String, String>();
	/**
	 * Indexed by tone number; tones 1 and 5 have empty strings here, tone 1 stays unmarked and
	 * tone 5 uses index 5 as a prefix instead.
	 */
	private static final String[] ZHUYIN_TONES = { "", "", "ˊ", "ˇ", "ˋ", "˙" };

	static
	{
		// The final pair maps "" to "", so a syllable whose final is emptied, such as "zhi", still
		// finds an entry; "iou"/"iu", "uei"/"ui" and "uen"/"un" are spelled both ways.
		String[] finals = { "a", "ㄚ", "o", "ㄛ", "e", "ㄜ", "ê", "ㄝ", "ai", "ㄞ", "ei", "ㄟ", "ao", "ㄠ", "ou", "ㄡ", "an", "ㄢ",
			"en", "ㄣ", "ang", "ㄤ", "eng", "ㄥ", "ong", "ㄨㄥ", "er", "ㄦ", "i", "ㄧ", "ia", "ㄧㄚ", "ie", "ㄧㄝ", "iao", "ㄧㄠ",
			"iou", "ㄧㄡ", "iu", "ㄧㄡ", "ian", "ㄧㄢ", "in", "ㄧㄣ", "iang", "ㄧㄤ", "ing", "ㄧㄥ", "iong", "ㄩㄥ", "u", "ㄨ",
			"ua", "ㄨㄚ", "uo", "ㄨㄛ", "uai", "ㄨㄞ", "uei", "ㄨㄟ", "ui", "ㄨㄟ", "uan", "ㄨㄢ", "uen", "ㄨㄣ", "un", "ㄨㄣ",
			"uang", "ㄨㄤ", "ueng", "ㄨㄥ", "ü", "ㄩ", "üe", "ㄩㄝ", "üan", "ㄩㄢ", "ün", "ㄩㄣ", "", "" };
		for (int i = 0; i < finals.length; i += 2)
			ZHUYIN_FINALS.put(finals[i], finals[i+1]);
	}

	// the server's hash of a secret and a salt such as its date: SHA-1 of both, in lower-case hex
	public static String hashTwoStringsForServer(String first, String second)
	{
		try
		{
			// The strings are concatenated before hashing, so their order changes the digest.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((first + second).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// "%02x" pads every byte to two digits, so the result is always 40 characters.
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// SHA-1 is a MessageDigest every Java platform must provide, so this is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	// true if both strings, split by the separator pattern, share a component (trimmed, case ignored)
	public static boolean componentsSharedIgnoreCase(String first, String second, String separatorPattern)
	{
		if (first == null || second == null) return false;

		Set<String> components = new HashSet<String>();
		// Blank components are left out of the set, so blank components in second can never match;
		// Locale.ROOT keeps lower-casing independent of the device language.
		for (String component : first.split(separatorPattern))
			if (component.trim().length() > 0)
				components.add(component.trim().toLowerCase(Locale.ROOT));

		// Components are compared whole: "good" against "goodness" finds nothing, while "Good;
		// well" and "WELL, fine" with "[;,]" meet on "well".
		for (String component : second.split(separatorPattern))
			if (components.contains(component.trim().toLowerCase(Locale.ROOT)))
				return true;

		return false;
	}

	// punctuation becomes white space unless kept; white space is collapsed and trimmed if asked
	public static String sanitise(String text, boolean keepPunctuation, boolean collapseWhitespace)
	{
		if (text == null) return null;

		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Full-width punctuation such as "，" and "！" is neither letter nor digit and becomes a
			// space, while Han characters count as letters and are kept.
			out.append(keepPunctuation || Character.isLetterOrDigit(c) || Character.isWhitespace(c) ? c : ' ');
		}

		String result = out.toString();
		if (collapseWhitespace)
			result = result.replaceAll("\\s+", " ").trim();
		return result;
	}

	public static boolean parseChineseAndPinyinIntoMatchingArrays(String chinese, String pinyin, List<String> chineseOut, List<String> pinyinOut)
	{
		// Without requireMatch, whatever was parsed stays in the lists even when the result is
		// false.
		return parseChineseAndPinyinIntoMatchingArrays(chinese, pinyin, chineseOut, pinyinOut, false);
	}

	// splits the Chinese into its characters and the pinyin into its syllables; false unless both are
	// non-empty and pair up one to one, in which case requireMatch leaves both arrays empty
	public static boolean parseChineseAndPinyinIntoMatchingArrays(String chinese, String pinyin, List<String> chineseOut, List<String> pinyinOut, boolean requireMatch)
	{
		if (chinese == null || pinyin == null) return false;

		// Stepping by code point keeps characters outside the Basic Multilingual Plane whole, and
		// non-Han characters such as "？" are skipped.
		for (int i = 0; i < chinese.length(); )
		{
			int codePoint = chinese.codePointAt(i);
			if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN)
				chineseOut.add(new String(Character.toChars(codePoint)));
			i += Character.charCount(codePoint);
		}

		// The output lists are appended to, not cleared first, so earlier contents count in the
		// size comparison below.
		for (String token : pinyin.trim().split("\\s+"))
		{
			// Only leading and trailing characters are stripped; letters, digits and ':' survive,
			// so "lu:4" stays intact and a lone "?" becomes empty.
			String syllable = token.replaceAll("^[^\\p{L}\\d:]+|[^\\p{L}\\d:]+$", "");
			// Tokens that are left with no letter are dropped; "nǐ hǎo ma ?" yields three
			// syllables to pair with "你好吗？".
			if (syllable.matches(".*\\p{L}.*"))
				pinyinOut.add(syllable);
		}

		boolean matching = !chineseOut.isEmpty() && chineseOut.size() == pinyinOut.size();
		// The clear also removes anything the caller had in the lists beforehand.
		if (!matching && requireMatch)
		{
			chineseOut.clear();
			pinyinOut.clear();
		}
		return matching;
	}

	// "nǐ hǎo" gives "ni3 hao3"; a syllable without a tone mark gets the neutral tone 5, ü is written u:
	public static String getNumericFromPinyin(String pinyin)
	{
		if (pinyin == null) return null;

		StringBuilder out = new StringBuilder();
		for (String syllable : pinyin.trim().split("\\s+"))
		{
			if (out.length() > 0) out.append(' ');
			// If a syllable holds more than one toned vowel, the last one sets the tone.
			int tone = 5;
			StringBuilder plain = new StringBuilder();
			for (char c : syllable.toCharArray())
			{
				int toned = TONED_VOWELS.indexOf(Character.toLowerCase(c));
				char base = toned >= 0 ? PLAIN_VOWELS.charAt(toned / 4) : c;
				if (toned >= 0) tone = toned % 4 + 1;
				// The case of the original letter is kept, so "Ǎ" becomes "A".
				if (Character.isUpperCase(c)) base = Character.toUpperCase(base);
				// A plain or toned ü is written "u:": "lǜ" gives "lu:" with tone 4, which becomes
				// "lu:4".
				if (base == 'ü' || base == 'Ü') plain.append(base == 'ü' ? "u:" : "U:");
				else plain.append(base);
			}
			// Only letters and colons qualify, so tokens with digits or punctuation get no tone
			// number; empty input gives "".
			boolean isSyllable = plain.toString().matches("\\p{L}[\\p{L}:]*");
			out.append(plain);
			if (isSyllable) out.append(tone);
		}
		return out.toString();
	}

	// "ni3 hao3" gives "ㄋㄧˇ ㄏㄠˇ"; what is not numeric pinyin stays as it is
	public static String getZhuyinFromNumeric(String numeric)
	{
		if (numeric == null) return null;

		StringBuilder out = new StringBuilder();
		for (String syllable : numeric.trim().split("\\s+"))
		{
			if (out.length() > 0) out.append(' ');
			out.append(zhuyinOfSyllable(syllable));
		}
		return out.toString();
	}

	private static String zhuyinOfSyllable(String syllable)
	{
		String s = syllable.toLowerCase(Locale.ROOT).replace("u:", "ü").replace('v', 'ü');
		int tone = 5;
		// The length check keeps a lone digit token unconverted instead of leaving an empty
		// syllable.
		if (s.length() > 1 && Character.isDigit(s.charAt(s.length() - 1)))
		{
			tone = s.charAt(s.length() - 1) - '0';
			s = s.substring(0, s.length() - 1);
		}
		// A tone of 0 or 6 to 9 makes the syllable pass through unchanged.
		if (tone < 1 || tone > 5 || s.length() == 0) return syllable;

		if (s.startsWith("y"))
		{
			String rest = s.substring(1);
			// Rewrites the y spellings to their finals: "you" becomes "iou", "yue" becomes "üe"
			// and "yi" becomes "i".
			s = rest.startsWith("u") ? "ü" + rest.substring(1) : rest.startsWith("i") ? rest : "i" + rest;
		}
		else if (s.startsWith("w"))
		{
			String rest = s.substring(1);
			// "wei" becomes "uei" and "wu" stays "u".
			s = rest.startsWith("u") ? rest : "u" + rest;
		}

		String initial = "", zhuyinInitial = "";
		for (int i = 0; i < ZHUYIN_INITIALS.length; i += 2)
		{
			if (s.startsWith(ZHUYIN_INITIALS[i]))
			{
				initial = ZHUYIN_INITIALS[i];
				zhuyinInitial = ZHUYIN_INITIALS[i+1];
				break;
			}
		}

		String last = s.substring(initial.length());
		// After j, q and x a written u is ü, so "xue2" maps through "üe" to ㄒㄩㄝˊ.
		if ((initial.equals("j") || initial.equals("q") || initial.equals("x")) && last.startsWith("u"))
			last = "ü" + last.substring(1);
		// The bare "i" after these initials has no zhuyin, so "zhi1" becomes just ㄓ.
		if (Arrays.asList("zh", "ch", "sh", "r", "z", "c", "s").contains(initial) && last.equals("i"))
			last = "";

		String zhuyinFinal = ZHUYIN_FINALS.get(last);
		// An unknown final, or a syllable with neither initial nor final, is returned as it was
		// written.
		if (zhuyinFinal == null || (initial.length() == 0 && last.length() == 0)) return syllable;

		String body = zhuyinInitial + zhuyinFinal;
		// The neutral-tone mark goes before the syllable and the other marks go after: "ma5"
		// becomes ˙ㄇㄚ and "ni3" becomes ㄋㄧˇ.
		return tone == 5 ? ZHUYIN_TONES[5] + body : body + ZHUYIN_TONES[tone];
	}
}
