/*
 * Stand-in for the barcode scanner fragment library (not served; it fronts the camera, a device). The
 * fragment is shown an image, what the camera would see, and decodes it with ZXing.
 */
package com.abhi.barcode.frag.libv2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.Map;

public class BarcodeFragment extends Fragment {
    private IScanResultHandler handler;
    private boolean scanning = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewfinder = new View(inflater.getContext());
        viewfinder.setBackgroundColor(Color.DKGRAY);
        return viewfinder;
    }

    public void setScanResultHandler(IScanResultHandler handler) {
        this.handler = handler;
    }

    /** Scans again after a code was found. */
    public void restart() {
        scanning = true;
    }

    /**
     * A camera frame as ARGB pixels: a QR code found in it goes to the handler, and scanning pauses
     * until restart(); nothing found, nothing is called.
     */
    public void showFrame(int[] argb, int width, int height) {
        if (!scanning || handler == null) {
            return;
        }
        BinaryBitmap frame = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
        Result result = decode(frame, null);
        if (result == null) {
            // The detector misses a few codes shown square-on, as a screen shows them; read those whole.
            result = decode(frame, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        }
        if (result != null) {
            scanning = false;
            handler.scanResult(new ScanResult(result));
        }
    }

    private static Result decode(BinaryBitmap frame, Map<DecodeHintType, ?> hints) {
        try {
            return new QRCodeReader().decode(frame, hints);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
    }
}
