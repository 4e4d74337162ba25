package custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitavio.scid.R;

/**
 * Shown in place of a screen's content while it works: a spinner with a title and a message
 * (a percentage, say).
 */
public class ProgressView extends LinearLayout {
    private final TextView title;
    private final TextView message;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.archive_progress_view, this, true);
        title = findViewById(R.id.title);
        message = findViewById(R.id.progressMessage);
    }

    public void setTitleMessage(String title, String message) {
        this.title.setText(title);
        this.message.setText(message);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }
}
