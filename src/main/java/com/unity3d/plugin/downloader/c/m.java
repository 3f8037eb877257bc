/*
 * Carries one response (code, signed data, signature) from k.a onto the checker's f so it runs
 * there; it then clears k's timeout, forwards the response to the callback and calls a static
 * checker helper.
 */
package com.unity3d.plugin.downloader.c;

import android.util.Log;

/**
 * Callback
 */
final class m implements Runnable {
  final k d;
  final int a;
  final String b;
  final String c;

  /**
   * Constructor
   * 
   * @param owner
   * @param responseCode
   * @param signedData
   * @param signature
   */
  m(k owner, int responseCode,
      String signedData, String signature) {
    d = owner;
    a = responseCode;
    b = signedData;
    c = signature;
  }

  /**
   * see Runnable#run()
   */
  @Override
  public final void run() {
    Log.i("LicenseChecker", "Received response.");
    // A response that arrives after the callback has left i is dropped, so neither the timeout is
    // cleared nor the callback called.
    if (d.a.i.contains(d.b)) {
      k.access$2300(d);
      d.b.a(d.a.c, a, b, c);
      j.access$2500(d.a, d.b);
    }
  }
}
