package com.quanetia.zenvito.shared.model;

/**
 * Search results sort by bonusOrPenalty alone, highest score first; the other fields play no part
 * in the ordering.
 */
public class TCSearchStub implements Comparable<Object>
{
	/**
	 * Bonus and penalty weights that go into bonusOrPenalty; penalties are meant to be subtracted
	 * from it.
	 */
	public static final int kTCContentSearchResultBonusFirst = 100; // if the content's first search language == given string
	public static final int kTCContentSearchResultBonusExact = 300; // if one of the languages == given string
	public static final int kTCContentSearchResultBonusClose = 200; // if one of the languages startsWith given string
	public static final int kTCContentSearchResultBonusBasic = 1000; // if the word is basic vocab
    public static final int kTCContentSearchResultBonusBasicTranslationMeasureWord = 600; // if the word is basic vocab and the translation is a measure word
	public static final int kTCContentSearchResultBonusChineseFrequencyMultiplier = 1; // frequency multiplier for Chinese matches
	public static final int kTCContentSearchResultBonusPinyinFrequencyMultiplier = 10; // ditto, for pinyin
	public static final int kTCContentSearchResultBonusTranslationFrequencyMultiplier = 40; // ditto, for translations
	public static final int kTCContentSearchResultPenaltyPerChineseChar = 5; // penalty per Chinese character
	public static final int kTCContentSearchResultPenaltyForPartialComponent = 300; // if only part of a component matched, e.g. hen from heng2er2you2

	int byteOffset;
	int frequency;
	int bonusOrPenalty;
    int componentIndex;
    int sortLength;
    int occurrences;
    int languages;
	// constructor
    public TCSearchStub (int byteOffset, int sortLength, int componentIndex, int frequency, int occurrences, int bonusOrPenalty, int languages)
	{
		this.byteOffset = byteOffset;
		this.sortLength = sortLength;
        this.componentIndex = componentIndex;
		this.frequency = frequency;
        this.occurrences = occurrences;
		this.bonusOrPenalty = bonusOrPenalty;
		this.languages = languages;
	}
    // add to bonusOrPenalty
    public void addToBonusOrPenalty (int value)
    {
        // Pass a negative value to apply a penalty.
        this.bonusOrPenalty += value;
    }
	// compare for sorting: higher bonusOrPenalty sorts first
    @Override
	public int compareTo (Object other)
	{
        // Objects of any other type compare as equal to this one.
        if( !(other instanceof TCSearchStub) )
        {
            return 0;
        }
        
        TCSearchStub comparisonSearchStub = (TCSearchStub)other;
        
        int ret = 0;
		// Reversed comparison puts larger scores first. Equal scores return 0, so a stable sort
		// such as Collections.sort keeps their incoming order.
		if (comparisonSearchStub.bonusOrPenalty > this.bonusOrPenalty) {
			ret = 1;
		} else if (comparisonSearchStub.bonusOrPenalty < this.bonusOrPenalty) {
			ret = -1;
		}
		return ret;
	}
    // debug log convenience
    @Override
    public String toString()
    {
        return super.toString() + "{ offset: " + byteOffset + "; bonusOrPenalty: " + bonusOrPenalty + " }";
    }
}
