/*
 * Keeps distinct ints in ascending order in keys[0..used). set finds the insertion point by binary
 * search and shifts larger keys up; get is the same search. intArray returns the backing array
 * itself after trimming it to exactly used.
 */
package com.quanetia.zenvito.shared.utils;

// sorted set of ints backed by a growable array

public class TCIntSet
{
	private int[] keys;
	/**
	 * Number of valid keys; entries past it are stale, for example after clear.
	 */
	public int used;
	
	public TCIntSet(int size)
	{
		keys = new int[size];
		used = 0;
	}
	
	private int binarySearch(int fromIndex, int toIndex, int key)
	{
	    int low = fromIndex;
	    int high = toIndex - 1;
	
	    while (low <= high)
	    {
	    	int mid = (low + high) >>> 1;
	    	int midVal = keys[mid];

	    	if (midVal < key)
	    		low = mid + 1;
	    	else if (midVal > key)
	    		high = mid - 1;
	    	else
				return mid;
	    }
		
	    // Returns -(insertion point + 1), so any negative result means the key is absent.
	    return -(low + 1);
	}
	
	public void clear()
	{
		used = 0;
	}
	
	public boolean get(int key)
	{
		return binarySearch(0,used,key) >= 0;
	}
	
	public void set(int key)
	{
		int slot = binarySearch(0,used,key);
		
		// slot == -1 into slot 0, slot == -2 into slot 1
		if (slot < 0)
		{
	  		update(-(slot+1),key);
		}
	}
	
	private void update(int slot, int key)
	{
		if (used == keys.length)
		{
			// Grows by half plus one: 0 becomes 1, and 4 becomes 7.
			int newKeys[] = new int[keys.length*3/2+1];
			System.arraycopy(keys,0,newKeys,0,keys.length);
			keys = newKeys;
		}
		
		// more keys left to shift up
		if (slot < used)
			System.arraycopy(keys,slot,keys,slot+1,used-slot);
		
		++used;
		keys[slot] = key;
	}
	
	public int used()
	{
		return used;
	}
	
	public void trim()
	{
		int[] nk = new int[used];
		System.arraycopy(keys,0,nk,0,Math.min(keys.length,used));
		keys = nk;
	}
	
	/**
	 * The returned array is the set's own storage, not a copy.
	 */
	public int[] intArray()
	{
		if (keys.length != used)
			trim();

		return keys;
	}
}
