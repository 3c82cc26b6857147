/*
 * Migration that walks every account in order_number order and rewrites its stored password with
 * the result of repeated MiscUtils.desDecrypt calls. A password is only written back when
 * decryption changed it. Null passwords, and values that do not match isBase64, stay as they are.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.util.MiscUtils;

class From30To31 implements Migration{

    @Override
    public void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper sqliteOpenHelper) throws SQLException {
        Cursor cursor = null;
        try{
            // Sorting uses the order_number column added by the From27To28 migration.
            cursor = db.query("accounts", null, null, null, null, null, "order_number");
            if(cursor.moveToFirst()) {
                do {
                    updateMailboxProfile(cursor, db);
                } while(cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    void updateMailboxProfile(Cursor cursor, SQLiteDatabase db) {
        String login = cursor.getString(cursor.getColumnIndex("_id"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        if(password != null) {
            String decryptPsw = getDecryptPassword(password);
            // Writes only when the value changed, so a password that is already plain causes no
            // update.
            if(!password.equals(decryptPsw)) {
                updateMailboxProfile(login, decryptPsw, db);
            }
        }

    }

    void updateMailboxProfile(String login, String password, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        db.update("accounts", values, "_id=?", new String[] {login});
    }

    // Decrypts repeatedly (at most 20 times) while the value still looks like Base64
    private String getDecryptPassword(String password) {
        String tmpPassword;
        // Each pass keeps a result only if it is not null. A null result breaks out and keeps the
        // last good value, and so does a value that no longer matches isBase64.
        for(int i = 20; isBase64(password) && i > 0; i--) {
            tmpPassword = MiscUtils.desDecrypt(password, "password");
            if(tmpPassword == null)
                break;
            password = tmpPassword;
        }
        return password;
    }

    private boolean isBase64(String pass) {
        // Only strings whose last group is padded with one or two '=' match. For example, an
        // 8-character value ending in '==' matches, while an unpadded 4-character value or an
        // empty string does not.
        Pattern p = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)$");
        Matcher m = p.matcher(pass);
        return m.matches();
    }
}
