package androidx.core.app;

/** Stand-in for androidx's ActivityCompat (androidx is not served): the callback interface only. */
public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
