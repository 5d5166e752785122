package com.quanetia.zenvito.shared.model;

// words gathered for one look, such as a word's measure words; it lives as long as its root group
public class TCTempStore
{
	private final TCContentGroup root;

	public TCTempStore(String name, int[] wordIDs)
	{
		root = new TCContentGroup(TCContentGroup.STORE_TEMPORARY, 0, -1, name, false, wordIDs);
	}

	public TCContentGroup getRoot()
	{
		return root;
	}
}
