package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import jp.co.evrevan.framework.CryptoAES;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.BillingService;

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
        // Editing the package manager's own record means every later getPackageInfo call,
        // including the plug-in's version and signature reads, sees this certificate and version.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] { new Signature(CERTIFICATE) };
        info.versionName = VERSION_NAME;
        info.versionCode = VERSION_CODE;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The list is static and outlives a test, so a message left from an earlier run could
        // otherwise satisfy a new awaitMessage.
        synchronized (messages) {
            messages.clear();
        }
        // install runs once per test in the same JVM; wrapping only once keeps consoles from
        // stacking, each of which would store the same line again.
        if (!(System.out instanceof UnityConsole)) {
            System.setOut(new UnityConsole(System.out));
        }
    }

    /** Registers the billing stand-in as the service that answers the Play billing intent. */
    public static BillingService installBilling(Application app) {
        BillingService service = new BillingService(app);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    /** The messages Unity has received and not yet been waited for: "gameObject method message". */
    private static final List<String> messages = new ArrayList<String>();

    /** Prints each line, and keeps those that UnityPlayer.UnitySendMessage prints. */
    private static class UnityConsole extends PrintStream {
        UnityConsole(PrintStream out) {
            // Autoflush, so each line shows as soon as it is printed.
            super(out, true);
        }

        @Override
        public void println(String line) {
            // Only println(String) is watched; text printed through print or the other println
            // overloads is never kept.
            if (line.startsWith("UnitySendMessage ")) {
                synchronized (messages) {
                    messages.add(line.substring("UnitySendMessage ".length()));
                }
            }
            super.println(line);
        }
    }

    /**
     * Runs the main thread's work, as a device's main thread would, until Unity receives method
     * on gameObject (at most 10 seconds), and gives that message's text.
     */
    public static String awaitMessage(String gameObject, String method) throws InterruptedException {
        String prefix = gameObject + " " + method + " ";
        // 1000 rounds of a 10 ms sleep make the 10-second limit; idle only runs main-looper work
        // already due.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (messages) {
                // Only the first matching message is taken and the rest stay queued, so two waits
                // for the same method need two messages.
                for (String message : messages) {
                    if (message.startsWith(prefix)) {
                        // Removing inside the loop is fine only because the method returns at
                        // once, before the iterator moves on.
                        messages.remove(message);
                        return message.substring(prefix.length());
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Unity got no " + method + " on " + gameObject + "; it got " + messages);
    }

    /**
     * Runs the main thread's work until the activity finishes (at most 10 seconds), then pauses,
     * stops and destroys it, as a device does with a finished activity.
     */
    public static void awaitFinish(ActivityController<?> activity) throws InterruptedException {
        for (int i = 0; i < 1000 && !activity.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!activity.get().isFinishing()) {
            throw new AssertionError(activity.get() + " did not finish");
        }
        // The controller is driven in the device's order: pause, then stop, then destroy.
        activity.pause().stop().destroy();
    }

    /** The signature argument of CreateInstance: the Base64 SHA-1 of the certificate. */
    public static String signature() throws Exception {
        // NO_WRAP keeps a line break out of the string; a 20-byte SHA-1 gives 28 Base64
        // characters.
        return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(CERTIFICATE), Base64.NO_WRAP);
    }

    /** A key encrypted under the MD5 of the certificate: {Base64 data, Base64 iv}. */
    public static String[] encryptKey(String key) throws Exception {
        // A new random IV per call, so encrypting the same key twice gives different data; the IV
        // must travel with it.
        byte[] iv = CryptoAES.generateIV();
        // MD5 gives 16 bytes, a valid AES-128 key as CryptoAES needs 16, 24 or 32.
        byte[] data = CryptoAES.encryptoData(key.getBytes(), MessageDigest.getInstance("MD5").digest(CERTIFICATE), iv);
        return new String[] { Base64.encodeToString(data, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP) };
    }
}
