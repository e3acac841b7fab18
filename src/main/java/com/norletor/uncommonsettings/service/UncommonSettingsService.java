/*
 * Application that builds the settings implementation on creation and opens it. Only when open
 * returns 0 does it publish the implementation to ServiceManager and register a receiver for the
 * SET, RESET, DUMP and INVOKE broadcasts. Senders must hold WRITE_SECURE_SETTINGS. Each action
 * maps to one call on the implementation and logs the outcome, and onTerminate closes the
 * implementation and unregisters the receiver.
 */
package com.norletor.uncommonsettings.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Locale;

public class UncommonSettingsService extends Application {

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i("UncommonSettings", String.format(Locale.ROOT, "onReceive: broadcast action: %s", intent.getAction()));
      if ("com.norletor.uncommonsettings.SET".equals(intent.getAction())) {
        handleSetAction(intent);
      } else if ("com.norletor.uncommonsettings.RESET".equals(intent.getAction())) {
        handleResetAction(intent);
      } else if ("com.norletor.uncommonsettings.DUMP".equals(intent.getAction())) {
        handleDumpAction(intent);
      } else if ("com.norletor.uncommonsettings.INVOKE".equals(intent.getAction())) {
        handleInvokeAction(intent);
      }
    }
  };

  private void handleSetAction(Intent intent) {
    String name = intent.getStringExtra("com.norletor.uncommonsettings.NAME");
    // The default is evaluated first, so getValue always runs. When VALUE is missing, the current
    // value is written back unchanged.
    int value = intent.getIntExtra("com.norletor.uncommonsettings.VALUE", mImpl.getValue(name));
    Log.i("UncommonSettings", "set: " + name + " = " + Integer.toString(value));
    mImpl.setValue(name, value);
  }

  private void handleResetAction(Intent intent) {
    Log.i("UncommonSettings", "reset uncommon settings to default");
    // Takes no extras and resets every setting, global and per-port.
    mImpl.resetEverything();
  }

  private void handleDumpAction(Intent intent) {
    Log.i("UncommonSettings", "dump: " + mImpl.dump());
  }

  private void handleInvokeAction(Intent intent) {
    // All extras, NAME included, become the function's arguments.
    Bundle args = intent.getExtras();

    String name = intent.getStringExtra("com.norletor.uncommonsettings.NAME");

    Log.i("UncommonSettings", "invoke: " + name);

    Bundle result = mImpl.invokeUncommonFunction(name, args);

    if (result == null) {
      Log.e("UncommonSettings", "invoke " + name + " returned: null");
    } else {
      StringBuilder buf = new StringBuilder();
      buf.append("invoke ").append(name).append(" returned: {");

      // Each entry goes on its own line, so a result {status: X} logs "invoke frontio.status
      // returned: {", then a new line with "   <[>status> => [X]}".
      Iterator<String> keyIterator = result.keySet().iterator();
      while (keyIterator.hasNext()) {
        String key = keyIterator.next();
        buf.append('\n');
        buf.append("   <[>").append(key).append("> => [").append(result.get(key).toString()).append("]");
      }

      buf.append('}');

      Log.i("UncommonSettings", buf.toString());
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    mImpl = new IUncommonSettingsServiceImpl();

    int result = mImpl.open();
    // After a nonzero code the service is neither published nor given a receiver, yet mImpl stays
    // set for onTerminate.
    if (result != 0) {
      Log.e("UncommonSettings", String.format(Locale.ROOT, "onCreate: open failed: %d", result));
      return;
    }

    ServiceManager.addService("com.norletor.uncommonsettings.service", mImpl);

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.norletor.uncommonsettings.SET");
    filter.addAction("com.norletor.uncommonsettings.RESET");
    filter.addAction("com.norletor.uncommonsettings.DUMP");
    filter.addAction("com.norletor.uncommonsettings.INVOKE");
    registerReceiver(mReceiver, filter, "android.permission.WRITE_SECURE_SETTINGS", null);

    // The placeholder remains if the package lookup throws, and the exception is dropped so the
    // startup line is still logged.
    String version = "<<blank>>";
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception e) {
    }
    Log.i("UncommonSettings", String.format(Locale.ROOT, "%s version %s started", getPackageName(), version));
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // Nulling each field after its cleanup makes a repeated onTerminate skip that step.
    if (mImpl != null) {
      mImpl.close();
      mImpl = null;
    }

    if (mReceiver != null) {
      unregisterReceiver(mReceiver);
      mReceiver = null;
    }

    Log.i("UncommonSettings", "com.norletor.uncommonsettings.service terminated");
  }

  /**
   * Created in onCreate and set to null by onTerminate.
   */
  private IUncommonSettingsServiceImpl mImpl;
}
