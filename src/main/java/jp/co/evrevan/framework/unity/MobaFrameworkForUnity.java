/*
 * Bridge called from Unity into the Java billing and connection library. CreateInstance builds an
 * object that keeps a MobaFrameworkLib and the nine connection settings. Most methods forward to
 * the library and either return a string or boolean at once, or report later results to a named
 * Unity GameObject through UnitySendMessage. RequestProductInfo caches the product map that the
 * library returns, and GetProductInfo looks products up in that cache. Purchases do not run here:
 * PaymentProduct copies the stored settings into an intent and starts IABProxyActivity, which
 * builds its own library instance. The restore methods each start a new background thread and
 * report per-purchase progress, consumption and errors by message.
 */
package jp.co.evrevan.framework.unity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Map;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both constructors are private, so CreateInstance is the only way for outside code to get an
 * instance.
 */
public class MobaFrameworkForUnity {
    /**
     * These settings are kept only so that PaymentProduct can hand them to IABProxyActivity.
     */
    private String _accessGroup;
    private String _accessKey_crypto;
    private String _accessKey_iv;
    private String _hostname;
    /**
     * The constructor sets this field. If createInstance throws, the constructor throws too and no
     * instance exists.
     */
    private MobaFrameworkLib lib;
    /**
     * This stays null until the first onProductRequestInfo callback. Each later one replaces the
     * whole map, writing from whatever thread the library calls back on.
     */
    private Map<String, FWProductInfo> productInfos = null;
    private String _service;
    private String _signature;
    private String _sharedKey_crypto;
    private String _sharedKey_iv;

    private MobaFrameworkForUnity() {
    }

    /**
     * The settings are stored before the library is created, and a MobaFrameworkException from
     * createInstance propagates to CreateInstance.
     */
    private MobaFrameworkForUnity(Context activity, String Hostname, String accessKey_crypto, String accessKey_iv, String sharedKey_crypto, String sharedKey_iv, String service, String accessGroup, String Signature) throws MobaFrameworkException {
        Log.i("MFWU", "Call Constract");
        this._hostname = Hostname;
        this._accessKey_crypto = accessKey_crypto;
        this._accessKey_iv = accessKey_iv;
        this._sharedKey_crypto = sharedKey_crypto;
        this._sharedKey_iv = sharedKey_iv;
        this._service = service;
        this._accessGroup = accessGroup;
        this._signature = Signature;
        this.lib = MobaFrameworkLib.createInstance(activity, Hostname, accessKey_crypto, accessKey_iv, sharedKey_crypto, sharedKey_iv, service, accessGroup, Signature);
    }

    /**
     * Returns null when library creation throws, and the exception is dropped. A Unity caller must
     * check for null before calling any instance method.
     */
    public static MobaFrameworkForUnity CreateInstance(Context activity, String Hostname, String accessKey_crypto, String accessKey_iv, String sharedKey_crypto, String sharedKey_iv, String service, String accessGroup, String Signature) {
        Log.i("MFWU", "Call CreateInstance");
        MobaFrameworkForUnity ret = null;
        try {
            ret = new MobaFrameworkForUnity(activity, Hostname, accessKey_crypto, accessKey_iv, sharedKey_crypto, sharedKey_iv, service, accessGroup, Signature);
        } catch (MobaFrameworkException e) {
        }
        return ret;
    }

    public String GetUUID() {
        return this.lib.getUUID();
    }

    public String ResetUUID() {
        return this.lib.resetUUID();
    }

    /**
     * Returns false both when the library reports false and when it throws, so the caller cannot
     * tell those two cases apart.
     */
    public boolean SetupBaseHostpath() {
        boolean ret = false;
        try {
            ret = this.lib.setupBaseHostPath();
        } catch (MobaFrameworkException e) {
        }
        return ret;
    }

    public String GetBaseHostpath() {
        return this.lib.getBaseHostPath();
    }

    public void AddFrameworkSite(String siteName) {
        this.lib.addFrameworkSite(siteName);
    }

    /**
     * The access-header map is wrapped in a JSON object and returned as text, so a map with one
     * entry name to value becomes {"name":"value"}.
     */
    public String MakeHeaders() {
        JSONObject jso = new JSONObject(this.lib.getFrameworkConnection().makeAccessHeaders());
        return jso.toString();
    }

    /**
     * pullItemListFromServer runs on the calling thread. This method returns true once
     * requestProductInfo has accepted the list, and false if either step throws. The product
     * results arrive later as messages.
     */
    public boolean RequestProductInfo(String itemType, final String callbackObjectName) {
        try {
            Map<String, FWProductInfo> itemList = this.lib.pullItemListFromServer(itemType);
            this.lib.requestProductInfo(itemList, new ICallbackRequestProductInfo() {

                @Override
                public void onProductRequestNotId(ArrayList<FWProductInfo> list) {
                    // Unity receives only a JSON array of product id strings, never the full
                    // product objects.
                    JSONArray jsoa = new JSONArray();
                    for (FWProductInfo i : list) {
                        jsoa.put(i.productId);
                    }
                    UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestNotId", jsoa.toString());
                }

                @Override
                public void onProductRequestInvalid(ArrayList<FWProductInfo> list) {
                    JSONArray jsoa = new JSONArray();
                    for (FWProductInfo i : list) {
                        jsoa.put(i.productId);
                    }
                    UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestInvalid", jsoa.toString());
                }

                @Override
                public void onProductRequestInfo(Map<String, FWProductInfo> list) {
                    // The full map is cached here so that GetProductInfo can later return complete
                    // FWProductInfo objects for the ids that Unity received.
                    MobaFrameworkForUnity.this.productInfos = list;
                    JSONArray jsoa = new JSONArray();
                    for (FWProductInfo i : list.values()) {
                        jsoa.put(i.productId);
                    }
                    UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestInfo", jsoa.toString());
                }

                @Override
                public void onProductRequestException(MobaFrameworkException e) {
                    UnityPlayer.UnitySendMessage(callbackObjectName, "onProductRequestException", e.getMessage());
                }
            });
            return true;
        } catch (MobaFrameworkException e) {
            return false;
        }
    }

    /**
     * Matches on the end of the stored id, so "gem" finds a stored "pack.gem". The first match in
     * the map's iteration order wins. Returns null when nothing is cached yet or no id matches.
     */
    public FWProductInfo GetProductInfo(String ProductID) {
        if (this.productInfos != null) {
            for (FWProductInfo i : this.productInfos.values()) {
                if (i.productId.endsWith(ProductID)) {
                    return i;
                }
            }
        }
        return null;
    }

    public void UnbindGoogleService() {
        this.lib.unbindGoogleService(null);
    }

    /**
     * Starts IABProxyActivity from Unity's current activity and returns true without waiting. The
     * purchase outcome reaches callbackObjectName through that activity's messages. The extra keys
     * must match those read in IABProxyActivity.onCreate.
     */
    public boolean PaymentProduct(FWProductInfo product, String callbackObjectName) {
        Intent i = new Intent(UnityPlayer.currentActivity, IABProxyActivity.class);
        i.putExtra("hostname", this._hostname);
        i.putExtra("accessKey_crypto", this._accessKey_crypto);
        i.putExtra("accessKey_iv", this._accessKey_iv);
        i.putExtra("sharedKey_crypto", this._sharedKey_crypto);
        i.putExtra("sharedKey_iv", this._sharedKey_iv);
        i.putExtra("service", this._service);
        i.putExtra("accessGroup", this._accessGroup);
        i.putExtra("signature", this._signature);
        i.putExtra("product", product);
        i.putExtra("callbackObjectName", callbackObjectName);
        Log.i("ForUnity", "start by currentActivity2");
        UnityPlayer.currentActivity.startActivity(i);
        return true;
    }

    /**
     * The restore count is fetched on a new thread so the caller returns at once, and the total
     * arrives later as decimal text in onRestoreNum.
     */
    public void RestoreItemNum(final String callbackObjectName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    MobaFrameworkForUnity.this.lib.restoreItemNum(new ICallbackRestorePaymentNum() {

                        @Override
                        public void onRestoreNum(int total) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreNum", String.valueOf(total));
                        }

                        @Override
                        public void onException(MobaFrameworkException e) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePaymentNumException", e.getMessage());
                        }
                    });
                } catch (FWBillingServiceException e) {
                    // A FWBillingServiceException is reported under the same method name as the
                    // callback's own exception path, so Unity handles both alike.
                    UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePaymentNumException", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Exceptions thrown by restorePayments are only printed to the stack trace. Unity hears of
     * errors only through the onException callback. The "FUNCTION END" log runs as soon as the
     * thread starts, usually before any restore work.
     */
    public void RestorePayments(final String callbackObjectName) {
        Log.i("RESTORE_DEBUGING", "FUNCTION START");
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.i("RESTORE_DEBUGING", "[ASYNC TASK]DO_IN_BACKGROUND");
                try {
                    MobaFrameworkForUnity.this.lib.restorePayments(new ICallbackRestore() {

                        @Override
                        public boolean onRestorePrepareRequest(FWPurchaseData purchaseData) {
                            // The prepare step sends the purchase as JSON, while the post step
                            // below sends an empty payload. RestoreProduct sends the JSON at both
                            // steps.
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePrepareRequest", purchaseData.getJsonText());
                            return true;
                        }

                        @Override
                        public boolean onRestorePostRequest(FWPurchaseData purchaseData, MobaFrameworkData returnData, FWHttpResponse httpResponse) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePostRequest", "");
                            return true;
                        }

                        @Override
                        public void onRestoreFinished() {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFinished", "");
                        }

                        @Override
                        public boolean onRestoreFailed(FWPurchaseData purcharseData, MobaFrameworkData returnData, FWHttpResponse httpResponse) {
                            // Unity gets the failed purchase as JSON, and true is returned
                            // whatever the result.
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFailed", purcharseData.getJsonText());
                            return true;
                        }

                        @Override
                        public void onException(MobaFrameworkException e) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreException", e.getMessage());
                        }
                    }, new ICallbackConsumePurchase() {

                        @Override
                        public void onConsumeSuccess() {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeSuccess", "");
                        }

                        @Override
                        public void onConsumeFailed(int response) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeFailed", String.valueOf(response));
                        }

                        @Override
                        public void onConsumeException(MobaFrameworkException e) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeException", e.getMessage());
                        }
                    });
                } catch (FWBillingServiceException e) {
                    e.printStackTrace();
                } catch (MobaFrameworkException e2) {
                    e2.printStackTrace();
                }
            }
        }).start();
        Log.i("RESTORE_DEBUGING", "FUNCTION END");
    }

    /**
     * Restores a single product, using the same callbacks as RestorePayments. A
     * MobaFrameworkException from restoreProduct ends the thread without any message to Unity.
     */
    public void RestoreProduct(final FWProductInfo product, final String callbackObjectName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    MobaFrameworkForUnity.this.lib.restoreProduct(product, new ICallbackRestore() {

                        @Override
                        public boolean onRestorePrepareRequest(FWPurchaseData purchaseData) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePrepareRequest", purchaseData.getJsonText());
                            return true;
                        }

                        @Override
                        public boolean onRestorePostRequest(FWPurchaseData purchaseData, MobaFrameworkData returnData, FWHttpResponse httpResponse) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestorePostRequest", purchaseData.getJsonText());
                            // Returning true lets the restore go on to consume or finish the
                            // purchase, as RestorePayments does at the same step.
                            return true;
                        }

                        @Override
                        public void onRestoreFinished() {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFinished", "");
                        }

                        @Override
                        public boolean onRestoreFailed(FWPurchaseData purcharseData, MobaFrameworkData returnData, FWHttpResponse httpResponse) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreFailed", purcharseData.getJsonText());
                            return true;
                        }

                        @Override
                        public void onException(MobaFrameworkException e) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onRestoreException", e.getMessage());
                        }
                    }, new ICallbackConsumePurchase() {

                        @Override
                        public void onConsumeSuccess() {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeSuccess", "");
                        }

                        @Override
                        public void onConsumeFailed(int response) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeFailed", String.valueOf(response));
                        }

                        @Override
                        public void onConsumeException(MobaFrameworkException e) {
                            UnityPlayer.UnitySendMessage(callbackObjectName, "onConsumeException", e.getMessage());
                        }
                    });
                } catch (MobaFrameworkException e) {
                }
            }
        }).start();
    }

    /**
     * IABProxyActivity also uses this static method. It returns a JSON object with product_id,
     * price, description and title, or null if a put throws JSONException. A field whose value is
     * null is left out, because org.json's put removes the key for a null value.
     */
    public static String FWProductInfoToJSON(FWProductInfo newProduct) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("product_id", newProduct.productId);
            jso.put("price", newProduct.price);
            jso.put("description", newProduct.description);
            jso.put("title", newProduct.title);
            return jso.toString();
        } catch (JSONException jse) {
            jse.printStackTrace();
            return null;
        }
    }

    /**
     * Only the exact, case-sensitive string "true" turns forced debug logging on. Any other value,
     * such as "TRUE" or "1", turns it off.
     */
    public void SetDebugLog(String DebugFlg) {
        if (DebugFlg.equals("true")) {
            DLog.setForceDebugLog(true);
        } else {
            DLog.setForceDebugLog(false);
        }
    }
}
