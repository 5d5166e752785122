/*
 * Extends DataInputStream with readers for byte-delimited records: skipping past a separator byte,
 * decoding base-92 integers whose digit bytes are offset by 35, and reading separator-ended UTF-8
 * strings. The source can be wrapped in an 8 KB buffer.
 */
package com.quanetia.zenvito.shared.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class TCInputStream extends DataInputStream
{
	public static final int BASE_LENGTH = 92;
	public static final int BASE_MINIMUM = 35;
	
	private static final CharsetDecoder UTF8Decoder = Charset.forName("UTF-8").newDecoder();

	public TCInputStream(InputStream in, boolean buffered)
	{
		super(buffered ? new BufferedInputStream(in,8192) : in);
	}

	private TCInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Repeats the single skip times times, each with its own limit, and stops at the first miss.
	 */
	public boolean skipUntil(byte value, int limit, int times) throws IOException
	{
		for (int i=0; i<times; i++)
			if (skipUntil(value,limit) == false) return false;
		return true;
	}
	/**
	 * Reads at most limit bytes and returns true just after consuming value; it returns false at
	 * end of stream or when the limit runs out.
	 */
	public boolean skipUntil(byte value, int limit) throws IOException
	{
		for (int i=0; i<limit; i++)
		{
			int read;
			read = read();
			if (read == -1) return false; // end stream!
			else if ((byte)read == value) return true;
		}

		return false;
	}
	/**
	 * The terminator, or any byte below 35, ends the number and is consumed; bytes 0x80 and above
	 * read as negative and also end it. For example, bytes 36 and 37 give 1*92+2 = 94. Returns -1
	 * if no digit was read.
	 */
	public int readEncodedInt(byte terminator) throws IOException
	{
		boolean empty = true; // flag incase no int is read
		int out = 0;
		
		for (;;)
		{
			final byte data = readByte();
			
			if (data == terminator || data < BASE_MINIMUM)
				break;
			
			empty = false;
			
			out *= BASE_LENGTH;
			out += data-BASE_MINIMUM;
		}
		
		return empty ? -1 : out;
	}
	
	/**
	 * Keeps at most max bytes; the byte that would overflow is consumed and dropped. Returns null
	 * if the separator comes first. A 0xFF byte reads as -1 and also ends the string.
	 */
	public String readString(final int max, byte separator) throws IOException
	{
		byte[] strBuffer = new byte[max];
		
		int i=-1;
		
		while (true)
		{
			byte read;

			read = readByte();

			if (read == -1) break;
			else
			{
				if (read == separator) break;
				i++;
				if (i >= max) break;
				else strBuffer[i] = read;
			}
		}
		
		// empty!
		if (i == -1)
			return null;

		return UTF8Decoder.decode(ByteBuffer.wrap(strBuffer,0,Math.min(i+1,max))).toString();
	}
	
	/**
	 * Same, but fills the caller's buffer, which must hold at least max bytes and can be reused
	 * across calls.
	 */
	public String readString(final int max, byte separator, byte[] strBuffer) throws IOException
	{		
		int i=-1;

		while (true)
		{
			byte read;

			read = readByte();

			if (read == -1) break;
			else
			{
				if (read == separator) break;
				i++;
				if (i >= max) break;
				else strBuffer[i] = read;
			}
		}
		
		// empty!
		if (i == -1)
			return null;

		return UTF8Decoder.decode(ByteBuffer.wrap(strBuffer,0,Math.min(i+1,max))).toString();
	}
}
