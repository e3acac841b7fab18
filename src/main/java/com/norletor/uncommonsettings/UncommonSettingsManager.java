/*
 * Exposes one eagerly created manager and a static slot for the service; settings() builds a fresh
 * list from the hardware description on every call, so it reflects whatever root Hardware holds at
 * that moment.
 */
package com.norletor.uncommonsettings;

import com.norletor.stjson.Hardware;
import com.norletor.uncommonsettings.service.IUncommonSettingsService;

import java.util.ArrayList;
import java.util.List;

public class UncommonSettingsManager {

  /**
   * Replaces any earlier service, and nothing here clears it.
   */
  public static void setServiceConnection(IUncommonSettingsService service) {
    sService = service;
  }

  public static UncommonSettingsManager manager() {
    return sManager;
  }

  // The panel's settings, in the order of the hardware description's "uncommonsettings" array.
  public List<UncommonSetting> settings() {
    ArrayList<UncommonSetting> rv = new ArrayList<>();
    for (Hardware.JsonObject setting : Hardware.arrayValue("uncommonsettings").objects()) {
      rv.add(new UncommonSetting(setting.select("name").asString(), setting.select("perPort").asBool()));
    }
    return rv;
  }

  /**
   * Created when the class loads, so manager() never returns null.
   */
  private static final UncommonSettingsManager sManager = new UncommonSettingsManager();

  // The service that in-process clients use; the app hands it in when it starts.
  private static IUncommonSettingsService sService;
}
