/*
 * Activity that tracks its lifecycle in two flags read through paused() and destroyed(). Both
 * start true, onStart clears both, and onResume clears paused. onPause and onDestroy set the flags
 * before calling super.
 */
package jp.co.evrevan.framework.payment;

import android.app.Activity;

public class StartBillingActivity extends Activity {
	private boolean paused = true;
	private boolean destroyd = true;

	@Override
	protected void onStart() {
		super.onStart();
		paused = false;
		destroyd = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		paused = true;
		destroyd = true;
		super.onDestroy();
	}

	public boolean paused() {
		return paused;
	}

	public boolean destroyed() {
		return destroyd;
	}

}
