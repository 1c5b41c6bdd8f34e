// Stand-in for CodeScanner's AutoFocusMode; the file-backed camera of CodeScanner.java has no focus.
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE
}
