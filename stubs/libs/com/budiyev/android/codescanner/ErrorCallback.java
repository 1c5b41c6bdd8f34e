// Stand-in for CodeScanner's ErrorCallback: called when there is no camera (no frame file).
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Exception error);
}
