/*
 * Connects to the Google Play In-app Billing service (API version 3) and carries out purchases,
 * product lookups, restores and consumption for the framework. bindService holds a single
 * ServiceConnection under a lock, and execServiceFunciton runs a service task at once when the
 * service is held or binds first and runs it from the connect callback. Product lookup joins the
 * item list from the framework server with the service's SKU details. A purchase starts an intent
 * sender in startBillingByProduct; its result reaches onActivityResultByBilling, which sends the
 * signed purchase to the framework server and then either consumes it or records it locally.
 * Restores page through owned purchases, skip tokens recorded in the "finish_purchaselist"
 * preferences, and replay the same server-then-consume steps on a worker thread.
 */
package jp.co.evrevan.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrevan.framework.net.FWHttpResponse;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.FWPurchaseData;
import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackConsumePurchase;
import jp.co.evrevan.framework.payment.ICallbackGetPurchases;
import jp.co.evrevan.framework.payment.ICallbackPaymentProduct;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRestore;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;
import jp.co.evrevan.framework.payment.ICallbackStartBilling;
import jp.co.evrevan.framework.payment.StartBillingActivity;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayConnection {
	/**
	 * Passed as the API version argument to every call on the billing service.
	 */
	public static final int API_VERSION = 3;

	/**
	 * Every service call here uses only this product type, so other product types are never
	 * queried or bought.
	 */
	public static final String TYPE_INAPP = "inapp";
	/**
	 * These keys are read from or written into the Bundles and result Intents that the billing
	 * service returns, so their spelling must match the service's keys exactly.
	 */
	public static final String RESPONSE_KEY_DETAIL_LIST = "DETAILS_LIST";
	public static final String RESPONSE_KEY_RESULT_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_KEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String REQUEST_KEY_ITEM_LIST = "ITEM_ID_LIST";
	public static final String RESPONCE_KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Supplies the package name, the Android Context and the HTTP connection to the framework
	 * server.
	 */
	private MobaFrameworkLib parent;

	/**
	 * Non-null only between onServiceConnected and a disconnect or unbindService; each service
	 * task receives this instance.
	 */
	private IInAppBillingService billingService;	
	/**
	 * Guards billingService, billingServiceConn and bindCallback, which the binder callbacks and
	 * caller threads all touch.
	 */
	private Object syncBindLockObject = new Object();
	/**
	 * Non-null from the bind request until unbind or a failed bind; non-null with a null
	 * billingService means a bind is still pending.
	 */
	private ServiceConnection billingServiceConn;
	
	//課金可否
	private boolean canBilling;
	
	/**
	 * Both start as no-op callbacks so they can be invoked without null checks; bindCallback fires
	 * after connection and unbindCallback fires from the connection's onServiceDisconnected.
	 */
	private ICallbackConnection bindCallback = new CallbackConnectionNull();
	private ICallbackConnection unbindCallback = new CallbackConnectionNull();

	public GooglePlayConnection(MobaFrameworkLib parent) {
		this.parent = parent;
	}

	/**
	 * Google Playサービスと接続します
	 * 
	 * @param callback サービスの接続、切断時のコールバック処理 null可
	 */
	public void bindService(ICallbackConnection callback) {
		// A null callback becomes a no-op so the chaining below can always call it.
		final ICallbackConnection next = (callback == null) ? new CallbackConnectionNull() : callback;
		
		DLog.debug("start bidService");
		// Binding happens only while no service is held and no bind is pending, so repeated calls
		// do not open a second connection.
		synchronized (syncBindLockObject) {
			// A bind still pending runs the earlier callback and then this one when it connects.
			// Otherwise this callback replaces any earlier one; a second bind while already
			// connected updates the callback but does not call it.
			final ICallbackConnection earlier = this.bindCallback;
			// Example: call A while nothing is bound, then call B before the connect arrives; the
			// connection is pending, so bindCallback becomes a wrapper that runs A then B.
			this.bindCallback = (billingServiceConn == null || billingService != null) ? next : new ICallbackConnection() {
				public void onServiceConnected() {
					earlier.onServiceConnected();
					next.onServiceConnected();
				}
				public void onServiceDisconnected() {
					earlier.onServiceDisconnected();
					next.onServiceDisconnected();
				}
			};
			if (billingService == null && billingServiceConn == null) {
				try {
					billingServiceConn = new ServiceConnection() {
						public void onServiceDisconnected(ComponentName name) {
							synchronized (syncBindLockObject) {
								DLog.info("disconnect billing service");
								billingService = null;
								unbindCallback.onServiceDisconnected();
							}
						}						
						public void onServiceConnected(ComponentName name, IBinder service) {
							synchronized (syncBindLockObject) {
								// Converts the raw binder into the billing AIDL interface; the
								// lock keeps callers from seeing a half-set field.
								billingService = IInAppBillingService.Stub.asInterface(service);
								DLog.info("connect billing service");
							}

							// Support is checked outside the lock, and canBilling is set before
							// bindCallback runs, so connect callbacks already see the real value.
							try {
								int ret = billingService.isBillingSupported(API_VERSION,
										parent.getPackageName(), TYPE_INAPP);
								canBilling = (ret == MobaFrameworkLib.BILLING_RESPONSE_RESULT_OK);
							}catch (RemoteException e) {
								e.printStackTrace();
								canBilling = false;
							}							
							DLog.debug("is billing: " + canBilling);
							
							// Read after the lock is released, so it runs whichever callback,
							// plain or chained, was stored by the latest bindService call.
							bindCallback.onServiceConnected();
						}
					};
					
					//サービス開始
					Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			        // Pins the intent to the Play Store package, as Android 5.0 and later reject
			        // implicit intents in bindService.
			        intent.setPackage("com.android.vending");
					Context con = parent.getContext();
					// When no service matches, the connection is cleared so a later bindService
					// can try again; bindCallback is not run in this case.
					if (!con.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
						DLog.debug("conn intent " + intent);
						con.bindService(intent, billingServiceConn, Context.BIND_AUTO_CREATE);
					}
					else {
						DLog.error("empty intent " + intent);
						billingServiceConn = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing both fields puts the object back in the unbound state, so the next
					// call starts a fresh bind.
					billingServiceConn = null;
					billingService = null;
				}
			}
		}
	}
	
	/**
	 * Google Playサービスから切断します
	 * 
	 * @param callback サービスの接続、切断時のコールバック処理
	 */
	public void unbindService(ICallbackConnection callback) {
		// Stored outside the lock; only the connection's onServiceDisconnected reads it.
		unbindCallback = (callback == null) ? new CallbackConnectionNull() : callback;
		
		DLog.info("unbind play service");		
		synchronized (syncBindLockObject) {
			// Does nothing when no bind was ever requested or the last one failed.
			if (billingServiceConn != null) {
				parent.getContext().unbindService(billingServiceConn);
				billingServiceConn = null;
				billingService = null;
			} 
		}
	}
	
	/**
	 * サービスを利用する関数を実行します
	 * 
	 * @param callback サービス実行関数
	 */
	public void execServiceFunciton(final IRunnableBillingService callback) {
		// Runs the task on the caller's thread when the service is held, otherwise from the binder
		// connect callback after binding; a MobaFrameworkException thrown by run goes to the
		// task's onFrameworkException, not to the caller.
		DLog.debug("start execServiceFunction");
		if (callback == null) {
			return;
		}
		
		// In the connected case the task runs while holding the lock, so a slow remote call delays
		// other binds and tasks.
		synchronized (syncBindLockObject) {
			if (billingService == null) {
				bindService(new ICallbackConnection() {					
					@Override
					public void onServiceDisconnected() {
						DLog.debug("execServiceFunciton onServiceDisconnected");
					}
					
					@Override
					public void onServiceConnected() {
						DLog.debug("execServiceFunciton onServiceConnected");
						try {
							// Reads the field at connect time, which onServiceConnected has just
							// set.
							callback.run(billingService);
						} catch (MobaFrameworkException e) {
							e.printStackTrace();
							callback.onFrameworkException(e);
						}
					}
				});
			}
			else {
				try {
					DLog.debug("execServiceFunciton run");
					callback.run(billingService);
				} catch (MobaFrameworkException e) {
					e.printStackTrace();
					callback.onFrameworkException(e);
				}
			}
		}
	}
		
	/**
	 * 課金可否を調べます
	 * 
	 * @return サービスが有効なら true それ以外は false
	 */
	public boolean canBilling() {
		// Stays false until the first connection has finished its isBillingSupported check.
		return canBilling;
	}
	
	/**
	 * アイテムリストを取得します
	 * 
	 * @param item_type OpenFramework独自のアイテムタイプ
	 * @return 正常時はIdと商品情報のマップ それ以外は null
	 * @throws MobaFrameworkException
	 */
	public Map<String, FWProductInfo> pullItemListFromServer(String item_type) throws MobaFrameworkException {
		Map<String, Object> param = new HashMap<String, Object>();
		// The type is forwarded to the server unchanged as the "type" query parameter.
		param.put("type", item_type);
		
		FWHttpResponse res = new FWHttpResponse();
		byte[] data = parent.getFrameworkConnection().requestGet(Define.MODULE_PAYMENT, Define.PAGE_ITEMLIST, param, res);
		
		MobaFrameworkData retdata = new MobaFrameworkData(data);
		// Example: a list of {"a":{"product_id":"p1","name":"Gem"}} yields a map whose key "a"
		// holds productId "p1" and name "Gem"; missing fields become empty strings through
		// optString.
		if (retdata.isEnable == true) {
			JSONObject list = retdata.returnDataJson.optJSONObject("list");
			Map<String, FWProductInfo> map = new HashMap<String, FWProductInfo>();
			
			// names() is null for an empty object, so an empty or missing "list" gives an empty
			// map, not null.
			JSONArray idlist = (list == null) ? null : list.names();
			int len = idlist == null ? 0 : idlist.length();
			for (int i = 0; i < len; ++i) {
				String id = idlist.optString(i);
				JSONObject json = list.optJSONObject(id);
				// Entries whose value is not a JSON object are skipped without error.
				if (json != null) {
					FWProductInfo info = new FWProductInfo();
					info.id = json.optString("id");
					info.productId = json.optString("product_id");
					info.name = json.optString("name");
					info.icon = json.optString("icon");
					info.message = json.optString("message");
					
					map.put(id, info);
				}
			}
			return map;
		}
		// Null only when the server response is not valid, which lets callers tell a failure apart
		// from an empty list.
		return null;
	}
	
	/**
	 * Serevrのアイテム情報と取得したID情報からProductInfo情報を取得します
	 * 
	 * @param item_list
	 * @param callback
	 * @throws FWBillingServiceException
	 */
	public void requestProductInfo(final Map<String, FWProductInfo> item_list, 
			final ICallbackRequestProductInfo callback) throws FWBillingServiceException {
		// Unlike the other errors, a missing callback throws on the caller's thread before any
		// work starts.
		if (callback == null) {
			throw new FWBillingServiceException(Error.FWERR_CALLBACK_IS_NULL);
		}
		
		final HashMap<String, FWProductInfo> newList = new HashMap<String, FWProductInfo>();		
		// An empty or null input answers at once with an empty map and never binds the service.
		if (item_list == null || item_list.size() == 0) {
			callback.onProductRequestInfo(newList);
			return;
		}
		
		//product_idが空のものは問い合わせ対象から弾く
		final ArrayList<String> idlist = new ArrayList<String>();
		final ArrayList<FWProductInfo> emptyIdList = new ArrayList<FWProductInfo>();
		for(Map.Entry<String, FWProductInfo> e: item_list.entrySet()) {
			String product_id = e.getValue().productId;
			if (FrameworkUtility.empty(product_id)) {
				emptyIdList.add(e.getValue().clone());
			} else {
				idlist.add(product_id);
			}
		}
		// When every entry lacks a product id, only an empty map is reported, and
		// onProductRequestNotId is not called.
		if (idlist.size() == 0) {
			callback.onProductRequestInfo(newList);
			return;
		}
		if (emptyIdList.size() > 0) {
			// Reported on the caller's thread before the service query, so it always arrives ahead
			// of onProductRequestInfo.
			callback.onProductRequestNotId(emptyIdList);
		}
			
		execServiceFunciton(new IRunnableBillingService() {
			
			@Override
			public void run(IInAppBillingService billingService) throws FWBillingServiceException {
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList(REQUEST_KEY_ITEM_LIST, idlist);
				
				try {
					Bundle skuDetails = billingService.getSkuDetails(API_VERSION, 
							parent.getPackageName(), TYPE_INAPP, querySkus);

					// A non-OK response code throws here and reaches the caller through
					// onProductRequestException.
					validateBillingBundle(skuDetails);
					
					ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_KEY_DETAIL_LIST);
					
					HashMap<String, JSONObject> responseJsons = new HashMap<String, JSONObject>();
					// Responses are indexed by productId; a response that fails to parse is
					// skipped, and a later duplicate id replaces an earlier one.
					for (String  responseText: responseList) {
						JSONObject json;
						try {
							json = new JSONObject(responseText);
							String productId = json.optString("productId");
							responseJsons.put(productId, json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					ArrayList<FWProductInfo> invalidList = new ArrayList<FWProductInfo>();
					// Each input entry is copied into newList under its original key, including
					// entries with no product id, so the result has the same keys as item_list.
					for(Map.Entry<String, FWProductInfo> e: item_list.entrySet()) {						
						FWProductInfo info = e.getValue().clone();
						newList.put(e.getKey(), info);
						
						if (FrameworkUtility.empty(info.productId)) {
							continue;
						}
						
						final JSONObject json = responseJsons.get(info.productId);
						// Example: an input product "p2" that the service did not return is added
						// to invalidList and stays in newList with no price, title or description
						// set.
						if (json == null) {
							invalidList.add(info);
							continue;
						}
						else {
							info.price = json.optString("price");
							info.title = json.optString("title");
							info.description = json.optString("description");
						}							
					}
					
					if (invalidList.size() > 0) {
						// Reported before onProductRequestInfo, and the invalid entries are the
						// same objects placed in newList.
						callback.onProductRequestInvalid(invalidList);
					}

					callback.onProductRequestInfo(newList);
				} catch (RemoteException e) {
					e.printStackTrace();
					// Thrown from run, so execServiceFunciton passes it to onFrameworkException
					// and then to onProductRequestException.
					throw new FWBillingServiceException(
							Error.ERROR_SERVICE_CONNECT_ERROR, Error.ERROR_MSG.get(Error.ERROR_SERVICE_CONNECT_ERROR), e);
				}				
			}
			
			@Override
			public void onFrameworkException(MobaFrameworkException e) {
				callback.onProductRequestException(e);
			}

		});
	}
	
	/**
	 * 課金処理を開始します
	 * 
	 * @param activity 課金処理を開始させるActivity
	 * @param info product_idのみ有効な商品情報
	 * @param callback 結果コールバック
	 */
	public void startBillingByProduct(final StartBillingActivity activity, final FWProductInfo info, ICallbackStartBilling callback) {
		// A null callback becomes a no-op so every result path below can call it.
		final ICallbackStartBilling f_callback = (callback == null) ? new CallbackStartBillingNull() : callback;
		DLog.debug("start BillingByProduct: " + info.productId);
		DLog.printStackTrace();
		
		execServiceFunciton(new IRunnableBillingService() {					
			@Override
			public void run(IInAppBillingService billingService) throws MobaFrameworkException {
				DLog.debug("intent BUY_INTENT to service");
				DLog.debug("activity: " + activity);
				DLog.debug("  isPaused: " + activity.paused());
				DLog.debug("  isDestroyed: " + activity.destroyed());
								
				// When the activity is already destroyed, no purchase is started and no callback
				// is called.
				if (activity.destroyed()) {
					DLog.debug("activity is destroyed");
				}
				else {
					// The payload is a digest of the current time and is not stored anywhere here.
					String developerPayload = FrameworkUtility.digestMD5String(System.currentTimeMillis());
					
					try {
						Bundle buyIntentBandle = billingService.getBuyIntent(API_VERSION, 
								parent.getPackageName(),
								info.productId, TYPE_INAPP, developerPayload);
						
						int retCode = buyIntentBandle.getInt(RESPONSE_KEY_RESULT_CODE);
						// Checked before validateBillingBundle, which would otherwise throw for
						// this non-OK code.
						if (retCode == MobaFrameworkLib.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
							f_callback.onItemAlreadyOwnerd(info);
						}
						else {
							validateBillingBundle(buyIntentBandle);
							
							PendingIntent intent = buyIntentBandle.getParcelable("BUY_INTENT");
							// The request code must match the one onActivityResultByBilling
							// checks, or the result is ignored there.
							activity.startIntentSenderForResult(intent.getIntentSender(),
									MobaFrameworkLib.FRAMEWORK_BILLING_ON_ACTIVITY_RESULT_CODE,
									new Intent(), 0, 0, 0);
							
							// Signals only that the purchase screen was launched; the outcome
							// arrives later through onActivityResultByBilling.
							f_callback.onSuccess(info);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
						throw new FWBillingServiceException(
								Error.ERROR_SERVICE_CONNECT_ERROR, e);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
						throw new FWBillingServiceException(
								Error.ERROR_BILLING_INTENT_FAILED, e);
					}
				}
			}
			
			@Override
			public void onFrameworkException(MobaFrameworkException e) {
				f_callback.onException(info, e);
			}
		});
	}

	/**
	 * 課金後の戻り値を検証します
	 * 
	 * @param requestCode 
	 * @param resultCode
	 * @param data
	 * @param callback
	 * @param consumeCallback プレイサービス側の消費確定通知受け取りコールバック
	 * @return 対象外のrequestCode、キャンセル、処理成功時は true 処理失敗時は false
	 * @throws MobaFrameworkException
	 */
	public boolean onActivityResultByBilling(int requestCode, int resultCode, Intent data,
			ICallbackPaymentProduct callback, ICallbackConsumePurchase consumeCallback) 
			throws MobaFrameworkException
	{
		// This is the request code passed to startIntentSenderForResult in startBillingByProduct.
		// Results for any other request code belong to other screens, so they are reported as
		// handled and left alone.
		if (requestCode != MobaFrameworkLib.FRAMEWORK_BILLING_ON_ACTIVITY_RESULT_CODE) {
			return true;
		}

		DLog.debug("result code: " + resultCode + " request code: " + requestCode);
		
		final ICallbackPaymentProduct f_callback = (callback == null) ? new CallbackPaymentProductNull() : callback;
		final ICallbackConsumePurchase f_consumeCallback = (consumeCallback == null) ? new CallbackConsumePurchaseNull() : consumeCallback;
		
		// A cancel is reported to the callback and returns true, so the caller treats it as
		// handled.
		if (resultCode == Activity.RESULT_CANCELED) {
			//ユーザーキャンセル
			f_callback.onPaymentTransactionCancel();
			return true;
		}

		// A missing result intent is thrown to the caller instead of being passed to a callback.
		if (data == null) {
			throw new FWBillingServiceException(Error.ERROR_BILING_RESULT, 
					String.format(Error.ERROR_MSG.get(Error.ERROR_BILING_RESULT), "data intent null"));
		}
				
		String jsonText = data.getStringExtra(RESPONCE_KEY_INAPP_PURCHASE_DATA);
		String sig = data.getStringExtra(RESPONSE_KEY_INAPP_DATA_SIGNATURE);
		
		FWPurchaseData returnData = new FWPurchaseData(jsonText);
		
		//リクエスト送信前ステート		
		if (f_callback.onPaymentTransactionPurchasedPrepareRequest(returnData) == false) {
			DLog.debug("onActivityResult onPaymentTransactionPurchasedPrepareRequest failed");
			return false;
		}
		
		//サーバーにリクエスト送信
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The framework server receives the raw purchase JSON with its signature.
		params.put("signatedData", returnData.getPurchaseJsonText());
		params.put("signature", sig);
		
		FWHttpResponse res = new FWHttpResponse();
		byte[] retDataBin = parent.getFrameworkConnection()
				.requestPost(Define.MODULE_PAYMENT, Define.PAGE_PAYMENT, params, res);
		MobaFrameworkData retData = new MobaFrameworkData(retDataBin);
		// On an invalid server response the purchase is neither consumed nor recorded, so a later
		// restore offers it again.
		if (retData.isEnable == false) {
			DLog.debug("onActivityResult request post failed");
			f_callback.onPaymentTransactionPurchasedRequestFailed(returnData, retData, res);
			return false;
		}
		
		//リクエスト受信後ステート		
		if (f_callback.onPaymentTransactionPurchasedPostRequest(returnData, retData, res) == false) {
			DLog.debug("onActivityResult onPaymentTransactionPurchasedPostRequest failed");
			return false;
		}
		
		//サーバーで処理終わったのでgoogleplay側にも確定通知もしくは消費通知の送信 お客さんにコンテンツ与える
		if (!FrameworkUtility.empty(retData.returnSysDataJson.optString("nonconsumable")) &&
				!retData.returnSysDataJson.optString("nonconsumable").equals("0")) {
			f_callback.onPaymentTransactionPurchasedFinished(returnData, retData);
			
			//Consumeしないので独自に終了処理して記録、復元時のチェックに利用
			addFinishPurchaseList(returnData.purchaseToken());
		}
		else {
			final FWPurchaseData f_returnData = returnData;
			final MobaFrameworkData f_retData = retData;
			
			// The consume result goes to the caller's consume callback first; the
			// purchase-finished callback follows only on success.
			consumePurchase(returnData.purchaseToken(), new ICallbackConsumePurchase() {
				
				@Override
				public void onConsumeSuccess() {
					f_consumeCallback.onConsumeSuccess();
					
					f_callback.onPaymentTransactionPurchasedFinished(f_returnData, f_retData);
				}
				
				@Override
				public void onConsumeFailed(int code) {
					f_consumeCallback.onConsumeFailed(code);
				}
				
				@Override
				public void onConsumeException(MobaFrameworkException e) {
					f_consumeCallback.onConsumeException(e);
				}
			});
		}
		
		// True once the consume is requested, even though its outcome comes later through the
		// callbacks.
		return true;
	}
	
	/**
	 * 復元したい個数を取得します
	 * 
	 * @param callback
	 * @throws FWBillingServiceException
	 */
	public void restoreItemNum(final ICallbackRestorePaymentNum callback) throws FWBillingServiceException {
		if (callback == null) {
			return;
		}
		
		DLog.debug("call restoreItemNum");
		// Asks only for the purchase data list, since counting needs no signatures.
		getPurchaseList(new ICallbackGetPurchases() {
			
			@Override
			public void onSuccess(Map<String, ArrayList<String>> list) {
				ArrayList<String> datalist = list.get(GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
				int count = 0;
				// Every owned purchase counts unless its token is in the local finished list;
				// example: three owned purchases, one recorded as finished, reports 2.
				for(int i = 0; i < datalist.size(); ++i) {
					String purchaseJsonText = datalist.get(i);
					FWPurchaseData data = new FWPurchaseData(purchaseJsonText);

					//独自管理している終了済みリストをもとにRestoreするか決める
					if (isFinishedPurchaseProduct(data.purchaseToken())) {
						//すでに購入済み(Consume jsonも存在しないのでRestoreの必要ない)
					}
					else {
						++count;
					}
				}
				
				callback.onRestoreNum(count);
			}
			
			@Override
			public void onException(MobaFrameworkException e) {
				e.printStackTrace();
				callback.onException(e);
			}
		}, RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
	}
	
	/**
	 * 特定のproductを復元します
	 * 
	 * @param product
	 * @param callback
	 * @param consumeCallback
	 * @throws MobaFrameworkException
	 */
	public void restoreProduct(FWProductInfo product, ICallbackRestore callback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		// Restores only owned purchases whose productId equals the product's id.
		restorePayments(callback, product.productId, consumeCallback);
	}
	
	public void restorePayments(ICallbackRestore callback, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		// An empty product id turns off the product filter, so every unfinished purchase is
		// restored.
		restorePayments(callback, "", consumeCallback);
	}

	//復元処理とcallbackは別スレッドで実行される
	private void restorePayments(ICallbackRestore callback, final String product_id, ICallbackConsumePurchase consumeCallback) throws MobaFrameworkException {
		final ICallbackRestore f_callback = (callback == null) ? new CallbackRestoreNull() : callback;
		final ICallbackConsumePurchase f_consumeCallback = (consumeCallback == null) ? new CallbackConsumePurchaseNull() : consumeCallback;

		getPurchaseList(new ICallbackGetPurchases() {
			final ICallbackRestore restore = f_callback;
			
			@Override
			public void onSuccess(final Map<String, ArrayList<String>> list) {
				// The server requests and the loop run on this new thread, so every restore
				// callback except the final onException comes from it.
				Thread th = new Thread(
						new Runnable() {
							
							@Override
							public void run() {
								ArrayList<String> datalist = list.get(GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST);
								ArrayList<String> siglist = list.get(GooglePlayConnection.RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST);
							
								// The data and signature lists are paired by index, so the i-th
								// signature belongs to the i-th purchase JSON.
								for(int i = 0; i < datalist.size(); ++i) {
									String purchaseJsonText = datalist.get(i);
									String sig = siglist.get(i);
									FWPurchaseData data = new FWPurchaseData(purchaseJsonText);
									
									data.debugInfo();
									
									if (!FrameworkUtility.empty(product_id)) {
										if (!product_id.equals(data.productId())) {
											continue;
										}
									}
									
									//独自管理している終了済みリストをもとにRestoreするか決める
									if (isFinishedPurchaseProduct(data.purchaseToken())) {
										//すでに購入済み(Consume jsonも存在しないのでRestoreの必要ない)
										DLog.debug("product_id " + data.productId() + " already purchased");
										continue;
									}
									
									//リクエスト送信前ステート								
									if (restore.onRestorePrepareRequest(data) == false) {
										DLog.debug("restore onRestorePrepareRequest failed");
										return;
									}
									
									HashMap<String, Object> req_params = new HashMap<String, Object>();
									req_params.put("signatedData", data.getPurchaseJsonText());
									req_params.put("signature", sig);
									
									FWHttpResponse res = new FWHttpResponse();
									byte[] retDataBin;
									try {
										retDataBin = parent.getFrameworkConnection()
												.requestPost(Define.MODULE_PAYMENT, Define.PAGE_PAYMENT, req_params, res);
									} catch (MobaFrameworkException e) {
										e.printStackTrace();
										restore.onException(e);
										return;
									}
									
									MobaFrameworkData retData = new MobaFrameworkData(retDataBin);
									if (retData.isEnable == false) {
										DLog.debug("restore request post failed");
										if (restore != null) {
											restore.onRestoreFailed(data, retData, res);
										}
										// Any purchases after a failed one are not attempted, and
										// onRestoreFinished is not called.
										return;
									}
									
									//リクエスト受信後ステート
									if (restore.onRestorePostRequest(data, retData, res) == false) {
										DLog.debug("restore onRestorePostRequest failed");
										return;
									}
									
									//サーバーで処理終わったのでgoogleplay側にも確定通知もしくは消費通知の送信 お客さんにコンテンツ与える
									if (!FrameworkUtility.empty(retData.returnSysDataJson.optString("nonconsumable"))
											&& !retData.returnSysDataJson.optString("nonconsumable").equals("0")) {
										
										//Consumeしないので独自に終了処理して記録、復元時のチェックに利用
										addFinishPurchaseList(data.purchaseToken());
									} else {
										// The consume is not awaited, so onRestoreFinished can run
										// before its callbacks arrive.
										consumePurchase(data.purchaseToken(), f_consumeCallback);
									}
								}
								// Reached only when the loop finishes without an early return.
								restore.onRestoreFinished();
							}
						}
				);
				
				th.start();
			}
			
			@Override
			public void onException(MobaFrameworkException e) {
				restore.onException(e);
			}
		}, RESPONSE_KEY_INAPP_PURCHASE_DATA_LIST, RESPONSE_KEY_INAPP_PURCHASE_SIGNATURE_LIST);
	}
	
	/**
	 * A null callback becomes a no-op; every outcome is reported through the callback and nothing
	 * is returned or thrown to the caller.
	 */
	public void consumePurchase(final String purchaseToken, ICallbackConsumePurchase callback) {
		final ICallbackConsumePurchase f_callback = (callback == null) ? new CallbackConsumePurchaseNull() : callback; 
		
		execServiceFunciton(new IRunnableBillingService() {
			
			@Override
			public void run(IInAppBillingService billingService) throws MobaFrameworkException {
				try {
					int ret = billingService.consumePurchase(
							API_VERSION, 
							parent.getPackageName(), 
							purchaseToken);
					// Any code other than OK goes to onConsumeFailed with that code; only a
					// RemoteException reaches onConsumeException.
					if (ret != MobaFrameworkLib.BILLING_RESPONSE_RESULT_OK) {
						f_callback.onConsumeFailed(ret);
					}
					else {
						f_callback.onConsumeSuccess();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					throw new FWBillingServiceException(Error.ERROR_SERVICE_CONNECT_ERROR, e);
				}
			}
			
			@Override
			public void onFrameworkException(MobaFrameworkException e) {
				f_callback.onConsumeException(e);
			}
		});
	}
	
	/**
	 * A missing response code reads as 0 and passes. Any non-zero code is thrown with the error
	 * ERROR_SERVICE_RESPONSE_ERROR message, which carries the code.
	 */
	private static void validateBillingBundle(Bundle bundle) throws FWBillingServiceException {
		int resCode = bundle.getInt(RESPONSE_KEY_RESULT_CODE);
		if (resCode != MobaFrameworkLib.BILLING_RESPONSE_RESULT_OK) {
			throw new FWBillingServiceException(
					Error.ERROR_SERVICE_RESPONSE_ERROR, 
					String.format(Error.ERROR_MSG.get(Error.ERROR_SERVICE_RESPONSE_ERROR), resCode),
					resCode);
		}
	}
	
	/**
	 * Collects the string lists under each requested key across all result pages and reports them
	 * in a single onSuccess call.
	 */
	private void getPurchaseList(ICallbackGetPurchases callback, String... keylist) throws FWBillingServiceException {
		final ICallbackGetPurchases f_callback = (callback == null) ? new CallbackGetPurchasesNull() : callback;			
		
		execServiceFunciton(new IRunnableBillingService() {
			
			@Override
			public void run(IInAppBillingService billingService) throws MobaFrameworkException {
				String continuationToken = null;
				HashMap<String, ArrayList<String>> returnlist = new HashMap<String, ArrayList<String>>();
				
				try {
					// Runs at least once with a null token; each page's continuation token is
					// passed to the next request until an empty one is returned.
					do {
						Bundle ownerlist = billingService.getPurchases(
								API_VERSION,
								parent.getPackageName(),
								TYPE_INAPP,
								continuationToken);
						
						validateBillingBundle(ownerlist);
						
						for(String key: ownerlist.keySet()) {
							DLog.debug("bundle key: " + key);
						}
						
						// Lists for the same key are appended page by page; example: pages holding
						// 2 and then 1 purchase give a 3-item list under that key.
						for(String key: keylist) {
							ArrayList<String> list = 
									ownerlist.getStringArrayList(key);
							if (returnlist.get(key) == null) {
								returnlist.put(key, new ArrayList<String>());
							}
							DLog.debug("key: " + key + " list: " + list + " / retrn:" + returnlist.get(key));
							returnlist.get(key).addAll(list);
						}
						
						continuationToken = ownerlist.getString(RESPONSE_KEY_INAPP_CONTINUATION_TOKEN);							
					} while (! FrameworkUtility.empty(continuationToken));
				} catch (RemoteException e) {
					e.printStackTrace();
					throw new FWBillingServiceException(
							Error.ERROR_SERVICE_CONNECT_ERROR, Error.ERROR_MSG.get(Error.ERROR_SERVICE_CONNECT_ERROR), e);
				}

				// Called only after every page has loaded; a failure on any page reports
				// onException instead, with no partial result.
				f_callback.onSuccess(returnlist);
			}
			
			@Override
			public void onFrameworkException(MobaFrameworkException e) {
				e.printStackTrace();
				f_callback.onException(e);
			}
		});
	}
	
	/**
	 * Keys the private "finish_purchaselist" preferences by an MD5 digest of the token and stores
	 * "1"; commit writes synchronously, so a restore that runs next already sees the entry.
	 */
	private void addFinishPurchaseList(String product_token) {
		String key = FrameworkUtility.digestMD5String(product_token);
		
		SharedPreferences pref = parent.getContext().getSharedPreferences("finish_purchaselist", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putString(key, "1");
		e.commit();
	}
	
	/**
	 * A token counts as finished when its digest key holds any non-empty value.
	 */
	private boolean isFinishedPurchaseProduct(String product_token) {
		String key = FrameworkUtility.digestMD5String(product_token);
		SharedPreferences pref = parent.getContext().getSharedPreferences("finish_purchaselist", Context.MODE_PRIVATE);
		return !FrameworkUtility.empty(pref.getString(key, ""));
	}
	

	/**
	 * A unit of work run by execServiceFunciton with the connected service; exceptions thrown by
	 * run are passed to onFrameworkException.
	 */
	public static interface IRunnableBillingService {
		public void run(IInAppBillingService billingService) throws MobaFrameworkException;
		public void onFrameworkException(MobaFrameworkException e);
	}

	/**
	 * Its boolean hooks return true, so a restore with no callback runs every step and never stops
	 * early.
	 */
	static class CallbackRestoreNull implements ICallbackRestore {
		@Override
		public boolean onRestorePrepareRequest(FWPurchaseData purcharseData) {
			return true;
		}
		
		@Override
		public boolean onRestorePostRequest(FWPurchaseData purcharseData, MobaFrameworkData result,
				FWHttpResponse responce) {
			return true;
		}
		
		@Override
		public boolean onRestoreFailed(FWPurchaseData purcharseData, MobaFrameworkData result,
				FWHttpResponse responce) {
			return true;
		}
		
		@Override
		public void onException(MobaFrameworkException e) {
		}
		
		@Override
		public void onRestoreFinished() {
		}
	}

	/**
	 * Its hooks return true, so a purchase with no callback continues through the server request
	 * and consume.
	 */
	static class CallbackPaymentProductNull implements ICallbackPaymentProduct {		
		@Override
		public boolean onPaymentTransactionPurchasedPrepareRequest(FWPurchaseData purcharseData) {
			return true;
		}
		
		@Override
		public void onPaymentTransactionPurchasedRequestFailed(FWPurchaseData purcharseData,
				MobaFrameworkData result, FWHttpResponse responce) {
		}
		
		@Override
		public boolean onPaymentTransactionPurchasedPostRequest(FWPurchaseData purcharseData,
				MobaFrameworkData result, FWHttpResponse responce) {
			return true;
		}
		
		@Override
		public void onPaymentTransactionPurchasedFinished(FWPurchaseData purchaseData,
				MobaFrameworkData result) {
		}
		
		@Override
		public void onPaymentTransactionCancel() {
		}
	}

	static class CallbackConnectionNull implements ICallbackConnection {
		@Override
		public void onServiceConnected() {
		}

		@Override
		public void onServiceDisconnected() {
		}
	}

	static class CallbackConsumePurchaseNull implements ICallbackConsumePurchase {
		@Override
		public void onConsumeSuccess() {
		}
		
		@Override
		public void onConsumeFailed(int code) {
		}
		
		@Override
		public void onConsumeException(MobaFrameworkException e) {
		}
	}

	static class CallbackGetPurchasesNull implements ICallbackGetPurchases {
		@Override
		public void onSuccess(Map<String, ArrayList<String>> list) {
		}
		
		@Override
		public void onException(MobaFrameworkException e) {
		}
	}

	static class CallbackStartBillingNull implements ICallbackStartBilling {
		@Override
		public void onSuccess(FWProductInfo info) {
		}
		
		@Override
		public void onItemAlreadyOwnerd(FWProductInfo info) {
		}
		
		@Override
		public void onException(FWProductInfo info, MobaFrameworkException e) {
		}
	}
}
