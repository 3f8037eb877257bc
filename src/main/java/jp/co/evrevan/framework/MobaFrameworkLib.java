/*
 * Builds one framework object per app and exposes its services through thin delegating methods.
 * Config checks the app's signing certificates against a given digest and uses the matching
 * certificate to decrypt the access and shared keys. It also records the device id, device key and
 * storage paths. The MobaFrameworkLib constructor passes those values to a KeyStorageManager and a
 * FrameworkConnection, which then serve authentication, WebView loading and HTTP calls. Google
 * Play billing calls go to a GooglePlayConnection that is created lazily under
 * syncPlayconnLockObject on first use. createInstance builds the Config first and only then the
 * library, while getInstance returns the instance held by a MobaFrameworkLibApplication.
 */
package jp.co.evrevan.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpConfig;
import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * Mobaページフレームワーク
 */
public class MobaFrameworkLib {
	/**
	 * Prefix shared by the framework's header names; the derived names below are formed by plain
	 * concatenation.
	 */
	public final static String FRAMEWORK_HEADER = "X-Evrevan";
	/**
	 * Evaluates to "X-Evrevan-header".
	 */
	public final static String FRAMEWORK_HEADER_UUID = FRAMEWORK_HEADER + "-header";

	/**
	 * Google Play活用時にAcriviryResultした場合に処理するための定数
	 */
	public final static int FRAMEWORK_BILLING_ON_ACTIVITY_RESULT_CODE = 1000;
	/**
	 * Kept distinct from the billing code 1000 so an onActivityResult handler can tell which flow
	 * a result belongs to.
	 */
	public final static int FRAMEWORK_PLAY_SERVICE_ON_ACTIVITY_RESULT_CODE = 1001;
	public final static int FRAMEWORK_PLAY_SERVICE_ON_ACTIVITY_RESULT_CODE_UNUSED = 1002;
	
	/** Billing_Response response codes */
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The numbering skips 2, so code that switches on these values should handle codes with no
     * constant here.
     */
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * デバッグ時に使用するソーシャルID
	 */
	public static final String FRAMEWORK_DEBUG_SOCIAL_ID = MobaFrameworkLib.FRAMEWORK_HEADER + "-Debug-Social-Id";

	
	/**
	 * Holds the per-install values the framework needs: device id and key, decrypted shared and
	 * access keys, service names, login host and version, storage paths. It can be passed through
	 * a Parcel.
	 */
	public static class Config implements Parcelable {
		/**
		 * Every field below is written to and read from a Parcel in one fixed order; adding a
		 * field means updating both writeToParcel and the Parcel constructor in the same position.
		 */
		private String AndroidID;
		private String DeviceKey;
		private String sharedKey;
		private String accessKey;
		private String service;
		private String accessGroup;
		private String loginHost;
		private String loginVersion;
		private String externalStoragePath;
		private String externalSharedStoragePath;
		/**
		 * Always a fresh default instance when built from a Context; it is only restored with
		 * other values when the Config comes from a Parcel.
		 */
		private FrameworkConnection.Config frameworkConnectionConfig;

		public FrameworkConnection.Config getFrameworkConnectionConfig() {
			return frameworkConnectionConfig;
		}

		/**
		 * Throws MobaFrameworkException when the package info cannot be read, or when encrypted
		 * keys are given but no certificate matches the signature digest.
		 */
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		private Config(Context context,String loginHost, String loginVersion,
					   String accessKey_crypto, String accessKey_iv,
					   String sharedKey_crypto, String sharedKey_iv,
					   String service, String accessGroup, String signature ) throws MobaFrameworkException {
			
			this.loginHost = loginHost;
			this.loginVersion = loginVersion;

			// The device key is the SHA-1 of this ID followed by Build.SERIAL, so a change in
			// either value gives a different key.
			AndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// ANDROID_IDとシリアル番号から端末キーを作る
			DeviceKey = FrameworkUtility.hexString(FrameworkUtility.digestSHA1( AndroidID + Build.SERIAL));
			
			// The app path is keyed by package name, while the shared path is keyed by the service
			// string, so apps configured with the same service resolve to the same shared
			// directory.
			externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName();
			externalSharedStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + service;
			
			DLog.debug("externalStoragePath: " + externalStoragePath);
			DLog.debug("externalSharedStoragePath: " + externalSharedStoragePath);
			// Stays null unless one of the package's certificates matches the given signature
			// digest.
			byte[] key_signature = null;
			try {
				// If the package's own info cannot be read, creation stops with FWERR_OTHERS
				// rather than going on with no signing key.
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				
				// Each certificate is hashed with SHA-1 and Base64-encoded without line breaks,
				// then compared to the signature argument. The first match supplies the AES key,
				// which is the MD5 of the same certificate bytes and therefore 16 bytes long.
				for (Signature sig: info.signatures) {
					String base64_sig = Base64.encodeToString(FrameworkUtility.digestSHA1(sig.toByteArray()), Base64.NO_WRAP);
					// Logs both the expected and the computed digest, which helps when a build
					// signed with another certificate fails the match.
					DLog.debug("sign: '" + signature + "' / '" + base64_sig + "' / " + (base64_sig.equals(signature)));
					if(base64_sig.equals(signature)) {
						key_signature = FrameworkUtility.digestMD5(sig.toByteArray());
						break;
					}
				}

			} catch (NameNotFoundException e) {
				e.printStackTrace();
				throw new MobaFrameworkException(Error.FWERR_OTHERS);
			}
			
			// Keys are used verbatim only when both IVs are empty. If either IV is non-empty, both
			// keys go through decryption, so both IVs must then be valid Base64.
			if(sharedKey_iv.equals("") && accessKey_iv.equals("")) {
				// 初期値のから文字列
				this.sharedKey = sharedKey_crypto;
				this.accessKey = accessKey_crypto;
			} else {
				// 署名から得たキーで復号する
				if(key_signature == null || key_signature.length == 0)
					throw  new MobaFrameworkException("signature not found");

				// sharedKey
				byte[] sharedKeyData = CryptoAES.decryptoData(Base64.decode(sharedKey_crypto,Base64.NO_WRAP), key_signature, Base64.decode(sharedKey_iv, Base64.NO_WRAP));
				// Decrypted bytes become a String in the platform default charset, which is UTF-8
				// on Android.
				this.sharedKey = new String(sharedKeyData);

				// accessKey
				byte[] accessKeyData = CryptoAES.decryptoData(Base64.decode(accessKey_crypto,Base64.NO_WRAP), key_signature, Base64.decode(accessKey_iv,Base64.NO_WRAP));
				this.accessKey = new String(accessKeyData);
			}
			this.service = service;
			this.accessGroup = accessGroup;
			
			// Starts with default connection settings; nothing in this constructor customises it.
			frameworkConnectionConfig = new FrameworkConnection.Config();
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every
		 * later value.
		 */
		private Config( Parcel source ) {
			AndroidID = source.readString();
			DeviceKey = source.readString();
			sharedKey = source.readString();
			accessKey = source.readString();
			service = source.readString();
			accessGroup = source.readString();
			loginHost = source.readString();
			loginVersion = source.readString();
			externalStoragePath = source.readString();
			externalSharedStoragePath = source.readString();
			// The nested Config's own class loader is passed so the Parcel can locate its CREATOR.
			frameworkConnectionConfig = source.readParcelable( FrameworkConnection.Config.class.getClassLoader());
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(AndroidID);
			dest.writeString(DeviceKey);
			dest.writeString(sharedKey);
			dest.writeString(accessKey);
			dest.writeString(service);
			dest.writeString(accessGroup);
			dest.writeString(loginHost);
			dest.writeString(loginVersion);
			dest.writeString(externalStoragePath);
			dest.writeString(externalSharedStoragePath);
			dest.writeParcelable(frameworkConnectionConfig, flags);
		}
		
		/**
		 * Required by Parcelable; the system uses it to rebuild Config instances and arrays from a
		 * Parcel.
		 */
		public final static Parcelable.Creator<Config> CREATOR =
                new Parcelable.Creator<Config>() {
            		public Config[] newArray(int size){
                        return new Config[size];
                    }
            		public Config createFromParcel(Parcel source) {
        				return new Config( source );
            		}
        		};
	}

	/**
	 * Always an Application, never an Activity, so the library does not hold on to a short-lived
	 * screen.
	 */
	private Application appContext;
	/**
	 * Null if the package's own info could not be read during construction.
	 */
	private PackageInfo packageInfo;
	private Config config;
	
	private FrameworkConnection conn;
	
	/**
	 * Created lazily; every access that may create it holds syncPlayconnLockObject.
	 */
	private GooglePlayConnection playconn;
	private Object syncPlayconnLockObject = new Object();
	private Object syncSetupLockObject = new Object();
	private KeyStorageManager keyStorageManager;

	private MobaFrameworkLib() {
	}
	
	/**
	 * The context must either return an Application from getApplicationContext or itself be an
	 * Activity; any other kind fails the fallback cast with ClassCastException.
	 */
	public MobaFrameworkLib(Context context, Config config) throws MobaFrameworkException {
		//initialization
		synchronized (this.syncSetupLockObject) {
			try {
				this.appContext = (Application)context.getApplicationContext();
			} catch(ClassCastException e) {
				this.appContext = ((Activity)context).getApplication();
			}
			try {
				this.packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				this.packageInfo = null;
			}
			
			this.config = config;
			this.keyStorageManager = new KeyStorageManager();
			// The shared keychain is set up from the decrypted shared key, service and access
			// group before the connection is built.
			this.keyStorageManager.setSharedKeychain(this, config.sharedKey, config.service, config.accessGroup);
			
			// CookieSyncManager.createInstance must be called before CookieSyncManager.getInstance
			// can be used anywhere, so it runs during setup.
			CookieSyncManager.createInstance(context);
			/*
			 * Framework Connection
			 */
			this.conn = new FrameworkConnection(this);
			this.conn.setLoginHostPath(config.loginHost);
			this.conn.setLoginVersion(config.loginVersion);
			this.conn.setAccessKey(config.accessKey);
			this.conn.setDebugSocialId(0);
		}
	}
	
	public static MobaFrameworkLib createInstance(Context context, String hostname,
										   String accessCrypto,String accessIv,
										   String sharedCrypto,String sharedIv,
										   String service, String access_group, String signature) throws MobaFrameworkException {
		// Same as the full overload, with an empty login version.
		return createInstance(context,hostname,"",accessCrypto,accessIv,sharedCrypto,sharedIv,service,access_group,signature);
	}

	public static MobaFrameworkLib createInstance(Context context, String hostname, String version,
			   							   String accessCrypto,String accessIv,
			   							   String sharedCrypto,String sharedIv,
			   							   String service, String access_group, String signature) throws MobaFrameworkException {
		// Signature checking and key decryption happen here, so a failure throws before any
		// library object exists.
		Config config = new Config(context,hostname,version,
									accessCrypto,accessIv,
									sharedCrypto,sharedIv,service, access_group, signature);
		return new MobaFrameworkLib(context, config);
	}
	
	/**
	 * Applicationから呼ぶことを推奨。Application以外の場合は作成したインスタンスを使う。
	 * MobaFrameworkLibApplication#getFrameworkInstanceを使う場合は問題なし。
	 */
	public static MobaFrameworkLib getInstance(Context context) {
		// Throws ClassCastException unless the app's Application subclass extends
		// MobaFrameworkLibApplication. The first call creates the instance through
		// createFrameworkInstance.
		MobaFrameworkLibApplication app = (MobaFrameworkLibApplication) context.getApplicationContext();
		return app.getFrameworkInstance();
	}
	
	
	private GooglePlayConnection getGooglePlayConnection() {
		// The lock makes concurrent first callers share a single GooglePlayConnection.
		synchronized (this.syncPlayconnLockObject) {
			if (this.playconn == null)
				this.playconn = new GooglePlayConnection(this);
			return this.playconn;
		}
	}

	/**
	 * 他のquestの場合、このメソッドで対応
	 */
	public FrameworkConnection getFrameworkConnection() {
		return this.conn;
	}
	
	KeyStorageManager getKeyStorageManager(){ return this.keyStorageManager; }
	
	public void bindGoogleService(ICallbackConnection callback) {
		// Uses the same lock and lazy creation as getGooglePlayConnection, so binding before any
		// billing call still yields one shared connection.
		synchronized (this.syncPlayconnLockObject) {
			if (this.playconn == null)
				this.playconn = new GooglePlayConnection(this);
			this.playconn.bindService(callback);
		}
	}
	
	public void unbindGoogleService(ICallbackConnection callback) {
		// Does nothing when no Play connection has been created yet.
		if (this.playconn != null)
			this.playconn.unbindService(callback);
	}

	public Application getContext(){ return this.appContext; }
	public String getAndroidId(){ return this.config.AndroidID; }
	public String DeviceKey(){ return this.config.DeviceKey; }
	public PackageInfo getPackageInfo() { return this.packageInfo; }
	public String getPackageName(){ return this.appContext.getPackageName(); }
	public String getExternalStoragePath(){ return this.config.externalStoragePath; }
	public String getExternalSharedStoragePath(){ return config.externalSharedStoragePath; }
	/**
	 * The UUID comes from the connection, not from Config.
	 */
	public String getUUID() { return this.conn.getUUID(); }
	
	public void setBaseHostPath(String url) { this.conn.setBaseHostPath(url); }
	public String getBaseHostPath() { return this.conn.getBaseHostPath(); }
	/**
	 * Delegates to the connection and may throw MobaFrameworkException.
	 */
	public boolean setupBaseHostPath() throws MobaFrameworkException { return this.conn.setupBaseHostPath(); }
	public boolean setupBaseHostPathFromLoginHost() { return this.conn.setupBaseHostPathFromLoginHost(); }
	public void addFrameworkSite(String url) {this.conn.addFrameworkSite(url);}

	/**
	 * Changes only the connection's login version; Config still holds the value it was created
	 * with.
	 */
	public void setAppVersion(String version) { this.conn.setLoginVersion(version); }
	
	public boolean isMainThread() {
		// Compares the current thread with the thread of the application's main Looper.
		return Thread.currentThread().equals(this.appContext.getMainLooper().getThread());
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	// Provide a common service
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public Map<String,String> makeAccessHeaders() { return conn.makeAccessHeaders(); }
	public String resetUUID() { return this.conn.resetUUID(); }
	/**
	 * Authentication and WebView calls forward unchanged to the FrameworkConnection, which
	 * supplies the access key and UUID set up in the constructor.
	 */
	public MobaFrameworkData authnationKeywordByUUID(String keyword, String password, boolean forceUpdate) throws MobaFrameworkException {
		return this.conn.authnationKeywordByUUID(keyword, password, forceUpdate);
	}
	public MobaFrameworkData authnationUUIDByKeyword(String keyword, String password) throws MobaFrameworkException {
		return this.conn.authnationUUIDByKeyword(keyword, password);
	}
	public void loadWebView(WebView webView, String hostPath, String url) throws MobaFrameworkException {
		this.conn.loadWebView(webView, hostPath, url);
	}
	public void loadWebView(WebView webView, String hostPath, String url, Map<String, String> accessHeaders) throws MobaFrameworkException {
		this.conn.loadWebView(webView, hostPath, url, accessHeaders);
	} 
	
	public void loadWebView(WebView webView, String url) throws MobaFrameworkException {
		this.conn.loadWebView(webView, url);
	} 
	
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	// Google play service
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public Map<String, FWProductInfo> pullItemListFromServer(String item_type) throws MobaFrameworkException {
		// Each billing call goes through getGooglePlayConnection, so the first call creates the
		// Play connection even if bindGoogleService was never used.
		return getGooglePlayConnection().pullItemListFromServer(item_type);
	}
	public boolean canBillingGooglePlay() {
		return getGooglePlayConnection().canBilling();
	}
	public void requestProductInfo(Map<String, FWProductInfo> item_list, ICallbackRequestProductInfo callback) throws FWBillingServiceException {
		getGooglePlayConnection().requestProductInfo(item_list, callback);
	}
	public void startBillingByProduct( StartBillingActivity activity, FWProductInfo product, ICallbackStartBilling callback) {
		getGooglePlayConnection().startBillingByProduct(activity, product, callback);
	}
	public void onActivityResultByBilling(
			int requestCode, int resultCode, Intent data, ICallbackPaymentProduct callback, ICallbackConsumePurchase consumeCallback)
					throws MobaFrameworkException {
		// requestCode and resultCode are passed through unfiltered; the Play connection decides
		// whether the result belongs to billing.
		getGooglePlayConnection().onActivityResultByBilling(requestCode, resultCode, data, callback, consumeCallback);
	}
	public void restoreProduct( FWProductInfo product, ICallbackRestore callback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		getGooglePlayConnection().restoreProduct(product, callback, consumeCallback);
	}
	public void restorePayments( ICallbackRestore callback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		getGooglePlayConnection().restorePayments(callback, consumeCallback);
	}
	public void restoreItemNum( ICallbackRestorePaymentNum callback ) throws FWBillingServiceException {
		getGooglePlayConnection().restoreItemNum( callback );
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	// Httpのラッパー
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////

	public static FWHttpConfig getDefaultHttpConfig() {
		// Static, so HTTP defaults can be read before any library instance exists.
		return FWHttpConnection.getDefaultConfig();
	}	
	
	/**
	 * The hostname-and-path variants may throw MobaFrameworkException, while the full-URL variants
	 * declare no checked exception. The byte-array variants return the body directly and fill the
	 * given response object.
	 */
	public byte[] requestGet(String hostname, String path,
							 Map<String, Object> requestHeaders, FWHttpResponse response ) throws MobaFrameworkException {
		return this.conn.requestGet(hostname, path, requestHeaders, response);
	}
	
	public byte[] requestGet(String url,
							 Map<String, Object> request_headers, FWHttpResponse response ) {
			return this.conn.requestGet(url, request_headers, response);
	}
	
	/**
	 * The callback variants return nothing; results arrive through the listener.
	 */
	public void requestGetCallback(String hostname, String path,
									  Map<String,Object> requestHeaders, FWHttpResponse response,
									  IFWHttpRequestListener listener ) throws MobaFrameworkException {
		this.conn.requestGetCallback(hostname, path, requestHeaders, response, listener);
	}
	
	public void requestGetCallback(String url,
									  Map<String,Object> requestHeaders, FWHttpResponse response,
									  IFWHttpRequestListener listener ) {
		this.conn.requestGetCallback(url, requestHeaders, response, listener);
	}
	
	public byte[] requestPost(String hostname, String path,
							  Map<String, Object> requestHeaders, FWHttpResponse response ) throws MobaFrameworkException {
		return this.conn.requestPost(hostname, path, requestHeaders, response);
	}
	
	public byte[] requestPost(String url,
							  Map<String, Object> requestHeaders, FWHttpResponse response ) {
			return this.conn.requestPost(url, requestHeaders, response);
	}
	
	public void requestPostCallback(String hostname, String path,
								   Map<String, Object> requestHeaders, FWHttpResponse response,
								   IFWHttpRequestListener listener ) throws MobaFrameworkException {
		this.conn.requestPostCallback(hostname, path, requestHeaders,response, listener );
	}
	
	public void requestPostCallback(String url,
								   Map<String, Object> requestHeaders, FWHttpResponse response,
								   IFWHttpRequestListener listener ) {
		this.conn.requestPostCallback(url, requestHeaders,response, listener );
	}
	
	public byte[] requestMultiPost(String hostname, String path, Map<String, Object> requestHeaders,
					FWHttpResponse response ) throws MobaFrameworkException {
		return this.conn.requestMultiPost(hostname, path, requestHeaders, response);
	}
	
	public byte[] requestMultiPost(String url, Map<String, Object> requestHeaders,
							 FWHttpResponse response ) {
			return this.conn.requestMultiPost(url, requestHeaders, response);
	}

	public void requestMultiPostCallback(String hostname, String path, Map<String, Object> requestHeaders,
										 FWHttpResponse response, IFWHttpRequestListener listener) throws MobaFrameworkException {
		this.conn.requestMultiPostCallback(hostname, path, requestHeaders, response, listener);
	}

	/**
	 * Despite sharing the blocking method's name, this overload forwards to
	 * requestMultiPostCallback, so the result comes through the listener and nothing is returned.
	 */
	public void requestMultiPost(String url, Map<String, Object> requestHeaders,
										 FWHttpResponse response, IFWHttpRequestListener listener) {
		this.conn.requestMultiPostCallback(url, requestHeaders, response, listener);
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	// UIスレッドを呼ぶ
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////

	public void runUIThread( Handler mainHandler, final IRunnableUIThread run ){
		// On the main thread the work runs inline and finishes before this method returns.
		// Otherwise it is posted and runs later on the handler's thread, so the handler must
		// belong to the main Looper for the work to reach the UI thread.
		if (MobaFrameworkLib.this.isMainThread()) {

			DLog.debug("run thread");
			run.run();
		}
		else {
			DLog.debug("post mainHandler");
			mainHandler.post(
                                        new Runnable() {
											public void run() {
												run.run();
											}
										});
		}
	}
	
	/**
	 * A separate interface from Runnable, so callers pass framework-specific UI work to
	 * runUIThread.
	 */
	public static interface IRunnableUIThread {
		public void run();
	}

	
	/**
	 * Returns the live Config object, including its decrypted keys.
	 */
	public Config getConfig(){ return this.config; }

	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	// ソーシャルIDを設定する
	////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////
	public void setDebugSocialId( int social_id ){
		// Replaces the initial value of 0 set in the constructor; the connection keeps the current
		// value.
		this.conn.setDebugSocialId( social_id );
	}
	public int getDebugSocialId(){
		return this.conn.getDebugSocialId();
	}
}
