/*
 * Stand-in for the licensing server: it refuses every check, answering code 1 (not licensed)
 * with no signature.
 */
package standin;

import com.unity3d.plugin.downloader.c.e;

public class LicensingServer {
  public static final int NOT_LICENSED = 1;

  public void checkLicense(long nonce, String packageName, e listener) {
    listener.a(NOT_LICENSED, NOT_LICENSED + "|" + nonce + "|" + packageName, null);
  }
}
