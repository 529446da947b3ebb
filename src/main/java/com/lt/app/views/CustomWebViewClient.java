/*
 * Routes the web view's navigation and load events. shouldOverrideUrlLoading tries its handlers in
 * a fixed order: jsbridge messages, host-matched links sent to a plugin router, non-http(s)
 * schemes opened outside the view, a payment plugin interceptor, and finally the listener. The
 * first handler that returns true stops the chain and keeps the URL out of the page. Page start
 * and finish events go to the optional listener. Load errors swap in an asset error page, and SSL
 * errors are cancelled unless a config feature lets the user decide.
 */
package com.lt.app.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.lt.app.App;
import com.lt.app.AppUtil;
import com.lt.app.DialogHelper;
import com.lt.app.config.AppConfig;
import com.lt.app.busi.BridgeManager;
import com.lt.plugin.PluginLoader;
import com.lt.plugin.PluginRouter;
import com.lt.plugin.ResultCallback2;
import com.lt.plugin.UrlInterceptor;
import com.sishenys.R;
import com.webview.LTWebView;
import com.webview.WebViewClientListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomWebViewClient implements WebViewClientListener
{
	/**
	 * May be null; every use checks it before calling.
	 */
	private final WebEventListener listener;

	/**
	 * The webView argument is not kept; each callback receives its own view.
	 */
	public CustomWebViewClient(LTWebView webView,WebEventListener listener)
	{
		this.listener = listener;
	}

	private boolean handleJsBridge(final LTWebView webView,String url)
	{
		//以 jsbridge: 开关
		if(url.startsWith("jsbridge:"))
		{
			try
			{
				// Cuts the 9-character "jsbridge:" prefix and percent-decodes the rest, which must
				// be a JSON array such as [{"name":"x","data":{}}].
				url=URLDecoder.decode(url.substring(9),"UTF-8");
				JSONArray arr=new JSONArray(url);
				if(arr.length()>0)
				{
					BridgeManager manager=BridgeManager.getManager(webView);
					JSONObject obj;
					// Entries that are not objects are skipped; each object is dispatched by name,
					// in array order, with its optional data object.
					for(int i=0;i<arr.length();i++)
					{
						obj=arr.optJSONObject(i);
						if(obj!=null)
						{
							manager.dispatch(webView,obj.optString("name"),obj.optJSONObject("data"));
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Returns true even when decoding or parsing failed, so a jsbridge URL is never loaded
			// as a page.
			return true;
		}
		return false;
	}

	private boolean handlePluginUrl(final LTWebView webView,String url)
	{
		Activity activity = (Activity) webView.getContext();
		UrlInterceptor urlInterceptor =  PluginLoader.alipayPlugin();
		// False when no plugin is present; otherwise the interceptor decides, and its callback may
		// later load a non-empty result URL with the headers for the current page.
		return urlInterceptor != null && urlInterceptor.intercept(activity, url, new ResultCallback2<String>()
			{
				@Override
				public void onResult(String result)
				{
					if(!TextUtils.isEmpty(result))
					{
						Map<String, String> headers = App.getInstance().getHeaders(webView.getUrl());
						webView.loadUrl(result, headers);
					}
				}
			});
	}

	//主机匹配的链接交给插件打开
	private boolean handleAppUrl(final LTWebView webView,String url)
	{
		boolean handled=false;
		// Both feature checks must pass, or the URL is never handled here.
		if(App.isFeatureEnabled(40, true)
			&&App.getConfig().hasFeature(58))
		{
			boolean matched=false;
			try
			{
				//根据主机名称判断
				matched=!TextUtils.isEmpty(url)&&DialogHelper.isWebLink(url)
					&&App.getConfig().isHostAllowed(Uri.parse(url).getHost());
			}
			catch(Exception e)
			{e.printStackTrace();}
			if(matched)
			{
				PluginRouter router = PluginLoader.alibcPlugin();
				if(router != null)
				{
					// Feature 59 picks the H5 page mode; without it the Native mode is used.
					router.open((Activity) webView.getContext(),
						App.getConfig().hasFeature(59)?PluginRouter.PageMode.H5:PluginRouter.PageMode.Native,
							PluginRouter.PageType.Url, url, null, null, null, null);
					handled = true;
				}
			}
		}
		return handled;
	}
	private boolean handleIntentScheme(final LTWebView webView,String url)
	{
		// Only non-empty URLs that are neither http nor https get here, and every one returns
		// true, so none of them loads inside the view.
		if(!TextUtils.isEmpty(url)&&!URLUtil.isHttpUrl(url)&&!URLUtil.isHttpsUrl(url))
		{
			//开启了拦截某些scheme
			launch:
			{
				AppConfig config=App.getConfig();
				if(config!=null&&!TextUtils.isEmpty(config.igs))
				{
					try
					{
						// A scheme matching the configured igs list skips the launch but still
						// returns true, so such URLs are dropped.
						if(AppUtil.matchesScheme(config.igs,Uri.parse(url).getScheme()))
							break launch;
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				//通过系统直接打开调起第三方Activity
				final Activity activity = (Activity) webView.getContext();
				if(url.startsWith("intent:"))
				{
					try
					{
						Intent intent=Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						// The intent is limited to browsable activities, and its component and
						// selector are cleared, so the page cannot name an explicit target.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						activity.startActivity(intent);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else 
					DialogHelper.openUrl(activity, url, true);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onReceivedError(LTWebView view, int errorCode, String failingUrl)
	{
		// Codes at or below 400 are always replaced; higher codes are replaced only when feature
		// 15 is on.
		if(errorCode<=400
			||(App.getConfig()!=null&&App.getConfig().hasFeature(15)))
		{
			view.stopLoading();
			String html = null;
			try
			{
				InputStream is = view.getContext().getAssets().open("e.html");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				html = new String(b, "UTF-8");
				// The template gets four arguments in this order: failure title, no-network text,
				// the failing URL and the reload label.
				html = String.format(html, App.getResString(R.string.e_load_failed), App.getResString(R.string.e_no_network), failingUrl, App.getResString(R.string.e_reload));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			view.loadData(html, "text/html", "UTF-8");
		}
	}

	@Override
	public void onReceivedSslError(LTWebView view, final WebViewClientListener.SslDecision decision)
	{
		AppConfig config=App.getConfig();
		// Without a config or feature 60, the error is cancelled without asking.
		if(config!=null&&config.hasFeature(60))
		{
			AlertDialog.Builder builder= new AlertDialog.Builder(view.getContext());
			builder.setMessage(R.string.ssl_error);
			// The negative button proceeds and the positive one cancels, matching their continue
			// and cancel labels.
			builder.setNegativeButton(R.string.ssl_continue, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						decision.proceed();
					}
				});
			builder.setPositiveButton(R.string.ssl_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						decision.cancel();
					}
				});
			// Not cancelable, so the decision is always settled by one of the two buttons.
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
		else
		{
			decision.cancel();
		}
	}

	@Override
	public void onLoadResource(LTWebView view, String url)
	{

	}

	@Override
	public void onPageFinished(LTWebView view, String url)
	{
		if(listener!=null) 
			listener.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(LTWebView view, String url, Bitmap favicon)
	{
		Log.d("LTA onPageStarted", url);
		if(listener!=null) 
			listener.onPageStarted(view, url, favicon);
	}

	@Override
	public boolean shouldOverrideUrlLoading(LTWebView view,String url)
	{
		Log.d("LTA shouldOverrideUrl", url);
		// The || operators short-circuit, so later handlers run only when every earlier one
		// returned false.
		return handleJsBridge(view,url)
			||handleAppUrl(view,url)
			||handleIntentScheme(view,url)
			||handlePluginUrl(view,url)
			||(listener!=null&&listener.shouldOverrideUrl(view,url));
	}
}
