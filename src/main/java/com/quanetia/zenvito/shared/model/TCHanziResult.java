package com.quanetia.zenvito.shared.model;

import java.util.ArrayList;
import java.util.List;

// one character of the hanzi index: its strokes and its definitions in each language
// index data after the character: strokes, then one field a definition (pinyin|word type|translation per language),
// tab-separated; strokes are separated by '|', their points ("x,y", 0 to 100) by spaces
public class TCHanziResult
{
	public static final String WORDTYPE_RADICAL = "radical";

	public static class TCHanziDefinition
	{
		private final String pinyin, wordType, translation;

		TCHanziDefinition(String pinyin, String wordType, String translation)
		{
			this.pinyin = pinyin;
			this.wordType = wordType;
			this.translation = translation;
		}

		public String getPinyin() { return pinyin; }
		public String getWordType() { return wordType; }
		public String getTranslation() { return translation; }
	}

	private final String character;
	private final String[] fields;
	private final int characterMode;

	// a character that the index does not hold: no strokes, no definitions
	public TCHanziResult(String character)
	{
		this(character, "", 0);
	}

	public TCHanziResult(String character, String indexData, int characterMode)
	{
		this.character = character;
		this.fields = indexData.split("\t", -1);
		this.characterMode = characterMode;
	}

	public String getCharacter() { return character; }
	public int getCharacterMode() { return characterMode; }

	public List<TCHanziDefinition> getDefinitions(int language)
	{
		List<TCHanziDefinition> definitions = new ArrayList<TCHanziDefinition>();
		for (int i = 1; i < fields.length; i++)
		{
			String[] parts = fields[i].split("\\|", -1);
			if (parts.length < 3) continue;
			String translation = parts[Math.min(2 + language, parts.length - 1)];
			definitions.add(new TCHanziDefinition(parts[0], parts[1], translation));
		}
		return definitions;
	}

	// each stroke as its points: x0, y0, x1, y1, ...
	public List<float[]> getStrokes()
	{
		List<float[]> strokes = new ArrayList<float[]>();
		if (fields[0].isEmpty()) return strokes;
		for (String stroke : fields[0].split("\\|"))
		{
			String[] points = stroke.trim().split(" ");
			float[] values = new float[points.length * 2];
			for (int i = 0; i < points.length; i++)
			{
				String[] xy = points[i].split(",");
				values[i*2] = Float.parseFloat(xy[0]);
				values[i*2+1] = Float.parseFloat(xy[1]);
			}
			strokes.add(values);
		}
		return strokes;
	}
}
