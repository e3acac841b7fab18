/*
 * Drives UncommonSettingsService, the test Application, through both its binder and its
 * broadcasts. setUp installs a description with two settings and fetches the binder through
 * ServiceManager. Tests then check results by reading values back, comparing dump text or
 * searching the "UncommonSettings" log.
 */
package com.norletor.uncommonsettings.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.ServiceManager;

import com.norletor.stjson.Hardware;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UncommonSettingsServiceTest {

  private static final String PREFIX = "com.norletor.uncommonsettings.";
  private static final String PERMISSION = "android.permission.WRITE_SECURE_SETTINGS";

  private IUncommonSettingsService mService;

  @Before
  public void setUp() throws Exception {
    // backlight has no perPort key while edid sets it; frontio.status is the text "required".
    Hardware.adoptRoot(Hardware.parseJson("{ \"$id\": \"panel-a\", \"frontio\": { \"status\": \"required\" },"
        + " \"uncommonsettings\": [ { \"name\": \"backlight\" }, { \"name\": \"edid\", \"perPort\": true } ] }"));
    mService = IUncommonSettingsService.Stub.asInterface(ServiceManager.getService(PREFIX + "service"));
    // Clears any values an earlier test set, and the permission grant lets SET broadcasts take
    // effect.
    mService.resetEverything();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
  }

  private void broadcast(String action, String name, Integer value) {
    Intent intent = new Intent(PREFIX + action).putExtra(PREFIX + "NAME", name);
    if (value != null) {
      intent.putExtra(PREFIX + "VALUE", value.intValue());
    }
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    // Idling the main looper runs the receiver before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean logged(String text) {
    return ShadowLog.getLogsForTag("UncommonSettings").stream().anyMatch(item -> item.msg.contains(text));
  }

  @Test
  public void startRegistersTheBinderAndLogsTheVersion() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof UncommonSettingsService);
    assertTrue(logged("com.norletor.uncommonsettings.service version 1.0 started"));
    assertEquals(1, mService.getApiVersion());
  }

  @Test
  public void setBroadcastStoresTheValueAndKeepsItWithoutValue() throws Exception {
    // With WRITE_SECURE_SETTINGS denied, the SET broadcast is ignored and backlight stays 0; a
    // later SET without a VALUE leaves the 5 in place.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSION);
    broadcast("SET", "backlight", 3);
    assertEquals(0, mService.getValue("backlight"));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    broadcast("SET", "backlight", 5);
    broadcast("SET", "backlight", null);
    assertEquals(5, mService.getValue("backlight"));
  }

  @Test
  public void dumpBroadcastLogsTheDescriptionsSettingsInOrder() throws Exception {
    mService.setValue("backlight", 5);
    mService.setPerPortValue(2, "edid", 7);
    broadcast("DUMP", null, null);
    // Settings appear in description order, and edid lists ports 1 to 3, so port 2's 7 sits in the
    // middle.
    assertTrue(logged("dump: { backlight: 5, edid: [0 7 0] }"));
  }

  @Test
  public void resetBroadcastBringsEverySettingBackToDefault() throws Exception {
    mService.setValue("backlight", 5);
    mService.setPerPortValue(1, "edid", 7);
    mService.setPerPortValue(3, "edid", 8);
    broadcast("RESET", null, null);
    assertEquals("{ backlight: 0, edid: [0 0 0] }", mService.dump());
  }

  @Test
  public void invokeBroadcastLogsFrontioStatusOrNoSuchFunction() {
    broadcast("INVOKE", "frontio.status", null);
    // The description's "required" comes back as REQUIRED; an unknown name is logged rather than
    // thrown.
    assertTrue(logged("<[>status> => [REQUIRED]"));
    broadcast("INVOKE", "no.such", null);
    assertTrue(logged("No such uncommon function: no.such"));
  }

  @Test
  public void frontioStatusIsUnavailableWithoutTheKey() throws Exception {
    Hardware.adoptRoot(Hardware.parseJson("{ \"frontio\": {} }"));
    // A frontio object without a status yields UNAVAILABLE in the result's status entry.
    assertEquals("UNAVAILABLE", mService.invokeUncommonFunction("frontio.status", null).getString("status"));
  }

  @Test
  public void binderPerPortValuesStayOnTheirPort() throws Exception {
    // Three HDMI ports and no DP ports are expected.
    assertEquals(3, mService.getPortCount("HDMI"));
    assertEquals(0, mService.getPortCount("DP"));
    mService.setPerPortValue(2, "edid", 7);
    assertEquals(7, mService.getPerPortValue(2, "edid"));
    assertEquals(0, mService.getPerPortValue(1, "edid"));
  }

  @Test
  public void binderResetsResetJustWhatTheyName() throws Exception {
    mService.setValue("backlight", 5);
    mService.setPerPortValue(1, "edid", 7);
    mService.setPerPortValue(2, "edid", 8);
    // resetPort(1) clears only port 1 of the per-port settings, and resetSetting clears all of one
    // named setting while leaving the others alone.
    mService.resetPort(1);
    assertEquals("{ backlight: 5, edid: [0 8 0] }", mService.dump());
    mService.resetSetting("backlight");
    assertEquals("{ backlight: 0, edid: [0 8 0] }", mService.dump());
    mService.resetSetting("edid");
    assertEquals("{ backlight: 0, edid: [0 0 0] }", mService.dump());
  }

  @Test
  public void terminateClosesTheDeviceAndUnregistersTheReceiver() {
    Application app = RuntimeEnvironment.getApplication();
    // onTerminate should close the native side, which is logged, and unregister the receiver, so
    // after the log is cleared a DUMP broadcast produces no onReceive entry.
    app.onTerminate();
    assertTrue(logged("close: calling closeNative"));
    ShadowLog.clear();
    broadcast("DUMP", null, null);
    assertFalse(logged("onReceive"));
  }
}
