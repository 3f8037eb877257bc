/*
 * Timeout task that k's constructor posts through the checker's f with a 10000 ms delay; when it
 * runs it logs and passes k's callback to two checker calls.
 */
package com.unity3d.plugin.downloader.c;

import android.util.Log;

/**
 * Timer
 */
final class l implements Runnable {
  final k b;
  final j a;

  /**
   * Constructor
   * 
   * @param owner
   * @param checker
   */
  l(k owner, j checker) {
    b = owner;
    a = checker;
  }

  /**
   * see Runnable#run()
   */
  @Override
  public final void run() {
    Log.i("LicenseChecker", "Check timed out.");
    b.a.b(b.b);
    j.access$2500(b.a, b.b);
  }
}
