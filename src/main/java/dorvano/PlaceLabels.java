package dorvano;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import dorvano.activities.CloudLinks;
import dorvano.v2.dto.PlaceWhere;

import com.mitavio.scid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Place labels from reverse geocoding and the attribution of their data sources.
 * {@link #source} is null wherever there is no label.
 */
public final class PlaceLabels {
  public static final String OSM = "osm";
  public static final String GEONAMES = "geonames";

  static final String OSM_URL = "https://www.openstreetmap.org/copyright";
  static final String GEONAMES_URL = "https://www.geonames.org/";

  private PlaceLabels() {}

  /** The trimmed label, or null when there is none. */
  public static String label(PlaceWhere where) {
    if (where == null || where.label == null) return null;
    String label = where.label.trim();
    return label.isEmpty() ? null : label;
  }

  /** Which service made the label — null whenever there is no label to attribute. */
  public static String source(PlaceWhere where) {
    if (label(where) == null) return null;
    // Any source other than osm, including null or an unknown value, is credited to GeoNames.
    return OSM.equals(where.source) ? OSM : GEONAMES;
  }

  /** The credits behind a set of labels, in a stable order, with duplicates gone. */
  public static List<String> sources(Iterable<String> sources) {
    // The output order is fixed whatever the input order, and unknown values are dropped: [osm,
    // geonames, osm] gives [geonames, osm].
    boolean osm = false;
    boolean geonames = false;
    for (String source : sources) {
      if (GEONAMES.equals(source)) geonames = true;
      else if (OSM.equals(source)) osm = true;
    }
    List<String> result = new ArrayList<>();
    if (geonames) result.add(GEONAMES);
    if (osm) result.add(OSM);
    return result;
  }

  /** The credit text, with each service name linking to its page; null when there are no sources. */
  public static CharSequence attribution(Context ctx, List<String> sources) {
    // Null rather than bare credit text, so bindAttribution can hide the view.
    if (sources == null || sources.isEmpty()) return null;
    SpannableStringBuilder text = new SpannableStringBuilder(ctx.getString(R.string.place_data_attribution));
    boolean first = true;
    for (String source : sources) {
      // A space goes before the first name, and a comma and space between the rest.
      text.append(first ? " " : ", ");
      first = false;
      boolean osm = OSM.equals(source);
      // Taken before appending, so the link covers only the service name.
      int start = text.length();
      text.append(ctx.getString(osm ? R.string.place_data_osm : R.string.place_data_geonames));
      // EXCLUSIVE_EXCLUSIVE keeps text appended later outside the link.
      text.setSpan(new LinkSpan(osm ? OSM_URL : GEONAMES_URL), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return text;
  }

  /** Binds the credit: hidden when there is nothing to attribute, tappable when there is. */
  public static void bindAttribution(TextView view, List<String> sources) {
    CharSequence text = attribution(view.getContext(), sources);
    view.setText(text);
    // LinkMovementMethod is what delivers taps to the ClickableSpans.
    view.setMovementMethod(text != null ? LinkMovementMethod.getInstance() : null);
    view.setVisibility(text != null ? View.VISIBLE : View.GONE);
  }

  private static final class LinkSpan extends ClickableSpan {
    private final String url;

    LinkSpan(String url) {
      this.url = url;
    }

    @Override
    public void onClick(View widget) {
      try {
        CloudLinks.openInBrowser(widget.getContext(), Uri.parse(url), false);
      } catch (ActivityNotFoundException ignored) {
        // No browser installed: the credit stays as text.
      }
    }
  }
}
