package com.unity3d.plugin.downloader.c;

import android.util.Log;

/**
 * ライセンスチェック結果リスナー.
 */
final class k extends e {
  final j a;
  final o b;
  
  /**
   * Response timer
   */
  Runnable c;
  
  /**
   * Constructor
   * 
   * @param checker
   * @param callback
   */
  public k(j checker, o callback) {
    a = checker;
    b = callback;
    
    // The timer is created before it is posted, so a response that arrives later can always cancel
    // the same instance.
    c = new l(this, checker);
    
    Log.i("LicenseChecker", "Start monitoring timeout.");
    // If no response arrives within 10 seconds (10000 ms) on the handler, the timer runs and ends
    // the check.
    checker.f.postDelayed(c, 10000L);
  }

  /**
   * Clears the response timer
   * 
   * @param watchdog
   */
  static void access$2300(k watchdog) {
    Log.i("LicenseChecker", "Clearing timeout.");
    watchdog.a.f.removeCallbacks(watchdog.c);
  }

  /**
   * see e#a(int, java.lang.String, java.lang.String)
   */
  @Override
  public final void a(int responseCode, String signedData, String signature) {
    // Hands the response to the handler thread, so it is handled on the same thread as the timeout
    // and the two never run concurrently.
    a.f.post(new m(this, responseCode, signedData, signature));
  }
}
