/*
 * Checks a server for the newest app build on a chosen channel, then downloads and verifies that
 * APK into the app cache. checkForUpdates reads the base URL and channel from default shared
 * preferences and fetches a plain-text file name. It parses the version name and code from that
 * name, compares them with the installed package and reports a CheckResult. downloadUpdate takes
 * that UpdateInfo, streams the file to a .part file under cache/updates, checks that it is an APK
 * of this package with exactly the advertised versions, and renames it to its final name. Both
 * start their own thread and call their callbacks on it; cleanupDownloadedUpdates deletes the .apk
 * and .part files left in that directory.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

import dorvano.api.API;

import com.mitavio.scid.BuildConfig;
import com.mitavio.scid.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AppUpdateManager {
    /**
     * Values stored under the app_updates_channel preference; fetchLatestUpdateInfo treats any
     * stored value other than CHANNEL_TEST as CHANNEL_RELEASE.
     */
    public static final String CHANNEL_RELEASE = "release";
    public static final String CHANNEL_TEST = "test";

    private static final String TAG = AppUpdateManager.class.getSimpleName();
    private static final Pattern APK_FILE_PATTERN =
            Pattern.compile("^.+?_(.+)\\.(\\d+)(?:_TEST)?\\.apk$", Pattern.CASE_INSENSITIVE);
    /**
     * The check uses short connect and read timeouts; the download keeps the 15-second connect
     * timeout but allows 120 seconds per read, since OkHttp's read timeout applies to each read
     * rather than the whole transfer.
     */
    private static final int CHECK_TIMEOUT_SECONDS = 15;
    private static final int DOWNLOAD_CONNECT_TIMEOUT_SECONDS = 15;
    private static final int DOWNLOAD_READ_TIMEOUT_SECONDS = 120;

    private AppUpdateManager() {
    }

    /**
     * Called on the check's worker thread, not the main thread.
     */
    public interface CheckCallback {
        void onResult(@NonNull CheckResult result);
    }

    /**
     * All methods run on the download worker thread: onProgress gets 0 first, then each changed
     * percent, then 100 just before onSuccess; onError receives any throwable from the request,
     * the file writes or validation.
     */
    public interface DownloadCallback {
        void onProgress(int percent);
        void onSuccess(@NonNull File apkFile);
        void onError(@NonNull Throwable throwable);
    }

    /**
     * Describes the remote build: the channel it was fetched from, the bare file name served by
     * the server, the version name and code parsed from that name, and the full download URL.
     */
    public static final class UpdateInfo {
        public final String channel;
        public final String fileName;
        public final String versionName;
        public final long versionCode;
        public final String downloadUrl;

        UpdateInfo(String channel,
                   String fileName,
                   String versionName,
                   long versionCode,
                   String downloadUrl) {
            this.channel = channel;
            this.fileName = fileName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.downloadUrl = downloadUrl;
        }

        /**
         * Rebuilds the dotted form of the file name, e.g. versionName 1.2.3 and versionCode 45
         * give 1.2.3.45.
         */
        public String getVersionLabel() {
            return versionName + "." + versionCode;
        }
    }

    /**
     * Outcome of one check. updateInfo is set only for UPDATE_AVAILABLE and
     * SAME_VERSION_AVAILABLE, error only for ERROR, and checkForUpdates sets timeout only when the
     * error was a SocketTimeoutException.
     */
    public static final class CheckResult {
        public enum Status {
            UP_TO_DATE,
            UPDATE_AVAILABLE,
            SAME_VERSION_AVAILABLE,
            ERROR
        }

        public final Status status;
        public final UpdateInfo updateInfo;
        public final Throwable error;
        public final boolean timeout;

        private CheckResult(@NonNull Status status,
                            UpdateInfo updateInfo,
                            Throwable error,
                            boolean timeout) {
            this.status = status;
            this.updateInfo = updateInfo;
            this.error = error;
            this.timeout = timeout;
        }

        @NonNull
        public static CheckResult upToDate() {
            return new CheckResult(Status.UP_TO_DATE, null, null, false);
        }

        @NonNull
        public static CheckResult updateAvailable(@NonNull UpdateInfo updateInfo) {
            return new CheckResult(Status.UPDATE_AVAILABLE, updateInfo, null, false);
        }

        @NonNull
        public static CheckResult sameVersionAvailable(@NonNull UpdateInfo updateInfo) {
            return new CheckResult(Status.SAME_VERSION_AVAILABLE, updateInfo, null, false);
        }

        @NonNull
        public static CheckResult error(@NonNull Throwable throwable, boolean timeout) {
            return new CheckResult(Status.ERROR, null, throwable, timeout);
        }
    }

    /**
     * Same-version reinstall is disabled here, so the result is UPDATE_AVAILABLE, UP_TO_DATE or
     * ERROR.
     */
    public static void checkForUpdates(@NonNull Context context, @NonNull CheckCallback callback) {
        checkForUpdates(context, false, callback);
    }

    public static void checkForUpdates(@NonNull Context context,
                                       boolean allowSameVersionOverwrite,
                                       @NonNull CheckCallback callback) {
        // The thread captures only the application context, so an activity passed in is not held
        // while the network call runs.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                Log.d(TAG, "Starting update check");
                UpdateInfo updateInfo = fetchLatestUpdateInfo(appContext);
                // Each of these two calls queries the package manager and compares again; a
                // NameNotFoundException from either ends in the generic catch as a non-timeout
                // error.
                boolean updateAvailable = isRemoteVersionNewer(appContext, updateInfo);
                boolean sameVersion = isSameVersion(appContext, updateInfo);
                // Reinstalling the same version is only offered for debug builds or the test channel
                boolean overwriteAllowed = BuildConfig.DEBUG || CHANNEL_TEST.equals(updateInfo.channel);
                Log.d(TAG, "Update check result: remote=" + updateInfo.fileName
                        + ", isNewer=" + updateAvailable
                        + ", isSameVersion=" + sameVersion
                        + ", allowSameVersionOverwrite=" + allowSameVersionOverwrite
                        + ", currentBuildDebug=" + BuildConfig.DEBUG
                        + ", remoteChannel=" + updateInfo.channel
                        + ", allowSameVersionForCurrentScenario=" + overwriteAllowed);
                // A newer remote build wins first. SAME_VERSION_AVAILABLE needs all three at once:
                // the caller's flag, a debug build or the test channel, and equal version code and
                // name.
                if (updateAvailable) {
                    callback.onResult(CheckResult.updateAvailable(updateInfo));
                } else if (allowSameVersionOverwrite && overwriteAllowed && sameVersion) {
                    callback.onResult(CheckResult.sameVersionAvailable(updateInfo));
                } else {
                    callback.onResult(CheckResult.upToDate());
                }
            } catch (SocketTimeoutException e) {
                Log.d(TAG, "Update check timeout: " + e.getMessage());
                callback.onResult(CheckResult.error(e, true));
            } catch (Throwable throwable) {
                Log.d(TAG, "Update check failed: " + throwable);
                callback.onResult(CheckResult.error(throwable, false));
            }
        }, "app-update-check").start();
    }

    public static void downloadUpdate(@NonNull Context context,
                                      @NonNull UpdateInfo updateInfo,
                                      @NonNull DownloadCallback callback) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                Log.d(TAG, "Starting update download: " + (updateInfo != null ? updateInfo.downloadUrl : "null"));
                // Reported before any network work starts.
                callback.onProgress(0);
                File apkFile = downloadAndValidateApk(appContext, updateInfo, callback);
                Log.d(TAG, "Update download completed: " + apkFile.getAbsolutePath());
                // Sent even if the loop already reported 100, and also when no percentages were
                // reported because the length was unknown.
                callback.onProgress(100);
                callback.onSuccess(apkFile);
            } catch (Throwable throwable) {
                Log.d(TAG, "Update download failed: " + throwable);
                callback.onError(throwable);
            }
        }, "app-update-download").start();
    }

    /**
     * Runs on the calling thread and deletes only regular .apk and .part files directly inside
     * cache/updates, leaving subdirectories and other files alone. A failed delete is logged, not
     * thrown.
     */
    public static void cleanupDownloadedUpdates(@NonNull Context context) {
        File updatesDir = new File(context.getCacheDir(), "updates");
        if (!updatesDir.exists() || !updatesDir.isDirectory()) {
            return;
        }

        File[] files = updatesDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            if (file == null || !file.isFile()) {
                continue;
            }

            // Locale.US keeps the lowercasing independent of the device language, so an upper-case
            // .APK still matches.
            String name = file.getName().toLowerCase(Locale.US);
            if (!name.endsWith(".apk") && !name.endsWith(".part")) {
                continue;
            }

            if (file.delete()) {
                Log.d(TAG, "Deleted downloaded update file: " + file.getAbsolutePath());
            } else {
                Log.d(TAG, "Failed to delete downloaded update file: " + file.getAbsolutePath());
            }
        }
    }

    @NonNull
    private static UpdateInfo fetchLatestUpdateInfo(@NonNull Context context) throws IOException {
        // The base URL from the atomfast_url preference passes through API.sanitizeBaseUrlValue,
        // and its result is concatenated directly with /apk/.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String baseUrl = API.sanitizeBaseUrlValue(
                prefs.getString("atomfast_url", API.DEFAULT_BASE_URL_VALUE)
        );
        String channel = prefs.getString("app_updates_channel", CHANNEL_RELEASE);
        if (!CHANNEL_TEST.equals(channel)) {
            channel = CHANNEL_RELEASE;
        }

        // For a base value B, this yields B/apk/latestTest on the test channel and
        // B/apk/latestRelease otherwise.
        String latestFileUrl = baseUrl + "/apk/"
                + (CHANNEL_TEST.equals(channel) ? "latestTest" : "latestRelease");
        Log.d(TAG, "Checking updates channel=" + channel + ", latestUrl=" + latestFileUrl);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(latestFileUrl)
                .get()
                .build();

        try (Response response = client.newCall(request).execute()) {
            Log.d(TAG, "Update check HTTP response code=" + response.code() + " for " + latestFileUrl);
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response code " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body");
            }
            // The body is expected to hold only an APK file name. Trimming drops a trailing
            // newline or spaces before the regex match, and the same name appended to base/apk/
            // becomes the download URL.
            String fileName = body.string().trim();
            Log.d(TAG, "Update check response content=\"" + fileName + "\"");
            UpdateInfo updateInfo = parseUpdateInfo(channel, fileName, baseUrl + "/apk/" + fileName);
            // A name that fails APK_FILE_PATTERN becomes an IOException, which checkForUpdates
            // reports as a non-timeout error.
            if (updateInfo == null) {
                throw new IOException("Invalid update descriptor: " + fileName);
            }
            Log.d(TAG, "Parsed remote update: versionName=" + updateInfo.versionName
                    + ", versionCode=" + updateInfo.versionCode
                    + ", downloadUrl=" + updateInfo.downloadUrl);
            return updateInfo;
        }
    }

    /**
     * Returns null when the name doesn't match or when the digit group overflows a long, e.g. 20
     * digits. The version name is kept verbatim, including extra dots or letters.
     */
    @Nullable
    private static UpdateInfo parseUpdateInfo(String channel, String fileName, String downloadUrl) {
        Matcher matcher = APK_FILE_PATTERN.matcher(fileName);
        if (!matcher.matches()) {
            return null;
        }
        String versionName = matcher.group(1);
        long versionCode;
        try {
            versionCode = Long.parseLong(matcher.group(2));
        } catch (NumberFormatException e) {
            return null;
        }
        return new UpdateInfo(channel, fileName, versionName, versionCode, downloadUrl);
    }

    private static boolean isRemoteVersionNewer(@NonNull Context context,
                                                @NonNull UpdateInfo updateInfo) throws PackageManager.NameNotFoundException {
        return compareWithCurrentVersion(context, updateInfo) == VersionComparison.NEWER;
    }

    private static boolean isSameVersion(@NonNull Context context,
                                         @NonNull UpdateInfo updateInfo) throws PackageManager.NameNotFoundException {
        return compareWithCurrentVersion(context, updateInfo) == VersionComparison.SAME;
    }

    /**
     * Reads the installed package's versions with flags 0, using the PackageInfoFlags overload on
     * API 33 and later. Version code decides first, and names are compared only when the codes are
     * equal, so remote 1.0 with code 46 beats local 2.0 with code 45.
     */
    private static VersionComparison compareWithCurrentVersion(@NonNull Context context,
                                                               @NonNull UpdateInfo updateInfo) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.PackageInfoFlags.of(0));
        } else {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        }

        // A null installed name becomes empty, which compareVersionNames splits into one empty
        // part parsed as 0.
        String currentVersionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
        long currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        Log.d(TAG, "Comparing versions: local=" + currentVersionName + "." + currentVersionCode
                + ", remote=" + updateInfo.versionName + "." + updateInfo.versionCode);
        if (updateInfo.versionCode > currentVersionCode) {
            Log.d(TAG, "Remote version is newer by versionCode");
            return VersionComparison.NEWER;
        }
        if (updateInfo.versionCode < currentVersionCode) {
            Log.d(TAG, "Local version is newer by versionCode");
            return VersionComparison.OLDER;
        }
        int nameComparison = compareVersionNames(updateInfo.versionName, currentVersionName);
        Log.d(TAG, "VersionCode equal, versionName compare result=" + nameComparison);
        if (nameComparison > 0) {
            return VersionComparison.NEWER;
        }
        if (nameComparison < 0) {
            return VersionComparison.OLDER;
        }
        Log.d(TAG, "Versions are identical");
        return VersionComparison.SAME;
    }

    /**
     * Compares dot-separated parts numerically, padding the shorter name with zeros: 1.10 vs 1.9
     * is positive at the second part. A part that is not a plain integer counts as 0, so 1.2-beta
     * vs 1.2 compares 0 with 2 and is negative. When every part ties, String.compareTo decides:
     * 1.2 vs 1.2.0 is negative, and only identical strings give 0.
     */
    private static int compareVersionNames(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int parts = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < parts; i++) {
            int leftValue = i < leftParts.length ? safeParseInt(leftParts[i]) : 0;
            int rightValue = i < rightParts.length ? safeParseInt(rightParts[i]) : 0;
            if (leftValue != rightValue) {
                return Integer.compare(leftValue, rightValue);
            }
        }
        return left.compareTo(right);
    }

    /**
     * Empty, non-numeric or out-of-int-range parts become 0 instead of throwing.
     */
    private static int safeParseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Order matters. Paths are checked before any network call, bytes go to the .part file, and
     * validation runs on that file. Only then is the final file replaced, so the final .apk name
     * only ever receives a file that passed validation.
     */
    @NonNull
    private static File downloadAndValidateApk(@NonNull Context context,
                                               @NonNull UpdateInfo updateInfo,
                                               @NonNull DownloadCallback callback) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(DOWNLOAD_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(DOWNLOAD_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(updateInfo.downloadUrl)
                .get()
                .build();
        Log.d(TAG, "Downloading APK from " + updateInfo.downloadUrl);

        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create update cache directory");
        }
        // The file name comes from the server response, so a name containing separators or ..
        // could resolve outside cache/updates; canonical paths reject that before anything is
        // written.
        File temporaryFile = new File(dir, updateInfo.fileName + ".part");
        File targetFile = new File(dir, updateInfo.fileName);
        if (!isInsideDirectory(dir, temporaryFile) || !isInsideDirectory(dir, targetFile)) {
            throw new IOException("Invalid update file name");
        }

        try (Response response = client.newCall(request).execute()) {
            Log.d(TAG, "APK download HTTP response code=" + response.code() + " for " + updateInfo.downloadUrl);
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response code " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Empty response body");
            }

            // contentLength is -1 when the server sends no length, and then no intermediate
            // percentages are reported.
            long totalBytes = body.contentLength();
            long downloadedBytes = 0L;
            int lastProgress = 0;
            try (InputStream inputStream = body.byteStream();
                 FileOutputStream outputStream = new FileOutputStream(temporaryFile, false)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    downloadedBytes += read;
                    if (totalBytes > 0) {
                        // Long arithmetic avoids overflow, and the cap holds when more bytes
                        // arrive than announced. For example, 8192 of 1,000,000 bytes gives 0, and
                        // the callback fires only when the integer percent changes, so at most
                        // about 100 times.
                        int percent = (int) Math.min(100L, (downloadedBytes * 100L) / totalBytes);
                        if (percent != lastProgress) {
                            lastProgress = percent;
                            callback.onProgress(percent);
                        }
                    }
                }
                outputStream.flush();
            }
        }

        validateDownloadedApk(context, temporaryFile, updateInfo);
        Log.d(TAG, "Validated downloaded APK: " + temporaryFile.getAbsolutePath() + ", size=" + temporaryFile.length());
        // Any previous file with the same name is removed before the rename. If either step fails,
        // an IOException is thrown and the validated .part file stays in place.
        if (targetFile.exists() && !targetFile.delete()) {
            throw new IOException("Cannot replace previous update file");
        }
        if (!temporaryFile.renameTo(targetFile)) {
            throw new IOException("Cannot finalize update file");
        }
        return targetFile;
    }

    /**
     * Requires the canonical file path to start with the directory path plus a separator, so the
     * directory itself or a sibling such as updates2 is rejected. An IOException from
     * getCanonicalPath fails the download.
     */
    private static boolean isInsideDirectory(@NonNull File dir, @NonNull File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath + File.separator);
    }

    /**
     * Checks in order: the file is non-empty, it opens as a zip (ZipFile throws otherwise), the
     * package manager can parse it, its package name equals the running app's, and its manifest
     * version code and name equal those parsed from the file name. Any failure throws and leaves
     * the .part file for cleanupDownloadedUpdates.
     */
    private static void validateDownloadedApk(@NonNull Context context,
                                              @NonNull File apkFile,
                                              @NonNull UpdateInfo updateInfo) throws Exception {
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            throw new IOException("Downloaded APK is empty");
        }
        new ZipFile(apkFile).close();

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                    PackageManager.PackageInfoFlags.of(0));
        } else {
            packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        }
        if (packageInfo == null) {
            throw new IOException("Downloaded file is not a valid APK");
        }
        if (!context.getPackageName().equals(packageInfo.packageName)) {
            throw new IOException("Downloaded APK package name mismatch");
        }

        long downloadedVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
        String downloadedVersionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
        Log.d(TAG, "Downloaded APK manifest version: package=" + packageInfo.packageName
                + ", versionName=" + downloadedVersionName
                + ", versionCode=" + downloadedVersionCode);
        if (downloadedVersionCode != updateInfo.versionCode) {
            throw new IOException(String.format(Locale.US, "Unexpected APK versionCode %d", downloadedVersionCode));
        }
        if (!downloadedVersionName.equals(updateInfo.versionName)) {
            throw new IOException("Unexpected APK versionName");
        }
    }

    /**
     * Result of comparing remote against installed: NEWER means the remote build is newer.
     */
    private enum VersionComparison {
        NEWER,
        SAME,
        OLDER
    }
}
