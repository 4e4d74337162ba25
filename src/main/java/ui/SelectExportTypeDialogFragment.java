/*
 * Lets the user pick an export for a map and sends that choice through a local broadcast.
 * onCreateDialog shows the min and max intensity arguments multiplied by scale in two editable
 * fields and routes every export button to one shared click listener. Each branch puts a format or
 * the map file name into an Intent, broadcasts it with ACTION_DONE, ACTION_SHARE or
 * ACTION_SAVE_ISOLINES_MAP, and dismisses the dialog. The KML branch also reads the edited range,
 * divides it by scale again and adds the single-file checkbox state, so receivers get values in
 * the units the caller passed in.
 */
package ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mitavio.scid.R;

import java.util.Locale;

public class SelectExportTypeDialogFragment extends DialogFragment {

	private EditText minText;
	private EditText maxText;
	private CheckBox checkBox;
	private double maxDefault;
	private double minDefault;

	public static final String TAG = SelectExportTypeDialogFragment.class.getSimpleName();
	public static final String ACTION_DONE = TAG + "_action_done";
	public static final String ACTION_SHARE = TAG + "_action_share";
	public static final String ACTION_SAVE_ISOLINES_MAP = TAG + "_action_save_isolines_map";

	/**
	 * The maximum comes before the minimum in this parameter list, and both are stored unscaled.
	 */
	public static SelectExportTypeDialogFragment newInstance(double maxIntens, double minIntens, double scale,
															 String units, String myMapFileName) {

		Bundle args = new Bundle();
		args.putDouble("min", minIntens);
		args.putDouble("max", maxIntens);
		args.putDouble("scale", scale);
		args.putString("units", units);
		args.putString("mapFileName", myMapFileName);

		SelectExportTypeDialogFragment fragment = new SelectExportTypeDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, R.style.AppCompatAlertDialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialog);

		builder.setTitle(R.string.export);
		builder.setNegativeButton(R.string.close_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		View view = LayoutInflater.from(getContext()).inflate(R.layout.export_type_layout_new, null);

		minText = (EditText)view.findViewById(R.id.min_intensity);
		maxText = (EditText)view.findViewById(R.id.max_intensity);

		double scale = getArguments().getDouble("scale");
		// The arguments are shown in scaled units, and Locale.US always writes a dot separator;
		// for example, min 0.5 with scale 1000 is shown as "500.00". These scaled values are kept
		// as the fallback range.
		this.minDefault= getArguments().getDouble("min") * scale;
		minText.setText(String.format(Locale.US, "%.2f", this.minDefault));

		this.maxDefault= getArguments().getDouble("max") * scale;
		maxText.setText(String.format(Locale.US, "%.2f", this.maxDefault));

		TextView minValText = (TextView)view.findViewById(R.id.minval_text);
		minValText.setText(getString(R.string.min_value) + "\n (" + getArguments().getString("units") + ")");

		TextView maxValText = (TextView)view.findViewById(R.id.maxval_text);
		maxValText.setText(getString(R.string.max_value) + "\n (" + getArguments().getString("units") + ")");

		// All six buttons share onClickListener, which tells them apart by view id.
		view.findViewById(R.id.menu_button).setOnClickListener(onClickListener);
		view.findViewById(R.id.export_csv).setOnClickListener(onClickListener);
		view.findViewById(R.id.export_gpx).setOnClickListener(onClickListener);
		view.findViewById(R.id.export_fit).setOnClickListener(onClickListener);
		view.findViewById(R.id.share_atom).setOnClickListener(onClickListener);
		view.findViewById(R.id.save_isolines_map).setOnClickListener(onClickListener);

		checkBox = (CheckBox) view.findViewById(R.id.single_kml);

		builder.setView(view);

		return builder.create();
	}

	@Override
	public void onViewCreated(View view,
							  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		maxText.clearFocus();
		minText.clearFocus();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// CSV, GPX and FIT exports send only the "format" extra under ACTION_DONE, with no
			// range.
			if(v.getId() == R.id.export_csv) {
				Intent intent = new Intent();
				intent.putExtra("format", "csv");

				intent.setAction(ACTION_DONE);
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

				SelectExportTypeDialogFragment.this.dismiss();
			}

			// This button produces the KML export, the only one that carries a range and the
			// "single_file" flag.
			if(v.getId() == R.id.menu_button) {

				double scale = getArguments().getDouble("scale");

				String maxT = maxText.getText().toString();
				String minT = minText.getText().toString();

				// Fall back to the initial range unless both fields are filled in
				double max = maxDefault;
				double min = minDefault;
				// Commas are replaced with dots before parsing, so "1,5" parses as 1.5. If either
				// value fails to parse, a toast is shown and the handler returns before
				// broadcasting, so the dialog stays open.
				if(minT.length() != 0 && maxT.length() != 0) {
					try {
						min = Double.parseDouble(minT.replaceAll(",", "."));
						max = Double.parseDouble(maxT.replaceAll(",", "."));
					} catch (NumberFormatException e) {
						Toast.makeText(getContext(), R.string.invalid_format, Toast.LENGTH_SHORT).show();
						return;
					}
				}

				Intent intent = new Intent();

				// Dividing by scale restores the callers' units: 500 with scale 1000 is sent as
				// 0.5.
				intent.putExtra("min", min/scale);
				intent.putExtra("max", max/scale);
				intent.putExtra("format", "kml");
				intent.putExtra("single_file", checkBox.isChecked());

				intent.setAction(ACTION_DONE);
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

				SelectExportTypeDialogFragment.this.dismiss();
			}

			if(v.getId() == R.id.export_gpx) {
				Intent intent = new Intent();
				intent.putExtra("format", "gpx");

				intent.setAction(ACTION_DONE);
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

				SelectExportTypeDialogFragment.this.dismiss();
			}

			if(v.getId() == R.id.export_fit) {
				Intent intent = new Intent();
				intent.putExtra("format", "fit");

				intent.setAction(ACTION_DONE);
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

				SelectExportTypeDialogFragment.this.dismiss();
			}

			// Sharing and saving the isolines map send the map file name from the arguments under
			// their own actions instead of a format under ACTION_DONE.
			if(v.getId() == R.id.share_atom) {
				Intent intent = new Intent();
				intent.putExtra("mapFileName", getArguments().getString("mapFileName"));


				intent.setAction(ACTION_SHARE);
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

				SelectExportTypeDialogFragment.this.dismiss();
			}

			if(v.getId() == R.id.save_isolines_map) {
				Intent intent = new Intent();
				intent.putExtra("mapFileName", getArguments().getString("mapFileName"));

				intent.setAction(ACTION_SAVE_ISOLINES_MAP);
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

				SelectExportTypeDialogFragment.this.dismiss();
			}
		}
	};
}
