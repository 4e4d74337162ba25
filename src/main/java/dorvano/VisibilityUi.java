/*
 * Maps the three track visibility values to drawable ids and localized words, and joins them into
 * one text with a tinted inline icon for pickers and sentences. An unknown value gets icon 0, a
 * null word, the raw string as its label and "?" in its description.
 */
package dorvano;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.mitavio.scid.R;

/**
 * The three track visibility values with their words and {@code ic_track_*_24} icons.
 */
public final class VisibilityUi {
  public static final String PUBLIC = "public";
  public static final String LINK = "link";
  public static final String PRIVATE = "private";

  /** The picker order. */
  public static final String[] VALUES = {PUBLIC, LINK, PRIVATE};

  private VisibilityUi() {}

  public static int iconRes(String visibility) {
    if (PUBLIC.equals(visibility)) return R.drawable.ic_track_public_24;
    if (LINK.equals(visibility)) return R.drawable.ic_track_link_24;
    if (PRIVATE.equals(visibility)) return R.drawable.ic_track_private_24;
    // 0 stands for no icon, and label checks for it before loading a drawable.
    return 0;
  }

  /** The word, or null for an unknown value. */
  public static String word(Context ctx, String visibility) {
    if (PUBLIC.equals(visibility)) return ctx.getString(R.string.upload_visibility_public);
    if (LINK.equals(visibility)) return ctx.getString(R.string.upload_visibility_link);
    if (PRIVATE.equals(visibility)) return ctx.getString(R.string.upload_visibility_private);
    return null;
  }

  /** Icon + word, for spinner items and for text sentences. */
  public static CharSequence label(Context ctx, String visibility) {
    String word = word(ctx, visibility);
    // An unknown value comes back as it is, which is null when the input is null.
    if (word == null) return visibility;
    int iconRes = iconRes(visibility);
    Drawable icon = iconRes != 0 ? AppCompatResources.getDrawable(ctx, iconRes) : null;
    if (icon == null) return word;
    // mutate keeps the tint off the drawable that other users of the same resource share.
    icon = DrawableCompat.wrap(icon.mutate());
    DrawableCompat.setTint(icon, ContextCompat.getColor(ctx, R.color.app_icon_tint));
    // 20 dp in pixels, cut down to an int: at density 2.0 that is 40 px, at 1.5 it is 30 px.
    int size = (int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 20, ctx.getResources().getDisplayMetrics());
    icon.setBounds(0, 0, size, size);
    SpannableStringBuilder text = new SpannableStringBuilder(" ");
    // The ImageSpan covers the single placeholder space at index 0, so the icon takes its place.
    // The two spaces appended next separate it from the word.
    text.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    text.append("  ").append(word);
    return text;
  }

  public static String description(Context ctx, String visibility) {
    String word = word(ctx, visibility);
    return ctx.getString(R.string.track_visibility_cd, word != null ? word : "?");
  }
}
