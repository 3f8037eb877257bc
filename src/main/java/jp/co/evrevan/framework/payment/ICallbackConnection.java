/*
 * Told when the service connection is made and when it ends.
 */
package jp.co.evrevan.framework.payment;

public interface ICallbackConnection {
	public void onServiceConnected();
	public void onServiceDisconnected();
}
