/*
 * Connects the app to its framework servers. It finds a base host by asking the login host, builds
 * request headers from a per-user UUID and a shared UUID, and sends GET, POST and multipart POST
 * requests or WebView page loads. The UUIDs are kept in KeyStorage files and encrypted with the
 * server access key. Config holds the mutable state every method reads: host paths, login version,
 * access key, debug social id, cookies and the URL prefixes that count as framework sites.
 * Module/page calls resolve the base host first, so they need a login host path unless a base host
 * is already known. Only URLs matching a registered prefix get access headers and cookies.
 */
package jp.co.evrevan.framework;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jp.co.evrevan.framework.net.FWHttpConnection;
import jp.co.evrevan.framework.net.FWHttpException;
import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.net.IFWHttpRequestListener;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameworkConnection
{
	/**
	 * Parcelable holder of the connection settings. The outer class reads and writes its private
	 * fields directly, so each setter below changes the Config instance handed to the constructor.
	 */
	public static class Config
		implements Parcelable
	{
		/** base host path */
		private String baseHostPath;

		/** debug social id */
		private int debugSocialId;

		/** login host path */
		private String loginHostPath;

		/** login version */
		private String loginVersion;

		/** server access challenge key */
		private String serverAccessKey;

		/**
		 * WebViewクッキー
		 */
		private HashMap<String, String> cookie = new HashMap<String, String>();

		/** フレームワーク管轄のサーバーリスト */
		private ArrayList<String>	targetUrlList = new ArrayList<String>();

		/**
		 * Leaves the strings null and debugSocialId at 0; the cookie map and site list start
		 * empty.
		 */
		Config() {
			
		}

		/**
		 * Reads values in the same order writeToParcel writes them: four strings and an int, then
		 * one Bundle holding the two collections. Changing the order on either side breaks
		 * unparcelling.
		 */
		private Config(Parcel source) {
			baseHostPath = source.readString();
			debugSocialId = source.readInt();
			loginHostPath = source.readString();
			loginVersion = source.readString();
			serverAccessKey = source.readString();
			Bundle b = source.readBundle();
			// Unchecked casts; the Bundle keys must match the ones used in writeToParcel.
			cookie = (HashMap<String, String>)b.getSerializable("cookie");
			targetUrlList = (ArrayList<String>)b.getSerializable("targetUrlList");
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(baseHostPath);
			dest.writeInt(debugSocialId);
			dest.writeString(loginHostPath);
			dest.writeString(loginVersion);
			dest.writeString(serverAccessKey);
			// Both collections travel as Serializable values inside one Bundle, under the keys the
			// Parcel constructor reads back.
			Bundle b = new Bundle();
			b.putSerializable("cookie", cookie);
			b.putSerializable("targetUrlList", targetUrlList);
			dest.writeBundle(b);
		}

		/**
		 * Parcelable requires this factory; it rebuilds a Config through the private Parcel
		 * constructor.
		 */
		public static final Parcelable.Creator<Config> CREATOR
		= new Parcelable.Creator<Config>() {
			@Override
			public Config createFromParcel(Parcel source) {
				return new Config(source);
			}
			@Override
			public Config[] newArray(int size) {
				return new Config[size];
			}
		};
	};

	/** フレームワーク本体 */
	private MobaFrameworkLib parent;

	/**
	 * ユーザ固有UUID
	 */
	private String uuid;

	/**
	 * ユーザ共有UUID
	 */
	private String shared_uuid;

	/**
	 * コンフィグレーション変数
	 */
	private Config config;

	/**
	 * フレームワーク用接続モジュール<br />
	 * @param parent
	 */
	public FrameworkConnection(MobaFrameworkLib parent)
	{
		// Takes the Config held by the parent's configuration, so settings changed here are stored
		// in that same object.
		this(parent, parent.getConfig().getFrameworkConnectionConfig());
	}

	/**
	 * フレームワーク用接続モジュール
	 * @param parent フレームワーク本体
	 * @param config コンフィグレーション変数
	 */
	public FrameworkConnection(MobaFrameworkLib parent,
		Config config)
	{
		this.parent = parent;
		this.config = config;
	}

	/**
	 * コンフィグレーションを取得
	 * @return コンフィグレーション変数
	 */
	public Config getConfig() {
		return config;
	}

	/**
	 * UUIDを取得する<br />
	 * 取得するのはユーザー固有のUUID
	 * @return UUID
	 */
	public String getUUID() {
		// The UUID is cached after a lookup. When the cache is empty by FrameworkUtility.empty,
		// including after a storage failure stored "", the next call looks it up again.
		if (FrameworkUtility.empty(uuid)) {
			try {
				// Without writable external storage the lookup is abandoned: the exception is
				// caught below and the cached UUID becomes "".
				if (!FrameworkUtility.isWritableExternalStorage()) {
					throw new KeyStorageException("can't write external storage");
				}
				KeyStorage pri_storage = parent.getKeyStorageManager().getPrivateKeystorage(parent);
				KeyStorage bkup_storage = parent.getKeyStorageManager().getPrivateExternalKeystorage(parent);
				// This local shadows the field; the field is assigned only once a value has been
				// found and stored.
				String uuid = "";
				if (!FrameworkUtility.empty(pri_storage))
					uuid = pri_storage.get(Define.FRAMEWORK_KEY_UUID);
				DLog.debug("get uuid: " + uuid);
				DLog.debug("    filename: " + (!FrameworkUtility.empty(pri_storage) ? pri_storage.getFilename() : "(null)"));
				DLog.debug("    filename bkup: " + (bkup_storage != null ? bkup_storage.getFilename() : "(null)"));
				// Lookup order is private store, then backup store, then the shared UUID. Whatever
				// value is found is written back to both stores so they agree from then on. If all
				// three are empty, the IllegalStateException reaches the caller, because only
				// KeyStorageException is caught.
				if (FrameworkUtility.empty(uuid)) {
					uuid = bkup_storage.get(Define.FRAMEWORK_KEY_UUID);
					if (FrameworkUtility.empty(uuid)) {
						uuid = getSharedUUID();
						DLog.debug("get shared uuid: " + uuid);
						if (FrameworkUtility.empty(uuid))
							throw new IllegalStateException("can't get UUID");
					}
					pri_storage.set(Define.FRAMEWORK_KEY_UUID, uuid);
					bkup_storage.set(Define.FRAMEWORK_KEY_UUID, uuid);
					DLog.debug("uuid reset " + uuid);
				}
				this.uuid = uuid;
			}
			catch (KeyStorageException e) {
				e.printStackTrace();
				this.uuid = "";
			}
		}
		return uuid;
	}

	/**
	 * 同一パッケージ共有UUIDを取得する。<br />
	 * 取得するのは共有UUID
	 * @return UUID
	 */
	public String getSharedUUID() {
		// Loads the shared UUID from the shared store. On first use it generates a random UUID and
		// persists it, so later calls and getUUID's fallback see the same value.
		if (shared_uuid == null || shared_uuid.equals("")) {
			try {
				if (!FrameworkUtility.isWritableExternalStorage()) {
					throw new KeyStorageException("can't write external storage");
				}
				KeyStorage storage = parent.getKeyStorageManager().getSharedKeystorage(parent);
				shared_uuid = storage.get(Define.FRAMEWORK_KEY_SHARED_UUID);
				if (FrameworkUtility.empty(shared_uuid)) {
					DLog.debug("uuid regenerate");
					shared_uuid = UUID.randomUUID().toString();
					storage.set(Define.FRAMEWORK_KEY_SHARED_UUID, shared_uuid);
				}
			}
			catch (KeyStorageException e) {
				e.printStackTrace();
				// On storage failure "" is cached, so the next call retries the store.
				shared_uuid = "";
			}
		}
		return shared_uuid;
	}

	/**
	 * UUIDを再割当する<br />
	 * @return UUID
	 */
	public String resetUUID() {
		// Unlike getUUID, this does not check external storage first. The new random UUID is
		// written to the private store, then to the backup.
		KeyStorage storage = parent.getKeyStorageManager().getPrivateKeystorage(parent);
		KeyStorage bkup_storage = parent.getKeyStorageManager().getPrivateExternalKeystorage(parent);
		DLog.debug("reset uuid");

		try {
			String reset_uuid = UUID.randomUUID().toString();
			storage.set(Define.FRAMEWORK_KEY_UUID, reset_uuid);
			bkup_storage.set(Define.FRAMEWORK_KEY_UUID, reset_uuid);
			uuid = reset_uuid;
			DLog.debug("storage: " + storage.getFilename());
			DLog.debug("reset uuid: new uuid: " + reset_uuid);
			DLog.debug("reset uuid: new uuid from storage: " + storage.get(Define.FRAMEWORK_KEY_UUID));
			// Here getUUID returns the cached field, because uuid was just set to a non-empty
			// value.
			DLog.debug("reset uuid: get uuid: " + getUUID());
		}
		catch (KeyStorageException e) {
			e.printStackTrace();
			// If either write fails, uuid is cleared and the next getUUID reloads from storage.
			// That reload may find the new value if the private write had already succeeded.
			uuid = "";
		}

		return uuid;
	}

	/**
	 * サーバーアクセス時のチャレンジキーを設定<br />
	 * @param accessKey サーバーアクセスに使用するチャレンジキー
	 */
	public void setAccessKey(String accessKey) {
		config.serverAccessKey = accessKey;
	}

	/**
	 * デバッグ用ソーシャルIDを設定<br />
	 * @param social_id ソーシャルID
	 */
	public void setDebugSocialId(int social_id) {
		config.debugSocialId = social_id;
	}

	/**
	 * デバッグ用ソーシャルIDを取得<br />
	 * @return ソーシャルID
	 */
	public int getDebugSocialId() {
		return config.debugSocialId;
	}

	/**
	 * サーバーにアクセスする時に付加するヘッダースをを作成<br />
	 * @return サーバーアクセス時のヘッダース
	 */
	public Map<String, String> makeAccessHeaders() {
		// The UUID header carries the Base64URL JSON from getHeaderJson, or "" when no UUID could
		// be obtained. The framework flag header is always "1".
		String base64_json = getHeaderJson();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(MobaFrameworkLib.FRAMEWORK_HEADER, "1");
		headers.put(MobaFrameworkLib.FRAMEWORK_HEADER_UUID, base64_json);
		// The debug social id header is sent only for positive ids; the default 0 omits it.
		if (config.debugSocialId > 0) {
			headers.put(MobaFrameworkLib.FRAMEWORK_DEBUG_SOCIAL_ID, String.valueOf(config.debugSocialId));
		}

		return headers;
	}

	/**
	 * ログイン用のhost pathを設定<br />
	 * @param hostpath　ログイン用のhost path
	 */
	public void setLoginHostPath(String hostpath) {
		DLog.debug("login host: " + hostpath);
		config.loginHostPath = hostpath;
		// The login host is registered as a framework site, so requests and WebView loads to it
		// receive the access headers.
		addFrameworkSite(hostpath);
	}

	/**
	 * ログイン用のバージョンを設定<br />
	 * @param version　ログイン用のバージョン
	 */
	public void setLoginVersion(String version) {
		config.loginVersion = version;
	}

	/**
	 * ベース用のhost pathを設定<br />
	 * @param hostpath　ベース用のhost path
	 */
	public void setBaseHostPath(String hostpath) {
		config.baseHostPath = hostpath;
		addFrameworkSite(hostpath);
	}

	/**
	 * フレームワーク管轄サイトを追加<br />
	 * サイトは複数追加できる。
	 * Webviewはフレームワーク管轄のサイトのみヘッダータグを追加します。
	 * @param url 対象サーバのURL
	 */
	public void addFrameworkSite(String url) {
		// Duplicates are not filtered; each call appends. The list is locked because
		// checkingTargetHostUrl iterates it, including from AsyncTask background threads.
		synchronized (config.targetUrlList) {
			config.targetUrlList.add(url);
		}
	}

	/**
	 * ベース用のhost pathを取得<br />
	 * @return ベースURL
	 */
	public String getBaseHostPath() {
		return config.baseHostPath;
	}

	/**
	 * クッキーをセット
	 * @param key キーの文字列
	 * @param value 格納する値
	 */
	public void setCookie(String key, String value) {
		config.cookie.put(key, value);
	}

	/**
	 * クッキーを取得
	 * @param key キーの文字列
	 * @return 取得した値
	 */
	public String getCookie(String key) {
		return config.cookie.get(key);
	}

	/**
	 * ベース用のhost pathを取得設定済みかチェック<br />
	 * @return セット済みの場合は true を返す
	 */
	public boolean isSetupedBaseHost() {
		return !FrameworkUtility.empty(config.baseHostPath);
	}

	/**
	 * ベース用のhost pathを取得<br />
	 * 取得できなかった場合は例外が発行される
	 * @return 常に true を返す
	 * @throws MobaFrameworkException 取得エラー時に発生
	 */
	public boolean setupBaseHostPath() throws MobaFrameworkException {
		// When no base host is set yet, it is fetched from the login host with a GET carrying
		// "version". The JSON reply's "url" becomes the base host and is also registered as a
		// framework site.
		if (!isSetupedBaseHost()) {
			// ベースＵＲＬ未取得
			// 代わりにログインＵＲＬを取得
			if (FrameworkUtility.empty(config.loginHostPath))
				throw new MobaFrameworkException(Error.FWERR_LOGINHOST_NOT_FOUND);
			// With no login version configured, the app's versionName is used.
			if (config.loginVersion == null || config.loginVersion.equals("")) {
				PackageInfo info = parent.getPackageInfo();
				config.loginVersion = info.versionName;
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("version", config.loginVersion);
			
			FWHttpResponse res = new FWHttpResponse();
			try {
				// Headers are null here, so no access headers go with the login-host request.
				byte[] data = FWHttpConnection.fetchRequest(config.loginHostPath, params, FWHttpConnection.METHOD_GET, null, null, res);

				JSONObject json = new JSONObject(new String(data));
				DLog.debug(new String(data) + " / " + data.length);
				// getString throws JSONException if "url" is absent, which ends in the plain
				// FWERR_BASEHOST_NOT_FOUND below. A present but empty url raises that error with
				// "errorcode:errormessage"; with both fields missing the text is "0:", from the
				// opt defaults.
				String url = json.getString("url");
				if (FrameworkUtility.empty(url)) {
					int errorcode = json.optInt("errorcode");
					String errormessage = json.optString("errormessage");
					throw new MobaFrameworkException(Error.FWERR_BASEHOST_NOT_FOUND, String.valueOf(errorcode)+":"+errormessage);
				}
				else {
					DLog.debug("set basehost path: " + url);
					setBaseHostPath(url);
					return true;
				}
			}
			catch (FWHttpException e) {
				e.printStackTrace();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached only when the HTTP request or JSON parsing fails. Those exceptions are
			// printed, then replaced with FWERR_BASEHOST_NOT_FOUND.
			throw new MobaFrameworkException(Error.FWERR_BASEHOST_NOT_FOUND);
		}
		// When a base host is already known, the network is not contacted.
		return true;
	}

	/**
	 * ベース用のhost pathをログインhostから代用<br />
	 * 何らかの理由でベースとなるhostを算出できなかった時の代用手段
	 * @return 常に true を返す
	 */
	public boolean setupBaseHostPathFromLoginHost() {
		// Copies the login host directly without registering a site. If the login host was set
		// through setLoginHostPath, it is already in the list.
		config.baseHostPath = config.loginHostPath;
		return true;
	}

	/**
	 * 指定したキーワードを使ってUUIDを登録<br />
	 * @param keyword ユーザー設定のキーワード
	 * @param password ユーザー設定のパスワード
	 * @param force 登録確認を出さずに強制的に登録する場合は true
	 * @return　結果を MobaFrameworkData 構造で返す
	 * @throws MobaFrameworkException 登録に失敗した場合に発行さ
	 */
	public MobaFrameworkData authnationKeywordByUUID(String keyword, String password, boolean force)
		throws MobaFrameworkException
	{
		return authnationKeywordByUUID(keyword, password, Define.REGIST_TYPE_OTHERS, force);
	}

	/**
	 * 指定したキーワードを使ってUUIDを登録<br />
	 * @param keyword ユーザー設定のキーワード
	 * @param password ユーザー設定のパスワード
	 * @param type 引き継ぎ対象のソーシャルID
	 * @param force 登録確認を出さずに強制的に登録する場合は true
	 * @return　結果を MobaFrameworkData 構造で返す
	 * @throws MobaFrameworkException 登録に失敗した場合に発行さ
	 */
	public MobaFrameworkData authnationKeywordByUUID(String keyword, String password, int type, boolean force)
		throws MobaFrameworkException
	{
		// Each call uses a fresh IV. The JSON body is AES-encrypted with the server access key and
		// sent next to the Base64URL IV. type goes as a decimal string and force goes through
		// booleanToString.
		byte[] iv = CryptoAES.generateIV();

		JSONObject json = new JSONObject();
		try {
			json.put("key", keyword);
			json.put("pass", password);
			json.put("type", String.valueOf(type));
			json.put("result", "1");
			json.put("force", FrameworkUtility.booleanToString(force));
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON build failure returns an empty MobaFrameworkData instead of throwing.
			return new MobaFrameworkData();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("key", encrypt(json, iv));
		params.put("iv", FrameworkUtility.encodeBase64Url(iv));

		// No response holder is passed, so an HTTP failure yields null bytes, which go straight
		// into MobaFrameworkData.
		byte[] ret = requestPost(Define.MODULE_AUTH, Define.PAGE_REGIST_KEYWORD, params, null);
		return new MobaFrameworkData(ret);
	}

	/**
	 * 指定したキーワードを使ってUUIDを登録<br />
	 * @param keyword ユーザー設定のキーワード
	 * @param password ユーザー設定のパスワード
	 * @return 結果を MobaFrameworkData 構造で返す
	 * @throws MobaFrameworkException 登録に失敗した場合に発行さ
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String keyword, String password) throws MobaFrameworkException {
		return authnationUUIDByKeyword(keyword, password, Define.REGIST_TYPE_OTHERS);
	}

	/**
	 * 指定したキーワードを使ってUUIDを登録<br />
	 * @param keyword ユーザー設定のキーワード
	 * @param password ユーザー設定のパスワード
	 * @param type 引き継ぎ対象のソーシャルID
	 * @return 結果を MobaFrameworkData 構造で返す
	 * @throws MobaFrameworkException 登録に失敗した場合に発行さ
	 */
	public MobaFrameworkData authnationUUIDByKeyword(String keyword, String password, int type)
		throws MobaFrameworkException
	{
		// Same encrypted key/iv envelope as authnationKeywordByUUID, but with no force flag,
		// posted to PAGE_REGIST_UUID.
		byte[] iv = CryptoAES.generateIV();

		JSONObject json = new JSONObject();
		try {
			json.put("key", keyword);
			json.put("pass", password);
			json.put("result", "1");
			json.put("type", String.valueOf(type));
		} catch (JSONException e) {
			e.printStackTrace();
			return new MobaFrameworkData();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("key", encrypt(json, iv));
		params.put("iv", FrameworkUtility.encodeBase64Url(iv));

		byte[] ret = requestPost(Define.MODULE_AUTH, Define.PAGE_REGIST_UUID, params, null);
		return new MobaFrameworkData(ret);
	}

	/**
	 * サーバー上のGET
	 * @param module モジュール名
	 * @param page ご指定のページ
	 * @param params パラメタ
	 * @param res レスポンスデータ
	 * @return データを返す
	 * @throws MobaFrameworkException
	 */
	public byte[] requestGet(String module, String page, Map<String, Object> params, FWHttpResponse res)
		throws MobaFrameworkException
	{
		// Throws only when the base host cannot be resolved. Transport errors return null and are
		// recorded in res when res is given.
		return _fetchRequest(module, page, params, res, FWHttpConnection.METHOD_GET, null);
	}

	/**
	 * Absolute-URL form: it skips base host resolution, so it never throws MobaFrameworkException.
	 */
	public byte[] requestGet(String url, Map<String, Object> params, FWHttpResponse res)
	{
		return _fetchRequest(url, params, res, FWHttpConnection.METHOD_GET, null);
	}

	/**
	 * Callback forms discard the returned bytes; results come through the listener.
	 */
	public void requestGetCallback(String module, String page, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener)
		throws MobaFrameworkException
	{
		_fetchRequest(module, page, params, res, FWHttpConnection.METHOD_GET, listener);
	}

	public void requestGetCallback(String url, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener)
	{
		_fetchRequest(url, params, res, FWHttpConnection.METHOD_GET, listener);
	}

	private byte[] _fetchRequest(String module, String page, Map<String, Object> params, FWHttpResponse res, String method, IFWHttpRequestListener listener)
		throws MobaFrameworkException
	{
		byte[] bs = null;
		// setupBaseHostPath either returns true or throws, so bs stays null only when the lower
		// fetch fails.
		if (setupBaseHostPath()) {
			// Example: base host B, module m, page p and no params give B + "/?f=m_p".
			String url = makeUrl(module, page, null, config.baseHostPath);	
			bs = _fetchRequest(url, params, res, method, listener);
		}
		return bs;
	}

	private byte[] _fetchRequest(String url, Map<String, Object> params, FWHttpResponse res, String method, IFWHttpRequestListener listener)
	{
		byte[] bs;
		Map<String, String> headers = null;
		// Headers go only to URLs that start with a registered framework-site prefix; other hosts
		// get none.
		if (!FrameworkUtility.empty(checkingTargetHostUrl(url))) {
			headers = makeAccessHeaders();
		}
		try {
			bs = FWHttpConnection.fetchRequest(url, params, method, headers, null, res, listener);
		} catch (FWHttpException e) {
			e.printStackTrace();
			// A failure returns null, and the exception is handed to res when a holder was
			// supplied.
			if (res != null)
				res.setException(e);
			bs = null;
		}
		return bs;
	}

	/**
	 * サーバー上のPOST<br />
	 * @param module モジュール名
	 * @param page ご指定のページ
	 * @param params パラメタ
	 * @param res レスポンスデータ
	 * @return データを返す
	 * @throws MobaFrameworkException ベースとなるhostが取得できなかった場合に発行さ
	 */
	public byte[] requestPost(String module, String page, Map<String, Object> params, FWHttpResponse res)
		throws MobaFrameworkException
	{
		return _fetchRequest(module, page, params, res, FWHttpConnection.METHOD_POST, null);
	}

	public void requestPostCallback(String module, String page, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener)
		throws MobaFrameworkException
	{
		_fetchRequest(module, page, params, res, FWHttpConnection.METHOD_POST, listener);
	}

	public byte[] requestPost(String url, Map<String, Object> params, FWHttpResponse res)
	{
		return _fetchRequest(url, params, res, FWHttpConnection.METHOD_POST, null);
	}

	public void requestPostCallback(String url, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener)
	{
		_fetchRequest(url, params, res, FWHttpConnection.METHOD_POST, listener);
	}

	public byte[] requestMultiPost(String module, String page, Map<String, Object> params, FWHttpResponse res)
		throws MobaFrameworkException
	{
		return _fetchRequest(module, page, params, res, FWHttpConnection.METHOD_POST_MULTI, null);
	}

	public byte[] requestMultiPost(String url, Map<String, Object> params, FWHttpResponse res)
	{
		return _fetchRequest(url, params, res, FWHttpConnection.METHOD_POST_MULTI, null);
	}

	public void requestMultiPostCallback(String module, String page, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener)
		throws MobaFrameworkException
	{
		_fetchRequest(module, page, params, res, FWHttpConnection.METHOD_POST_MULTI, listener);
	}

	public void requestMultiPostCallback(String url, Map<String, Object> params, FWHttpResponse res, IFWHttpRequestListener listener)
	{
		_fetchRequest(url, params, res, FWHttpConnection.METHOD_POST_MULTI, listener);
	}

	/**
	 * 指定したページをWebViewに投げ込む<br />
	 * ベースとなるhostがまだ取得できていない場合は非同期で取得してから読み込みます
	 * @param webView WebViewインスタンス
	 * @param module モジュール名
	 * @param page ご指定のページ
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(WebView webView, String module, String page)
		throws MobaFrameworkException
	{
		// An empty map adds no query parameters after the f parameter.
		loadWebView(webView, module, page, new HashMap<String, String>());
	}

	/**
	 * 指定したページをWebViewに投げ込む<br />
	 * ベースとなるhostがまだ取得できていない場合は非同期で取得してから読み込みます
	 * @param webView WebViewインスタンス
	 * @param module モジュール名
	 * @param page ご指定のページ
	 * @param params パラメタ
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(final WebView webView, final String module, final String page, final Map<String, String> params)
			throws MobaFrameworkException
	{
		// With a base host already known, the page is loaded at once. Otherwise the host is
		// resolved on an AsyncTask background thread, and a failure there is only printed, never
		// reported to the caller.
		if (isSetupedBaseHost()) {
			final String url = makeUrl(module, page, params, config.baseHostPath);
			loadWebView(webView, url);
		}
		else {
			final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... _params) {
					try {
						if (setupBaseHostPath()) {
							String url = makeUrl(module, page, params, config.baseHostPath);
							loadWebView(webView, url);
						}
					} catch (MobaFrameworkException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * 指定したページをWebViewに投げ込む<br />
	 * ベースとなるhostがまだ取得できていない場合は非同期で取得してから読み込みます
	 * @param webView WebViewインスタンス
	 * @param url ロードするURLパス
	 * @throws MobaFrameworkException
	 */
	public void loadWebView(final WebView webView, final String url)
			throws MobaFrameworkException
	{
		loadWebView(webView, url, false);
	}

	/**
	 * 指定したページをWebViewに投げ込む<br />
	 * ベースとなるhostがまだ取得できていない場合は非同期で取得してから読み込みます
	 * @param webView WebViewインスタンス
	 * @param url ロードするURLパス
	 * @throws MobaFrameworkException 既にAsyncTaskが動いている場合に発行さ
	 */
	private void loadWebView(final WebView webView, final String url, boolean isAsyncTasking)
			throws MobaFrameworkException
	{
		// isAsyncTasking marks a call coming from the background task. If the base host is still
		// unset then, FWERR_LOOP is thrown instead of starting another task.
		if (isSetupedBaseHost()) {
			final Map<String, String> additionalHttpHeaders;
			String target = checkingTargetHostUrl(url);

			if (!FrameworkUtility.empty(target)) {
				DLog.debug("set header and cookie");
				additionalHttpHeaders = makeAccessHeaders();
				// Cookies are pushed into WebKit for the matched site prefix before the page is
				// loaded.
				setCookieToWebkit(target);
			}
			else {
				DLog.debug("no header to host: " + url);
				additionalHttpHeaders = new HashMap<String, String>();
			}

			DLog.debug("load webview " + url);
			// loadUrl is posted through the WebView's handler, since Android requires WebView
			// calls on its UI thread and this method may run on an AsyncTask thread.
			parent.runUIThread(webView.getHandler(), new MobaFrameworkLib.IRunnableUIThread() {
				@Override
				public void run() {
					webView.loadUrl(url, additionalHttpHeaders);
				}
			});
		}
		else {
			if (isAsyncTasking)
				throw new MobaFrameworkException(Error.FWERR_LOOP);

			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (setupBaseHostPath()) {
							// setupBaseHostPath either sets the host or throws, so this nested
							// call takes the loading branch.
							loadWebView(webView, url, true);
						}
					} catch (MobaFrameworkException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * サーバーアクセスＵＲＬを作成<br />
	 * @param module モジュール名
	 * @param page ご指定のページ
	 * @param params　パラメタ
	 * @param hostname ホスト名
	 * @return ＵＲＬ
	 */
	private String makeUrl(String module, String page, Map<String, String> params, String hostname) {
		// Example: module "auth", page "top", params {a="x y"} give hostname +
		// "/?f=auth_top&a=x%20y".
		String param = makeParam(params);
		String url = hostname + "/?f=" + module + "_" + page + param;
		return url;
	}

	/**
	 * サーバーアクセスに使用するパラメタの文字列を作成<br />
	 * @param params パラメタ
	 * @return パラメタの文字列
	 */
	private String makeParam(Map<String, String>params)
	{
		// A null or empty map adds nothing, so the URL ends at the f parameter.
		if (params == null || params.size() == 0)
			return "";

		StringBuilder param_str = new StringBuilder();
		// Each pair is prefixed with "&" because it follows the f parameter. Only values are
		// percent-encoded; keys are appended as given, in the map's iteration order.
		for (Map.Entry<String, String> e : params.entrySet()) {
			param_str.append("&");
			param_str.append(e.getKey());
			param_str.append("=");
			param_str.append(Uri.encode(e.getValue()));
		}
		return param_str.toString();
	}

	private void setCookieToWebkit(String hosturl) {
		// The social_id cookie is rewritten on every load: the debug id when positive, otherwise
		// an empty value, which overwrites an id set earlier.
		if (config.debugSocialId > 0)
			setCookie("social_id", String.valueOf(config.debugSocialId));
		else
			setCookie("social_id", "");

		CookieSyncManager.getInstance().startSync();
		CookieManager cm = CookieManager.getInstance();

		// Each stored cookie is set as "key=value" on the matched site prefix and synced one at a
		// time.
		for (Map.Entry<String, String> e : config.cookie.entrySet()) {
			String cookieStr = e.getKey() +"="+ e.getValue();
			cm.setCookie(hosturl, cookieStr);
			CookieSyncManager.getInstance().sync();
		}
		CookieSyncManager.getInstance().stopSync();

		DLog.debug("new cookie by storage: " + CookieManager.getInstance().getCookie(hosturl));
	}

	/**
	 * Returns the first registered prefix that host starts with, or "" when none matches; empty
	 * entries are skipped. Example: with list [A, B] and host B + "/page", the result is B.
	 */
	private String checkingTargetHostUrl(String host) {
		synchronized (config.targetUrlList) {
			for (Iterator<String> iterator = config.targetUrlList.iterator(); iterator.hasNext();) {
				String target = iterator.next();
				DLog.debug("check host:" + target + " / " + host);
				if (!FrameworkUtility.empty(target)) {
					if (host.startsWith(target))
						return target;
				}
			}
		}
		return "";
	}

	private String getHeaderJson() {
		// One IV encrypts both UUIDs and is sent alongside them, so the server can decrypt both
		// with it.
		byte[] iv = CryptoAES.generateIV();
		String uuid = getUUID();
		String shared_uuid = getSharedUUID();

		String base64_uuid = encrypt(uuid.getBytes(), iv);
		String base64_shared_uuid = encrypt(shared_uuid.getBytes(), iv);
		String base64_iv = FrameworkUtility.encodeBase64Url(iv);

		DLog.debug("uuid: " + uuid + " iv:" + FrameworkUtility.digestMD5(iv));

		// uuidを取得できなかった場合
		if (FrameworkUtility.empty(uuid)) {
			DLog.error("get uuid failed");
			return "";
		}
		else {
			String base64_json = "";
			JSONObject json = new JSONObject();
			try {
				json.put("iv", base64_iv);
				json.put("uuid", base64_uuid);
				json.put("shared_uuid", base64_shared_uuid);
				json.put("result", "1");

				// The JSON {iv, uuid, shared_uuid, result} is itself Base64URL-encoded into one
				// header value; a JSONException leaves it "".
				String header_json = json.toString();
				base64_json = FrameworkUtility.encodeBase64Url(header_json.getBytes());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return base64_json;
		}
	}

	private String encrypt(byte[] data, byte[] iv) {
		// Uses whatever access key Config holds at call time, so setAccessKey affects every later
		// header and request body.
		byte[] encryptoData = CryptoAES.encryptoData(data, config.serverAccessKey, iv);
		return FrameworkUtility.encodeBase64Url(encryptoData);
	}

	private String encrypt(JSONObject json, byte[] iv) {
		return encrypt(json.toString().getBytes(), iv);
	}

}
