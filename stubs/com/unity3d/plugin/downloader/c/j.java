/*
 * Stand-in for the downloader plug-in's licence checker (served by no registry), with only the
 * members k, l and m use: the handler answers and timeouts run on, the checks still open, and
 * the key an answer's signature is checked with.
 */
package com.unity3d.plugin.downloader.c;

import android.os.Handler;

import java.security.PublicKey;
import java.util.HashSet;
import java.util.Set;

public class j {
  final PublicKey c;
  final Handler f;
  final Set<o> i = new HashSet<o>();

  public j(PublicKey key, Handler handler) {
    c = key;
    f = handler;
  }

  /**
   * No answer came for the check: it fails.
   */
  void b(o check) {
    check.licensed = Boolean.FALSE;
  }

  /**
   * The check has ended.
   */
  static void access$2500(j checker, o check) {
    checker.i.remove(check);
  }
}
