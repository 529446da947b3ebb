/*
 * Runs WeChat open SDK login and payment and passes their results back to the caller. login and
 * pay each register a one-shot local broadcast receiver and then send their request.
 * WXEntryActivity receives the SDK response and turns it into a local broadcast with k_SUCCESS and
 * k_MESSAGE extras. The receiver maps that broadcast to a ResultCallback code of 0 or 100. The SDK
 * handle is created lazily from the app id held by App and cached in a static field.
 */
package com.lt.app.busi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lt.app.App;
import com.lt.app.DialogHelper;
import com.sishenys.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatHelper {
	/**
	 * Both action names are built when the class loads, so App.getInstance() must already return
	 * the app by then.
	 */
	public static final String PAY_RESP_ACTION = App.getInstance().getAppPackage() + ".WX_PAY_RESP";
	public static final String AUTH_RESP_ACTION = App.getInstance().getAppPackage() + ".WX_AUTH_RESP";

	/**
	 * Holds the API instance only after registerApp has succeeded.
	 */
	private static IWXAPI api = null;

	/**
	 * Checks run in order: a configured app id, an installed app, then App.isFeatureEnabled(11,
	 * true). Each failure shows a toast and reports 100 with the same text. The callback may be
	 * null.
	 */
	public static void login(final Context context, final ResultCallback callback) {
		final IWXAPI api = getApi();
		if (api == null) {
			DialogHelper.showToast(context, R.string.login_wx_not_config);
			if (callback != null) callback.onResult(100, context.getString(R.string.login_wx_not_config));
		} else if (!api.isWXAppInstalled()) {
			DialogHelper.showToast(context, R.string.wx_not_install);
			if (callback != null) callback.onResult(100, context.getString(R.string.wx_not_install));
		} else if (!App.isFeatureEnabled(11, true)) {
			DialogHelper.showToast(context, R.string.m_n);
			if (callback != null) callback.onResult(100, context.getString(R.string.m_n));
		} else {
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The receiver removes itself on its first delivery, so each login gets at
					// most one answer.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
					if (AUTH_RESP_ACTION.equals(intent.getAction())) {
						boolean isSuccess = intent.getBooleanExtra("k_SUCCESS", false);
						String message = intent.getStringExtra("k_MESSAGE");

						// On success the message is the auth code and on failure the SDK error
						// string, as set in onResp.
						if (callback != null) callback.onResult(isSuccess ? 0 : 100, message);
					}
				}
			}, new IntentFilter(AUTH_RESP_ACTION));

			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// The current time in milliseconds gives each request its own state value.
			req.state = String.valueOf(System.currentTimeMillis());
			api.sendReq(req);
		}
	}

	/**
	 * Unlike login, the callback is called without a null check, so it must be non-null. Failures
	 * show no toast, and there is an extra check that the installed app supports the payment SDK
	 * level.
	 */
	public final static void pay(String appId, String partnerId, String prepayId, String nonceStr, String packageValue, String timeStamp, String sign, final Context context, final ResultCallback callback) {
		final IWXAPI api = getApi();
		if (api == null) {
			callback.onResult(100, "No Configuration");
		} else if (!api.isWXAppInstalled()) {
			callback.onResult(100, App.getResString(R.string.wx_not_install));
		} else if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
			callback.onResult(100, App.getResString(R.string.wx_not_support));
		} else {
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
					if (PAY_RESP_ACTION.equals(intent.getAction())) {
						boolean isSuccess = intent.getBooleanExtra("k_SUCCESS", false);
						String message = intent.getStringExtra("k_MESSAGE");

						callback.onResult(isSuccess ? 0 : 100, message);
					}
				}
			}, new IntentFilter(PAY_RESP_ACTION));

			PayReq request = new PayReq();
			request.appId = appId;
			request.partnerId = partnerId;
			request.prepayId = prepayId;
			request.nonceStr = nonceStr;
			request.timeStamp = timeStamp;
			request.packageValue = packageValue;
			request.sign = sign;
			request.extData = "wxPay";

			api.sendReq(request);
		}
	}

	public final static boolean isSupported() {
		return true;
	}

	public static boolean isInstalled() {
		final IWXAPI api = getApi();
		return (api != null && api.isWXAppInstalled());
	}

	/**
	 * Returns null when no app id is configured. Otherwise the instance is created on the first
	 * call. If registerApp fails, this call still returns the new instance but the cache stays
	 * empty, so the next call creates and registers again.
	 */
	public static IWXAPI getApi() {
		final String key = App.getInstance().getWeixinId();
		if (!TextUtils.isEmpty(key)) {
			if (api == null) {
				api = WXAPIFactory.createWXAPI(App.getInstance(), key, false);
				if (!api.registerApp(key)) {
					IWXAPI unregistered = api;
					api = null;
					return unregistered;
				}
			}
			return api;
		}
		return null;
	}

	public interface ResultCallback {
		void onResult(int resultCode, String message);
	}

	/**
	 * Receives SDK responses through the intent it is started or resumed with. setIntent in
	 * onNewIntent keeps getIntent() pointing at the newest intent.
	 */
	public static class WXEntryActivity extends Activity implements IWXAPIEventHandler {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			IWXAPI api = getApi();
			if (api != null) {
				api.handleIntent(getIntent(), this);
			}

		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);

			setIntent(intent);

			IWXAPI api = getApi();
			if (api != null) {
				api.handleIntent(intent, this);
			}
		}

		@Override
		public void onReq(BaseReq baseReq) {
		}

		/**
		 * Pay and auth results go out as local broadcasts, and share results go to the ShareHelper
		 * instance when one exists. The activity finishes after any response, including unhandled
		 * types.
		 */
		@Override
		public void onResp(BaseResp baseResp) {
			if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				Intent intent = new Intent(PAY_RESP_ACTION);
				intent.putExtra("k_SUCCESS", baseResp.errCode == BaseResp.ErrCode.ERR_OK);
				intent.putExtra("k_MESSAGE", baseResp.errStr);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
				ShareHelper helper = ShareHelper.getInstance();
				if (helper != null) {
					helper.onResult(baseResp.errCode == BaseResp.ErrCode.ERR_OK, null);
				}
			} else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
				// The cast relies on the type already being COMMAND_SENDAUTH.
				SendAuth.Resp authResp = ((SendAuth.Resp)baseResp);
				boolean isSuccess = (authResp.errCode == BaseResp.ErrCode.ERR_OK);
				String message = isSuccess ? authResp.code : authResp.errStr;

				final Intent intent = new Intent(AUTH_RESP_ACTION);
				intent.putExtra("k_SUCCESS", isSuccess);
				intent.putExtra("k_MESSAGE", message);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
			finish();
		}
	}
}
