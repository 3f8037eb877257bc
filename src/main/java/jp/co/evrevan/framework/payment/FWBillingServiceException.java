/*
 * Billing error that adds a resultCode to the code and message handled by MobaFrameworkException.
 */
package jp.co.evrevan.framework.payment;

import jp.co.evrevan.framework.MobaFrameworkException;

public class FWBillingServiceException extends MobaFrameworkException {

	private static final long serialVersionUID = -6178801612724965956L;

	/**
	 * Stays -1 unless built with one of the two constructors that take a resultCode; it is
	 * separate from the code passed to the superclass.
	 */
	public int resultCode = -1;

	public FWBillingServiceException(int code) {
		super(code);
	}

	public FWBillingServiceException(int code, String message) {
		super(code, message);
	}

	public FWBillingServiceException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public FWBillingServiceException(int code, Throwable cause) {
		super(code, cause);
	}

	public FWBillingServiceException(int code, String message, int resultCode) {
		super(code, message);
		this.resultCode = resultCode;
	}

	public FWBillingServiceException(int code, String message, Throwable cause, int resultCode) {
		super(code, message, cause);
		this.resultCode = resultCode;
	}
}
