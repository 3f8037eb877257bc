/*
 * Result of a consume call: success, a failure with its response code, or an exception.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkException;

public interface ICallbackConsumePurchase {
	public void onConsumeSuccess();
	public void onConsumeFailed(int responseCode);
	public void onConsumeException(MobaFrameworkException e);
}
