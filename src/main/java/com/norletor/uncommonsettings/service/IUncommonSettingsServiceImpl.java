/*
 * Binder implementation of IUncommonSettingsService that forwards each call to static native
 * methods in the uncommonsettings library. The constructor hands this instance to
 * UncommonSettingsManager and adds the built-in uncommon functions to a map keyed by name, which
 * invokeUncommonFunction later searches. open and close share mOpened under mSync, so openNative
 * runs once per open/close cycle. dump and the reset methods walk UncommonSettingsManager's
 * settings list and pick the per-port or global native call for each setting.
 */
package com.norletor.uncommonsettings.service;

import android.os.Bundle;
import android.util.Log;

import com.norletor.uncommonsettings.UncommonSetting;
import com.norletor.uncommonsettings.UncommonSettingsManager;

import java.util.HashMap;
import java.util.Locale;

class IUncommonSettingsServiceImpl extends IUncommonSettingsService.Stub {

  final static int API_VERSION = 1;

  static {
    // The static initializer loads the native library once, before any native method of this class
    // can run.
    System.loadLibrary("uncommonsettings");
  }

  public IUncommonSettingsServiceImpl() {
    UncommonSettingsManager.setServiceConnection(this);

    registerUncommonFunction(new FrontioStatusFunction());
  }

  /**
   * HashMap.put overwrites, so a later function with the same name replaces the earlier one.
   */
  void registerUncommonFunction(IUncommonFunction func) {
    mFunctions.put(func.name(), func);
    Log.i("UncommonSettings", "Registered function: " + func.name());
  }

  /**
   * Only the first call after construction or close runs openNative. Later calls return the cached
   * code, a nonzero failure code included, without retrying.
   */
  int open() {
    synchronized (mSync) {
      if (mOpened == null) {
        int rv = openNative();
        Log.i("UncommonSettings", String.format(Locale.ROOT, "open: openNative returned: %d", rv));
        mOpened = rv;
        return mOpened;
      } else {
        Log.i("UncommonSettings", String.format(Locale.ROOT, "open: previous call to openNative returned: %d", mOpened));
        return mOpened;
      }
    }
  }

  @Override
  public void close() {
    synchronized (mSync) {
      if (mOpened != null) {
        Log.i("UncommonSettings", "close: calling closeNative");
        closeNative();
        mOpened = null;
      }
    }
    Log.i("UncommonSettings", "close: service closed");
  }

  @Override
  public int getApiVersion() {
    Log.v("UncommonSettings", "getApiVersion: version=" + Integer.toString(API_VERSION));
    return API_VERSION;
  }

  @Override
  public int getPortCount(String portType) {
    return getPortCountNative(portType);
  }

  @Override
  public int getValue(String name) {
    return getValueNative(name);
  }

  @Override
  public void setValue(String name, int value) {
    setValueNative(name, value);
  }

  @Override
  public int getPerPortValue(int portNumber, String name) {
    // The native method takes the name before the port, the reverse of this interface's argument
    // order.
    return getPerPortValueNative(name, portNumber);
  }

  @Override
  public void setPerPortValue(int portNumber, String name, int value) {
    Log.d("UncommonSettings", String.format(Locale.ROOT, "setPerPortValue: %s[%d] = %d", name, portNumber, value));
    setPerPortValueNative(name, portNumber, value);
  }

  /**
   * Builds "{ name: value, ... }", with per-port settings shown as space-separated values for
   * ports 1..count. For example, global a=5 and per-port b with two ports holding 1 and 0 give "{
   * a: 5, b: [1 0] }", and an empty settings list gives "{}".
   */
  @Override
  public String dump() {
    StringBuilder buf = new StringBuilder();
    buf.append("{");
    for (UncommonSetting setting : UncommonSettingsManager.manager().settings()) {
      // A length above 1 means an entry already follows the opening brace, so a comma is needed
      // before the next one.
      if (buf.length() > 1) {
        buf.append(",");
      }
      buf.append(String.format(Locale.ROOT, " %s: ", setting.name()));
      if (setting.isPerPort()) {
        buf.append("[");

        // Every per-port setting uses the HDMI port count, and a count of zero or less yields
        // "[]".
        int portCount = getPortCount("HDMI");
        for (int i = 1; i <= portCount; ++i) {
          if (i > 1) {
            buf.append(" ");
          }
          buf.append(String.format(Locale.ROOT, "%d", getPerPortValueNative(setting.name(), i)));
        }

        buf.append("]");
      } else {
        buf.append(String.format(Locale.ROOT, "%d", getValueNative(setting.name())));
      }
    }
    if (buf.length() > 1) {
      buf.append(" }");
    } else {
      buf.append("}");
    }

    return buf.toString();
  }

  /**
   * Per-port settings are reset with port -1, while resetPort passes the caller's port number. The
   * int codes the native resets return are ignored.
   */
  @Override
  public void resetEverything() {
    for (UncommonSetting setting : UncommonSettingsManager.manager().settings()) {
      if (setting.isPerPort()) {
        resetPerPortValueNative(setting.name(), -1);
      } else {
        resetValueNative(setting.name());
      }
    }
  }

  @Override
  public void resetPort(int portnumber) {
    for (UncommonSetting setting : UncommonSettingsManager.manager().settings()) {
      if (setting.isPerPort()) {
        resetPerPortValueNative(setting.name(), portnumber);
      }
    }
  }

  /**
   * Only the first setting with a matching name is reset, and an unknown name does nothing.
   */
  @Override
  public void resetSetting(String name) {
    for (UncommonSetting s : UncommonSettingsManager.manager().settings()) {
      if (s.name().equals(name)) {
        if (s.isPerPort()) {
          resetPerPortValueNative(name, -1);
        } else {
          resetValueNative(name);
        }
        break;
      }
    }
  }

  /**
   * Returns null both when no function has that name and when invoke throws. The exception is
   * logged, not rethrown.
   */
  @Override
  public Bundle invokeUncommonFunction(String name, Bundle args) {
    IUncommonFunction func = mFunctions.get(name);
    if (func != null) {
      try {
        return func.invoke(args);
      } catch (Exception e) {
        Log.e("UncommonSettings", "Failed to invoke: " + name, e);
      }
    }
    else {
      Log.e("UncommonSettings", "No such uncommon function: " + name);
    }
    return null;
  }

  private static native void closeNative();

  private static native int openNative();

  private static native int getValueNative(String name);

  private static native void setValueNative(String name, int value);

  private static native int getPerPortValueNative(String name, int port);

  private static native void setPerPortValueNative(String name, int port, int value);

  private static native int resetValueNative(String name);

  private static native int resetPerPortValueNative(String name, int port);

  private static native int getPortCountNative(String type);

  /**
   * Lock held by open and close while they read and write mOpened.
   */
  private Object mSync = new Object();

  /**
   * The cached openNative code, or null while closed. It is boxed so that null can mark the closed
   * state.
   */
  private Integer mOpened;

  /**
   * Field initializers run before the constructor body, so this map already exists when the
   * constructor registers functions.
   */
  private HashMap<String, IUncommonFunction> mFunctions = new HashMap<>();
}
