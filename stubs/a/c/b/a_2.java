// Stand-in for outside support-library code (the permission-request helper) that can't be had
// under these names; written from its caller in AppVariables.requestStoragePermission.
package a.c.b;

import android.app.Activity;

/**
 * Reports the current grant state of the permissions to the activity, for systems without
 * runtime permission requests.
 */
public class a_2 implements Runnable {

    private final String[] permissions;
    private final Activity activity;
    private final int requestCode;

    public a_2(String[] permissions, Activity activity, int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = activity.checkPermission(permissions[i], android.os.Process.myPid(),
                    android.os.Process.myUid());
        }
        ((b_2.a_2) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
