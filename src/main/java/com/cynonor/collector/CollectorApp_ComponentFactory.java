package com.cynonor.collector;

import android.app.Application;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

/**
 * Java, because kotlinc compiles CollectorApp before dagger-compiler writes
 * DaggerCollectorApp_HiltComponents_SingletonC; kotlinc only reads this signature.
 */
final class CollectorApp_ComponentFactory {
  private CollectorApp_ComponentFactory() {
  }

  static Object create(Application app) {
    return DaggerCollectorApp_HiltComponents_SingletonC.builder()
        .applicationContextModule(new ApplicationContextModule(app))
        .build();
  }
}
