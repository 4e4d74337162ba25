/*
 * Shows a confirmation alert whose title, message, button labels and cancelability are stored in
 * the fragment's argument Bundle by the factory methods, so the framework can recreate the dialog
 * with the same settings. A positive click passes the fragment's tag to the parent fragment if it
 * implements Listener, otherwise to the host activity, and then dismisses. The negative button
 * only dismisses, and it is added only when its label resource id is nonzero.
 */
package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class AlertDialogFragmentWithAction extends DialogFragment
{
	public static final String ARG_TITLE = "title";
	public static final String ARG_MESSAGE = "message";
	public static final String ARG_POSITIVE_BUTTON_TEXT_RES_ID = "positive_button_text_res_id";
	public static final String ARG_NEGATIVE_BUTTON_TEXT_RES_ID = "negative_button_text_res_id";
	public static final String ARG_CANCELABLE = "cancelable";

	/**
	 * Implemented by the parent fragment or host activity, and the tag passed in lets one host
	 * tell apart several of these dialogs.
	 */
	public interface Listener
	{
		void onAlertDialogPositiveClick(String tag);
	}

	/**
	 * The framework needs the empty public constructor to recreate the fragment, which is why
	 * settings travel in arguments rather than constructor parameters.
	 */
	public AlertDialogFragmentWithAction()
	{
	}

	public static AlertDialogFragmentWithAction newInstance(String title, String message)
	{
		// Defaults to the platform OK/Cancel labels and a cancelable dialog.
		return newInstance(title, message, android.R.string.ok, android.R.string.cancel, true);
	}

	/**
	 * Passing 0 as negativeButtonTextResId hides the negative button.
	 */
	public static AlertDialogFragmentWithAction newInstance(String title, String message, int positiveButtonTextResId,
															int negativeButtonTextResId, boolean cancelable)
	{
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putInt(ARG_POSITIVE_BUTTON_TEXT_RES_ID, positiveButtonTextResId);
		args.putInt(ARG_NEGATIVE_BUTTON_TEXT_RES_ID, negativeButtonTextResId);
		args.putBoolean(ARG_CANCELABLE, cancelable);

		AlertDialogFragmentWithAction fragment = new AlertDialogFragmentWithAction();
		fragment.setArguments(args);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		builder.setTitle(requireArguments().getString(ARG_TITLE));
		builder.setMessage(requireArguments().getString(ARG_MESSAGE));
		// Falls back to cancelable when the key is absent.
		builder.setCancelable(requireArguments().getBoolean(ARG_CANCELABLE, true));
		builder.setPositiveButton(requireArguments().getInt(ARG_POSITIVE_BUTTON_TEXT_RES_ID, android.R.string.ok),
								  new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The parent fragment wins over the activity, and if neither implements Listener
				// the click only dismisses.
				Fragment parentFragment = getParentFragment();

				if (parentFragment instanceof Listener)
					((Listener) parentFragment).onAlertDialogPositiveClick(getTag());
				else
				{
					FragmentActivity activity = getActivity();

					if (activity instanceof Listener)
						((Listener) activity).onAlertDialogPositiveClick(getTag());
				}

				dialog.dismiss();
			}
		});

		int negativeButtonTextResId = requireArguments().getInt(ARG_NEGATIVE_BUTTON_TEXT_RES_ID,
																android.R.string.cancel);

		// Zero means no negative button.
		if (negativeButtonTextResId != 0)
		{
			builder.setNegativeButton(negativeButtonTextResId, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}

		return builder.create();
	}
}
