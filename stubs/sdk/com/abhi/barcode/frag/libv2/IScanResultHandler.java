/*
 * Stand-in for the barcode scanner fragment library (not served; it fronts the camera, a device). The
 * fragment is shown an image, what the camera would see, and decodes it with ZXing.
 */
package com.abhi.barcode.frag.libv2;

public interface IScanResultHandler {
    void scanResult(ScanResult result);
}
