// Stand-in for CodeScanner's ScanMode: SINGLE decodes once per startPreview.
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE
}
