package dorvano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dorvano.v2.ApiV2;
import dorvano.v2.AppUpdate;

import com.mitavio.scid.Log;
import com.mitavio.scid.R;

import utils.MyUtils;

/**
 * Контролируемое обновление. Пока обновление требуется, экран показывает
 * модальное окно обновления.
 */
final class UpdateGate {
    private static final String TAG = UpdateGate.class.getSimpleName();

    private final AppCompatActivity activity;
    private final boolean checkOnStart;

    private AlertDialog dialog;
    private boolean shownOnThisScreen;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only these two actions, so anything that is not "cleared" here
            // means "required".
            if ("atomcloud_update_cleared".equals(intent.getAction())) {
                if (dialog != null) dialog.dismiss();
            } else {          // atomcloud_update_required
                show();
            }
        }
    };


    UpdateGate(AppCompatActivity activity, boolean checkOnStart) {
        this.activity = activity;
        this.checkOnStart = checkOnStart;
    }


    void onStart() {
        IntentFilter f = new IntentFilter("atomcloud_update_required");
        f.addAction("atomcloud_update_cleared");
        // Registered only between onStart and onStop. Broadcasts sent while the screen is stopped
        // are not received here.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, f);

        if (checkOnStart) {
            // фоновое обновление флага; модальное окно показываем по текущему значению
            AppUpdate.refreshInBackground(activity, false);
            if (AppUpdate.isUpdateRequired(activity)) show();
        }
    }


    void onStop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }


    void onDestroy() {
        if (dialog != null) dialog.dismiss();
    }


    /** Показать модальное окно, если оно ещё не показывалось на этом экране. */
    void show() { show(false); }


    /** @param forced true — показать снова, даже если окно уже показывалось на этом экране. */
    void show(boolean forced) {
        // A dialog must not be attached to a finishing or destroyed activity.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (dialog != null && dialog.isShowing()) return;               // уже на экране — не плодим
        // The flag is set before the dialog is built and never reset. After "Later", further
        // required broadcasts do not reopen it on this screen unless forced.
        if (shownOnThisScreen && !forced) return;                       // уже показывали на этом экране
        shownOnThisScreen = true;

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.update_required_text)
                .setPositiveButton(R.string.update_required_download, (d, w) -> download(activity))
                .setNegativeButton(R.string.update_required_later, null)
                .show();
    }


    /** Скачать: запрос ссылки на apk и её открытие. Если ссылку получить
     *  не удалось — открываем сайт. Не блокирует UI: сеть — в потоке. */
    static void download(AppCompatActivity activity) {
        download(activity, null);
    }


    /** То же, что {@link #download(AppCompatActivity)}, но после открытия ссылки
     *  дополнительно выполняет afterOpen. */
    static void download(AppCompatActivity activity, Runnable afterOpen) {
        // The URL lookup runs off the UI thread. The activity may finish meanwhile, hence the
        // check before opening.
        final Context app = activity.getApplicationContext();
        new Thread(() -> {
            String url = AppUpdate.resolveApkUrl(app);           // сеть — в фоне
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (url == null) {
                    // нет ссылки — предупреждаем,
                    // затем открываем сайт.
                    MyUtils.showRedSnackbar(activity.getString(R.string.update_required_no_link), activity, true);
                    open(activity, ApiV2.getSiteUrl());
                } else {
                    open(activity, url);
                }
                // Runs after either the apk link or the site was opened, including when no app
                // could open it. It is skipped if the activity is finishing.
                if (afterOpen != null) afterOpen.run();
            });
        }, "cloud-apk-url").start();
    }


    private static void open(AppCompatActivity activity, String url) {
        Log.i(TAG, "Update: opening " + url);
        // An error from starting the viewer is swallowed, so download() continues normally.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            /* нет подходящего приложения для открытия ссылки */
        }
    }
}
