/*
 * Keeps the app's login state, quota figures, camera-upload flags and outdated-version marker in
 * one process-wide instance, mirrored in a private SharedPreferences file. load must run with a
 * Context before the getters return stored values. Each setter commits to preferences and then
 * updates the in-memory field, both under the class lock. Most per-user keys are prefixed with the
 * current email, so the email must be set before the per-user setters run, and the directory
 * helpers also build paths from it. The user agent and the version checks use the package version
 * name read during load.
 */
package ru.pelraro.cloud.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;

import org.apache.http.conn.ssl.SSLSocketFactory;

import com.my.mail.R;
import ru.pelraro.cloud.models.snapshot.CloudFile;

public class CloudSettings {
    public static final boolean DEBUG_ENABLED = false;

    private static final String PREFS_NAME = "CloudPrefStorage";

    private static final String KEY_AUTH_COOKIE = "prefAuthCookie";
    private static final String KEY_USER_EMAIL = "prefUserEmail";
    /**
     * Per-user keys are stored as email + key, so each account keeps its own storage version and
     * flags.
     */
    private static final String KEY_LAST_STORAGE_VERSION = "prefLastStorageVersion";
    /**
     * The used and total space keys have the email on both sides, e.g. "a@b" gives
     * "a@bPREF_USED_SPACEa@b"; load and setSpace build the keys the same way.
     */
    private static final String KEY_USED_SPACE = "PREF_USED_SPACE";
    private static final String KEY_TOTAL_SPACE = "PREF_TOTAL_SPACE";
    private static final String KEY_TUTORIAL_SHOWED = "PREF_TUTORIAL_WAS_SHOWED";
    private static final String KEY_CAMERA_UPLOAD_ON = "PREF_CAMERA_UPLOAD_ON_OFF";
    private static final String KEY_CAMERA_UPLOAD_WIFI_ONLY = "PREF_CAMERA_UPLOAD_WIFI_ONLY";
    private static final String KEY_NOT_INVITED = "PREF_NOT_INVITED";
    private static final String KEY_OUTDATED_VERSION_MAJOR = "PREF_OUTDATED_VERSION_MAJOR";
    private static final String KEY_OUTDATED_VERSION_MINOR = "PREF_OUTDATED_VERSION_MINOR";
    private static final String KEY_OUTDATED_VERSION_BUILD = "PREF_OUTDATED_VERSION_BUILD";

    private static final String CAMERA_UPLOAD_TAG = "CamUp";

    /**
     * volatile lets the unlocked first check in getInstance see a fully constructed object
     * published by another thread.
     */
    private static volatile CloudSettings INSTANCE;

    /**
     * Set by load; getAppDir and the user directories resolve against it.
     */
    private File externalFilesDir;

    private String authCookie;
    private String userEmail;
    /**
     * Stay null until load finds a non-empty stored email or a setter assigns them.
     */
    private UInteger64 storageVersion, usedSpace, totalSpace;
    private boolean cameraUploadOn, tutorialShown, cameraUploadWifiOnly;
    private boolean notInvited;
    private String appVersionName;
    private Version outdatedVersion;
    private SSLSocketFactory sslSocketFactory;

    private CloudSettings() {
    }

    /**
     * Double-checked locking: the lock is taken only while INSTANCE is still null, and the second
     * check stops two threads from each creating one.
     */
    public static CloudSettings getInstance() {
        if (INSTANCE == null) {
            synchronized (CloudSettings.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CloudSettings();
                }
            }
        }
        return INSTANCE;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void load(Context context) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            authCookie = prefs.getString(KEY_AUTH_COOKIE, null);
            // The default is "" rather than null, so on a fresh install the check below skips
            // every per-user value.
            userEmail = prefs.getString(KEY_USER_EMAIL, "");
            externalFilesDir = context.getExternalFilesDir(null);
            outdatedVersion = new Version(prefs.getInt(KEY_OUTDATED_VERSION_MAJOR, 0),
                                            prefs.getInt(KEY_OUTDATED_VERSION_MINOR, 0),
                                            prefs.getInt(KEY_OUTDATED_VERSION_BUILD, 0));
            // With no stored email the per-user fields keep their current values, so
            // storageVersion, usedSpace and totalSpace stay null on first load.
            if (userEmail != null && userEmail.length() > 0) {
                storageVersion = new UInteger64(prefs.getLong(userEmail + KEY_LAST_STORAGE_VERSION, 0));
                usedSpace = new UInteger64(prefs.getLong(userEmail + KEY_USED_SPACE + userEmail, 0));
                totalSpace = new UInteger64(prefs.getLong(userEmail + KEY_TOTAL_SPACE + userEmail, 0));
                cameraUploadOn = prefs.getBoolean(userEmail + KEY_CAMERA_UPLOAD_ON, false);
                cameraUploadWifiOnly = prefs.getBoolean(userEmail + KEY_CAMERA_UPLOAD_WIFI_ONLY, false);
                tutorialShown = prefs.getBoolean(userEmail + KEY_TUTORIAL_SHOWED, false);
                notInvited = prefs.getBoolean(userEmail + KEY_NOT_INVITED, false);
            }
            try {
                // The version name is read once here and later used by getUserAgent,
                // isOutdatedVersion and saveAppVersion.
                appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appVersionName = "unknown";
            }
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public String getAuthCookie() {
        synchronized (CloudSettings.class) {
            return authCookie;
        }
    }

    public String getUserEmail() {
        synchronized (CloudSettings.class) {
            return userEmail;
        }
    }

    public UInteger64 getStorageVersion() {
        synchronized (CloudSettings.class) {
            return storageVersion;
        }
    }

    public UInteger64 getUsedSpace() {
        synchronized (CloudSettings.class) {
            return usedSpace;
        }
    }

    public UInteger64 getTotalSpace() {
        synchronized (CloudSettings.class) {
            return totalSpace;
        }
    }

    public boolean isNotInvited() {
        synchronized (CloudSettings.class) {
            return notInvited;
        }
    }

    public Version getOutdatedVersion() {
        return outdatedVersion;
    }

    public void setAuthCookie(Context context, String authCookie) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            // commit writes synchronously, so the file is updated before the in-memory value
            // changes.
            prefs.edit().putString(KEY_AUTH_COOKIE, authCookie).commit();
            this.authCookie = authCookie;
        }
    }

    public void setStorageVersion(Context context, UInteger64 storageVersion) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            // The key uses the current userEmail, so the value is filed under whatever account is
            // set at call time; storageVersion must be non-null for longValue.
            prefs.edit().putLong(userEmail + KEY_LAST_STORAGE_VERSION, storageVersion.longValue()).commit();
            this.storageVersion = storageVersion;
        }
    }

    /**
     * Only the email changes here; per-user fields keep the previous account's values until load
     * runs again.
     */
    public void setUserEmail(Context context, String email) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            prefs.edit().putString(KEY_USER_EMAIL, email).commit();
            userEmail = email;
        }
    }

    public void setSpace(Context context, UInteger64 usedSpace, UInteger64 totalSpace) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            // Both values go in one editor and one commit, so they are stored together.
            prefs.edit()
                    .putLong(userEmail + KEY_USED_SPACE + userEmail, usedSpace.longValue())
                    .putLong(userEmail + KEY_TOTAL_SPACE + userEmail, totalSpace.longValue())
                    .commit();
            this.usedSpace = usedSpace;
            this.totalSpace = totalSpace;
        }
    }

    public void setCameraUploadOn(Context context, boolean cameraUploadOn) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            prefs.edit()
                    .putBoolean(userEmail + KEY_CAMERA_UPLOAD_ON, cameraUploadOn)
                    .commit();
            this.cameraUploadOn = cameraUploadOn;
        }
    }

    public void setTutorialShown(Context context, boolean shown) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            prefs.edit()
                    .putBoolean(userEmail + KEY_TUTORIAL_SHOWED, shown)
                    .commit();
            tutorialShown = shown;
        }
    }

    public void setCameraUploadWifiOnly(Context context, boolean wifiOnly) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            prefs.edit()
                    .putBoolean(userEmail + KEY_CAMERA_UPLOAD_WIFI_ONLY, wifiOnly)
                    .commit();
            cameraUploadWifiOnly = wifiOnly;
        }
    }

    public void setNotInvited(Context context, boolean notInvited) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            prefs.edit()
                    .putBoolean(userEmail + KEY_NOT_INVITED, notInvited)
                    .commit();
            this.notInvited = notInvited;
        }
    }

    /**
     * The outdated version is global rather than per-user, and its patch component is stored under
     * the BUILD key that load reads back.
     */
    public void setOutdatedVersion(Context context, Version version) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            prefs.edit()
                    .putInt(KEY_OUTDATED_VERSION_MAJOR, version.major)
                    .putInt(KEY_OUTDATED_VERSION_MINOR, version.minor)
                    .putInt(KEY_OUTDATED_VERSION_BUILD, version.patch)
                    .commit();
            outdatedVersion = version;
        }
    }

    /**
     * Only the email and cookie are removed; per-user keys stay in preferences and come back once
     * the same email is set and load runs. In-memory quota and flag fields are not reset.
     */
    public void clearUser(Context context) {
        synchronized (CloudSettings.class) {
            SharedPreferences prefs = getPrefs(context);
            prefs.edit()
                    .remove(KEY_USER_EMAIL)
                    .remove(KEY_AUTH_COOKIE)
                    .commit();
            userEmail = null;
            authCookie = null;
        }
    }

    public String getAppDirPath() {
        return new File(externalFilesDir, "CloudFiles").getAbsolutePath();
    }

    public File getAppDir() {
        return new File(externalFilesDir, "CloudFiles");
    }

    /**
     * Needs a non-null userEmail: after clearUser the File constructor is given a null child name
     * and throws NullPointerException.
     */
    public File getUserDir() {
        synchronized (CloudSettings.class) {
            return new File(getAppDir(), userEmail);
        }
    }

    public File getUserDataDir() {
        synchronized (CloudSettings.class) {
            // User files sit under CloudFiles/<email>/ with data, thumb and system subfolders on
            // external storage.
            return new File(getAppDir(), userEmail + "/data");
        }
    }

    public File getUserDataDirForContext(Context context) {
        synchronized (CloudSettings.class) {
            return new File(getAppDir(), userEmail + "/data");
        }
    }

    public File getUserThumbDir() {
        synchronized (CloudSettings.class) {
            return new File(getAppDir(), userEmail + "/thumb");
        }
    }

    /**
     * Thumbnails here use the app's internal cache dir instead, with the same layout:
     * <cacheDir>/CloudFiles/<email>/thumb.
     */
    public File getCacheThumbDir(Context context) {
        synchronized (CloudSettings.class) {
            File cacheDir = context.getCacheDir();
            return new File(cacheDir.getAbsolutePath(), "CloudFiles" + File.separator + userEmail + "/thumb");
        }
    }

    public File getUserSystemDir() {
        synchronized (CloudSettings.class) {
            return new File(getAppDir(), userEmail + "/system");
        }
    }

    /**
     * A stored but empty cookie counts as logged out, the same as null.
     */
    public boolean isLoggedIn() {
        synchronized (CloudSettings.class) {
            return authCookie != null && authCookie.length() > 0;
        }
    }

    public boolean isCameraUploadOn() {
        return cameraUploadOn;
    }

    public boolean isTutorialShown() {
        return tutorialShown;
    }

    public boolean isCameraUploadWifiOnly() {
        return cameraUploadWifiOnly;
    }

    public String getRootFolderName(Context context) {
        return CloudFile.joinPath("/", context.getString(R.string.ROOT_FOLDER_NAME));
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    /**
     * Example: "Android 1.2.3 4.4:Nexus:ru.pelraro.cloud::a@b", with "|CamUp" appended while camera
     * upload is on.
     */
    public String getUserAgent() {
        String result = "Android " + appVersionName + " " + android.os.Build.VERSION.RELEASE + ":" + android.os.Build.MODEL + ":ru.pelraro.cloud::" + userEmail;
        if (isCameraUploadOn())
            result += "|" + CAMERA_UPLOAD_TAG;
        return result;
    }

    /**
     * The version name is split on literal dots, e.g. "1.2.3" gives 1, 2, 3; parts after the third
     * are ignored. Fewer than three parts throws ArrayIndexOutOfBoundsException, and a non-numeric
     * part throws NumberFormatException.
     */
    public boolean isOutdatedVersion() {
        String[] splittedAppVersion = appVersionName.split("\\.");
        Version appVersion = new Version(Integer.valueOf(splittedAppVersion[0]), Integer.valueOf(splittedAppVersion[1]), Integer.valueOf(splittedAppVersion[2]));
        synchronized (CloudSettings.class) {
            // The result depends on Version.compareWith; the stored marker defaults to components
            // 0, 0, 0 when nothing was saved.
            return outdatedVersion != null && outdatedVersion.compareWith(appVersion) <= 0;
        }
    }

    /**
     * Stores the running app's own version as the outdated marker, parsed with the same three-part
     * rule as isOutdatedVersion.
     */
    public void saveAppVersion(Context context) {
        String[] splittedAppVersion = appVersionName.split("\\.");
        setOutdatedVersion(context, new Version(Integer.valueOf(splittedAppVersion[0]), Integer.valueOf(splittedAppVersion[1]), Integer.valueOf(splittedAppVersion[2])));
    }
}
