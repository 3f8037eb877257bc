/*
 * Drives the plug-in from start to end under Robolectric, the way a Unity game would. It prepares
 * the package, a billing service and a local GameServer, then calls ApplicationInfo and
 * MobaFrameworkForUnity in turn and prints each result through show. Each asynchronous call is
 * followed by UnityHost.awaitMessage, which runs the main looper until the matching
 * UnitySendMessage line shows up, so every step starts only after the callback before it has
 * arrived. In the purchase step, the proxy activity has to be built from the started intent before
 * a result can be fed back to it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.co.evrevan.applicationinfo.ApplicationInfo;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.unity.IABProxyActivity;
import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BillingService;
import standin.GameServer;

/**
 * The start: does Unity's part under Robolectric (the Android host here), calling the plug-in as
 * a game would and printing what each call returns. Every message Unity gets shows as a
 * "UnitySendMessage" line. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The result is joined by string concatenation, so a null result prints as "null".
     */
    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        // the device: the installed app, its Play store and the game's server
        Application app = RuntimeEnvironment.getApplication();
        // install signs the package, sets its version and clears the message list, so no
        // awaitMessage below can match a message left over from an earlier run.
        UnityHost.install(app);
        BillingService store = UnityHost.installBilling(app);
        store.addProduct("gem.small", "$0.99", "Small gems", "10 gems");
        // The server gets the same ACCESS_KEY that is encrypted below and passed to
        // CreateInstance.
        GameServer server = new GameServer(0, UnityHost.ACCESS_KEY);
        // Three items go under "gem": this one matches the store's gem.small product, the next
        // names a product the store does not list, and the last has an empty product id.
        server.addItem("gem", "1", "gem.small", "Small gems");
        server.addItem("gem", "2", "gem.retired", "Old gems");
        server.addItem("gem", "3", "", "Daily gift");
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        // what Unity calls
        show("ApplicationInfo.GetBundleVersion", ApplicationInfo.GetBundleVersion(unity));
        show("ApplicationInfo.GetBundleVersionCode", ApplicationInfo.GetBundleVersionCode(unity));
        // encryptKey gives a Base64 data and IV pair, and the pair's two halves go to
        // CreateInstance side by side; a fresh IV makes the strings differ on every run.
        String[] access = UnityHost.encryptKey(UnityHost.ACCESS_KEY);
        String[] shared = UnityHost.encryptKey(UnityHost.SHARED_KEY);
        // signature() is the Base64 SHA-1 of the same certificate that install put on the package.
        MobaFrameworkForUnity fw = MobaFrameworkForUnity.CreateInstance(unity, server.loginHost(), access[0], access[1],
                shared[0], shared[1], UnityHost.SERVICE, UnityHost.ACCESS_GROUP, UnityHost.signature());
        // Only whether an instance came back is printed, not the instance itself.
        show("CreateInstance", fw != null ? "an instance" : null);
        fw.SetDebugLog("false");
        show("SetDebugLog(\"false\")", "debug lines hidden");
        show("GetUUID", fw.GetUUID());
        show("ResetUUID", fw.ResetUUID());
        show("SetupBaseHostpath", fw.SetupBaseHostpath());
        show("GetBaseHostpath", fw.GetBaseHostpath());
        fw.AddFrameworkSite("http://localhost/");
        show("AddFrameworkSite(\"http://localhost/\")", "added");
        show("MakeHeaders", fw.MakeHeaders());

        // Only the call's return value is printed here; the product list arrives later as
        // onProductRequestInfo on "Shop", so GetProductInfo runs only after that message.
        show("RequestProductInfo", fw.RequestProductInfo("gem", "Shop"));
        UnityHost.awaitMessage("Shop", "onProductRequestInfo");
        FWProductInfo product = fw.GetProductInfo("small");
        show("GetProductInfo(\"small\")", MobaFrameworkForUnity.FWProductInfoToJSON(product));

        show("PaymentProduct", fw.PaymentProduct(product, "Shop"));
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and IABProxyActivity is built from it by hand.
        Intent started = shadowOf(unity).getNextStartedActivity();
        ActivityController<IABProxyActivity> proxy = Robolectric.buildActivity(IABProxyActivity.class, started).setup();
        UnityHost.awaitMessage("Shop", "onStartBillingSuccess");
        // the buy screen closes unpaid
        shadowOf(proxy.get()).callOnActivityResult(shadowOf(proxy.get()).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        // The canceled result is reported to Shop as a cancel; awaitFinish then pauses, stops and
        // destroys the proxy once it finishes.
        UnityHost.awaitMessage("Shop", "onPaymentTransactionCancel");
        UnityHost.awaitFinish(proxy);

        fw.RestoreItemNum("Shop");
        // awaitMessage removes each message it matches, so the two onRestoreFinished waits below
        // each need a fresh message.
        UnityHost.awaitMessage("Shop", "onRestoreNum");
        fw.RestorePayments("Shop");
        UnityHost.awaitMessage("Shop", "onRestoreFinished");
        fw.RestoreProduct(product, "Shop");
        UnityHost.awaitMessage("Shop", "onRestoreFinished");
        fw.UnbindGoogleService();
        show("UnbindGoogleService", "unbound");
        // The server is stopped last, after the billing service has been unbound.
        server.stop();
    }
}
