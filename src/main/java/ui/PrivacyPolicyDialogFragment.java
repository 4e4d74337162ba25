/*
 * A dialog fragment that shows the privacy policy string as its message, with a single OK button
 * that only closes it. newInstance takes no arguments, and TAG holds the simple class name for use
 * as a fragment tag.
 */
package ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mitavio.scid.R;

/**
 * The privacy notice shown over the intro on the first run.
 */
public class PrivacyPolicyDialogFragment extends DialogFragment
{
	public static final String TAG = PrivacyPolicyDialogFragment.class.getSimpleName();

	public static PrivacyPolicyDialogFragment newInstance()
	{
		return new PrivacyPolicyDialogFragment();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(requireContext())
				.setMessage(R.string.privacy_policy)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
