/*
 * React Native host activity that renders the "solreno" JS component and ties platform services to
 * its lifecycle. onCreate applies the splash theme, initialises casting and may start App Center
 * distribution. onResume registers a power-connected receiver and reloads the React context when
 * the device locale has changed, and onPause unregisters that receiver. onNewIntent shows an alert
 * when the intent carries the isAutobackupStopped or isRootNotFound extra.
 */
package com.solreno.wdt;

import analytics2.AnalyticsTracker;
import app.camera.StorageUtils2;
import com.selrovik.keystone.android.upload.model.AutoSettingsPrefs;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import com.facebook.react.ReactActivity;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.distribute.Distribute;
import com.reactnative.dralerix.DraleRixModule;
import com.selrovik.keystone.android.upload.broadcastreceiver.PowerConnectionReceiver;
import com.selrovik.mycloud.R;

public class MainActivity extends ReactActivity {

  private PowerConnectionReceiver powerConnectionReceiver;

  private void showAlertDialog(String title, String message, String buttonOk) {
    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    builder.setMessage(message)
        .setTitle(title)
        .setCancelable(true)
        .setPositiveButton(buttonOk, null);
    builder.show();
  }

    /**
     * Returns the name of the main component.
     */
    @Override
    protected String getMainComponentName() {
        return "solreno";
    }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so it is in effect when the window and views are
    // created.
    setTheme(R.style.SplashTheme);
    // Passing null means the framework restores no saved view or fragment state, and the activity
    // always starts fresh.
    super.onCreate(null);
    DraleRixModule.initializeCast(this);
    String secret = StorageUtils2.getAppCenterSecret(this);
    // App Center starts only when a stored secret exists and distribution is enabled; otherwise no
    // distribution service is started.
    if (            secret != null             && StorageUtils2.isAppCenterDistributeEnabled(this)) {
      Distribute.setUpdateTrack(2);
      AppCenter.start(getApplication(), secret, Distribute.class);
    }
  }

  @Override
    public void onDestroy() {
      super.onDestroy();
    AnalyticsTracker.INSTANCE.closeUploadSession(getApplicationContext());
    Glide.get(this).clearMemory();
    }

    @Override
    public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);

      // make getIntent() return the new intent
      setIntent(intent);

    AutoSettingsPrefs autoSettingsPrefs = AutoSettingsPrefs.INSTANCE;
    // isAutobackupStopped takes precedence over isRootNotFound. Within it, isManualUpload selects
    // the manual title and body, and both dialogs share the same OK label.
    if (intent.hasExtra("isAutobackupStopped")) {
      showAlertDialog(intent.hasExtra("isManualUpload") ? autoSettingsPrefs.getStoppedManualNotificationTitle(this) : autoSettingsPrefs.getStoppedNotificationTitle(this),
          intent.hasExtra("isManualUpload") ? autoSettingsPrefs.getStoppedManualNotificationBody(this) : autoSettingsPrefs.getStoppedNotificationBody(this),
          autoSettingsPrefs.getStoppedNotificationOk(this));
    } else if (intent.hasExtra("isRootNotFound")) {
      showAlertDialog(autoSettingsPrefs.getNotFoundNotificationTitle(this), autoSettingsPrefs.getNotFoundNotificationBody(this),
          autoSettingsPrefs.getStoppedNotificationOk(this));
    }
  }

  @Override
  protected void onPause() {
    // The receiver registered in onResume is removed here, so it listens only while the activity
    // is resumed.
    unregisterReceiver(powerConnectionReceiver);
    try {
      super.onPause();
    } catch (AssertionError e) {
      // AssertionError thrown from super.onPause() is ignored
    }
  }

  @Override
  protected void onResume() {
    // A new receiver is made on each resume, which pairs with the unregister call in onPause.
    powerConnectionReceiver = new PowerConnectionReceiver();
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);

    registerReceiver(powerConnectionReceiver, ifilter);
    String reactAppLocale = ((MainApplication) getApplication()).getLocale();
    String deviceLocale = getResources().getConfiguration().locale.toString();
    // check if device locale has changed
    if (!reactAppLocale.equals(deviceLocale)) {
      ((MainApplication) getApplication()).setLocale(deviceLocale);
      // Example: if the app stored "en_US" and the device now reports "de_DE", the stored locale
      // is updated and the React context is rebuilt in the background with the new value.
      getReactInstanceManager().recreateReactContextInBackground();
    }
    super.onResume();
  }
}
