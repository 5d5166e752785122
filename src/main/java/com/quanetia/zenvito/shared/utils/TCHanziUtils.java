package com.quanetia.zenvito.shared.utils;

public class TCHanziUtils
{
	public static final int BASE_SEPARATOR = 32;
	public static final int BASE_RECORD_SEPARATOR = 33;
	public static final int BASE_MINIMUM = 35;

	public static final int BASE_LENGTH = 92;

	// decodes a base-92 number whose digits are offset by BASE_MINIMUM
	public static int intFromEncodedString(String s)
	{
		int result = 0;
		final byte[] sB = s.getBytes();

		for (int i=0; i<sB.length; i++)
			result = result*BASE_LENGTH + (sB[i]-BASE_MINIMUM);

		return result;
	}

	// encodes as a base-92 number whose digits are offset by BASE_MINIMUM
	public static String encodedStringFromInt(int i)
	{
		StringBuilder result = new StringBuilder();
		
		do
		{
			result.insert(0, (char) (BASE_MINIMUM + i % BASE_LENGTH));
			i /= BASE_LENGTH;
		}
		while (i != 0);
		
		return result.toString();
	}
}
