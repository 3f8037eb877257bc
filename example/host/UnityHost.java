package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Base64;

import java.security.MessageDigest;

import jp.co.evrevan.framework.CryptoAES;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, done as a device and the app's developer would do it: the package's signing
 * certificate and version, mounted external storage, and keys encrypted under the certificate.
 */
public class UnityHost {
    public static final String VERSION_NAME = "1.4.2";
    public static final int VERSION_CODE = 42;
    public static final byte[] CERTIFICATE = "example signing certificate".getBytes();
    public static final String ACCESS_KEY = "access-key-16byt";
    public static final String SHARED_KEY = "shared key of the example";
    public static final String SERVICE = "example.service";
    public static final String ACCESS_GROUP = "example.group";

    /** Signs the package, gives it its version and mounts external storage. */
    public static void install(Application app) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature(CERTIFICATE) };
        info.versionName = VERSION_NAME;
        info.versionCode = VERSION_CODE;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The signature argument of CreateInstance: the Base64 SHA-1 of the certificate. */
    public static String signature() throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(CERTIFICATE), Base64.NO_WRAP);
    }

    /** A key encrypted under the MD5 of the certificate: {Base64 data, Base64 iv}. */
    public static String[] encryptKey(String key) throws Exception {
        byte[] iv = CryptoAES.generateIV();
        byte[] data = CryptoAES.encryptoData(key.getBytes(), MessageDigest.getInstance("MD5").digest(CERTIFICATE), iv);
        return new String[] { Base64.encodeToString(data, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP) };
    }
}
