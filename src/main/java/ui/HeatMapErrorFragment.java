/*
 * Shows a placeholder view whose text comes from the "text" argument set by newInstance; without
 * that argument the text stays empty.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mitavio.scid.R;

public class HeatMapErrorFragment extends Fragment {
	private static final String ARG_TEXT = "text";
	private TextView textView;
	public static final String TAG = "heatmapfragment";

	public HeatMapErrorFragment() {
		// Required empty public constructor
	}

	/**
	 * Passing the text through arguments lets it survive the fragment being recreated.
	 */
	public static HeatMapErrorFragment newInstance(String text) {
		Bundle args = new Bundle();
		args.putString(ARG_TEXT, text);
		HeatMapErrorFragment fragment = new HeatMapErrorFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.heatmap_placeholderfragment, container, false);
		textView = (TextView) v.findViewById(R.id.text);
		// Cleared first so the layout's own text never shows when no argument was given.
		textView.setText("");
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(ARG_TEXT)) {
				textView.setText(args.getString(ARG_TEXT));
			}
		}
		return v;
	}
}
