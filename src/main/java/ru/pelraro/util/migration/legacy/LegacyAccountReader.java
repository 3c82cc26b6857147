/*
 * Loads a properties file named mailprofiles from the app's private settings directory once, when
 * the reader is built, then answers login and password lookups from that in-memory copy.
 */
package ru.pelraro.util.migration.legacy;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ru.pelraro.Log;

/**
 * Reads the account of the app's old versions from their "settings/mailprofiles" file, a
 * properties file with "login" and "password".
 */
@Log.LogConfig(level = Log.Level.V, tag = "ImportOldAccounts")
public class LegacyAccountReader {

    private static final Log LOG = Log.forClass(LegacyAccountReader.class);

    private final Properties profile = new Properties();

    public LegacyAccountReader(Context context) {
        // getDir creates the settings directory if it is absent, so only the file needs checking;
        // without the file the properties stay empty and both getters return null.
        File file = new File(context.getDir("settings", Context.MODE_PRIVATE), "mailprofiles");
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    profile.load(in);
                } finally {
                    // Closed in finally so the stream is released even when load throws.
                    in.close();
                }
            } catch (IOException e) {
                // A read failure is logged rather than rethrown, so the reader is still built and
                // reports whatever entries were loaded.
                LOG.error("cannot read old profiles", e);
            }
        }
    }

    public boolean hasAccount() {
        // A null or empty login counts as no account; the password is not looked at.
        return !TextUtils.isEmpty(getLogin());
    }

    public String getLogin() {
        return profile.getProperty("login");
    }

    public String getPassword() {
        return profile.getProperty("password");
    }
}
