/*
 * Static helpers that combine the dictionary store, the card store, the user's settings and the
 * sync server for the screens. Card operations first check that the card store has a root,
 * treating a missing root as logged out and reporting REASON_NOT_LOGGED_IN. They then work
 * synchronously and report through a listener. importIntoCardStore writes the lists last imported
 * into as comma-separated group IDs in the default shared preferences, and
 * getAndVerifyExistenceOfLastListsImportedInto reads them back. Server requests and audio go
 * through TCDownloadTask, which passes its results on to the caller's listener.
 */
package com.quanetia.zenvito.shared.utils;

import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.quanetia.zenvito.R;
import com.quanetia.zenvito.platform.TCPlatformAsyncTask;
import com.quanetia.zenvito.platform.TCPlatformContext;
import com.quanetia.zenvito.platform.TCPlatformLog;
import com.quanetia.zenvito.shared.model.TCAbstractContent;
import com.quanetia.zenvito.shared.model.TCCard;
import com.quanetia.zenvito.shared.model.TCCardStore;
import com.quanetia.zenvito.shared.model.TCContentGroup;
import com.quanetia.zenvito.shared.model.TCDictionaryStore;
import com.quanetia.zenvito.shared.model.TCTempStore;
import com.quanetia.zenvito.shared.model.TCUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// what the screens ask of the dictionary, the card store and the sync server together
public class TCContentBridge
{
	private static final String LOG_TAG = "TCContentBridge";

	/**
	 * Users whose verified kind is anything but 1 may hold at most this many cards.
	 */
	public static final int FREE_ACCOUNT_CARD_LIMIT = 50;
	/**
	 * Passed to onAborted by the card operations when the card store has no root.
	 */
	public static final int REASON_NOT_LOGGED_IN = -1;

	private static final String LAST_LISTS_KEY = "lastListsImportedInto";

	public interface DiscussionCountsListener
	{
		void onDiscussionCountsDetermined(SparseIntArray discussionCounts);
		void onAborted(int reason);
	}

	public interface AssignedCardsListener
	{
		void onAssignedCards(List<TCAbstractContent> cardContents, TCCardStore cardStore, TCUser user, boolean deletedSome);
		void onAborted(int reason);
	}

	public interface AddedCardsListener
	{
		void onAddedCards(List<TCAbstractContent> cardContents, TCCardStore cardStore, TCUser user, boolean addedAllMissing,
						  boolean reachedUserLimit, boolean assignedToLists, boolean wouldLikeToSeeUpgrades);
		void onAborted(int reason);
	}

	public interface TempStoreCreatedListener
	{
		void onTempStoreCreated(TCTempStore store);
	}

	// the user's card for the word while logged in, else the dictionary's entry
	public static TCAbstractContent getCardWithWordIDOrDictionaryEntryIfNotFound(TCPlatformContext context, int wordID)
	{
		TCCardStore cardStore = TCCardStore.getShared(context);
		// A null root reads as logged out, so only the dictionary is consulted.
		TCCard card = cardStore.getRoot() == null ? null : cardStore.getCard(wordID);
		return card != null ? card : TCDictionaryStore.getShared(context).getContentWithID(wordID);
	}

	// =========
	// = Cards =
	// =========

	// new cards for the words not yet carded, all put in the groups; free accounts stop at their card limit
	public static void importIntoCardStore(TCPlatformContext context, int[] wordIDs, List<TCContentGroup> groups,
										   TCDictionaryStore dictionaryStore, AddedCardsListener listener)
	{
		TCCardStore cardStore = TCCardStore.getShared(context);
		TCUser user = TCUser.getShared(context);
		if (cardStore.getRoot() == null)
		{
			listener.onAborted(REASON_NOT_LOGGED_IN);
			return;
		}

		List<TCAbstractContent> cards = new ArrayList<TCAbstractContent>();
		boolean addedAllMissing = true, reachedUserLimit = false;
		for (int wordID : wordIDs)
		{
			// A word that already has a card reuses it and still goes into the groups, even after
			// the limit is reached.
			TCCard card = cardStore.getCard(wordID);
			if (card == null)
			{
				TCAbstractContent entry = dictionaryStore.getContentWithID(wordID);
				// The limit is checked before each new card, and once reached it stays set, so
				// every later missing word is skipped. Take a free user at 49 cards importing two
				// new words: the first is added, and if the count then reads 50, the second is
				// left out.
				if (user.getVerifiedKind() != 1 && cardStore.getCardCount() >= FREE_ACCOUNT_CARD_LIMIT)
					reachedUserLimit = true;
				// A word with no dictionary entry is skipped too, and it also clears
				// addedAllMissing.
				if (entry == null || reachedUserLimit)
				{
					addedAllMissing = false;
					continue;
				}
				card = TCCard.cardFromContent(entry);
				// A new card starts with status 0 and takes the user's default training modes and
				// first sleeping days.
				card.setStatus((byte)0);
				card.setTrainingModeSet(user.getDefaultTrainingModes());
				card.setSleepingDays(user.getFirstSleepingDays());
				cardStore.updateCard(context, card, false);
			}
			cardStore.addCardToGroups(wordID, groups);
			cards.add(card);
		}

		// groups must not be null, since it is iterated here. The IDs are saved even when the list
		// is empty, which getAndVerifyExistenceOfLastListsImportedInto reads as no lists.
		StringBuilder groupIDs = new StringBuilder();
		for (TCContentGroup group : groups)
			groupIDs.append(groupIDs.length() == 0 ? "" : ",").append(group.getGroupID());
		PreferenceManager.getDefaultSharedPreferences(context.getAndroidContext()).edit().putString(LAST_LISTS_KEY, groupIDs.toString()).apply();

		// Reaching the limit is reported both as reachedUserLimit and as wouldLikeToSeeUpgrades.
		listener.onAddedCards(cards, cardStore, user, addedAllMissing, reachedUserLimit, !groups.isEmpty(), reachedUserLimit);
	}

	// each card ends up in exactly these groups; with none, it is deleted
	public static void assignExistingCardsExclusivelyToListsOrDeleteIfNone(TCPlatformContext context, int[] wordIDs,
																		   List<TCContentGroup> groups, AssignedCardsListener listener)
	{
		TCCardStore cardStore = TCCardStore.getShared(context);
		if (cardStore.getRoot() == null)
		{
			listener.onAborted(REASON_NOT_LOGGED_IN);
			return;
		}

		List<TCAbstractContent> cards = new ArrayList<TCAbstractContent>();
		boolean deletedSome = false;
		for (int wordID : wordIDs)
		{
			TCCard card = cardStore.getCard(wordID);
			if (card == null) continue;
			// A null or empty group list deletes each existing card instead of reassigning it.
			// Words without a card are ignored either way, and only the kept cards reach the
			// listener.
			if (groups == null || groups.isEmpty())
			{
				cardStore.deleteCard(wordID);
				deletedSome = true;
			}
			else
			{
				cardStore.setGroupsOfCard(wordID, groups);
				cards.add(card);
			}
		}
		listener.onAssignedCards(cards, cardStore, TCUser.getShared(context), deletedSome);
	}

	// the lists last imported into that still exist, or null
	public static List<TCContentGroup> getAndVerifyExistenceOfLastListsImportedInto(TCPlatformContext context)
	{
		// A missing key reads as an empty string, whose single empty piece is skipped, so nothing
		// saved gives null.
		String saved = PreferenceManager.getDefaultSharedPreferences(context.getAndroidContext()).getString(LAST_LISTS_KEY, "");
		List<TCContentGroup> groups = new ArrayList<TCContentGroup>();
		for (String groupID : saved.split(","))
		{
			if (groupID.isEmpty()) continue;
			// Groups deleted since the import are dropped: with "3,7" saved and group 7 gone, only
			// group 3 comes back.
			TCContentGroup group = TCCardStore.getShared(context).getGroupWithID(Integer.parseInt(groupID));
			if (group != null) groups.add(group);
		}
		return groups.isEmpty() ? null : groups;
	}

	// the dictionary's entries written as the measure words, gathered in a temporary store
	public static void createTempStoreForMeasureWords(final TCPlatformContext context, final List<String> measureWords, final TempStoreCreatedListener listener)
	{
		new TCPlatformAsyncTask<Void, Void, TCTempStore>()
		{
			protected TCTempStore doInBackground(Void... unused)
			{
				TCIntSet wordIDs = new TCIntSet(measureWords.size());
				// With wholeChineseOnly, a Chinese measure word finds only entries written exactly
				// that way. The set drops words that more than one measure word found.
				for (String measureWord : measureWords)
					for (TCAbstractContent entry : TCDictionaryStore.getShared(context).search(measureWord.trim(), 0, true, null))
						wordIDs.set(entry.getWordID());
				return new TCTempStore(context.getString(R.string.measure_words_title), wordIDs.intArray());
			}
			protected void onPostExecute(TCTempStore store) { listener.onTempStoreCreated(store); }
		}.executeInParallel();
	}

	// ===================
	// = Server requests =
	// ===================

	// lines of "word ID <tab> count"
	public static void downloadDiscussionCounts(TCPlatformContext context, int[] wordIDs, final DiscussionCountsListener listener)
	{
		// The word IDs are sent as one comma-separated ids parameter.
		StringBuilder ids = new StringBuilder();
		for (int wordID : wordIDs)
			ids.append(ids.length() == 0 ? "" : ",").append(wordID);

		TCDownloadTask task = new TCDownloadTask(context, TCDownloadTask.serverAddress + "/v1/discussions/counts.php", "GET", 30, null, new TCDownloadTask.Listener()
		{
			public void onDownloadProgress(int progress) {}

			public void onDownloadFinished(String result)
			{
				SparseIntArray counts = new SparseIntArray();
				for (String line : result.split("\n"))
				{
					String[] fields = line.trim().split("\t");
					// Lines without exactly two tab-separated fields, such as blank ones, are
					// skipped; "12\t3" maps word 12 to a count of 3.
					if (fields.length == 2)
						counts.put(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
				}
				listener.onDiscussionCountsDetermined(counts);
			}

			public TCPlatformContext onDownloadFailed(int reason)
			{
				listener.onAborted(reason);
				return null;
			}
		});
		task.addParameter("ids", ids.toString());
		task.executeInParallel();
	}

	public static File audioFileForContent(TCPlatformContext context, int wordID)
	{
		// The presence of this file alone is what marks a word's audio as downloaded.
		return new File(new File(context.getAndroidContext().getFilesDir(), "audio"), wordID + ".mp3");
	}

	public static void playAudioForContent(TCPlatformContext context, int wordID, boolean downloadIfMissing)
	{
		File file = audioFileForContent(context, wordID);
		// With no file and no download asked for, nothing happens.
		if (file.exists())
			play(file);
		else if (downloadIfMissing)
			downloadAudioForContent(context, wordID, true);
	}

	public static void downloadAudioForContent(final TCPlatformContext context, int wordID, final boolean andPlay)
	{
		final File file = audioFileForContent(context, wordID);
		// The audio folder is created before the download writes into it.
		file.getParentFile().mkdirs();
		TCDownloadTask task = new TCDownloadTask(context, TCDownloadTask.serverAddress + "/v1/audio/get.php", "GET", file.getPath(), 30, null, new TCDownloadTask.Listener()
		{
			public void onDownloadProgress(int progress) {}

			public void onDownloadFinished(String path)
			{
				if (andPlay) play(file);
			}

			public TCPlatformContext onDownloadFailed(int reason)
			{
				// The failed download's file is removed, so playAudioForContent does not later
				// take a partial file for downloaded audio.
				file.delete();
				return andPlay ? context : null;
			}
		});
		task.addParameter("id", String.valueOf(wordID));
		task.executeInParallel();
	}

	private static void play(File file)
	{
		try
		{
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(file.getPath());
			// Each call makes its own player, which is released when playback completes.
			player.setOnCompletionListener(MediaPlayer::release);
			// prepare() loads the file before start(). Any failure along the way is logged and
			// playback is skipped.
			player.prepare();
			player.start();
			TCPlatformLog.i(LOG_TAG, "Playing " + file.getPath());
		}
		catch (Exception e)
		{
			TCPlatformLog.e(LOG_TAG, "<< AUDIO NOT PLAYABLE: " + file.getPath() + " >>");
		}
	}
}
