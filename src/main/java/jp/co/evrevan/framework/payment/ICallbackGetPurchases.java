/*
 * Receives purchases as lists of strings grouped under string keys, or an exception.
 */
package jp.co.evrevan.framework.payment;

import java.util.ArrayList;
import java.util.Map;

import jp.co.evrevan.framework.MobaFrameworkException;

public interface ICallbackGetPurchases {
	public void onSuccess(Map<String, ArrayList<String>> purchases);
	public void onException(MobaFrameworkException e);
}
