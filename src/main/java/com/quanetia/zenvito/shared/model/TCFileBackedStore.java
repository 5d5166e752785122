package com.quanetia.zenvito.shared.model;

import com.quanetia.zenvito.shared.utils.TCFileUtils;
import com.quanetia.zenvito.shared.utils.TCInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// a store whose records are lines of a file sorted by their encoded word ID, kept in memory
public abstract class TCFileBackedStore
{
	public interface ContentsHandler
	{
		void onComplete(java.util.List<TCAbstractContent> contents);
	}

	public interface ContentGroupsHandler
	{
		void onComplete(java.util.List<TCContentGroup> contentGroups);
	}

	public static final byte RECORD_SEPARATOR = '\n';
	public static final byte FIELD_SEPARATOR = '\t';

	protected final byte[] records;

	protected TCFileBackedStore(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		in.close();
		records = out.toByteArray();
	}

	// the offset of the newline that ends the record starting at the offset
	protected int endOfRecord(int offset)
	{
		int end = offset;
		while (end < records.length && records[end] != RECORD_SEPARATOR) end++;
		return end;
	}

	// the record of the word ID without its trailing newline, or null
	protected String recordWithID(int wordID)
	{
		try
		{
			TCInputStream in = new TCInputStream(new ByteArrayInputStream(records), false);
			if (!TCFileUtils.seekEncodedIntInInputStream(wordID, in, FIELD_SEPARATOR, (byte)' ', 0, records.length))
				return null;
			return in.readString(records.length, RECORD_SEPARATOR);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
