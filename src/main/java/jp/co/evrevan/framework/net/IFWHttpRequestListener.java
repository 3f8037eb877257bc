/*
 * Callbacks from fetchRequest: response first, then either failure, or data chunks and finish.
 */
package jp.co.evrevan.framework.net;

public interface IFWHttpRequestListener {
	void onReceiveResponce(FWHttpResponse res);
	void onRecieveData(byte[] data);
	void onFinishLoading();
	void onFailed(FWHttpResponse res);
}
