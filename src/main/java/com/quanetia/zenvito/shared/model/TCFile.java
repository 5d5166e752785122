package com.quanetia.zenvito.shared.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

// a read-only index file of UTF-8 lines sorted by their first character
public class TCFile
{
	private RandomAccessFile file;

	public TCFile(String path, String mode) throws IOException
	{
		// an index that is not installed yet reads as empty
		if (new File(path).exists()) file = new RandomAccessFile(path, mode);
	}

	public static CharsetDecoder newUTF8Decoder()
	{
		return StandardCharsets.UTF_8.newDecoder();
	}

	public long length() throws IOException
	{
		return file == null ? 0 : file.length();
	}

	// binary search between the byte offsets for the line that starts with the character followed by
	// the separator; returns the whole line, or null
	public String seekCharacter(CharsetDecoder decoder, char character, int separator, int startOffset, int endOffset) throws IOException
	{
		long low = startOffset, high = endOffset;
		while (low < high)
		{
			long lineStart = (low + high) >>> 1;
			while (lineStart > low && readByteAt(lineStart - 1) != '\n')
				lineStart--;

			ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
			long lineEnd = lineStart;
			int value;
			file.seek(lineStart);
			while (lineEnd < high && (value = file.read()) != -1)
			{
				lineEnd++;
				if (value == '\n') break;
				lineBytes.write(value);
			}

			String line = decode(decoder, lineBytes.toByteArray());
			int comparison = line.isEmpty() ? -1 : Character.compare(line.charAt(0), character);
			if (comparison == 0 && line.length() > 1 && line.charAt(1) == separator)
				return line;
			if (comparison <= 0)
				low = lineEnd;
			else
				high = lineStart;
		}
		return null;
	}

	public void tryClose()
	{
		try
		{
			if (file != null) file.close();
		}
		catch (IOException e)
		{
			// nothing left to do with a file that will not close
		}
	}

	private int readByteAt(long offset) throws IOException
	{
		file.seek(offset);
		return file.read();
	}

	private static String decode(CharsetDecoder decoder, byte[] bytes) throws CharacterCodingException
	{
		decoder.reset();
		return decoder.decode(ByteBuffer.wrap(bytes)).toString();
	}
}
