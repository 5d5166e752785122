/*
 * A dictionary word as TCAbstractContent plus a word type and a frequency. The public constructors
 * build a word from bare text and use one form as both simplified and traditional, while the
 * package constructor takes a full record parsed by the store.
 */
package com.quanetia.zenvito.shared.model;

// an entry of the dictionary; one built from bare text has word ID 0
public class TCDictionaryEntry extends TCAbstractContent
{
	private String wordType;
	int frequency;

	public TCDictionaryEntry(String chinese, String pinyin, String translation)
	{
		this(chinese, pinyin, translation, null);
	}

	public TCDictionaryEntry(String chinese, String pinyin, String translation, String wordType)
	{
		super(0, chinese, chinese, pinyin, translation, null, null, null, null);
		this.wordType = wordType;
	}

	/**
	 * Used by the dictionary store for parsed records. It leaves wordType null, while the public
	 * constructors leave frequency at 0.
	 */
	TCDictionaryEntry(int wordID, String simplified, String traditional, String pinyin, String translation,
					  int frequency, String measureWordsSimplified, String measureWordsTraditional, String linkedIDs)
	{
		super(wordID, simplified, traditional, pinyin, translation, measureWordsSimplified, measureWordsTraditional, linkedIDs, null);
		this.frequency = frequency;
	}

	public String getWordType() { return wordType; }
}
