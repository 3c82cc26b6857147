/*
 * Keeps a login-to-string map in an app-private file as one serialized HashMap. Each public method
 * reads the whole map, changes it and writes it all back. The methods are static synchronized, so
 * within one process these read-modify-write cycles never interleave. A missing or unreadable file
 * reads as null.
 */
package ru.pelraro.util.gcm;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.V, tag = "PushDataStorage")
public class PushDataStorage {
	public static final String FILE_NAME = "not_sent_push_data";

	private static final Log LOG = Log.forClass(PushDataStorage.class);

	public static final synchronized void putEntry(Context context, String login, String xMraPolicy) {
		HashMap<String, String> map = readMap(context);
		// On the first write, or when the file could not be read, an empty map is started and then
		// replaces the file's contents.
		if (map == null) {
			map = new HashMap<String, String>();
		}
		map.put(login, xMraPolicy);
		writeMap(context, map);
	}

	public static final synchronized String getEntry(Context context, String login) {
		HashMap<String, String> map = readMap(context);
		if (map != null) {
			return map.get(login);
		}
		return null;
	}

	public static final synchronized void removeEntry(Context context, String login) {
		HashMap<String, String> map = readMap(context);
		// Without a readable file there is nothing to remove, so no file is written.
		if (map != null) {
			map.remove(login);
			writeMap(context, map);
		}
	}

	private static HashMap<String, String> readMap(Context context) {
		HashMap<String, String> map = null;
		FileInputStream fis = null;
		try {
			// openFileInput throws FileNotFoundException, an IOException, when nothing was ever
			// written, so the first read yields null.
			fis = context.openFileInput(FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(fis);
			//noinspection unchecked
			map = (HashMap<String, String>) ois.readObject();
			ois.close();
		} catch (IOException e) {
			map = null;
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			// map is still null here, because the assignment never ran.
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	private static void writeMap(Context context, HashMap<String, String> map) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE overwrites the previous contents. A failed write is only printed, so
			// that change is lost.
			fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(map);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
