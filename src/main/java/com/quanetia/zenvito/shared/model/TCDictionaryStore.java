/*
 * Loads both asset files into memory once and answers lookups, searches and list membership from
 * them. Entry lookups use the record seek inherited from TCFileBackedStore. Search instead scans
 * every record, scores matches as TCSearchStub objects, sorts them, and only then turns the
 * winners into TCDictionaryEntry objects. The lists are parsed up front into TCContentGroup
 * objects that all later calls share. Each asynchronous variant runs the matching method in a
 * TCPlatformAsyncTask and passes its result to the handler from onPostExecute.
 */
package com.quanetia.zenvito.shared.model;

import android.content.Context;

import com.quanetia.zenvito.platform.TCPlatformAsyncTask;
import com.quanetia.zenvito.platform.TCPlatformContext;
import com.quanetia.zenvito.shared.utils.TCFileUtils;
import com.quanetia.zenvito.shared.utils.TCHanziUtils;
import com.quanetia.zenvito.shared.utils.TCIntSet;
import com.quanetia.zenvito.shared.utils.TCStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// the dictionary shipped in the assets: dictionary/entries.dat holds one record a word, sorted by word ID
// (encoded ID, simplified, traditional, pinyin, translation, frequency 0-100, measure words in both forms,
// linked example IDs); dictionary/lists.dat holds its lists (ID, name, premium 0/1, encoded word IDs)
public class TCDictionaryStore extends TCFileBackedStore
{
	/**
	 * Translation components split on both semicolons and commas, so "to go; to leave, go away"
	 * gives three components.
	 */
	private static final String TRANSLATION_COMPONENTS_SEPARATOR = "[;,]";
	/**
	 * Frequencies at or above this earn the basic-vocabulary bonus in latinStub. Chinese queries
	 * never get it.
	 */
	private static final int BASIC_VOCABULARY_FREQUENCY = 90;

	/**
	 * Built on the first successful getShared call and kept from then on.
	 */
	private static TCDictionaryStore shared;

	/**
	 * Filled once by the constructor and only read afterwards.
	 */
	private final List<TCContentGroup> lists = new ArrayList<TCContentGroup>();

	private TCDictionaryStore(InputStream entries, InputStream lists) throws IOException
	{
		super(entries);
		// The lists file is read whole and split into lines. This stream is closed here because
		// the superclass closes only the entries stream.
		String[] lines = TCFileUtils.readString(lists).split("\n");
		lists.close();
		for (String line : lines)
		{
			String[] fields = line.split("\t", -1);
			// Blank or short lines are skipped instead of failing the whole load. The -1 split
			// limit keeps empty fields, so a list with no words still has four fields.
			if (fields.length < 4) continue;
			int[] wordIDs = TCAbstractContent.wordIDsFromEncodedString(fields[3]);
			// Only a premium field of exactly "1" marks the list premium; any other value reads as
			// free.
			this.lists.add(new TCContentGroup(TCContentGroup.STORE_DICTIONARY, Integer.parseInt(fields[0]), -1, fields[1], fields[2].equals("1"), wordIDs));
		}
	}

	public static synchronized TCDictionaryStore getShared(TCPlatformContext context)
	{
		// Synchronized so two threads never read the assets twice. The context is used only on the
		// first call, and if reading fails, shared stays null so the next call tries again.
		if (shared == null)
		{
			Context androidContext = context.getAndroidContext();
			try
			{
				shared = new TCDictionaryStore(androidContext.getAssets().open("dictionary/entries.dat"),
											   androidContext.getAssets().open("dictionary/lists.dat"));
			}
			catch (IOException e)
			{
				// The IOException is wrapped in an unchecked exception, so callers need no
				// handling, but a missing asset surfaces as a runtime failure.
				throw new IllegalStateException("The dictionary could not be read", e);
			}
		}
		return shared;
	}

	public TCAbstractContent getContentWithID(int wordID)
	{
		// Returns null when the ID has no record, when the record cannot be read, or when it has
		// fewer than nine fields.
		return entryFromRecord(recordWithID(wordID));
	}

	public List<TCAbstractContent> getContentsWithIDs(int[] wordIDs)
	{
		List<TCAbstractContent> contents = new ArrayList<TCAbstractContent>();
		// Word IDs come back in the order they first appear, with repeats and unknown IDs dropped.
		// For example, [5, 3, 5, 9] with no record for 9 gives the entries of 5 and 3.
		TCIntSet seen = new TCIntSet(wordIDs.length);
		for (int wordID : wordIDs)
		{
			if (seen.get(wordID)) continue;
			seen.set(wordID);
			TCAbstractContent content = getContentWithID(wordID);
			if (content != null) contents.add(content);
		}
		return contents;
	}

	public void getContentsWithIDsAsync(final int[] wordIDs, final ContentsHandler handler)
	{
		new TCPlatformAsyncTask<Void, Void, List<TCAbstractContent>>()
		{
			protected List<TCAbstractContent> doInBackground(Void... unused) { return getContentsWithIDs(wordIDs); }
			protected void onPostExecute(List<TCAbstractContent> contents) { handler.onComplete(contents); }
		}.executeInParallel();
	}

	public void searchAsync(final String query, final int maximumResults, final boolean wholeChineseOnly, final TCIntSet excludedWordIDs, final ContentsHandler handler)
	{
		new TCPlatformAsyncTask<Void, Void, List<TCAbstractContent>>()
		{
			protected List<TCAbstractContent> doInBackground(Void... unused) { return search(query, maximumResults, wholeChineseOnly, excludedWordIDs); }
			protected void onPostExecute(List<TCAbstractContent> contents) { handler.onComplete(contents); }
		}.executeInParallel();
	}

	public void getGroupsContainingContentAsync(TCPlatformContext context, final TCAbstractContent content, final ContentGroupsHandler handler)
	{
		new TCPlatformAsyncTask<Void, Void, List<TCContentGroup>>()
		{
			protected List<TCContentGroup> doInBackground(Void... unused)
			{
				List<TCContentGroup> groups = new ArrayList<TCContentGroup>();
				// A linear scan over every list. The break stops at the first hit, so a list
				// holding the word twice is still added once.
				for (TCContentGroup group : lists)
					for (int wordID : group.getContentIDs())
						if (wordID == content.getWordID())
						{
							groups.add(group);
							break;
						}
				return groups;
			}
			protected void onPostExecute(List<TCContentGroup> groups) { handler.onComplete(groups); }
		}.executeInParallel();
	}

	// entries matching the query in Chinese, pinyin or translation, best first (TCSearchStub's order);
	// maximumResults 0 gives all; wholeChineseOnly leaves out words that only contain a Chinese query
	public List<TCAbstractContent> search(String query, int maximumResults, boolean wholeChineseOnly, TCIntSet excludedWordIDs)
	{
		// Case and surrounding spaces never matter. A null or blank query returns an empty list
		// without scanning.
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		List<TCSearchStub> stubs = new ArrayList<TCSearchStub>();
		if (q.isEmpty()) return new ArrayList<TCAbstractContent>();

		// One Han code point anywhere makes the whole query Chinese. So "ni 好" is matched against
		// the characters only, never against pinyin or translation.
		boolean chineseQuery = q.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
		String pinyinQuery = plainPinyin(q);

		// Records are scanned in file order. The offset points at the first byte of a record, and
		// end + 1 steps past its newline.
		int offset = 0;
		while (offset < records.length)
		{
			int end = endOfRecord(offset);
			String[] fields = new String(records, offset, end - offset, StandardCharsets.UTF_8).split("\t", -1);
			if (fields.length >= 9)
			{
				// During the scan only byte offsets and scores are kept, so a record becomes an
				// entry only if it is taken as a result.
				TCSearchStub stub = chineseQuery ? chineseStub(offset, fields, q, wholeChineseOnly) : latinStub(offset, fields, q, pinyinQuery);
				if (stub != null) stubs.add(stub);
			}
			offset = end + 1;
		}

		// Sorting before building entries means the cut at maximumResults keeps the best stubs
		// rather than the first ones in file order.
		Collections.sort(stubs);

		TCIntSet found = new TCIntSet(16);
		List<TCAbstractContent> results = new ArrayList<TCAbstractContent>();
		for (TCSearchStub stub : stubs)
		{
			int end = endOfRecord(stub.byteOffset);
			TCDictionaryEntry entry = entryFromRecord(new String(records, stub.byteOffset, end - stub.byteOffset, StandardCharsets.UTF_8));
			// Word IDs already taken, and excluded IDs, are skipped without counting toward the
			// maximum.
			if (found.get(entry.getWordID()) || (excludedWordIDs != null && excludedWordIDs.get(entry.getWordID()))) continue;
			found.set(entry.getWordID());
			results.add(entry);
			// Only a positive maximum stops the loop, so zero or a negative value returns every
			// match.
			if (maximumResults > 0 && results.size() == maximumResults) break;
		}
		return results;
	}

	private TCSearchStub chineseStub(int offset, String[] fields, String q, boolean wholeChineseOnly)
	{
		String simplified = fields[1], traditional = fields[2];
		int frequency = parseFrequency(fields[5]);
		int bonus;
		// An exact simplified match also earns the first bonus, so it ranks above a word whose
		// traditional form alone matches. With wholeChineseOnly, only exact matches pass.
		if (simplified.equals(q) || traditional.equals(q))
			bonus = TCSearchStub.kTCContentSearchResultBonusExact + (simplified.equals(q) ? TCSearchStub.kTCContentSearchResultBonusFirst : 0);
		else if (!wholeChineseOnly && (simplified.startsWith(q) || traditional.startsWith(q)))
			bonus = TCSearchStub.kTCContentSearchResultBonusClose;
		else if (!wholeChineseOnly && (simplified.contains(q) || traditional.contains(q)))
			bonus = 0;
		else
			return null;

		// Frequent words rise and long words sink. For query 中 against 中国 at frequency 80, the
		// score is the close bonus, plus 80 times the Chinese multiplier, minus 2 times the
		// per-character penalty.
		bonus += frequency * TCSearchStub.kTCContentSearchResultBonusChineseFrequencyMultiplier
			   - simplified.length() * TCSearchStub.kTCContentSearchResultPenaltyPerChineseChar;
		return new TCSearchStub(offset, simplified.length(), 0, frequency, 1, bonus, 1);
	}

	private TCSearchStub latinStub(int offset, String[] fields, String q, String pinyinQuery)
	{
		int frequency = parseFrequency(fields[5]);
		String pinyin = plainPinyin(fields[3]);
		int pinyinBonus = Integer.MIN_VALUE, translationBonus = Integer.MIN_VALUE, componentIndex = 0;

		// Pinyin matches by prefix after both sides are stripped by plainPinyin. A query of digits
		// only leaves pinyinQuery empty, which skips pinyin matching.
		if (!pinyinQuery.isEmpty() && pinyin.startsWith(pinyinQuery))
			pinyinBonus = (pinyin.equals(pinyinQuery) ? TCSearchStub.kTCContentSearchResultBonusExact : TCSearchStub.kTCContentSearchResultBonusClose)
						  + frequency * TCSearchStub.kTCContentSearchResultBonusPinyinFrequencyMultiplier;

		String[] components = fields[4].toLowerCase(Locale.ROOT).split(TRANSLATION_COMPONENTS_SEPARATOR);
		for (int i = 0; i < components.length; i++)
		{
			String component = components[i].trim();
			int bonus;
			// Each component is scored in turn. An exact component wins, with an extra bonus for
			// the first; a whole word inside the component scores close; any other substring costs
			// a penalty.
			if (component.equals(q))
				bonus = TCSearchStub.kTCContentSearchResultBonusExact + (i == 0 ? TCSearchStub.kTCContentSearchResultBonusFirst : 0);
			else if (component.startsWith(q + " ") || (" " + component + " ").contains(" " + q + " "))
				bonus = TCSearchStub.kTCContentSearchResultBonusClose;
			else if (component.contains(q))
				bonus = -TCSearchStub.kTCContentSearchResultPenaltyForPartialComponent;
			else
				continue;
			// Only a strictly higher score replaces the best, so on a tie the earlier index stays.
			// For "go" against "to go; to leave, go away", both "to go" and "go away" score close,
			// and index 0 is kept.
			if (bonus > translationBonus)
			{
				translationBonus = bonus;
				componentIndex = i;
			}
		}
		// Frequency is added only to a real score, so the MIN_VALUE sentinel below still means no
		// translation match.
		if (translationBonus != Integer.MIN_VALUE)
			translationBonus += frequency * TCSearchStub.kTCContentSearchResultBonusTranslationFrequencyMultiplier;

		if (pinyinBonus == Integer.MIN_VALUE && translationBonus == Integer.MIN_VALUE) return null;

		// Integer.MIN_VALUE is below any real score, so the max picks whichever of pinyin and
		// translation matched better.
		int bonus = Math.max(pinyinBonus, translationBonus);
		if (frequency >= BASIC_VOCABULARY_FREQUENCY)
			bonus += TCSearchStub.kTCContentSearchResultBonusBasic;
		// The value 2 marks a pinyin match and 4 a translation match; both together give 6, while
		// chineseStub passes 1.
		int languages = (pinyinBonus != Integer.MIN_VALUE ? 2 : 0) | (translationBonus != Integer.MIN_VALUE ? 4 : 0);
		return new TCSearchStub(offset, fields[1].length(), componentIndex, frequency, 1, bonus, languages);
	}

	// pinyin without tones, spaces or apostrophes: "nǐ hǎo" and "ni3hao3" both give "nihao"
	private static String plainPinyin(String pinyin)
	{
		return TCStringUtils.getNumericFromPinyin(pinyin).toLowerCase(Locale.ROOT).replaceAll("[\\d\\s':]", "");
	}

	private static int parseFrequency(String field)
	{
		// A blank or non-numeric frequency counts as 0, so that word gets no frequency bonus.
		try { return Integer.parseInt(field.trim()); }
		catch (NumberFormatException e) { return 0; }
	}

	private static TCDictionaryEntry entryFromRecord(String record)
	{
		if (record == null) return null;
		String[] f = record.split("\t", -1);
		if (f.length < 9) return null;
		// Field 0 holds the word ID in encoded form and is decoded here. Fields 6 to 8 pass
		// through as raw strings.
		return new TCDictionaryEntry(TCHanziUtils.intFromEncodedString(f[0]), f[1], f[2], f[3], f[4], parseFrequency(f[5]), f[6], f[7], f[8]);
	}
}
