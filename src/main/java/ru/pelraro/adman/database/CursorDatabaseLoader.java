/*
 * Supplies a loader cursor by running a fixed raw SQL query with its bound arguments against the
 * readable database of the given SQLiteOpenHelper. It also adds that query and those arguments to
 * the loader's dump output.
 */
package ru.pelraro.adman.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

public class CursorDatabaseLoader<T extends SQLiteOpenHelper> extends DatabaseLoader {

    protected T database;
    String sql = null;
    String[] args = null;

    public CursorDatabaseLoader(Context context, T database, String sql, String[] args) {
        super(context);
        this.database = database;
        this.sql = sql;
        this.args = args;

    }

    @Override
    protected Cursor createCursor() {
        return database.getReadableDatabase().rawQuery(sql, args);
    }


    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("rawQuery=");
        writer.println(sql);
        writer.print(prefix);
        writer.print("args=");
        // this.args is the stored query arguments, not the dump parameter of the same name;
        // Arrays.toString prints "null" when none were given.
        writer.println(Arrays.toString(this.args));
    }
}
