/*
 * Base activity that gives plugins two services: it forwards activity results to one registered
 * listener, and it requests runtime permissions through EasyPermissions with a single pending
 * callback. Permission results reach onRequestPermissionsResult, which hands them to
 * EasyPermissions. EasyPermissions then calls onPermissionsGranted or onPermissionsDenied, and
 * both answer the stored callback only for request code 54321, then clear it. onResume and onPause
 * report to the statistics plugin when PluginLoader supplies one.
 */
package com.lt.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

/**
 * 拓展Activity
 */

public abstract class PluginActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * 按位读取配置开关, 未配置时返回默认值
     */
    public abstract boolean handlePermission(int bit, boolean defValue);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only one listener is held, and setResultListener replaces any earlier one. It is not
        // cleared after use, so it keeps receiving every later result.
        if (resultListener != null) {
            resultListener.onActivityResult2(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onPause() {
        super.onPause();
        // 统计
        MtaStatPlugin plugin = PluginLoader.mtaStatPlugin();
        if (plugin != null) {
            plugin.onPause(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this hand-off, EasyPermissions never calls onPermissionsGranted or
        // onPermissionsDenied, and the callback stored by ensurePermissions would never fire.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    protected void onResume() {
        super.onResume();
        // 统计
        MtaStatPlugin plugin = PluginLoader.mtaStatPlugin();
        if (plugin != null) {
            plugin.onResume(this);
        }
    }

    public interface ActivityResultListener {
        void onActivityResult2(int requestCode, int resultCode, Intent data);
    }

    private ActivityResultListener resultListener;

    public void setResultListener(ActivityResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    private int pendingRationaleRes = 0;
    private PermissionCallback permissionCallback;

    /**
     * 确保获取权限
     */
    public void ensurePermissions(PermissionCallback callback, int strResRationale, String... permissions) {
        // If everything is already granted, the callback runs at once and nothing is stored;
        // otherwise the answer arrives later through the callbacks below.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            callback.onResult(true);
        } else {
            // Only one request can be pending: a second call before the first resolves overwrites
            // both fields, so the first callback is never answered.
            this.permissionCallback = callback;
            this.pendingRationaleRes = strResRationale;
            // Both permission callbacks compare against this fixed code; results with any other
            // code leave the stored callback untouched.
            int requestCode = 54321;
            EasyPermissions.requestPermissions(this, getString(strResRationale), requestCode, permissions);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // 授权成功
        if (requestCode == 54321) {
            if (permissionCallback != null) {
                permissionCallback.onResult(true);
                // Cleared so the callback is answered at most once; a later denial report for the
                // same request then finds null.
                permissionCallback = null;
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perm) {
        // 拒绝权限回调
        if (requestCode == 54321) {
            if (permissionCallback != null) {
                permissionCallback.onResult(false);
                permissionCallback = null;
            }
        }
        // Runs on every denial, whatever the request code. If a denied permission was set to never
        // ask again, EasyPermissions shows a dialog leading to settings, using the stored
        // rationale text or, when it is 0, plugin_request_perm_setting.
        EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, getString(pendingRationaleRes > 0 ? pendingRationaleRes : PluginResources.StringRes.plugin_request_perm_setting), PluginResources.StringRes.plugin_go_setting, PluginResources.StringRes.plugin_cancel, perm);
        // Reset so that a later denial under another request code falls back to the default text.
        pendingRationaleRes = 0;
    }
}
