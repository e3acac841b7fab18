/*
 * Uncommon function registered as "frontio.status" that ignores its arguments and returns a Bundle
 * whose "status" string is the name() of Hardware.statusValue for that key.
 */
package com.norletor.uncommonsettings.service;

import android.os.Bundle;

import com.norletor.stjson.Hardware;

class FrontioStatusFunction implements IUncommonFunction {
  public static final String NAME = "frontio.status";

  public FrontioStatusFunction() {
  }

  @Override
  public String name() {
    return NAME;
  }

  @Override
  public Bundle invoke(Bundle args) {
    Bundle rv = new Bundle();
    rv.putString("status", Hardware.statusValue(NAME).name());
    return rv;
  }
}
