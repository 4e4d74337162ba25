/*
 * Builds a titled message dialog from its arguments bundle, using the argument keys that
 * AlertDialogFragmentWithAction defines. The fragment must therefore get its arguments through
 * newInstance, or set the same way, before it is shown.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Plain message dialog with an OK button; unlike AlertDialogFragmentWithAction it reports nothing.
 */
public class AlertDialogFragment extends DialogFragment
{
	public static final String TAG = AlertDialogFragment.class.getSimpleName();

	public AlertDialogFragment()
	{
	}

	/**
	 * Title and message go into the arguments rather than fields, so the fragment manager hands
	 * them back when it recreates the fragment.
	 */
	public static AlertDialogFragment newInstance(String title, String message)
	{
		Bundle args = new Bundle();
		args.putString(AlertDialogFragmentWithAction.ARG_TITLE, title);
		args.putString(AlertDialogFragmentWithAction.ARG_MESSAGE, message);
		AlertDialogFragment fragment = new AlertDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// requireArguments throws if no arguments were set. The OK button has no listener, so
		// tapping it only dismisses the dialog.
		return new AlertDialog.Builder(requireContext())
				.setTitle(requireArguments().getString(AlertDialogFragmentWithAction.ARG_TITLE))
				.setMessage(requireArguments().getString(AlertDialogFragmentWithAction.ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
