package com.mitavio.scid;

/**
 * The app as Robolectric starts it in tests (it takes this class by its name): before the app's
 * first call, Retrofit learns that it runs on Android, so that it hands its callbacks to the main
 * thread as it does there. OkHttp, which the app's threads may start at the same time, learns the
 * JVM's name first. The cloud stand-in is up before the app starts, as the server is for a phone.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        stub.CloudServer.start();
        super.onCreate();
    }

    static {
        try {
            Class.forName("okhttp3.internal.platform.Platform");
            String vm = System.getProperty("java.vm.name");
            System.setProperty("java.vm.name", "Dalvik");
            try {
                Class.forName("retrofit2.Platform");
            } finally {
                System.setProperty("java.vm.name", vm);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
