/*
 * Keeps cards, lists and list membership in three SQLite tables behind one shared helper per
 * application context. Lists form a tree through parent_id, with one root (parent 0) per username
 * that getRoot creates on first demand; card lists carry no IDs themselves and are read back
 * through group_cards. A card is written as a whole row that replaces any earlier one, its
 * thirty-six counters packed into one comma-separated text column that readState unpacks through
 * TCCard.setCounters. Changes are announced on BROADCAST: a word ID after a notified card update,
 * and a major-root-change flag when userChanged sees a different root.
 */
package com.quanetia.zenvito.shared.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanetia.zenvito.platform.TCPlatformContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// the user's cards and lists, in the database zenvito.db; the root list exists while a user is logged in
public class TCCardStore extends SQLiteOpenHelper
{
	/**
	 * Action of every broadcast this store sends; the extras tell which kind, wordID or
	 * major-root-change.
	 */
	public static final String BROADCAST = "com.quanetia.zenvito.broadcasts.CardStore";

	/**
	 * Replaced when asked for with a different application context; getShared being synchronized
	 * keeps two threads from building it at once.
	 */
	private static TCCardStore shared;

	private final Context context;
	/**
	 * Root ID seen by the last userChanged, 0 when logged out; it is -1 until the first call, and
	 * neither a row ID nor 0 matches that, so the first call broadcasts.
	 */
	private int lastRootID = -1;

	private TCCardStore(Context context)
	{
		// Database version 1; onUpgrade does nothing, so raising the version leaves the tables as
		// they are.
		super(context, "zenvito.db", null, 1);
		this.context = context;
	}

	public static synchronized TCCardStore getShared(TCPlatformContext platformContext)
	{
		// Keys the helper on the application context; a different one rebuilds the helper, the
		// same one reuses it.
		Context context = platformContext.getAndroidContext().getApplicationContext();
		if (shared == null || shared.context != context)
			shared = new TCCardStore(context);
		return shared;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Keyed by word ID, so one row per word; counters holds the card's 36 counters as
		// comma-separated text.
		db.execSQL("CREATE TABLE cards (word_id INTEGER PRIMARY KEY, simplified TEXT, traditional TEXT, pinyin TEXT, translation TEXT, " +
				   "measure_words_simplified TEXT, measure_words_traditional TEXT, linked_ids TEXT, notes TEXT, status INTEGER, " +
				   "training_mode_set INTEGER, sleeping_days INTEGER, last_tested INTEGER, unlearned_since_synch INTEGER, counters TEXT)");
		// parent_id 0 marks a root; owner is set only on roots, by getRoot, and addGroup leaves it
		// null.
		db.execSQL("CREATE TABLE groups (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name TEXT, owner TEXT)");
		// The composite key keeps a card from being listed twice in one group, which
		// addCardToGroups relies on with CONFLICT_IGNORE.
		db.execSQL("CREATE TABLE group_cards (group_id INTEGER, word_id INTEGER, PRIMARY KEY (group_id, word_id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	// ==========
	// = Groups =
	// ==========

	// null while no user is logged in
	public TCContentGroup getRoot()
	{
		// Finds the logged-in user through a platform context built from the stored application
		// context.
		String owner = TCUser.getShared(TCPlatformContext.Implementation.platformContextFromContext(context)).getUsername();
		if (owner == null) return null;

		SQLiteDatabase db = getWritableDatabase();
		// Uses the first matching root; with none, one named after the user is inserted, so every
		// call while logged in returns a root.
		try (Cursor c = db.rawQuery("SELECT id, name FROM groups WHERE parent_id = 0 AND owner = ?", new String[] { owner }))
		{
			if (c.moveToFirst())
				return new TCContentGroup(TCContentGroup.STORE_CARDS, c.getInt(0), 0, c.getString(1), false, null);
		}
		ContentValues values = new ContentValues();
		values.put("parent_id", 0);
		values.put("name", owner);
		values.put("owner", owner);
		int id = (int)db.insert("groups", null, values);
		return new TCContentGroup(TCContentGroup.STORE_CARDS, id, 0, owner, false, null);
	}

	// after a user logs in or out: a different root is broadcast as a major root change
	public void userChanged()
	{
		TCContentGroup root = getRoot();
		// Logged out maps to 0, which no AUTOINCREMENT ID takes, so logging out counts as a
		// change.
		int rootID = root == null ? 0 : root.getGroupID();
		if (rootID == lastRootID) return;
		lastRootID = rootID;
		// Only the flag is sent, not the new root's ID.
		context.sendBroadcast(new Intent(BROADCAST).putExtra("major-root-change", true));
	}

	/**
	 * The new group gets no owner; only its parent ties it to a user's tree, and parent must not
	 * be null.
	 */
	public TCContentGroup addGroup(String name, TCContentGroup parent)
	{
		ContentValues values = new ContentValues();
		values.put("parent_id", parent.getGroupID());
		values.put("name", name);
		int id = (int)getWritableDatabase().insert("groups", null, values);
		return new TCContentGroup(TCContentGroup.STORE_CARDS, id, parent.getGroupID(), name, false, null);
	}

	public TCContentGroup getGroupWithID(int groupID)
	{
		List<TCContentGroup> groups = groupsWhere("id = ?", groupID);
		return groups.isEmpty() ? null : groups.get(0);
	}

	public TCContentGroup getParentOfGroup(TCContentGroup group)
	{
		// A null group or a root (parent 0) has no parent, so no query is made.
		return group == null || group.getParentID() <= 0 ? null : getGroupWithID(group.getParentID());
	}

	public List<TCContentGroup> getSubgroups(TCContentGroup group)
	{
		return groupsWhere("parent_id = ?", group.getGroupID());
	}

	public List<TCContentGroup> getGroupsContainingContent(TCPlatformContext context, TCAbstractContent content, boolean includeRoot)
	{
		// The subquery finds every group that lists the word; without includeRoot, groups whose
		// parent is 0 are removed, walking backwards so removals don't skip entries.
		List<TCContentGroup> groups = groupsWhere("id IN (SELECT group_id FROM group_cards WHERE word_id = ?)", content.getWordID());
		if (!includeRoot)
			for (int i = groups.size() - 1; i >= 0; i--)
				if (groups.get(i).getParentID() == 0) groups.remove(i);
		return groups;
	}

	private List<TCContentGroup> groupsWhere(String where, int argument)
	{
		List<TCContentGroup> groups = new ArrayList<TCContentGroup>();
		// where is pasted into the SQL text, so only the fixed clauses of this class belong here;
		// the single ? takes argument as a string. Results come ordered by ID.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT id, parent_id, name FROM groups WHERE " + where + " ORDER BY id", new String[] { String.valueOf(argument) }))
		{
			while (c.moveToNext())
				groups.add(new TCContentGroup(TCContentGroup.STORE_CARDS, c.getInt(0), c.getInt(1), c.getString(2), false, null));
		}
		return groups;
	}

	// =========
	// = Cards =
	// =========

	public int getCardCount()
	{
		try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM cards", null))
		{
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
	}

	public TCCard getCard(int wordID)
	{
		List<TCCard> cards = cardsWhere("word_id = ?", wordID);
		return cards.isEmpty() ? null : cards.get(0);
	}

	public List<TCCard> getCardsInGroup(TCContentGroup group)
	{
		return cardsWhere("word_id IN (SELECT word_id FROM group_cards WHERE group_id = ?)", group.getGroupID());
	}

	private List<TCCard> cardsWhere(String where, int argument)
	{
		List<TCCard> cards = new ArrayList<TCCard>();
		// SELECT * relies on the column order from onCreate: indexes 0 to 8 feed the constructor
		// and readState reads 8 to 14.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM cards WHERE " + where + " ORDER BY word_id", new String[] { String.valueOf(argument) }))
		{
			while (c.moveToNext())
			{
				TCCard card = new TCCard(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
										 c.getString(5), c.getString(6), c.getString(7), c.getString(8));
				readState(c, card);
				cards.add(card);
			}
		}
		return cards;
	}

	private static void readState(Cursor c, TCCard card)
	{
		// Notes are set again, although the constructor took them already, so refreshCard, which
		// keeps the existing object, picks up saved notes as well.
		card.setNotes(c.getString(8));
		card.status = (byte)c.getInt(9);
		card.trainingModeSet = (byte)c.getInt(10);
		card.sleepingDays = c.getInt(11);
		card.lastTestedDate = c.isNull(12) ? null : new Date(c.getLong(12));
		card.cardUnlearnedSinceSynch = c.getInt(13);
		// The column must hold comma-separated integers, at least 36 of them, as updateCard
		// writes.
		String[] counters = c.getString(14).split(",");
		int[] values = new int[counters.length];
		for (int i = 0; i < counters.length; i++)
			values[i] = Integer.parseInt(counters[i]);
		card.setCounters(values);
	}

	// saves the card, adding it if it is new; notify tells listeners of the card store
	public void updateCard(TCPlatformContext context, TCCard card, boolean notify)
	{
		// Joins getCounters with commas and no trailing comma. Example: counters 1, 0, 2 and so on
		// give "1,0,2,...".
		StringBuilder counters = new StringBuilder();
		for (int value : card.getCounters())
			counters.append(counters.length() == 0 ? "" : ",").append(value);

		ContentValues values = new ContentValues();
		values.put("word_id", card.getWordID());
		values.put("simplified", card.getChineseSimplified());
		values.put("traditional", card.getChineseTraditional());
		values.put("pinyin", card.getPinyin());
		values.put("translation", card.getTranslation());
		values.put("measure_words_simplified", card.measureWordsSimplified);
		values.put("measure_words_traditional", card.measureWordsTraditional);
		values.put("linked_ids", card.linkedIDs);
		values.put("notes", card.getNotes());
		values.put("status", card.status);
		values.put("training_mode_set", card.trainingModeSet);
		values.put("sleeping_days", card.sleepingDays);
		// Stored as epoch milliseconds; null stays SQL NULL, which readState turns back into a
		// null date.
		values.put("last_tested", card.lastTestedDate == null ? null : card.lastTestedDate.getTime());
		values.put("unlearned_since_synch", card.cardUnlearnedSinceSynch);
		values.put("counters", counters.toString());
		// CONFLICT_REPLACE removes any row with this word ID before inserting, so one call both
		// adds and updates.
		getWritableDatabase().insertWithOnConflict("cards", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		if (notify)
			this.context.sendBroadcast(new Intent(BROADCAST).putExtra("wordID", card.getWordID()));
	}

	// drops unsaved changes: the card takes the saved state again
	public void refreshCard(TCCard card)
	{
		// Only the saved state is read back; the object's Chinese, pinyin, translation and measure
		// words stay as they are, and with no saved row the card is left unchanged.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM cards WHERE word_id = ?", new String[] { String.valueOf(card.getWordID()) }))
		{
			if (c.moveToFirst())
				readState(c, card);
		}
	}

	// the card belongs to these groups and no others
	public void setGroupsOfCard(int wordID, List<TCContentGroup> groups)
	{
		SQLiteDatabase db = getWritableDatabase();
		// Removing every membership first makes groups the complete set; an empty list leaves the
		// card in no group.
		db.delete("group_cards", "word_id = ?", new String[] { String.valueOf(wordID) });
		addCardToGroups(wordID, groups);
	}

	public void addCardToGroups(int wordID, List<TCContentGroup> groups)
	{
		for (TCContentGroup group : groups)
		{
			ContentValues values = new ContentValues();
			values.put("group_id", group.getGroupID());
			values.put("word_id", wordID);
			// CONFLICT_IGNORE skips groups that already list the card instead of failing on the
			// key.
			getWritableDatabase().insertWithOnConflict("group_cards", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	public void deleteCard(int wordID)
	{
		SQLiteDatabase db = getWritableDatabase();
		String[] arguments = { String.valueOf(wordID) };
		// Memberships go with the card, so no group keeps a word ID that has no card row.
		db.delete("group_cards", "word_id = ?", arguments);
		db.delete("cards", "word_id = ?", arguments);
	}
}
