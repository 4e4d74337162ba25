package ui;

import android.os.Bundle;

/**
 * What the connected detector reports about itself (type, firmware, calibration), as plain text.
 */
public class AboutDeviceDialogFragment extends AlertDialogFragment
{
	public static AboutDeviceDialogFragment newInstance(String title, String message)
	{
		Bundle args = new Bundle();
		args.putString(AlertDialogFragmentWithAction.ARG_TITLE, title);
		args.putString(AlertDialogFragmentWithAction.ARG_MESSAGE, message);
		AboutDeviceDialogFragment fragment = new AboutDeviceDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
