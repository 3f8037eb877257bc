/*
 * Stand-in for the Play billing service: it answers from the catalogue it is given and owns
 * nothing, so it answers unpaid. Only a test's own call to purchase(...) makes a purchase, as the
 * buy screen would when a user pays.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** purchase token -> {purchase data, signature, product id} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public BillingService(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String productId, String price, String title, String description) {
        JSONObject details = new JSONObject();
        try {
            details.put("productId", productId).put("type", "inapp").put("price", price)
                    .put("title", title).put("description", description);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        catalogue.put(productId, details);
    }

    /**
     * The user pays for productId on the buy screen: the product is owned from now on, and the
     * returned intent is what the buy screen hands back to the activity that started it.
     */
    public synchronized Intent purchase(String productId) {
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        try {
            data.put("orderId", "order." + token).put("packageName", context.getPackageName())
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", "").put("purchaseToken", token);
            // The signature is a base64 SHA-1 digest of the purchase data, whereas the Play
            // service signs it with RSA under the app's key, so this one verifies against no
            // public key.
            String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(data.toString().getBytes()), Base64.NO_WRAP);
            owned.put(token, new String[] { data.toString(), signature, productId });
            return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", data.toString()).putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(productId)) {
                details.add(catalogue.get(productId).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (ownedToken(sku) != null) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return answer;
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            items.add(purchase[2]);
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /** The token of an owned purchase of productId, or null. */
    public synchronized String ownedToken(String productId) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (e.getValue()[2].equals(productId)) {
                return e.getKey();
            }
        }
        return null;
    }
}
