/*
 * Adds a long-press menu to a web view. attach builds an instance only when its feature gates
 * pass; the constructor reads three bits of the features mask and registers the long-click
 * listener. A long press on a link or image asks the view for the touched node's href through a
 * Message, and UrlMessageHandler passes the url and src to showMenu. showMenu builds the titles
 * along with a parallel list of string-resource ids. onOtherButtonClick maps a tapped position
 * back through those ids to open or copy the link, copy the image address, save the image or
 * decode a QR code. Images come from an inline base64 data URI or are downloaded with Ion.
 */
package com.lt.app.views;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.App;
import com.lt.app.AppUtil;
import com.lt.app.BaseActivity;
import com.lt.app.DialogHelper;
import com.lt.app.config.AppConfig;
import com.lt.plugin.PluginActivity;
import com.lt.plugin.ResultCallback2;
import com.sishenys.R;
import com.tencent.smtt.sdk.WebView;
import com.webview.LTWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

//网页长按菜单：打开/复制链接、保存/复制图片、识别二维码
public class NavStyler implements ActionSheet.ActionSheetListener
{
	private final LTWebView	webView;

	/**
	 * Targets of the last shown menu, read later when a button is tapped.
	 */
	private String selectedUrl =null;
	private String selectedSrc =null;
	
	/**
	 * Parallel to the menu titles: index i holds the resource id of title i. Cleared on each
	 * rebuild and on dismiss.
	 */
	private final List<Integer> menuItemIds;
	
	private final boolean allowSaveImage,allowQrCode,allowUrlActions;
	
	private NavStyler(LTWebView webView,long features)
	{
		this.webView = webView;
		this.menuItemIds=new ArrayList<Integer>(5);
		// For example, features 0x1800 turns save and QR on and link actions off.
		this.allowSaveImage = (features&0x800L)==0x800L;
		this.allowQrCode=(features&0x1000L)==0x1000L;
		this.allowUrlActions=(features&0x2000L)==0x2000L;
		// attach does not keep the instance; it stays reachable through the listener and handlers
		// that reference it.
		setupLongClick();
	}
	private void setupLongClick()
	{
		webView.setLongClickable(true);
		webView.setOnLongClickListener( new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view)
				{
					LTWebView.HitTestResult hitTestResult=webView.getLTHitTestResult();
					if(hitTestResult!=null)
					{
						switch(hitTestResult.getType())
						{
							//链接和图片类型
							case WebView.HitTestResult.ANCHOR_TYPE:
							case WebView.HitTestResult.IMAGE_TYPE:
							case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
							case WebView.HitTestResult.SRC_ANCHOR_TYPE:
							case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
								// The href result arrives asynchronously in this message, with
								// "url" and "src" keys. Returning true consumes the press; other
								// hit types return false and are left to the view.
								Message hrefMsg = new Message();
								hrefMsg.setTarget(new UrlMessageHandler(NavStyler.this));
								webView.requestFocusNodeHref(hrefMsg);
								return true;
						}
					}
					return false;
				}
			});
	}
	
	private void saveImage(Context context,Bitmap bitmap){
        try {
            // Named by the current time in milliseconds inside the public DCIM folder, and written
            // as JPEG at quality 85.
            File saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),String.valueOf(System.currentTimeMillis())+".jpg");
            OutputStream fos = new FileOutputStream(saveFile);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                // The media-scanner broadcast makes the new file visible to gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(saveFile);
                intent.setData(uri);
                context.sendBroadcast(intent);
                Toast.makeText(context, R.string.long_click_save_succ, Toast.LENGTH_SHORT).show();
            }finally {
                fos.close();
            }
        } catch (Exception e) {
            // Any failure, including creating the file, ends in the failure toast.
            Toast.makeText(context, R.string.long_click_save_failed, Toast.LENGTH_LONG).show();
        }
	}
	private void requestPermissionAndSave(final Bitmap bitmap)
	{
		if(bitmap!=null)
		{
			// Saving waits for both storage permissions; when they are denied nothing is saved,
			// and perm_no_rw is the message handed to ensurePermissions.
			String[] perms=new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			final BaseActivity activity=(BaseActivity) webView.getContext();
			activity.ensurePermissions(new PluginActivity.PermissionCallback()
				{
					@Override
					public void onResult(boolean granted)
					{
						if(granted) saveImage(activity,bitmap);
					}
				}, R.string.perm_no_rw, perms);
		}
		else
			Toast.makeText(webView.getContext(), R.string.long_click_down_failed, Toast.LENGTH_LONG).show();
	}
	private void decodeQrCode(Bitmap bitmap,PopupWindow popupWindow)
	{
		// A null bitmap and a decoder result are both posted as message 0, so the handler always
		// dismisses the popup and reports an empty result as a failure.
		final Handler handler=new QrResultHandler(webView.getContext(),popupWindow);
		if(bitmap==null)
		{
			handler.obtainMessage(0).sendToTarget();
			return;
		}
		AppUtil.decodeQr(bitmap, new ResultCallback2<String>() {
				@Override
				public void onResult(String result)
				{
					handler.obtainMessage(0, result).sendToTarget();
				}
			});
	}
	
	public static void attach(LTWebView webView,AppConfig config)
	{
		// Requires a web view, a config, feature 14 enabled (default true) and at least one of
		// features 11, 12 or 13.
		if(webView!=null&&config!=null
			&&App.isFeatureEnabled(14, true)
			&&(config.hasFeature(11)
			||config.hasFeature(12)
			||config.hasFeature(13)))
		{
			new NavStyler(webView,config.features);
		}
	}
	
	private void showMenu(String url,String imgSrc)
	{
		// No menu when both the link and the image source are empty.
		if(TextUtils.isEmpty(url)&&TextUtils.isEmpty(imgSrc))
			return;
		selectedUrl=url;
		selectedSrc=imgSrc;
		BaseActivity context=(BaseActivity) webView.getContext();
		ArrayList<String> items=new ArrayList<String>(5);
		menuItemIds.clear();
		// Items are added in order: link actions, then save and copy image, then QR. An image
		// inside a link with all three flags on gives five items.
		if(allowUrlActions&&!TextUtils.isEmpty(url))
		{
			items.add(App.getResString(R.string.long_click_url_browser));
			menuItemIds.add(R.string.long_click_url_browser);
			items.add(App.getResString(R.string.long_click_url_copy));
			menuItemIds.add(R.string.long_click_url_copy);
		}
		if(allowSaveImage&&!TextUtils.isEmpty(imgSrc))
		{
			items.add(App.getResString(R.string.long_click_save));
			menuItemIds.add(R.string.long_click_save);
			items.add(App.getResString(R.string.long_click_copy));
			menuItemIds.add(R.string.long_click_copy);
		}
		if(allowQrCode&&!TextUtils.isEmpty(imgSrc))
		{
			items.add(App.getResString(R.string.long_click_qr));
			menuItemIds.add(R.string.long_click_qr);
		}
		
		String[] menuItems=new String[items.size()];
		items.toArray(menuItems);
		ActionSheet.createBuilder(context,context.getSupportFragmentManager())
			.setCancelButtonTitle(R.string.cancel)
			.setOtherButtonTitles(menuItems)
			.setCancelableOnTouchOutside(true)
			.setListener(this)
			.show();
	}
	
	@Override
	public void onOtherButtonClick(ActionSheet dialog, int position)
	{
		final Context context=webView.getContext();
		// Looks up what the tapped title means through the parallel id list.
		final int itemId=menuItemIds.get(position);
		switch(itemId)
		{
			case R.string.long_click_url_browser:
				DialogHelper.openUrl(context,selectedUrl,true);
				break;
			case R.string.long_click_url_copy:
			case R.string.long_click_copy:
				ClipboardManager cmb =(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				if(cmb!=null)
				{
					cmb.setPrimaryClip(ClipData.newPlainText(null, itemId==R.string.long_click_url_copy?selectedUrl:selectedSrc));
					Toast.makeText(context, R.string.long_click_copy_succ, Toast.LENGTH_LONG).show();
				}
				break;
			case	R.string.long_click_save:
			case  R.string.long_click_qr:
				// For a data URI, the text after "base64," (7 characters) is decoded; pos > 0
				// needs the marker to follow "data:", and data URIs without it do nothing.
				if(selectedSrc.startsWith("data:"))//base64图片
				{
					int pos=selectedSrc.indexOf("base64,");
					if(pos>0)
					{
						try
						{
							byte[] data=Base64.decode(selectedSrc.substring(pos+7),Base64.DEFAULT);
							Bitmap bmp=BitmapFactory.decodeByteArray(data,0,data.length);
							if(itemId==R.string.long_click_save)
								requestPermissionAndSave(bmp);
							else 
								decodeQrCode(bmp,DialogHelper.createPopup(webView.getViewEx()));
						}
						catch(Exception e) {
							Toast.makeText(context, R.string.long_click_down_failed, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// The popup stays up during the download. On the QR path it is handed to
					// decodeQrCode, whose handler dismisses it, which is why that branch returns
					// before the dismiss below.
					final PopupWindow popup=DialogHelper.createPopup(webView.getViewEx());
					Ion.with(context).load(selectedSrc).asBitmap()
					.setCallback(new FutureCallback<Bitmap>(){
							@Override
							public void onCompleted(Exception e,Bitmap bitmap)
							{
								if(e==null&&bitmap!=null)
								{
									if(itemId!=R.string.long_click_save)
									{
										decodeQrCode(bitmap,popup);
										return;
									}
									requestPermissionAndSave(bitmap);
								}
								else
									Toast.makeText(context, R.string.long_click_down_failed, Toast.LENGTH_LONG).show();
								popup.dismiss();
							}
						});
				}
				break;
		}
	}
	
	@Override
	public void onDismiss(ActionSheet dialog, boolean cancelled)
	{
		// Cleared so the ids of a dismissed menu are not reused.
		menuItemIds.clear();
	}

	private static class QrResultHandler extends Handler
	{
		private final Context context;
		private final PopupWindow popupWindow;
		QrResultHandler(Context context,PopupWindow popupWindow)
		{
			this.context = context;
			this.popupWindow = popupWindow;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Dismisses the progress popup before reporting either outcome.
			if(popupWindow!=null) 
				popupWindow.dismiss();
			String qrCodeStr=(String)msg.obj;
			if(TextUtils.isEmpty(qrCodeStr))
				Toast.makeText(context, R.string.long_click_qr_failed, Toast.LENGTH_LONG).show();
			else 
			{
				try
				{
					// The decoded text is URL-encoded into the x parameter of the app-built qr/
					// page; an encoding failure is only logged.
					qrCodeStr = URLEncoder.encode(qrCodeStr, "UTF-8");
					String url = App.getInstance().buildUrl("qr/?x="+ qrCodeStr);
					DialogHelper.openUrl(context, url);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	private final static class UrlMessageHandler extends Handler
	{
		private final NavStyler outer;

		private UrlMessageHandler(NavStyler outer)
		{
			super();
			this.outer = outer;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Reads the "url" and "src" keys that requestFocusNodeHref filled in; either may be
			// absent, and showMenu handles that.
			Bundle bundle=msg.getData();
			if(bundle!=null)
			{
				String url=bundle.getString("url");
				String src=bundle.getString("src");
				outer.showMenu(url,src);
			}
		}
	}
}
