/*
 * Resolves a distributor name once per process and caches it in a static field. getDistributor
 * first tries the stored preference, then the first line of distributor.txt in a folder on
 * external storage. When both are empty it falls back to DEFAULT_DISTRIBUTOR, saving it to the
 * preference and writing the file. The folder path is set inside getDistributor, so the file
 * helpers must run after it.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.my.mail.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@Log.LogConfig(tag = "Distributors", level = Log.Level.I)
public class DistributorPrefs
{
	private static final Log LOG = Log.forClass(DistributorPrefs.class);

	private static final String FIRST_DISTRIBUTOR_KEY = "first_app_distributor";

	public static final String DEFAULT_DISTRIBUTOR = "google";

	/**
	 * Set on every getDistributor call and read by the file helpers, which run only after it is
	 * set.
	 */
	private static String distributorDir;

	private static String distributor;

	public static String getCachedDistributor()
	{
		return distributor;
	}

	public static String getDistributor(Context context)
	{
		distributorDir = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.distributor_folder_name) + "/";
		// Only the first call does the lookup; later calls return the cached value without
		// re-reading prefs or the file.
		if(distributor == null)
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String result = prefs.getString(FIRST_DISTRIBUTOR_KEY, "");
			if(TextUtils.isEmpty(result))
			{
				// A value read from the file is cached here but is not copied into the preference.
				result = readDistributorFromStorage();
			}
			// Also true when the file is empty, since readLine then returns null.
			if(TextUtils.isEmpty(result))
			{
				saveDistributorPref(context);
				writeDefaultDistributorFile();
				result = DEFAULT_DISTRIBUTOR;
			}
			distributor = result;
		}
		return distributor;
	}

	private static String readDistributorFromStorage()
	{
		final String state = Environment.getExternalStorageState();

		String distributor = "";
		// Reading is allowed on read-only media, while writeDefaultDistributorFile requires
		// MEDIA_MOUNTED.
		if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			distributor = readDistributorFile(distributorDir);
		}
		return distributor;
	}

	private static String readDistributorFile(String currentDir)
	{
		String distributorId = "";
		DataInputStream is = null;
		BufferedReader br = null;
		try
		{
			FileInputStream f = new FileInputStream(new File(distributorDir + "/" + "distributor.txt"));
			is = new DataInputStream(f);
			br = new BufferedReader(new InputStreamReader(is));
			// Only the first line is used; any IOException, including a missing file, leaves the
			// result as an empty string.
			distributorId = br.readLine();
		}
		catch(IOException e)
		{
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(IOException e)
				{
				}
			}

			if(br != null)
			{
				try
				{
					br.close();
				}
				catch(IOException e)
				{
				}
			}
		}
		return distributorId;
	}

	private static void writeDefaultDistributorFile()
	{
		final String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			FileOutputStream file = null;
			try
			{
				final File f = new File(ensureDistributorDir(), "distributor.txt");
				file = new FileOutputStream(f);
				file.write(DEFAULT_DISTRIBUTOR.getBytes());
			}
			catch(IOException e)
			{
			}
			finally
			{
				if(file != null)
				{
					try
					{
						file.close();
					}
					catch(IOException e)
					{
					}
				}
			}
		}
	}

	private static String ensureDistributorDir()
	{
		final File distributorFile = new File(distributorDir);
		// Creates missing parent folders too. The boolean result is not checked, so a failure
		// shows up as an IOException when the file is opened.
		distributorFile.mkdirs();
		return distributorFile.getAbsolutePath();
	}

	private static void saveDistributorPref(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(FIRST_DISTRIBUTOR_KEY, DEFAULT_DISTRIBUTOR);
		editor.commit();
	}
}
