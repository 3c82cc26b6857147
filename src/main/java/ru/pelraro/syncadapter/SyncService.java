/*
 * Hosts the sync adapter for the system sync framework, handing out its binder when bound. All
 * instances of the service in a process share one adapter.
 */
package ru.pelraro.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.Log;

@Log.LogConfig(level = Log.Level.D, tag = " SyncService")
public class SyncService extends Service
{

	private static final Log log = Log.forClass(SyncService.class);

	private static final Object lock = new Object();
	private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate()
    {
        // The static lock makes creating the one shared adapter atomic if onCreate runs more than
        // once.
        synchronized (SyncService.lock)
        {
            if (SyncService.syncAdapter == null)
            {
            	SyncService.syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Android runs onCreate before onBind, so the shared adapter is already set here.
        return SyncService.syncAdapter.getSyncAdapterBinder();
    }

}
