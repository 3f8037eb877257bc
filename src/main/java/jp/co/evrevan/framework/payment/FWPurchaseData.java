/*
 * Wraps purchase data given as JSON text, parsed once in the constructor and read through
 * accessors. Accessors use optString and optInt, so a missing key gives an empty string or 0
 * instead of an error. Text that does not parse leaves an empty object, so every accessor returns
 * its default while getPurchaseJsonText still returns the text as passed.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.DLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FWPurchaseData {
	private JSONObject purchaseDataJson;
	private String purchaseDataTextOrignal;

	public FWPurchaseData(String jsonText) {
		// Set before parsing so a parse failure still leaves an object to read from.
		purchaseDataJson = new JSONObject();
		purchaseDataTextOrignal = jsonText;

		try {
			purchaseDataJson = new JSONObject(jsonText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String orderId() {
		return purchaseDataJson.optString("orderId");
	}

	public String packageName() {
		return purchaseDataJson.optString("packageName");
	}

	public String productId() {
		return purchaseDataJson.optString("productId");
	}

	public String purchaseTime() {
		return purchaseDataJson.optString("purchaseTime");
	}

	public int purchaseState() {
		// optInt also converts a numeric string, and returns 0 when the key is absent or not
		// numeric.
		return purchaseDataJson.optInt("purchaseState");
	}

	public String developerPayload() {
		return purchaseDataJson.optString("developerPayload");
	}

	public String purchaseToken() {
		return purchaseDataJson.optString("purchaseToken");
	}

	/**
	 * Re-serialised from the parsed object, so its formatting can differ from the input;
	 * getPurchaseJsonText gives the exact input.
	 */
	public String getJsonText() {
		return purchaseDataJson.toString();
	}

	public String getPurchaseJsonText() {
		return purchaseDataTextOrignal;
	}

	public void debugInfo() {
		DLog.debug("purchase infomation: ");
    	DLog.debug("  orderId: " + orderId());
    	DLog.debug("  packageName: " + packageName());
    	DLog.debug("  productId: " + productId());
    	DLog.debug("  purchaseTime: " + purchaseTime());
    	DLog.debug("  purchaseStage: " + purchaseState());
    	DLog.debug("  developerPayload: " + developerPayload());
    	DLog.debug("  purchasetoken: " + purchaseToken());
    }
}
