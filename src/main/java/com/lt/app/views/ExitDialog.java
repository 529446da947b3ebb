/*
 * Shows either an information dialog or an OK/cancel confirmation and reports the outcome to an
 * ExitListener. The message dialog always reports true. The confirmation reports true for OK and
 * false for cancel, back or any other cancellation. The message argument of the listener is always
 * null here.
 */
package com.lt.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sishenys.R;

public class ExitDialog {

	private final Context context;
	private AlertDialog dialog;

	public ExitDialog(Context context) {
		this.context = context;
	}

	/**
	 * Because the dialog is cancelable, true is reported on every dismissal: OK, back or an
	 * outside touch.
	 */
	public void showMessage(final String message, final ExitListener listener) {
		new MaterialDialog.Builder(context).content(message).title(R.string.message).cancelable(true).positiveText(android.R.string.ok).dismissListener(
				new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						listener.onResult(true, null);
					}

				}).show();
	}

	public void showConfirm(final String message, final ExitListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(R.string.confirm);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				listener.onResult(true, null);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				listener.onResult(false, null);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onResult(false, null);

			}

		});
		// Back is handled on key release: it reports false, dismisses the dialog and consumes the
		// event, so the default cancel path does not also run. The key press itself passes
		// through.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					listener.onResult(false, null);
					dialog.dismiss();
					return true;

				}
				return false;
			}

		});
		dialog = builder.show();
	}

	public interface ExitListener {
		void onResult(boolean result, String message);
	}
}
