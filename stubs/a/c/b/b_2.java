// Stand-in for outside support-library code (the permission-request helper) that can't be had
// under these names; written from its callers in AppVariables.requestStoragePermission.
package a.c.b;

public class b_2 {

    /** Validates the request code before a permission request. */
    public interface b_3 {
        void a(int requestCode);
    }

    /** Receives the result of a permission request. */
    public interface a_2 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
