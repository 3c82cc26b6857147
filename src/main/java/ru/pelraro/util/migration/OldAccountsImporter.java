/*
 * Moves one legacy mail account into the profile table and removes the legacy profile file.
 * importAccounts reads login and password through LegacyAccountReader and stores them with
 * createOrUpdate, which inserts a row or updates the one with the same id. clearLegacySettings
 * deletes mailprofiles from the app-private settings directory.
 */
package ru.pelraro.util.migration;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.util.migration.legacy.LegacyAccountReader;

@Log.LogConfig(level = Log.Level.V, tag = "ImportOldAccounts")
public class OldAccountsImporter {

    private static final String SETTINGS_DIR_NAME = "settings";
    private static final String PROFILES_FILE_NAME = "mailprofiles";
    private final Context context;
    private final Dao<MailboxProfile, String> profileDao;
    private final Dao<Session, String> sessionDao;
    private final Log log = Log.forClass(OldAccountsImporter.class);

    public OldAccountsImporter(Context context, Dao<Session, String> sessionDao, Dao<MailboxProfile, String> profileDao) {
        this.profileDao = profileDao;
        this.sessionDao = sessionDao;
        this.context = context;
    }

    public void clearLegacySettings() {
        try {
            File settingsDir = context.getDir(SETTINGS_DIR_NAME, Context.MODE_PRIVATE);
            settingsDir.mkdirs();
            File profilesFile = new File(settingsDir, PROFILES_FILE_NAME);
            // A missing file makes delete return false without throwing, and the result is not
            // checked.
            profilesFile.delete();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    public void importAccounts() {
        LegacyAccountReader reader = new LegacyAccountReader(context);
        // Without a legacy account, nothing is written.
        if (reader.hasAccount()) {
            saveProfile(reader);
        }
    }

    private void saveProfile(LegacyAccountReader reader) {
        MailboxProfile profile = new MailboxProfile(reader.getLogin(), reader.getPassword());
        try {
            // A database failure is printed and swallowed, so importAccounts returns normally
            // either way.
            profileDao.createOrUpdate(profile);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
