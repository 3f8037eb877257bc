/*
 * Hooks around a restore request for one purchase, namely before, after and on failure, each
 * returning a boolean for the caller to act on, plus finish and exception callbacks.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkData;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.net.FWHttpResponse;

public interface ICallbackRestore {
	public boolean onRestorePrepareRequest(FWPurchaseData purchasedata);
	public boolean onRestorePostRequest(FWPurchaseData purchaseData, MobaFrameworkData requestData, FWHttpResponse res);
	public boolean onRestoreFailed(FWPurchaseData purchaseData, MobaFrameworkData requestData, FWHttpResponse res);
	public void onRestoreFinished();
	public void onException(MobaFrameworkException e);
}
