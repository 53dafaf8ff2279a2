// Stand-in for androidx.work:work-multiprocess's RemoteWorkerService, which Maven Central does not
// serve. Its workers (RemoteCoroutineWorker) run in the app's own process here, so the service has
// no remote binder to offer; it stays a started service for the app's own use.
package androidx.work.multiprocess;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteWorkerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
