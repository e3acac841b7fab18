/*
 * An immutable record of one setting's name and whether it holds a separate value for each port.
 */
package com.norletor.uncommonsettings;

public class UncommonSetting {

  public UncommonSetting(String name, boolean perPort) {
    mName = name;
    mPerPort = perPort;
  }

  public String name() {
    return mName;
  }

  public boolean isPerPort() {
    return mPerPort;
  }

  private final String mName;

  private final boolean mPerPort;
}
