/*
 * Holds the app's single MobaFrameworkLib, created on first request by the subclass's
 * createFrameworkInstance, and initialises logging in onCreate.
 */
package jp.co.evrevan.framework;

import android.app.Application;

public abstract class MobaFrameworkLibApplication extends Application {
	private MobaFrameworkLib framework;
	
	/**
	 * フレームワークのインスタンスを取得する。
	 * 未作成の場合はcreateFrameworkInstanceで作成する。
	 */
	public MobaFrameworkLib getFrameworkInstance() {
		// On failure the field stays null, so a later call retries creation; the checked exception
		// becomes IllegalStateException.
		if (this.framework == null) {
			try {
				this.framework = this.createFrameworkInstance();
			} catch (MobaFrameworkException e) {
				e.printStackTrace();
				throw new IllegalStateException("framework instance failed");
			}
		}
		return this.framework;
	}

	/**
	 * フレームワークのインスタンスを作成して返す。
	 */
	abstract public MobaFrameworkLib createFrameworkInstance() throws MobaFrameworkException;
	
	// ログの初期化
	@Override
	public void onCreate() {
		super.onCreate();
		DLog.init(this);
	}
}
