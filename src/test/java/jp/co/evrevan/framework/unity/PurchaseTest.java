/*
 * Drives purchases through the Unity framework: PaymentProduct starts an IABProxyActivity from
 * Unity's current activity, the test builds that activity, hands it the buy screen's result and
 * waits for it to finish, then checks the Unity messages, the payments the server received and
 * what the store still owns. Cases cover paid, cancelled and refused purchases, a non-consumable,
 * a result without data, an owned product and the proxy's paused flag.
 */
package jp.co.evrevan.framework.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import host.UnityHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PurchaseTest extends BillingTestBase {
    /** Unity's PaymentProduct; the device then starts the IABProxyActivity it asked for. */
    private ActivityController<IABProxyActivity> paymentProduct(String productId) {
        // The proxy is started from UnityPlayer.currentActivity, so a real activity must be set
        // there first or there is no started intent to read.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        assertTrue(fw.PaymentProduct(product(productId), "Shop"));
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(IABProxyActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric starts no activity by itself; building the proxy from the captured intent
        // plays the device's part.
        return Robolectric.buildActivity(IABProxyActivity.class, started).setup();
    }

    /**
     * Buys productId through PaymentProduct; the buy screen it starts closes paid (with a
     * purchase made by this test) or cancelled. Gives what the buy screen handed back.
     */
    private Intent buy(String productId, boolean pays) throws Exception {
        ActivityController<IABProxyActivity> proxy = paymentProduct(productId);
        assertTrue(UnityHost.awaitMessage("Shop", "onStartBillingSuccess").contains("\"product_id\":\"" + productId + "\""));
        // The proxy launches the buy screen through an intent sender with request code 1000, which
        // the result must come back with.
        assertEquals(1000, shadowOf(proxy.get()).getLastIntentSenderRequest().requestCode);

        // Only a paid result carries data, made by the store's purchase so the product is owned
        // just as a paying user would leave it.
        Intent data = pays ? billing.purchase(productId) : null;
        shadowOf(proxy.get()).callOnActivityResult(1000, pays ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        UnityHost.awaitFinish(proxy);
        return data;
    }

    @Test
    public void aPaidPurchaseIsSentToTheServerAsReceivedThenConsumed() throws Exception {
        Intent paid = buy("gem.small", true);

        UnityHost.awaitMessage("Shop", "onConsumeSuccess");
        UnityHost.awaitMessage("Shop", "onPaymentTransactionPurchasedFinished");
        // The server must receive the purchase data and signature exactly as the buy screen
        // returned them.
        assertArrayEquals(new String[] { paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE") },
                server.payments.get(0));
        // Consuming removed the purchase from the store, and the billing service is unbound
        // afterwards.
        assertNull(billing.ownedToken("gem.small"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aNonConsumableIsFinishedWithoutConsumingAndNotRestoredAgain() throws Exception {
        server.setNonconsumable("gem.large");
        buy("gem.large", true);

        UnityHost.awaitMessage("Shop", "onPaymentTransactionPurchasedFinished");
        // The server marks gem.large non-consumable, so the store still owns it, yet
        // RestoreItemNum counts nothing left to restore.
        assertNotNull(billing.ownedToken("gem.large"));
        fw.RestoreItemNum("Shop");
        assertEquals("0", UnityHost.awaitMessage("Shop", "onRestoreNum"));
    }

    @Test
    public void aCancelledBuyScreenIsReported() throws Exception {
        buy("gem.small", false);

        UnityHost.awaitMessage("Shop", "onPaymentTransactionCancel");
        assertTrue(server.payments.isEmpty());
    }

    @Test
    public void aPaymentTheServerRefusesIsReportedAndStaysOwned() throws Exception {
        server.refuseProduct("gem.small");
        buy("gem.small", true);

        UnityHost.awaitMessage("Shop", "onPaymentTransactionPurchasedRequestFailed");
        // The server refused the payment, so the purchase is not consumed and the store keeps it.
        assertNotNull(billing.ownedToken("gem.small"));
    }

    @Test
    public void aPaidResultWithoutDataIsReportedAsFailed() throws Exception {
        ActivityController<IABProxyActivity> proxy = paymentProduct("gem.small");
        UnityHost.awaitMessage("Shop", "onStartBillingSuccess");
        // RESULT_OK with a null intent takes the failure path whose message names the missing
        // data.
        shadowOf(proxy.get()).callOnActivityResult(1000, Activity.RESULT_OK, null);

        assertTrue(UnityHost.awaitMessage("Shop", "onPaymentTransactionPurchasedRequestFailed").contains("data intent null"));
        UnityHost.awaitFinish(proxy);
    }

    @Test
    public void theProxyCountsAsPausedOnlyWhilePaused() throws Exception {
        ActivityController<IABProxyActivity> proxy = paymentProduct("gem.small");
        proxy.pause();
        assertTrue(proxy.get().paused());

        proxy.resume();
        assertFalse(proxy.get().paused());
    }

    @Test
    public void anOwnedProductIsNotBoughtAgain() throws Exception {
        billing.purchase("gem.small");
        ActivityController<IABProxyActivity> proxy = paymentProduct("gem.small");

        assertTrue(UnityHost.awaitMessage("Shop", "onStartBillingItemAlreadyOwnerd").contains("gem.small"));
        assertTrue(proxy.get().isFinishing());
    }
}
