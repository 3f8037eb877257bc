/*
 * Product lookup results: products keyed by string, lists for invalid entries and for entries
 * without an id, or an exception.
 */
package jp.co.evrevan.framework.payment;

import java.util.ArrayList;
import java.util.Map;

import jp.co.evrevan.framework.MobaFrameworkException;

public interface ICallbackRequestProductInfo {
	public void onProductRequestInfo(Map<String, FWProductInfo> infos);
	public void onProductRequestInvalid(ArrayList<FWProductInfo> infos);
	public void onProductRequestNotId(ArrayList<FWProductInfo> infos);
	public void onProductRequestException(MobaFrameworkException e);
}
