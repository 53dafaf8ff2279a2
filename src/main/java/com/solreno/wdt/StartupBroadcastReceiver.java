/*
 * When its broadcast arrives, starts the camera scanner service, but only if auto backup is
 * enabled in the stored backup settings; otherwise it does nothing.
 */
package com.solreno.wdt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovik.mycloud.backgroundjob.model.BackupSettings;
import com.selrovik.mycloud.backgroundjob.service.CameraScannerService;

public class StartupBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean enableAutoBackup = BackupSettings.isEnableAutoBackup(context);
        if (enableAutoBackup) {
            Intent backgroundService = new Intent(context, CameraScannerService.class);
            // The received intent's extras are not passed on to the service.
            context.startService(backgroundService);
        }
    }
}
