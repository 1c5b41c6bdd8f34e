// Stand-in for CodeScanner's DecodeCallback: called with zxing's Result from the decoding thread.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
