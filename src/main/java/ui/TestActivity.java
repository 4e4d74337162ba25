/*
 * Draws dose rate values as bold text stretched across one reused 72 by 72 bitmap and shows them
 * in image views with a light green background. Because notify_in_uRh is set to true before the
 * icons are made, only the third view gets an icon.
 */
package ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

import java.util.Locale;

public class TestActivity extends Activity {
    /**
     * Picks the text format in generateIcon: values times 100 when true, values as given
     * otherwise.
     */
    private boolean notify_in_uRh = false;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect bounds = new Rect();
    /**
     * One bitmap and canvas are shared by every generateIcon call, so each call draws over the
     * earlier result in the same bitmap.
     */
    private android.graphics.Bitmap bitmap
            = android.graphics.Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
    private Canvas canvas = new Canvas(bitmap);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity_l);
        UIInsets.applySystemBarsPadding(findViewById(R.id.root));
        notify_in_uRh = true;

        ImageView iw1 = findViewById(R.id.image1);
        ImageView iw2 = findViewById(R.id.image2);
        ImageView iw3 = findViewById(R.id.image3);
        ImageView iw4 = findViewById(R.id.image4);
        ImageView iw5 = findViewById(R.id.image5);
        ImageView iw6 = findViewById(R.id.image6);

        if(notify_in_uRh) {
            iw3.setImageBitmap(generateIcon(9.97F));
        } else {
            iw1.setImageBitmap(generateIcon(0.96F));
            iw2.setImageBitmap(generateIcon(9.97F));
            iw3.setImageBitmap(generateIcon(50F));
            iw4.setImageBitmap(generateIcon(1000F));
        }

        iw1.setBackgroundColor(ContextCompat.getColor(this, R.color.light_green1));
        iw2.setBackgroundColor(ContextCompat.getColor(this, R.color.light_green1));
        iw3.setBackgroundColor(ContextCompat.getColor(this, R.color.light_green1));
        iw4.setBackgroundColor(ContextCompat.getColor(this, R.color.light_green1));
        iw5.setBackgroundColor(ContextCompat.getColor(this, R.color.light_green1));
        iw6.setBackgroundColor(ContextCompat.getColor(this, R.color.light_green1));
    }

    /**
     * Caps the value at 1000, formats it, clears the bitmap, then scales the canvas to stretch the
     * text. Example with notify_in_uRh true: 9.97 times 100 is about 997, which is not below 100
     * but is below 1000, so "%.0f" gives "997".
     */
    private Bitmap generateIcon(float doserate) {
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        String value = "";
        if(doserate > 1000) doserate = 1000; // doserate in uSv/h
        int doserate_urh_int = (int)(doserate * 100);
        float doserate_urh = doserate * 100;
        textPaint.setTextSize(28);
        if(notify_in_uRh) {
            if(doserate_urh < 100) value = String.format(Locale.US,
                    "%.1f", doserate_urh);
            else if(doserate_urh_int < 1000) value = String.format(Locale.US,
                    "%.0f", doserate_urh);
            else if(doserate_urh_int < 10000) value = String.format(Locale.US,
                    "%.1fe3", doserate_urh / 1000);
            else value = String.format(Locale.US,
                    "%.0fe3", doserate_urh / 1000);
        } else {
            if (doserate < 1) value = String.format(Locale.US,
                    "%.2f", doserate);
            else if (doserate < 100) value = String.format(Locale.US,
                    "%.1f", doserate);
            else if (doserate < 1000) value = String.format(Locale.US,
                    "%.0f", doserate);
            else value = String.format(Locale.US,
                    "%.0fe3", doserate / 1000);
        }

        bitmap.eraseColor(0);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(value, 0, value.length(), bounds);
        // The horizontal factor compares the bitmap width with the measured text width at size 28.
        // The vertical factor of 3.1 is fixed, and the text baseline sits at the text height.
        float scale = (float)bitmap.getWidth() / bounds.width();
        float txtSize = 0.96F * scale;

        // stretch the text to the bitmap width
        canvas.scale(txtSize, 3.1F);
        canvas.drawText(value, 0, bounds.height(), textPaint);
        return bitmap;
    }
}
