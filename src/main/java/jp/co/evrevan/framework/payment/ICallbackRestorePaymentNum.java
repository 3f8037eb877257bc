/*
 * Receives one count as an int, or an exception.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkException;

public interface ICallbackRestorePaymentNum {
	public void onRestoreNum(int rest_num);
	public void onException(MobaFrameworkException e);
}
