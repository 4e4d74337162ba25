/*
 * Shows an OK-only dialog with the licences title and the dialog_license layout as its body. It
 * takes no arguments, so a recreated fragment rebuilds the same dialog.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mitavio.scid.R;

/**
 * The open-source libraries the app is built with and their licences.
 */
public class LicensesDialogFragment extends DialogFragment
{
	public static LicensesDialogFragment newInstance()
	{
		return new LicensesDialogFragment();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The null listener means OK only dismisses the dialog.
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.opensource_lic_title)
				.setView(R.layout.dialog_license)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
