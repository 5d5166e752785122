/*
 * Adds to a word its learning state: a status byte, a training mode set, sleeping days, a last
 * tested date, an unlearned-since-sync flag and eighteen counters, passes, right and wrong for
 * each of six modes. Each counter has a received twin, made equal to it by
 * copyCountersToReceivedCounters. getCounters and setCounters move all thirty-six values as one
 * array in a fixed order, which TCCardStore joins into a comma-separated column and splits back,
 * so the two methods must keep the same order. Fields are package-private, so the card store reads
 * and writes them directly when saving and loading.
 */
package com.quanetia.zenvito.shared.model;

import java.util.Date;

// a word being learned: its status, training modes, sleeping days and the answers given in each mode
public class TCCard extends TCAbstractContent
{
	/**
	 * Kept as a byte; the card store writes it to an INTEGER column and casts it back to byte on
	 * load.
	 */
	byte status;
	byte trainingModeSet;
	/**
	 * Changed only through its setter or by loading; nothing here counts it down.
	 */
	int sleepingDays;
	/**
	 * null when no test time is saved; the card store keeps it as epoch milliseconds.
	 */
	Date lastTestedDate;
	/**
	 * An int flag with a setter only; the card store reads the field directly for the
	 * unlearned_since_synch column.
	 */
	int cardUnlearnedSinceSynch;

	// counters, and the values last received from or sent to the sync server
	int numRecognitionPasses, receivedRecognitionPasses;
	/**
	 * Right and wrong counters change through the inc methods and resetLearningStatistics; passes
	 * counters change only through setCounters.
	 */
	int numRecognitionRight, receivedRecognitionRight;
	int numRecognitionWrong, receivedRecognitionWrong;
	int numSimplifiedDictationPasses, receivedSimplifiedDictationPasses;
	int numSimplifiedDictationRight, receivedSimplifiedDictationRight;
	int numSimplifiedDictationWrong, receivedSimplifiedDictationWrong;
	int numSimplifiedReadingPasses, receivedSimplifiedReadingPasses;
	int numSimplifiedReadingRight, receivedSimplifiedReadingRight;
	int numSimplifiedReadingWrong, receivedSimplifiedReadingWrong;
	int numTraditionalDictationPasses, receivedTraditionalDictationPasses;
	int numTraditionalDictationRight, receivedTraditionalDictationRight;
	int numTraditionalDictationWrong, receivedTraditionalDictationWrong;
	int numTraditionalReadingPasses, receivedTraditionalReadingPasses;
	int numTraditionalReadingRight, receivedTraditionalReadingRight;
	int numTraditionalReadingWrong, receivedTraditionalReadingWrong;
	int numTranslationPasses, receivedTranslationPasses;
	int numTranslationRight, receivedTranslationRight;
	int numTranslationWrong, receivedTranslationWrong;

	/**
	 * Learning state starts at Java defaults: status, mode set, sleeping days and every counter 0,
	 * the date null.
	 */
	public TCCard(int wordID, String chineseSimplified, String chineseTraditional, String pinyin, String translation,
				  String measureWordsSimplified, String measureWordsTraditional, String linkedIDs, String notes)
	{
		super(wordID, chineseSimplified, chineseTraditional, pinyin, translation, measureWordsSimplified, measureWordsTraditional, linkedIDs, notes);
	}

	// a new card for a word, with its words, measure words and links, not yet trained
	public static TCCard cardFromContent(TCAbstractContent content)
	{
		// Notes are not copied from the content; the new card starts with none.
		return new TCCard(content.wordID, content.chineseSimplified, content.chineseTraditional, content.pinyin, content.translation,
						  content.measureWordsSimplified, content.measureWordsTraditional, content.linkedIDs, null);
	}

	public byte getStatus() { return status; }
	public void setStatus(byte status) { this.status = status; }
	public byte getTrainingModeSet() { return trainingModeSet; }
	public void setTrainingModeSet(byte trainingModeSet) { this.trainingModeSet = trainingModeSet; }
	public int getSleepingDays() { return sleepingDays; }
	public void setSleepingDays(int sleepingDays) { this.sleepingDays = sleepingDays; }
	public Date getLastTestedDate() { return lastTestedDate; }
	public void setLastTestedDate(Date lastTestedDate) { this.lastTestedDate = lastTestedDate; }
	public void setCardUnlearnedSinceSynch(int flag) { this.cardUnlearnedSinceSynch = flag; }

	public int getNumRecognitionPasses() { return numRecognitionPasses; }
	public int getNumRecognitionRight() { return numRecognitionRight; }
	public int getNumRecognitionWrong() { return numRecognitionWrong; }
	public int getNumSimplifiedDictationPasses() { return numSimplifiedDictationPasses; }
	public int getNumSimplifiedDictationRight() { return numSimplifiedDictationRight; }
	public int getNumSimplifiedDictationWrong() { return numSimplifiedDictationWrong; }
	public int getNumSimplifiedReadingPasses() { return numSimplifiedReadingPasses; }
	public int getNumSimplifiedReadingRight() { return numSimplifiedReadingRight; }
	public int getNumSimplifiedReadingWrong() { return numSimplifiedReadingWrong; }
	public int getNumTraditionalDictationPasses() { return numTraditionalDictationPasses; }
	public int getNumTraditionalDictationRight() { return numTraditionalDictationRight; }
	public int getNumTraditionalDictationWrong() { return numTraditionalDictationWrong; }
	public int getNumTraditionalReadingPasses() { return numTraditionalReadingPasses; }
	public int getNumTraditionalReadingRight() { return numTraditionalReadingRight; }
	public int getNumTraditionalReadingWrong() { return numTraditionalReadingWrong; }
	public int getNumTranslationPasses() { return numTranslationPasses; }
	public int getNumTranslationRight() { return numTranslationRight; }
	public int getNumTranslationWrong() { return numTranslationWrong; }

	/**
	 * amount is added as given with no bounds check, so a negative amount lowers the count.
	 */
	public void incNumRecognitionRight(int amount) { numRecognitionRight += amount; }
	public void incNumRecognitionWrong(int amount) { numRecognitionWrong += amount; }
	public void incNumSimplifiedDictationRight(int amount) { numSimplifiedDictationRight += amount; }
	public void incNumSimplifiedDictationWrong(int amount) { numSimplifiedDictationWrong += amount; }
	public void incNumSimplifiedReadingRight(int amount) { numSimplifiedReadingRight += amount; }
	public void incNumSimplifiedReadingWrong(int amount) { numSimplifiedReadingWrong += amount; }
	public void incNumTraditionalDictationRight(int amount) { numTraditionalDictationRight += amount; }
	public void incNumTraditionalDictationWrong(int amount) { numTraditionalDictationWrong += amount; }
	public void incNumTraditionalReadingRight(int amount) { numTraditionalReadingRight += amount; }
	public void incNumTraditionalReadingWrong(int amount) { numTraditionalReadingWrong += amount; }
	public void incNumTranslationRight(int amount) { numTranslationRight += amount; }
	public void incNumTranslationWrong(int amount) { numTranslationWrong += amount; }

	// right and wrong answers start again; passes are kept
	public void resetLearningStatistics()
	{
		// Received counters are left alone too, so after a reset the right and wrong counters
		// differ from their received twins until the next copy.
		numRecognitionRight = numRecognitionWrong = 0;
		numSimplifiedDictationRight = numSimplifiedDictationWrong = 0;
		numSimplifiedReadingRight = numSimplifiedReadingWrong = 0;
		numTraditionalDictationRight = numTraditionalDictationWrong = 0;
		numTraditionalReadingRight = numTraditionalReadingWrong = 0;
		numTranslationRight = numTranslationWrong = 0;
	}

	/**
	 * Every received counter becomes equal to its counter, passes included; afterwards counter
	 * minus received is zero for all eighteen pairs.
	 */
	public void copyCountersToReceivedCounters()
	{
		receivedRecognitionPasses = numRecognitionPasses;
		receivedRecognitionRight = numRecognitionRight;
		receivedRecognitionWrong = numRecognitionWrong;
		receivedSimplifiedDictationPasses = numSimplifiedDictationPasses;
		receivedSimplifiedDictationRight = numSimplifiedDictationRight;
		receivedSimplifiedDictationWrong = numSimplifiedDictationWrong;
		receivedSimplifiedReadingPasses = numSimplifiedReadingPasses;
		receivedSimplifiedReadingRight = numSimplifiedReadingRight;
		receivedSimplifiedReadingWrong = numSimplifiedReadingWrong;
		receivedTraditionalDictationPasses = numTraditionalDictationPasses;
		receivedTraditionalDictationRight = numTraditionalDictationRight;
		receivedTraditionalDictationWrong = numTraditionalDictationWrong;
		receivedTraditionalReadingPasses = numTraditionalReadingPasses;
		receivedTraditionalReadingRight = numTraditionalReadingRight;
		receivedTraditionalReadingWrong = numTraditionalReadingWrong;
		receivedTranslationPasses = numTranslationPasses;
		receivedTranslationRight = numTranslationRight;
		receivedTranslationWrong = numTranslationWrong;
	}
	// all counters in one array, as the card store keeps them
	int[] getCounters()
	{
		// Order: passes, right, wrong for recognition, simplified dictation, simplified reading,
		// traditional dictation, traditional reading and translation, eighteen values, then the
		// eighteen received values in the same order; setCounters reads indexes 0 to 35 in exactly
		// this order.
		return new int[] { numRecognitionPasses, numRecognitionRight, numRecognitionWrong, numSimplifiedDictationPasses, numSimplifiedDictationRight, numSimplifiedDictationWrong, numSimplifiedReadingPasses, numSimplifiedReadingRight, numSimplifiedReadingWrong, numTraditionalDictationPasses, numTraditionalDictationRight, numTraditionalDictationWrong, numTraditionalReadingPasses, numTraditionalReadingRight, numTraditionalReadingWrong, numTranslationPasses, numTranslationRight, numTranslationWrong, receivedRecognitionPasses, receivedRecognitionRight, receivedRecognitionWrong, receivedSimplifiedDictationPasses, receivedSimplifiedDictationRight, receivedSimplifiedDictationWrong, receivedSimplifiedReadingPasses, receivedSimplifiedReadingRight, receivedSimplifiedReadingWrong, receivedTraditionalDictationPasses, receivedTraditionalDictationRight, receivedTraditionalDictationWrong, receivedTraditionalReadingPasses, receivedTraditionalReadingRight, receivedTraditionalReadingWrong, receivedTranslationPasses, receivedTranslationRight, receivedTranslationWrong };
	}

	/**
	 * values needs at least 36 entries; fewer throw ArrayIndexOutOfBoundsException and entries
	 * past 35 are ignored. Example: values[3] is simplified dictation passes and values[21] its
	 * received twin.
	 */
	void setCounters(int[] values)
	{
		numRecognitionPasses = values[0];
		numRecognitionRight = values[1];
		numRecognitionWrong = values[2];
		numSimplifiedDictationPasses = values[3];
		numSimplifiedDictationRight = values[4];
		numSimplifiedDictationWrong = values[5];
		numSimplifiedReadingPasses = values[6];
		numSimplifiedReadingRight = values[7];
		numSimplifiedReadingWrong = values[8];
		numTraditionalDictationPasses = values[9];
		numTraditionalDictationRight = values[10];
		numTraditionalDictationWrong = values[11];
		numTraditionalReadingPasses = values[12];
		numTraditionalReadingRight = values[13];
		numTraditionalReadingWrong = values[14];
		numTranslationPasses = values[15];
		numTranslationRight = values[16];
		numTranslationWrong = values[17];
		receivedRecognitionPasses = values[18];
		receivedRecognitionRight = values[19];
		receivedRecognitionWrong = values[20];
		receivedSimplifiedDictationPasses = values[21];
		receivedSimplifiedDictationRight = values[22];
		receivedSimplifiedDictationWrong = values[23];
		receivedSimplifiedReadingPasses = values[24];
		receivedSimplifiedReadingRight = values[25];
		receivedSimplifiedReadingWrong = values[26];
		receivedTraditionalDictationPasses = values[27];
		receivedTraditionalDictationRight = values[28];
		receivedTraditionalDictationWrong = values[29];
		receivedTraditionalReadingPasses = values[30];
		receivedTraditionalReadingRight = values[31];
		receivedTraditionalReadingWrong = values[32];
		receivedTranslationPasses = values[33];
		receivedTranslationRight = values[34];
		receivedTranslationWrong = values[35];
	}
}
