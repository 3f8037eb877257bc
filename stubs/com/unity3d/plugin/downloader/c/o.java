/*
 * Stand-in for one licence check of the downloader plug-in (served by no registry): it checks an
 * answer's signature and keeps the verdict.
 */
package com.unity3d.plugin.downloader.c;

import android.util.Base64;

import java.security.PublicKey;
import java.security.Signature;

public class o {
  /** null while the check is open, then whether the app is licensed */
  Boolean licensed;

  /**
   * Licensed only for response code 0 (licensed) with signedData signed by the key's owner.
   */
  void a(PublicKey key, int responseCode, String signedData, String signature) {
    licensed = responseCode == 0 && verifies(key, signedData, signature);
  }

  private static boolean verifies(PublicKey key, String signedData, String signature) {
    try {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(signedData.getBytes());
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception e) {
      return false;
    }
  }
}
