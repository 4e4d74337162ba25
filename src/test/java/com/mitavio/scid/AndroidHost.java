package com.mitavio.scid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import archive.ArchiveModel;
import dorvano.model.AtomCloudModel;
import dorvano.v2.CloudSession;
import dorvano.v2.NearbyService;
import heatmap.LocationHub;
import model.MeasureJournal;

/**
 * The part of Android that Robolectric leaves to the test: services the app starts are created
 * and started, their binder is handed to the app's bound connections, and a service that stops
 * itself is destroyed.
 */
public final class AndroidHost {
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Each test is a new process: the one-per-process objects a test JVM keeps between tests are
     * dropped, so none carries an earlier test's files or receivers.
     */
    public AndroidHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MeasureJournal.class, "instance", null);
        ReflectionHelpers.setStaticField(ArchiveModel.class, "archiveModel", null);
        ReflectionHelpers.setStaticField(LocationHub.class, "instance", null);
        ReflectionHelpers.setStaticField(AtomCloudModel.class, "_instance", null);
        ReflectionHelpers.setStaticField(AtomCloudModel.class, "appContext", null);
        ReflectionHelpers.setStaticField(CloudSession.class, "_instance", null);
        ReflectionHelpers.setStaticField(NearbyService.class, "markers", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AndroidHost.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // made now, for this process: background work of an earlier test finds these, not new
        // ones on that test's application
        AtomCloudModel.instance(ApplicationProvider.getApplicationContext());
        CloudSession.instance(ApplicationProvider.getApplicationContext());
        // WorkManager, which androidx.startup's provider sets up before the application starts
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext());
        // a phone's shared storage
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Ends a cloud test as its process would end: signed out (also for background work of the
     * test that outlives it), with no cloud session or model left for the next test.
     */
    public void endCloudProcess() {
        CloudSession.instance(ApplicationProvider.getApplicationContext()).clear();
        ReflectionHelpers.setStaticField(CloudSession.class, "_instance", null);
        ReflectionHelpers.setStaticField(AtomCloudModel.class, "_instance", null);
        ReflectionHelpers.setStaticField(AtomCloudModel.class, "appContext", null);
    }

    /** Runs the main looper until done, for up to 30 s while the cloud stand-in answers on its own threads. */
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ShadowApplication app() {
        return shadowOf((Application) ApplicationProvider.getApplicationContext());
    }

    /** Runs the main looper and the services until nothing changes. */
    public void settle() {
        for (int round = 0; round < 10; round++) {
            ShadowLooper.idleMainLooper();
            boolean changed = false;
            Intent started;
            while ((started = app().getNextStartedService()) != null) {
                start(started);
                changed = true;
            }
            for (Map.Entry<ComponentName, ServiceController<? extends Service>> e : services.entrySet()) {
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    e.getValue().destroy();
                    services.remove(e.getKey());
                    changed = true;
                    break;
                }
            }
            if (!changed)
                return;
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component, controller);
            IBinder binder = controller.get().onBind(intent);
            app().setComponentNameAndServiceForBindService(component, binder);
            for (ServiceConnection connection : new ArrayList<>(app().getBoundServiceConnections()))
                connection.onServiceConnected(component, binder);
        }
        controller.startCommand(0, 1);
    }

    /** The running service of this class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(
                new ComponentName(ApplicationProvider.getApplicationContext(), type));
        return controller == null ? null : type.cast(controller.get());
    }
}
