/*
 * Runs one purchase for a Unity game in its own Android activity. onCreate reads connection
 * settings, a product and a Unity object name from the launching intent's extras, then creates a
 * library instance and starts billing for that product. Each library callback is forwarded to that
 * Unity object with UnitySendMessage, using one method name per event and a string payload:
 * product JSON, an exception message, a response code, or empty. The billing result arrives in
 * onActivityResult, which hands it to the library on a worker thread and then finishes the
 * activity. onDestroy releases the Google service binding. onCreate sets callbackObjectName and
 * lib, and every later callback reads them.
 */
package jp.co.evrevan.framework.unity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;

public class IABProxyActivity extends StartBillingActivity {
    /**
     * Name of the Unity GameObject that receives every message from this activity. It is read from
     * the extras in onCreate and later read from the worker thread started in onActivityResult.
     */
    private String callbackObjectName;
    /**
     * This is a separate instance from the one held by MobaFrameworkForUnity, because only the
     * settings travel in the intent and the library object does not.
     */
    private MobaFrameworkLib lib;

    @Override
    protected void onNewIntent(Intent intent) {
        // This only replaces the stored intent. onCreate reads the extras once, so extras on a
        // later intent are not acted on here.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class setup runs before the extras are read and billing is started.
        super.onCreate(savedInstanceState);
        Log.i("DEBUGLOG", "Get Intent");
        Intent intent = getIntent();
        Log.i("DEBUGLOG", "Load hostname");
        // These keys must match the ones MobaFrameworkForUnity.PaymentProduct puts.
        // Bundle.getString returns null for a key that is absent.
        String hostname = intent.getExtras().getString("hostname");
        Log.i("DEBUGLOG", "Loaded hostname : " + hostname);
        Log.i("DEBUGLOG", "Load accessKey_crypto");
        String accessKey_crypto = intent.getExtras().getString("accessKey_crypto");
        Log.i("DEBUGLOG", "Load accessKey_iv");
        String accessKey_iv = intent.getExtras().getString("accessKey_iv");
        Log.i("DEBUGLOG", "Load sharedKey_crypto");
        String sharedKey_crypto = intent.getExtras().getString("sharedKey_crypto");
        Log.i("DEBUGLOG", "Load sharedKey_iv");
        String sharedKey_iv = intent.getExtras().getString("sharedKey_iv");
        Log.i("DEBUGLOG", "Load service");
        String service = intent.getExtras().getString("service");
        Log.i("DEBUGLOG", "Load accessGroup");
        String accessGroup = intent.getExtras().getString("accessGroup");
        Log.i("DEBUGLOG", "Load signature");
        String signature = intent.getExtras().getString("signature");
        Log.i("DEBUGLOG", "Load callbackObjectName");
        this.callbackObjectName = intent.getExtras().getString("callbackObjectName");
        Log.i("DEBUGLOG", "Load product");
        // The product travels as a Parcelable under the "product" key.
        FWProductInfo info = intent.getExtras().getParcelable("product");
        try {
            // The instance is built with this activity as its context, from the same nine settings
            // the Unity-side instance was built with.
            this.lib = MobaFrameworkLib.createInstance(this, hostname, accessKey_crypto, accessKey_iv, sharedKey_crypto, sharedKey_iv, service, accessGroup, signature);
            // This activity is passed to the library, and the purchase result comes back through
            // onActivityResult.
            this.lib.startBillingByProduct(this, info, new ICallbackStartBilling() {

                @Override
                public void onSuccess(FWProductInfo newProduct) {
                    // The activity is left open on success because the purchase result is still to
                    // come through onActivityResult.
                    UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onStartBillingSuccess", MobaFrameworkForUnity.FWProductInfoToJSON(newProduct));
                }

                @Override
                public void onItemAlreadyOwnerd(FWProductInfo product) {
                    // This path and the exception path finish the activity at once instead of
                    // waiting for onActivityResult.
                    UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onStartBillingItemAlreadyOwnerd", MobaFrameworkForUnity.FWProductInfoToJSON(product));
                    IABProxyActivity.this.finish();
                }

                @Override
                public void onException(FWProductInfo product, MobaFrameworkException e) {
                    // The payload is only the exception message, so the product is not reported to
                    // Unity on this path.
                    UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onStartBillingException", e.getMessage());
                    IABProxyActivity.this.finish();
                }
            });
        } catch (MobaFrameworkException e) {
            e.printStackTrace();
            // If creation fails, lib stays null, and Unity is told that billing could not start.
            UnityPlayer.UnitySendMessage(this.callbackObjectName, "onStartBillingException", e.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The billing result is processed on a worker thread so that the server requests made by
        // the library do not block the UI thread. The activity finishes when that thread is done.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The request code, result code and data are passed through unchanged. The
                    // library reports the purchase outcome through the first callback set and
                    // consumption through the second.
                    IABProxyActivity.this.lib.onActivityResultByBilling(requestCode, resultCode, data, new ICallbackPaymentProduct() {

                        @Override
                        public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData purcharseData, MobaFrameworkData returnData, FWHttpResponse httpResponse) {
                            // The messages in this callback set carry an empty payload, so Unity
                            // learns which step was reached but gets no purchase data.
                            UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onPaymentTransactionPurchasedRequestFailed", "");
                        }

                        @Override
                        public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData purcharseData) {
                            UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onPaymentTransactionPurchasedPrepareRequest", "");
                            // This returns true after sending the notice, whatever the purchase
                            // data holds, so Unity is told of the step but has no say in it. The
                            // post-request hook below behaves the same way.
                            return true;
                        }

                        @Override
                        public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData purcharseData, MobaFrameworkData returnData, FWHttpResponse httpResponse) {
                            UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onPaymentTransactionPurchasedPostRequest", "");
                            return true;
                        }

                        @Override
                        public void onPaymentTransactionPurchasedFinished(FWPurchaseData purchaseData, MobaFrameworkData returnData) {
                            UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onPaymentTransactionPurchasedFinished", "");
                        }

                        @Override
                        public void onPaymentTransactionCancel() {
                            UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onPaymentTransactionCancel", "");
                        }
                    }, new ICallbackConsumePurchase() {

                        @Override
                        public void onConsumeSuccess() {
                            UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onConsumeSuccess", "");
                        }

                        @Override
                        public void onConsumeFailed(int response) {
                            // The response code is sent as decimal text, so a code of 7 arrives in
                            // Unity as "7".
                            UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onConsumeFailed", String.valueOf(response));
                        }

                        @Override
                        public void onConsumeException(MobaFrameworkException e) {
                            UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onConsumeException", e.getMessage());
                        }
                    });
                } catch (MobaFrameworkException e) {
                    e.printStackTrace();
                    // A thrown library failure reuses the method name of a failed purchase
                    // request, but here the payload is the exception message instead of an empty
                    // string.
                    UnityPlayer.UnitySendMessage(IABProxyActivity.this.callbackObjectName, "onPaymentTransactionPurchasedRequestFailed", e.getMessage());
                }
                // Finishing only now keeps onDestroy from unbinding the Google service while the
                // result is still being sent and consumed.
                IABProxyActivity.this.finish();
            }
        });
        t.start();
    }

    @Override
    protected void onDestroy() {
        DLog.debug("IABProxyActivity destroy");
        // lib stays null when createInstance failed in onCreate
        if (this.lib != null) {
            this.lib.unbindGoogleService(null);
        }
        // The superclass onDestroy runs last, after the library has released its binding.
        super.onDestroy();
    }
}
