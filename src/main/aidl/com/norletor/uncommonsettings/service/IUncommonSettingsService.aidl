package com.norletor.uncommonsettings.service;

import android.os.Bundle;

interface IUncommonSettingsService {
  void close();
  int getApiVersion();
  int getPortCount(String portType);
  int getValue(String name);
  void setValue(String name, int value);
  int getPerPortValue(int portNumber, String name);
  void setPerPortValue(int portNumber, String name, int value);
  String dump();
  void resetEverything();
  void resetPort(int portnumber);
  void resetSetting(String name);
  Bundle invokeUncommonFunction(String name, in Bundle args);
}
