/*
 * Outcome of starting billing for a product: success, already owned, or an exception with that
 * product.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkException;

public interface ICallbackStartBilling {
	public void onSuccess(FWProductInfo product);
	public void onItemAlreadyOwnerd(FWProductInfo product);
	public void onException(FWProductInfo product, MobaFrameworkException e);
}
