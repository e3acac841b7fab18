/*
 * Contract for functions that the settings service keeps in a map by name() and calls with a
 * Bundle of arguments to get a Bundle result.
 */
package com.norletor.uncommonsettings.service;

import android.os.Bundle;

interface IUncommonFunction {
  String name();
  Bundle invoke(Bundle args);
}
