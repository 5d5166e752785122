package com.quanetia.zenvito.shared.model;

// a list of words: one of the dictionary's lists, one of the user's card lists, or a temporary store's root
public class TCContentGroup
{
	public static final int STORE_DICTIONARY = 0;
	public static final int STORE_CARDS = 1;
	public static final int STORE_TEMPORARY = 2;

	private final int groupID, storeType, parentID;
	private final String name;
	private final boolean premium;
	private final int[] contentIDs;

	// contentIDs are kept by dictionary and temporary groups; card lists read theirs from the card store
	public TCContentGroup(int storeType, int groupID, int parentID, String name, boolean premium, int[] contentIDs)
	{
		this.storeType = storeType;
		this.groupID = groupID;
		this.parentID = parentID;
		this.name = name;
		this.premium = premium;
		this.contentIDs = contentIDs == null ? new int[0] : contentIDs;
	}

	public int getStoreType() { return storeType; }
	public int getGroupID() { return groupID; }
	public int getParentID() { return parentID; }
	public String getName() { return name; }
	public boolean isPremium() { return premium; }
	public int[] getContentIDs() { return contentIDs; }

	@Override
	public boolean equals(Object other)
	{
		return other instanceof TCContentGroup && ((TCContentGroup)other).storeType == storeType && ((TCContentGroup)other).groupID == groupID;
	}

	@Override
	public int hashCode()
	{
		return storeType * 31 + groupID;
	}
}
