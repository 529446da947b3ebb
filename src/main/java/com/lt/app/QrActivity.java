/*
 * Full-screen QR scanner, started only after camera and storage permissions are granted. The
 * camera and spotting run between onStart and onStop, and a code can also be read from an album
 * image. Each result goes to handleResult, which vibrates and then either returns the text to the
 * caller under k_result or opens a gateway qr/ page with the URL-encoded text; the screen closes
 * in both cases.
 */
package com.lt.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.lt.plugin.ResultCallback2;
import com.sishenys.R;

import java.net.URLEncoder;

public class QrActivity extends BaseActivity implements View.OnClickListener, QRCodeView.Delegate {

    private QRCodeView zxingView;

    private static String[] permissions = new String[] {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * The activity starts only when every requested permission is granted; otherwise nothing
     * happens.
     */
    public static void startWithPermission(final BaseActivity activity) {
        activity.ensurePermissions(new PermissionCallback() {
            @Override
            public void onResult(boolean allok) {
                if(allok) {
                    Intent intent = new Intent(activity, QrActivity.class);
                    activity.startActivity(intent);
                }
            }
        }, R.string.rationale_ask_again, permissions);
    }

    private void handleResult(String result) {
        vibrate();
        if (!returnResult) {
            try {
                // Encoding keeps the scanned text whole as one query value. Example: "a b&c"
                // becomes "a+b%26c". If encoding or opening fails, the error is only printed and
                // the activity still finishes.
                result = URLEncoder.encode(result, "UTF-8");
                DialogHelper.openUrl(this, App.getInstance().buildUrl("qr/?x=" + result));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Result mode: the caller reads the raw, unencoded text from extra k_result.
            Intent intent = new Intent();
            intent.putExtra("k_result", result);
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Read from extra k_needresult in onCreate, before any scan can finish.
     */
    private boolean returnResult;

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if(vibrator != null) vibrator.vibrate(200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        returnResult = getIntent().getBooleanExtra("k_needresult", false);
        this.zxingView = findViewById(R.id.zxingview);
        zxingView.setDelegate(this);
        this.findViewById(R.id.nav_back).setOnClickListener(this);
        this.findViewById(R.id.qr_album).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // 销毁二维码扫描控件
        zxingView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scanning starts on every onStart and stops in onStop, so it pauses while the screen is
        // hidden.
        zxingView.startCamera();
        zxingView.startSpot();
    }

    @Override
    protected void onStop() {
        zxingView.stopCamera();
        zxingView.stopSpot();
        super.onStop();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, getString(R.string.qr_error, App.getInstance().getAppName()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_back:
                finish();
                break;
            case R.id.qr_album:
                AppUtil.pickImage(this, new ResultCallback2<String>() {
                    @Override
                    public void onResult(String result) {
                        // An empty decode shows a toast and leaves the scanner open.
                        if (TextUtils.isEmpty(result))
                            DialogHelper.showToast(QrActivity.this, R.string.long_click_qr_failed);
                        else {
                            handleResult(result);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        handleResult(result);
    }
}
