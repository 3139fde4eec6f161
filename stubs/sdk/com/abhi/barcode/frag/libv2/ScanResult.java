/*
 * Stand-in for the barcode scanner fragment library (not served; it fronts the camera, a device). The
 * fragment is shown an image, what the camera would see, and decodes it with ZXing.
 */
package com.abhi.barcode.frag.libv2;

import com.google.zxing.Result;

public class ScanResult {
    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
