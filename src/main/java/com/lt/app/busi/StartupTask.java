/*
 * Offers, downloads and installs an app update when the config reports a newer version code than
 * the installed one. The chain runs from a confirmation dialog to a storage-permission request,
 * then an Ion download into the public Downloads folder, then on Android O and later an
 * install-permission check, and finally an ACTION_VIEW install intent. Every permission step casts
 * the context to BaseActivity, so callers must pass a BaseActivity. Each step starts the next only
 * when the user agrees or the permission is granted.
 */
package com.lt.app.busi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.lt.app.App;
import com.lt.app.BaseActivity;
import com.lt.app.DialogHelper;
import com.lt.app.config.AppConfig;
import com.lt.plugin.PluginActivity.PermissionCallback;
import com.sishenys.R;

import java.io.File;
import java.util.List;

public class StartupTask {

	/**
	 * The dialog appears only when config and config.ver are non-null and config.ver.code is
	 * strictly greater than the installed version code, so equal versions show nothing. The dialog
	 * cannot be dismissed by back or an outside touch, so the user must choose, and "later" just
	 * closes it.
	 */
	public static void checkUpdate(final Context context) {
		final AppConfig config = App.getConfig();
		if (config != null && config.ver != null && config.ver.code > App.getInstance().getVersionCode()) {
			new MaterialDialog.Builder(context).title(R.string.newUpdateAvailable).content(config.ver.msg).cancelable(false).negativeText(R.string.update_later).positiveText(R.string.update_now).onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					((BaseActivity)context).ensurePermissions(new PermissionCallback() {
						@Override
						public void onResult(boolean granted) {
							if (granted) {
								// The APK URL is read from the config captured at check time, not
								// fetched again.
								downloadApk(context, config.ver.apk);
							}
						}
					}, R.string.perm_no_rw, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
				}
			}).show();
		}
	}


	/**
	 * Grants read and write access on the uri to every package whose activity resolves the install
	 * intent, so an installer running in another package can open the file.
	 */
	private static void grantInstallPermissions(Context context, Uri uri, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resList) {
			context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}


	private static void downloadApk(Context context, String url) {
		new ApkDownloader(context, url).download();
	}


	/**
	 * On Android O and later, when the app may not yet request package installs,
	 * REQUEST_INSTALL_PACKAGES is asked for and the install starts only if it is granted; the
	 * return stops the unconditional install below from also running.
	 */
	private static void installApk(final Context context, final String filePath) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BaseActivity act = (BaseActivity) context;
			PackageManager manager = act.getPackageManager();
			if (!manager.canRequestPackageInstalls()) {
				act.ensurePermissions(new PermissionCallback() {
					@Override
					public void onResult(boolean granted) {
						if (granted) {
							startInstall(context, filePath);
						}
					}
				}, R.string.perm_no_unknow, Manifest.permission.REQUEST_INSTALL_PACKAGES);
				return;
			}
		}
		startInstall(context, filePath);

	}

	private static void startInstall(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = DialogHelper.getFileUri(new File(filePath));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");

		// From Android N on, the intent carries a URI grant flag and matching activities get
		// explicit grants, so the installer can read the file through the uri.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			grantInstallPermissions(context, uri, intent);
		}
		context.startActivity(intent);
	}


	/**
	 * Keeps the progress dialog and the download future together so the cancel button and the
	 * completion callback act on the same download; each update gets a new instance.
	 */
	private static class ApkDownloader {
		final Context context;
		final String url;
		private MaterialDialog progressDialog = null;
		private Future downloadTask = null;

		ApkDownloader(Context context, String url) {
			this.context = context;
			this.url = url;
		}

		void download() {
			progressDialog = new MaterialDialog.Builder(context).title(R.string.newUpdateAvailable).content(R.string.downloading).progress(false, 0, true).cancelable(false).negativeText(R.string.cancel).onNegative(
					new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							// cancel the running download
							if (downloadTask != null) downloadTask.cancel();
						}
					}
			).show();

			// The file name is fixed, so each download overwrites the previous update file.
			final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separatorChar + "lt.ver.apk";
			// download the apk into the file, reporting progress in KB
			downloadTask = Ion.with(context).load(url).progressHandler(
					new ProgressCallback() {
						@Override
						public void onProgress(long downloaded, long total) {
							// Sizes are shown in KB; for example, 2,500,000 bytes total gives a
							// maximum of 2441.
							progressDialog.setMaxProgress((int) total / 1024);
							progressDialog.setProgress((int) downloaded / 1024);
						}
					}
			).write(new File(filePath)).setCallback(
					new FutureCallback<File>() {
						@Override
						public void onCompleted(Exception e, File file) {
							// Success dismisses the dialog and installs from filePath. A failure
							// also dismisses it, and shows the toast only when the download was
							// not cancelled, because the cancel button also ends the future with
							// an exception.
							if (e == null) {
								progressDialog.dismiss();
								installApk(context, filePath);
							} else {
								progressDialog.dismiss();
								if (!downloadTask.isCancelled()) Toast.makeText(context, R.string.down_file_fail, Toast.LENGTH_LONG).show();
							}
						}
					}
			);
		}
	}
}
