package dorvano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.mitavio.scid.R;

import dorvano.model.AtomCloudModel;
import ui.UIInsets;

/* The cloud's first screen: what the cloud offers, then sign in or browse nearby maps without an
 * account. Seen once: the maps list opens directly afterwards. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_main_activity);
        UIInsets.applySystemBarsPadding(findViewById(R.id.root));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AtomCloudModel.instance(getApplicationContext()).setFirstLaunch(false);

        findViewById(R.id.btn_login).setOnClickListener(v -> {
            startActivity(new Intent(this, MapsListActivity.class));
            finish();
        });
        findViewById(R.id.nearby).setOnClickListener(v ->
                startActivity(new Intent(this, NearbyActivity.class)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
