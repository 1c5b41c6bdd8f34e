// Stand-in for CodeScanner's ScanMode: SINGLE decodes once per startPreview, CONTINUOUS keeps decoding,
// PREVIEW does not decode.
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE, CONTINUOUS, PREVIEW
}
