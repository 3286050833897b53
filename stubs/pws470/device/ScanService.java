// Stand-in for the PWS-470's scan service, a device program. It honours the app's
// df.scanservice.toapp / df.scanservice.cancelapp broadcasts and, while in broadcast mode,
// sends each scan it is handed as df.scanservice.result with the text in extra "result".
package pws470.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ScanService extends BroadcastReceiver {
    private boolean broadcastMode = false;

    public static ScanService install(Context context) {
        ScanService service = new ScanService();
        IntentFilter filter = new IntentFilter("df.scanservice.toapp");
        filter.addAction("df.scanservice.cancelapp");
        context.getApplicationContext().registerReceiver(service, filter);
        return service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcastMode = "df.scanservice.toapp".equals(intent.getAction());
    }

    public boolean scan(Context context, String text) {
        if (!broadcastMode) {
            return false;
        }
        context.getApplicationContext().sendBroadcast(new Intent("df.scanservice.result").putExtra("result", text));
        return true;
    }
}
