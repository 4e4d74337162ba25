/*
 * Hosts a NearbyPage inside a SwipeRefreshLayout: the page's view is added as the layout's child,
 * and a pull gesture calls page.refresh(). The activity passes its start call to both the page and
 * the update gate, its stop call to the gate only, and its destroy call to both.
 */
package dorvano.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dorvano.v2.ApiV2;

import com.mitavio.scid.R;

import ui.UIInsets;

/* Shows the recent maps page, with pull to refresh. */
public class NearbyActivity extends AppCompatActivity {
    private NearbyPage page;
    private final UpdateGate updateGate = new UpdateGate(this, true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Before any use of the cloud client. */
        ApiV2.setApplicationContext(getApplicationContext());

        setContentView(R.layout.nearby_activity);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) findViewById(R.id.root);
        /* Edge-to-edge: pad the SwipeRefreshLayout itself by the system
         * bars. */
        UIInsets.applySystemBarsPadding(refresh);

        setTitle(R.string.maps_recent);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Built after the layout is set, because its view is added to the refresh layout right
        // below.
        page = new NearbyPage(this, null);
        /* The page's view fills the refresh layout. */
        refresh.addView(page.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refresh.setOnRefreshListener(() -> {
            // The layout's spinner is cleared at once, before the page's refresh is called.
            refresh.setRefreshing(false);
            page.refresh();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        page.onStart();
        updateGate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        updateGate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page is destroyed together with the activity, after super.onDestroy.
        page.destroy();
        updateGate.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only finishes this activity, returning to the screen that opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
