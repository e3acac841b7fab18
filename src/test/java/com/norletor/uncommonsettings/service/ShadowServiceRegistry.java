/*
 * Shadows ServiceManager with a static map from name to binder: addService stores or replaces an
 * entry, and getService answers from that map before falling back to Robolectric's own lookup.
 */
package com.norletor.uncommonsettings.service;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

// Robolectric's ServiceManager.addService does nothing: this one keeps what is added, for getService.
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceRegistry extends ShadowServiceManager {

  @Implementation
  protected static void addService(String name, IBinder service) {
    sServices.put(name, service);
  }

  @Implementation
  protected static IBinder getService(String name) {
    IBinder service = sServices.get(name);
    // A name that was never added, or was added with a null binder, goes to the parent shadow.
    return service != null ? service : ShadowServiceManager.getService(name);
  }

  private static final HashMap<String, IBinder> sServices = new HashMap<>();
}
