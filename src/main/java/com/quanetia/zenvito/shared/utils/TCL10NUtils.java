/*
 * Builds user-facing text from string, plural and array resources: an account summary, card and
 * list counts, a card status name and training-mode names. Count strings and joined mode names
 * pass through capitalised, which upper-cases only the first character when asked. userInfo reuses
 * cardsString for its card count.
 */
package com.quanetia.zenvito.shared.utils;

import android.text.TextUtils;

import com.quanetia.zenvito.R;
import com.quanetia.zenvito.platform.TCPlatformContext;
import com.quanetia.zenvito.shared.model.TCCardStore;
import com.quanetia.zenvito.shared.model.TCUser;

// localised names and counts
public class TCL10NUtils
{
	// the account's kind and cards as HTML, or null while the account is not verified
	public static String userInfo(TCPlatformContext context)
	{
		if (context == null) return null;
		TCUser user = TCUser.getShared(context);
		if (!user.getVerified()) return null;

		// Lifetime is checked first, so it wins over verifiedKind; of the rest, only kind 1 is
		// named subscriber and every other kind falls back to free.
		int kind = user.isVerifiedLifetimeSubscriber() ? R.string.user_kind_lifetime
				 : user.getVerifiedKind() == 1 ? R.string.user_kind_subscriber : R.string.user_kind_free;
		return context.getAndroidContext().getString(R.string.user_info_format, context.getString(kind),
								 cardsString(context, TCCardStore.getShared(context).getCardCount(), false));
	}

	public static String cardsString(TCPlatformContext context, int count, boolean capitalise)
	{
		// The count is passed twice: once to choose the plural form and once as the format
		// argument that the form prints.
		return capitalised(context.getAndroidContext().getResources().getQuantityString(R.plurals.cards_count, count, count), capitalise);
	}

	public static String listsString(TCPlatformContext context, int count, boolean capitalise)
	{
		return capitalised(context.getAndroidContext().getResources().getQuantityString(R.plurals.lists_count, count, count), capitalise);
	}

	// 0 and 1 are being learned, 19 sleeps, 16, 18 and 28 are learned
	public static String nameOfCardStatus(TCPlatformContext context, byte status)
	{
		// Sleeping is tested before isCardTrainable, so 19 gets its own name whatever trainability
		// says, and any status that is neither sleeping nor trainable is named learned.
		if (status == 19) return context.getString(R.string.card_status_sleeping);
		if (TCCardTrainingUtils.isCardTrainable(status)) return context.getString(R.string.card_status_learning);
		return context.getString(R.string.card_status_learned);
	}

	public static String[] namesOfModes(TCPlatformContext context, int[] modes)
	{
		// Each mode is used as an index into this array, so a mode outside its bounds throws
		// ArrayIndexOutOfBoundsException; the result keeps the order of modes, duplicates
		// included.
		String[] allNames = context.getAndroidContext().getResources().getStringArray(R.array.training_mode_names);
		String[] names = new String[modes.length];
		for (int i = 0; i < modes.length; i++)
			names[i] = allNames[modes[i]];
		return names;
	}

	// the modes' names joined by commas, or noneString when there are none
	public static String getCommaSeparatedNamesForModes(TCPlatformContext context, int[] modes, String noneString, boolean capitalise)
	{
		// noneString is returned as given and is never capitalised.
		if (modes.length == 0) return noneString;
		return capitalised(TextUtils.join(", ", namesOfModes(context, modes)), capitalise);
	}

	private static String capitalised(String text, boolean capitalise)
	{
		// Empty text is returned unchanged, which keeps charAt(0) from failing; "cards" with
		// capitalise becomes "Cards".
		return capitalise && !text.isEmpty() ? Character.toUpperCase(text.charAt(0)) + text.substring(1) : text;
	}
}
