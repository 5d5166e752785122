/*
 * Builds AlertDialogs from a TCPlatformContext's Android context and connects their buttons to
 * small listener interfaces, leaving showing to the caller. alert and confirm carry only a message
 * resource; confirm cannot be cancelled, so one of its two buttons ends it. customRadioResponses
 * inflates a caller's layout and, from a confirm button inside that layout, gathers the checked
 * radio buttons for the listener, which decides whether the dialog closes. trainingModes puts a
 * custom title with a delete button above a checklist of modes and reports either the ticked modes
 * or a switch to learn-or-delete.
 */
package com.quanetia.zenvito.platform;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quanetia.zenvito.R;
import com.quanetia.zenvito.shared.utils.TCL10NUtils;

// the standard dialogs; each is returned unshown
public class TCPlatformDialogs
{
	/**
	 * Used by confirm: onYes runs from the positive button, onNo from the negative one.
	 */
	public interface OnYesNoListener
	{
		void onYes();
		void onNo();
	}

	/**
	 * onShow gets the inflated layout each time the dialog is shown, so the listener can set up
	 * its views there before any choice is made.
	 */
	public interface OnRadioResponsesListener
	{
		void onShow(ViewGroup dialogView);
		// returns true when the dialog may close
		boolean onChooseRadioResponses(ViewGroup dialogView, boolean allSelectionsMade, int[] radioGroupSelections);
	}

	/**
	 * trainingModes calls onChooseModes from its OK button, and onChooseLearnOrDelete only after
	 * its delete button has dismissed the dialog.
	 */
	public interface OnChooseModesListener
	{
		void onChooseModes(int[] chosenModes);
		void onChooseLearnOrDelete();
	}

	/**
	 * The OK button has no listener, so it only closes the dialog.
	 */
	public static AlertDialog alert(TCPlatformContext context, int messageID)
	{
		return new AlertDialog.Builder(context.getAndroidContext())
				.setMessage(messageID)
				.setPositiveButton(R.string.common_ok, null)
				.create();
	}

	public static AlertDialog confirm(TCPlatformContext context, int messageID, final OnYesNoListener listener)
	{
		return new AlertDialog.Builder(context.getAndroidContext())
				.setMessage(messageID)
				.setCancelable(false)
				.setPositiveButton(R.string.common_yes, (dialog, which) -> listener.onYes())
				.setNegativeButton(R.string.common_no, (dialog, which) -> listener.onNo())
				.create();
	}

	// a dialog around a layout of radio groups; its confirm button hands on the checked ID of each group
	// (-1 for none); a group in optionalRadioGroupIDs need not be checked
	public static AlertDialog customRadioResponses(TCPlatformContext context, String title, boolean cancelable, int layoutID,
												   final int[] radioGroupIDs, final int[] optionalRadioGroupIDs, int confirmButtonID,
												   final OnRadioResponsesListener listener)
	{
		// Inflated without a parent because the builder attaches it through setView.
		final ViewGroup dialogView = (ViewGroup)LayoutInflater.from(context.getAndroidContext()).inflate(layoutID, null);
		final AlertDialog dialog = new AlertDialog.Builder(context.getAndroidContext())
				.setTitle(title)
				.setCancelable(cancelable)
				.setView(dialogView)
				.create();

		dialog.setOnShowListener(shown -> listener.onShow(dialogView));
		// The button sits inside the layout rather than among the AlertDialog buttons, so a click
		// does not close the dialog by itself; it stays open until the listener returns true.
		dialogView.findViewById(confirmButtonID).setOnClickListener(v ->
		{
			// Required groups fill the front of the array and optional groups the back. Example:
			// two required and one optional group give three slots, and slot 2 reads
			// optionalRadioGroupIDs[0].
			int[] selections = new int[radioGroupIDs.length + optionalRadioGroupIDs.length];
			boolean allSelectionsMade = true;
			for (int i = 0; i < selections.length; i++)
			{
				int groupID = i < radioGroupIDs.length ? radioGroupIDs[i] : optionalRadioGroupIDs[i - radioGroupIDs.length];
				selections[i] = ((RadioGroup)dialogView.findViewById(groupID)).getCheckedRadioButtonId();
				// Only an unchecked required group clears allSelectionsMade; an unchecked optional
				// group still reports -1 but leaves it true.
				if (i < radioGroupIDs.length && selections[i] == -1)
					allSelectionsMade = false;
			}
			if (listener.onChooseRadioResponses(dialogView, allSelectionsMade, selections))
				dialog.dismiss();
		});
		return dialog;
	}

	// a checklist of training modes under a custom title, whose delete button leads to learn-or-delete
	public static AlertDialog trainingModes(TCPlatformContext context, int titleLayoutID, int mainTitleID, int subTitleID,
											int deleteButtonID, String title, String subTitle, String deleteTitle,
											boolean cancelable, final int[] modes, final boolean[] selections,
											final OnChooseModesListener listener)
	{
		Context androidContext = context.getAndroidContext();
		View titleView = LayoutInflater.from(androidContext).inflate(titleLayoutID, null);
		((TextView)titleView.findViewById(mainTitleID)).setText(title);
		((TextView)titleView.findViewById(subTitleID)).setText(subTitle);
		Button deleteButton = titleView.findViewById(deleteButtonID);
		deleteButton.setText(deleteTitle);

		// A copy, so ticking items changes only this dialog's state and never the caller's
		// selections array; the builder also draws its initial ticks from it.
		final boolean[] checked = selections.clone();
		final AlertDialog dialog = new AlertDialog.Builder(androidContext)
				.setCustomTitle(titleView)
				.setCancelable(cancelable)
				.setMultiChoiceItems(TCL10NUtils.namesOfModes(context, modes), checked, (d, which, isChecked) -> checked[which] = isChecked)
				.setPositiveButton(R.string.common_ok, (d, which) ->
				{
					// Counts the ticked items first to size the result. Example: modes {3, 5, 7}
					// with checked {true, false, true} give chosen {3, 7}, kept in the order of
					// modes.
					int count = 0;
					for (boolean c : checked) if (c) count++;
					int[] chosen = new int[count];
					for (int i = 0, j = 0; i < modes.length; i++)
						if (checked[i]) chosen[j++] = modes[i];
					listener.onChooseModes(chosen);
				})
				.setNegativeButton(R.string.common_cancel, null)
				.create();

		// The delete button lives in the custom title, outside the dialog's own buttons, so it has
		// to dismiss the dialog itself before handing on.
		deleteButton.setOnClickListener(v ->
		{
			dialog.dismiss();
			listener.onChooseLearnOrDelete();
		});
		return dialog;
	}
}
