package com.quanetia.zenvito.shared.utils;

import com.quanetia.zenvito.platform.TCPlatformLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class TCFileUtils
{
	public final static CharsetDecoder UTF8Decoder = Charset.forName("UTF-8").newDecoder();

	public static String readString(InputStream inStream) throws IOException
	{
		int size;
		int bytesRead;
		
		// available() is only a first guess at the size; the buffer grows until the stream ends
		size = Math.max(inStream.available(), 1024);
		byte[] stringData = new byte[size];
		bytesRead = 0;
		
		while (true)
		{
			if (bytesRead == stringData.length) stringData = Arrays.copyOf(stringData, bytesRead*2);
			int len = inStream.read(stringData,bytesRead,stringData.length-bytesRead);
			if (len == -1) break;
			bytesRead += len;
		}
		
		return UTF8Decoder.decode(ByteBuffer.wrap(stringData,0,bytesRead)).toString();
	}
	
	// binary search for a newline-separated record starting with the encoded needle, between startIndex and endIndex
	// returns true if found, leaving inStream positioned at the start of the matching record
	public static boolean seekEncodedIntInInputStream(int needle, TCInputStream inStream, byte recordSeparator, byte unitSeparator, int startIndex, int endIndex) throws IOException
	{
		if (startIndex == endIndex) return false;
		
		// positions of the previous iteration, to detect a range that no longer shrinks
		int startSeekIndex = endIndex+1;
		int endSeekIndex = startSeekIndex;
		
		inStream.mark(endIndex);

		int low = startIndex, high = endIndex;
		int seekIndex;
		int readCursor;
		
		for (;;)
		{
			// take the middle of the range and move back a bit
			seekIndex = Math.max(startIndex, (low+high)/2-1);
			
			inStream.reset();
			inStream.skipBytes(seekIndex);
						
			readCursor = seekIndex;
			
			if (seekIndex > startIndex)
			{
				// advance past the next newline or null terminator
				int value;
				do
				{
					readCursor++;
					value = inStream.readUnsignedByte();
				}
				while (value != 0x0a && value > 0 && readCursor < endIndex);
			}
			
			if (readCursor == endIndex)
			{
				high = seekIndex;
			}
			else
			{
				int encodedValue = inStream.readEncodedInt(recordSeparator);
				
				if (encodedValue == needle)
				{
					inStream.reset();
					inStream.skipBytes(readCursor);
					
					return true;
				}
				
				if (encodedValue < needle)
				{
					if (high == seekIndex)
						return false;
					low = seekIndex;
				}
				else if (encodedValue > needle)
					high = seekIndex;
				
				if (seekIndex == startSeekIndex && readCursor == endSeekIndex)
					return false;
			}
			
			// save last seek positions to check for zero length range
			startSeekIndex = seekIndex;
			endSeekIndex = readCursor;
		}
	}
	
	public static boolean deleteFileOrDirectory(File file)
	{
		if (file == null) return false;
		if (!file.exists()) return false;
		
		if (file.isDirectory() == true)
		{
			File[] files = file.listFiles();
			if (files == null) return false;
			
			boolean success = true;

			for (File tmpFile : files)
			{
				if (tmpFile == null || deleteFileOrDirectory(tmpFile) == false) success = false;
			}
			
			return file.delete() && success;
		}
		else
			return file.delete();
	}

	public static void inflateCompressedTarStream(InputStream inStream, String outPath) throws FileNotFoundException, IOException
	{
		GZIPInputStream gzipStream = new GZIPInputStream(inStream);
    	TarInputStream input = new TarInputStream(gzipStream);

		// ensure that out path is valid
		if (!outPath.endsWith("/"))
			outPath += "/";
		
		while (true)
		{
			TarEntry entry = input.getNextEntry();
			if (entry == null) break;
			byte data[] = new byte[2048];

			String entryPath = outPath + entry.getName();
			entryPath = entryPath.replace("/PaxHeader/", "/");

			if (!isInsideFolder(outPath, entryPath))
			{
				input.close();
				throw new IOException("Archive entry outside of target folder: " + entry.getName());
			}

			File f = new File(entryPath);

			// replace existing files
			if (f.exists() && !f.isDirectory())
			{
				TCPlatformLog.w("TCFileUtils", "--> DELETING: " + entryPath);
				f.delete();
			}

			// folder
			if (entryPath.endsWith("/"))
			{
				TCPlatformLog.w("TCFileUtils", "--> making folders: " + entryPath);
				f = new File(entryPath.substring(0, entryPath.lastIndexOf("/")));
				f.mkdir();

				// skip the entry's data
				while (input.read(data) != -1)
				{
				}
			}
			// file
			else
			{
				TCPlatformLog.w("TCFileUtils", "--> extracting to " + entryPath);

				FileOutputStream fo = new FileOutputStream(entryPath);
				BufferedOutputStream dest = new BufferedOutputStream(fo, 2048);
				int bytesRead;

				try
				{
					while ((bytesRead = input.read(data)) != -1)
						dest.write(data, 0, bytesRead);

					dest.flush();
				}
				finally
				{
					dest.close();
				}
			}
		}

		input.close();
	}

	private static boolean isInsideFolder(String basePath, String path) throws IOException
	{
		String base = new File(basePath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return target.startsWith(base) || (target + File.separator).equals(base);
	}
}
