// Stand-in for CodeScanner's CodeScannerView: a plain View where the camera preview would show.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CodeScannerView extends View {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
