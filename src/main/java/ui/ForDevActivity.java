/*
 * Screen for reading and writing a device's calibration values: sensitivity, background, dead
 * time, dose-rate time and a hex password. It binds to AtomSwiftService from the application
 * context and, once connected, turns on device broadcasts and asks for the calibration data.
 * Results arrive as local broadcasts, and the fields are filled when the command queue drains.
 * Broadcast delivery and the device's broadcasts follow onResume/onPause, and the binding lasts
 * until onDestroy.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mitavio.scid.R;

import java.util.Locale;

import org.fe57.atomtag.AtomSwiftService;

public class ForDevActivity extends AppCompatActivity {

    private AtomSwiftService atomSwiftService;
    /**
     * Starts as bindService's return value and is set true again on connection; it decides whether
     * onDestroy unbinds.
     */
    private boolean serviceBinded = false;
    private EditText sensivity;
    private EditText background_rad;
    private EditText password;
    private EditText deadtime;
    private EditText doserate_mtime;
    private Button readBtn;
    private Button writeBtn;
    private SharedPreferences sp;
    private CheckBox checkBox;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        setContentView(R.layout.fordev_layout);
        UIInsets.applySystemBarsPadding(findViewById(R.id.root));
        readBtn = (Button) findViewById(R.id.read);
        writeBtn = (Button) findViewById(R.id.write);
        readBtn.setOnClickListener(buttonListener);
        writeBtn.setOnClickListener(buttonListener);
        sensivity = (EditText) findViewById(R.id.sensivity);
        background_rad = (EditText) findViewById(R.id.background_rad);
        password = (EditText) findViewById(R.id.password);
        deadtime = (EditText) findViewById(R.id.deadtime);
        doserate_mtime = (EditText) findViewById(R.id.doserate_time);

        checkBox = (CheckBox) findViewById(R.id.sync_settings_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox state is only written to preferences; nothing here reads it back
                // into the box.
                sp.edit().putBoolean("sync_settings_", isChecked).apply();
            }
        });

        password.setText("ACCE57FE");

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent gattServiceIntent = new Intent(getApplicationContext(),AtomSwiftService.class);
        // Binding goes through the application context, so the same context has to unbind in
        // onDestroy.
        serviceBinded = getApplicationContext().bindService(gattServiceIntent, mServiceConnection, BIND_IMPORTANT);

    }

    @Override
    protected void onResume() {
        super.onResume();
        localBroadcastManager.registerReceiver(mGattUpdateReceiver, AtomSwiftService.makeGattUpdateIntentFilter());
        // On the first resume the service is usually not connected yet; onServiceConnected enables
        // broadcasts itself in that case.
        if (atomSwiftService != null && atomSwiftService.atomDevice != null)
        atomSwiftService.atomDevice.broadcasts_enable(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        localBroadcastManager.unregisterReceiver(mGattUpdateReceiver);
        if (atomSwiftService != null && atomSwiftService.atomDevice != null)
        atomSwiftService.atomDevice.broadcasts_enable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBinded)
        getApplicationContext().unbindService(mServiceConnection);
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no service connected, both buttons only show a toast.
            if (atomSwiftService == null) {
                Toast.makeText(ForDevActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            int viewId = view.getId();
            if (viewId == R.id.read) {
                // Only sends the read request; the values show up later through
                // mGattUpdateReceiver.
                atomSwiftService.atomDevice.readCallibCharacteristic();
                Toast.makeText(ForDevActivity.this, R.string.sending_command_to_device, Toast.LENGTH_SHORT).show();
            } else if (viewId == R.id.write) {
                writeValues();
            }
        }
    };

    /**
     * Parses the five fields and writes them to the device, then saves them to flash. Any
     * unparsable field raises NumberFormatException and only shows the invalid-format toast, with
     * nothing sent.
     */
    private void writeValues() {
        try {
            // Commas become dots so values shown with a comma decimal separator, as "1,5", parse
            // as 1.5. The dose-rate time must fit a short, so 40000 fails. The password is read as
            // base 16 and masked to 32 bits, so "FFFFFFFF" becomes 4294967295 and then int -1.
            boolean isOK =  atomSwiftService.atomDevice.writeCallibChar(
                    Float.parseFloat(sensivity.getText().toString().replace(',', '.')),
                    Float.parseFloat(background_rad.getText().toString().replace(',', '.')),
                    Float.parseFloat(deadtime.getText().toString().replace(',', '.')),
                    Short.parseShort(doserate_mtime.getText().toString()),
                    (int) (Long.parseLong(password.getText().toString(), 16) & 0xFFFFFFFFL));
          // The flash save is tried only when the write call returned true; either failure gives
          // the no-connection toast.
          if (isOK)  isOK &= atomSwiftService.atomDevice.saveCallibCharToFlash();
          if (!isOK) Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
          else Toast.makeText(this, R.string.sending_command_to_device, Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), R.string.invalid_format, Toast.LENGTH_SHORT).show();
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder, so this holds a direct reference to the
            // service in the same process.
            atomSwiftService = ((AtomSwiftService.LocalBinder) service).getService();
            // Enables broadcasts and asks for the calibration values at once, so the fields fill
            // without pressing Read.
            atomSwiftService.atomDevice.broadcasts_enable(true);
            atomSwiftService.atomDevice.readCallibCharacteristic();
            serviceBinded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays registered until onDestroy unbinds it.
            atomSwiftService = null;
        }
    };

    private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts that arrive while no service is connected are ignored.
            if (atomSwiftService == null)
                return;
            if ("com.mitavio.scid.ACTION_QUEUE_CHANGED".equals(action)) {
                int qsize = atomSwiftService.atomDevice.getQueueSize();
                // Fields are filled only when the queue is empty, meaning every pending command,
                // the calibration read included, has been processed. They are formatted with the
                // default locale, which is why writeValues accepts commas.
                if (qsize == 0) {
                    sensivity.setText(String.format(Locale.getDefault(), "%.1f", atomSwiftService.atomDevice.getSensitivity()));
                    deadtime.setText(String.format(Locale.getDefault(), "%.1f", atomSwiftService.atomDevice.getDeadtime()));
                    background_rad.setText(String.format(Locale.getDefault(), "%.3f", atomSwiftService.atomDevice.getBackground_rad()));
                    doserate_mtime.setText(String.format(Locale.getDefault(), "%d", atomSwiftService.atomDevice.getDoserate_mtime()));
                }
            }
        }
    };
}
