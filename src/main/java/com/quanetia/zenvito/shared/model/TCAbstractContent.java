/*
 * Holds a word's fields and derives from them what the user sees: the Chinese form picked by a
 * chineseForm setting, the romanisation of a chosen type, and measure words split on commas.
 * Fields are protected and set in the constructor, with only notes changeable afterwards, and
 * classes in this package read them directly. Linked IDs stay an encoded string until asked for,
 * when wordIDsFromEncodedString decodes each token with TCHanziUtils.
 */
package com.quanetia.zenvito.shared.model;

import com.quanetia.zenvito.shared.utils.TCHanziUtils;
import com.quanetia.zenvito.shared.utils.TCStringUtils;

// a word: its Chinese in both forms, pinyin, translation, measure words and linked example IDs
public abstract class TCAbstractContent
{
	public static final int CHINESE_TYPE_SIMPLIFIED = 10;
	public static final int CHINESE_TYPE_TRADITIONAL = 20;

	protected int wordID;
	protected String chineseSimplified, chineseTraditional, pinyin, translation;
	protected String measureWordsSimplified, measureWordsTraditional;
	protected String linkedIDs;
	protected String notes;

	protected TCAbstractContent(int wordID, String chineseSimplified, String chineseTraditional, String pinyin, String translation,
								String measureWordsSimplified, String measureWordsTraditional, String linkedIDs, String notes)
	{
		this.wordID = wordID;
		this.chineseSimplified = chineseSimplified;
		this.chineseTraditional = chineseTraditional;
		this.pinyin = pinyin;
		this.translation = translation;
		this.measureWordsSimplified = measureWordsSimplified;
		this.measureWordsTraditional = measureWordsTraditional;
		this.linkedIDs = linkedIDs;
		this.notes = notes;
	}

	// chinese forms 10 and 11 read simplified first, 20 and 21 traditional first
	public static int getPrimaryChineseType(int chineseForm)
	{
		// Any form below 20, including values under 10, maps to simplified; only 20 and above map
		// to traditional.
		return chineseForm >= CHINESE_TYPE_TRADITIONAL ? CHINESE_TYPE_TRADITIONAL : CHINESE_TYPE_SIMPLIFIED;
	}

	/**
	 * Keeps the order of the contents given; no arguments give an empty array.
	 */
	public static int[] wordIDsOf(TCAbstractContent... contents)
	{
		int[] wordIDs = new int[contents.length];
		for (int i = 0; i < contents.length; i++)
			wordIDs[i] = contents[i].getWordID();
		return wordIDs;
	}

	public int getWordID() { return wordID; }
	public String getChineseSimplified() { return chineseSimplified; }
	public String getChineseTraditional() { return chineseTraditional; }
	public String getPinyin() { return pinyin; }
	public String getTranslation() { return translation; }
	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }

	public String getPrimaryChinese(int chineseForm)
	{
		// A word with no traditional form (null or empty) shows its simplified form even to a
		// traditional reader. Example: simplified only, form 20, gives the simplified string.
		String traditional = chineseTraditional == null || chineseTraditional.isEmpty() ? chineseSimplified : chineseTraditional;
		return getPrimaryChineseType(chineseForm) == CHINESE_TYPE_TRADITIONAL ? traditional : chineseSimplified;
	}

	// 0: pinyin, 1: numeric pinyin, 2: zhuyin
	public String getRomanisationOfType(int romanisationType)
	{
		// Any type other than 1 or 2, including 0, returns the stored pinyin unchanged.
		switch (romanisationType)
		{
			case 1: return TCStringUtils.getNumericFromPinyin(pinyin);
			// Zhuyin is built from the numeric form, so this case goes through both conversions in
			// turn.
			case 2: return TCStringUtils.getZhuyinFromNumeric(TCStringUtils.getNumericFromPinyin(pinyin));
			default: return pinyin;
		}
	}

	// the comma-separated measure words of the user's primary form, or null if there are none
	public String getMeasureWords(int chineseForm)
	{
		String measureWords = getPrimaryChineseType(chineseForm) == CHINESE_TYPE_TRADITIONAL ? measureWordsTraditional : measureWordsSimplified;
		// An empty string becomes null, so callers need only one check.
		return measureWords == null || measureWords.isEmpty() ? null : measureWords;
	}

	public String[] getMeasureWordsArray(int chineseType)
	{
		String measureWords = getMeasureWords(chineseType);
		// Splits on commas alone, keeping any spaces around each word. Example: "a,b" gives two
		// entries; no measure words give an empty array, never null.
		return measureWords == null ? new String[0] : measureWords.split(",");
	}

	// linked IDs are stored as space-separated encoded integers
	public int[] getLinkedIDsAsIntArray()
	{
		return wordIDsFromEncodedString(linkedIDs);
	}

	// space-separated encoded word IDs, as in linked IDs and the dictionary's lists
	static int[] wordIDsFromEncodedString(String encodedIDs)
	{
		// Null, empty or blank strings give an empty array; outer spaces are trimmed before
		// splitting.
		if (encodedIDs == null || encodedIDs.trim().isEmpty()) return new int[0];
		// Splits on each single space, so the IDs need exactly one space between them; "a  b"
		// would yield an empty middle token.
		String[] encoded = encodedIDs.trim().split(" ");
		int[] ids = new int[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			ids[i] = TCHanziUtils.intFromEncodedString(encoded[i]);
		return ids;
	}
}
