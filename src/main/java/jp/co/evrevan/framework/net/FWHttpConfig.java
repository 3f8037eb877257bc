/*
 * Holds the timeout, in milliseconds, that FWHttpConnection uses for both connecting and reading.
 */
package jp.co.evrevan.framework.net;

public class FWHttpConfig {

	public int timeout = 10000;
}
