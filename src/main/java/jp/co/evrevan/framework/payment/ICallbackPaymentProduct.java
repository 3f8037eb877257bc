/*
 * Hooks around a purchase: before and after the request that reports it, on request failure with
 * its FWHttpResponse, on finish, and on cancel. The two boolean methods return a value for the
 * calling code to act on.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.net.FWHttpResponse;

public interface ICallbackPaymentProduct {
	public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData purchasedata);
	public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData purchaseData, MobaFrameworkData requestData, FWHttpResponse res);
	public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData purchaseData, MobaFrameworkData requestData, FWHttpResponse res);
	public void onPaymentTransactionPurchasedFinished(FWPurchaseData purchaseData, MobaFrameworkData requestData);
	public void onPaymentTransactionCancel();
}
