// Stand-in for pub.devrel.easypermissions (old support-library API), written from this project's calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rationale is ignored and host must be an Activity; the library instead shows the
     * rationale dialog first when the system says one is due, and also accepts fragment hosts.
     */
    public static void requestPermissions(Object host, String rationale, int requestCode, String... perms) {
        ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            boolean ok = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : denied).add(permissions[i]);
        }
        // Only the two callbacks run; the library also invokes receiver methods annotated with
        // AfterPermissionGranted for this request code once all permissions are granted.
        for (Object receiver : receivers) {
            if (!(receiver instanceof PermissionCallbacks)) continue;
            PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
            if (!granted.isEmpty()) callbacks.onPermissionsGranted(requestCode, granted);
            if (!denied.isEmpty()) callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    /** Shows a dialog leading to the app's settings when a denied permission can no longer be asked for. */
    public static boolean checkDeniedPermissionsNeverAskAgain(Object host, String rationale, int positiveButton,
                                                              int negativeButton, List<String> deniedPerms) {
        final Activity activity = (Activity) host;
        for (String perm : deniedPerms) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                new AlertDialog.Builder(activity)
                        .setMessage(rationale)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton(negativeButton, null)
                        .show();
                return true;
            }
        }
        return false;
    }
}
