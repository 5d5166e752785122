/*
 * Lays out one word as a vertical stack of Chinese, romanisation, translation and lock-label texts
 * beside an optional arrow. Every setter that changes the content, form, part number or platform
 * context calls update. update rebuilds all the texts and hides any that are null or empty. The
 * XML constructor builds the views and reads the Chinese form from the user's settings. The
 * content constructor runs it first, then replaces the context, content, style and form.
 * Long-pressing one of the three texts passes that text to the listener with its part number.
 */
package com.quanetia.zenvito.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetia.zenvito.platform.TCPlatformContext;
import com.quanetia.zenvito.shared.model.TCAbstractContent;
import com.quanetia.zenvito.shared.model.TCUser;

// shows a word: its Chinese, romanisation and translation, in a style (0 is the primary word, larger),
// with an optional part number, lock label and accessory arrow; long-pressing a text reports it to the listener
public class TCAbstractContentDetailLayout extends LinearLayout
{
	public static final int DETAIL_PART_CHINESE = 0;
	public static final int DETAIL_PART_ROMANISATION = 2;
	public static final int DETAIL_PART_TRANSLATION = 3;

	private TCPlatformContext platformContext;
	private TCAbstractContent content;
	private int style, chineseForm, partNumber;
	private String lockLabel;
	private TCAbstractContentDetailLayoutListener listener;

	private final TCEnhancedTextView chineseView, romanisationView, translationView;
	private final TextView lockLabelView, accessoryView;

	public TCAbstractContentDetailLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Taken from the Android context here; the content constructor replaces it with the
		// context it was given.
		platformContext = TCPlatformContext.Implementation.platformContextFromContext(context);
		chineseForm = TCUser.getShared(platformContext).getChineseForm();

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		chineseView = textView(texts, DETAIL_PART_CHINESE);
		romanisationView = textView(texts, DETAIL_PART_ROMANISATION);
		translationView = textView(texts, DETAIL_PART_TRANSLATION);
		lockLabelView = new TextView(context);
		lockLabelView.setTextColor(Color.rgb(198, 40, 40));
		texts.addView(lockLabelView);
		accessoryView = new TextView(context);
		accessoryView.setText("›");
		accessoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		accessoryView.setVisibility(GONE);
		addView(accessoryView);
		// Runs with no content yet, so every text stays hidden until content is set.
		update();
	}

	public TCAbstractContentDetailLayout(TCPlatformContext context, TCAbstractContent content, int style, int chineseForm)
	{
		this(context, content, style, chineseForm, null);
	}

	public TCAbstractContentDetailLayout(TCPlatformContext context, TCAbstractContent content, int style, int chineseForm, String lockLabel)
	{
		this(context.getAndroidContext(), null);
		this.platformContext = context;
		this.content = content;
		this.style = style;
		this.chineseForm = chineseForm;
		this.lockLabel = lockLabel;
		update();
	}

	private TCEnhancedTextView textView(LinearLayout parent, final int detailPart)
	{
		final TCEnhancedTextView view = new TCEnhancedTextView(getContext());
		view.setTextIsSelectable(false);
		view.setOnLongClickListener(v ->
		{
			// Returning false leaves the long press unhandled when there is no listener or no
			// content.
			if (listener == null || content == null) return false;
			String fullText = view.getText().toString();
			int start = view.getSelectionStart(), end = view.getSelectionEnd();
			// A real selection is reported as its substring. With no selection, or with start at
			// or after end, the whole text is reported.
			String selected = start >= 0 && end > start ? fullText.substring(start, end) : fullText;
			listener.onDetailLayoutHighlightedText(this, view, selected, fullText, detailPart);
			return true;
		});
		parent.addView(view);
		return view;
	}

	private void update()
	{
		// Returns early if update is reached before the text views are built.
		if (chineseView == null) return;

		String chinese = content == null ? null : content.getPrimaryChinese(chineseForm);
		// Part number 3 turns 你 into "3. 你"; zero or a negative number adds nothing.
		if (chinese != null && partNumber > 0)
			chinese = partNumber + ". " + chinese;
		// Without a platform context the romanisation type falls back to 0.
		int romanisationType = platformContext == null ? 0 : TCUser.getShared(platformContext).getRomanisationType();

		chineseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style == 0 ? 36 : 20);
		show(chineseView, chinese);
		// Romanisation is shown only for content that has pinyin, in the user's chosen type.
		show(romanisationView, content == null || content.getPinyin() == null ? null : content.getRomanisationOfType(romanisationType));
		show(translationView, content == null ? null : content.getTranslation());
		show(lockLabelView, lockLabel);
	}

	private static void show(TextView view, String text)
	{
		view.setText(text);
		view.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
	}

	public TCAbstractContent getContent() { return content; }

	public void setContent(TCAbstractContent content)
	{
		this.content = content;
		update();
	}

	public void setContent(TCAbstractContent content, int chineseForm)
	{
		this.chineseForm = chineseForm;
		setContent(content);
	}

	public int getStyle() { return style; }

	public void setPlatformContext(TCPlatformContext platformContext)
	{
		this.platformContext = platformContext;
		update();
	}

	public void setDrawAccessory(boolean drawAccessory)
	{
		// Only toggles the arrow; it does not rebuild the texts.
		accessoryView.setVisibility(drawAccessory ? VISIBLE : GONE);
	}

	public void setPartNumber(int partNumber)
	{
		this.partNumber = partNumber;
		update();
	}

	public void setListener(TCAbstractContentDetailLayoutListener listener)
	{
		this.listener = listener;
	}

}
