/*
 * Stand-in for the Topwise device service of the Gertec SK 210 (a device): it answers the printer
 * and the barcode camera. The printer logs what it does and keeps the images it printed; the
 * camera hands a code to the running decode through readCode, which stands for the camera reading
 * one.
 */
package com.android.topwise.topusdkservice.service;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.topwise.cloudpos.aidl.camera.AidlCameraScanCode;
import com.topwise.cloudpos.aidl.camera.AidlDecodeCallBack;
import com.topwise.cloudpos.aidl.camera.DecodeParameter;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.printer.AidlPrinterListener;
import com.topwise.cloudpos.aidl.printer.PrintCuttingMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer never calls onError and calls onPrintFinish at once on the caller's thread,
 * cuttingPaper always returns 0, and addRuiImage ignores its offset. The camera ignores the decode
 * settings and never calls onError. The real service reports printer and camera errors through
 * these callbacks.
 */
public class DeviceService extends AidlDeviceService.Stub {
    private static final String TAG = "TopwiseDevice";

    public final Printer printer = new Printer();
    public final Camera camera = new Camera();

    @Override
    public IBinder getPrinter() {
        return printer;
    }

    @Override
    public IBinder getCameraManager() {
        return camera;
    }

    public static class Printer extends AidlPrinter.Stub {
        private final List<Bitmap> queue = new ArrayList<>();
        /** Every image printed, in order. */
        public final List<Bitmap> printed = new ArrayList<>();

        @Override
        public void open() {
            Log.d(TAG, "printer open");
        }

        @Override
        public void setPrinterGray(int gray) {
            Log.d(TAG, "printer gray " + gray);
        }

        @Override
        public synchronized void addRuiImage(Bitmap image, int offset) {
            queue.add(image);
        }

        @Override
        public synchronized void printRuiQueue(AidlPrinterListener listener) throws RemoteException {
            for (Bitmap image : queue) {
                Log.d(TAG, "printer prints " + image.getWidth() + "x" + image.getHeight());
                printed.add(image);
            }
            queue.clear();
            listener.onPrintFinish();
        }

        @Override
        public int cuttingPaper(PrintCuttingMode mode) {
            Log.d(TAG, "printer cuts " + mode);
            return 0;
        }

        @Override
        public void setPrintLedState(boolean on, int color) {
            Log.d(TAG, "printer light " + (on ? "on" : "off"));
        }
    }

    public static class Camera extends AidlCameraScanCode.Stub {
        private volatile AidlDecodeCallBack callBack;

        @Override
        public void startDecode(DecodeParameter parameter, AidlDecodeCallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public void stopDecode() {
            callBack = null;
        }

        /** The camera reads code: it goes to the running decode, if any. */
        public void readCode(String code) throws RemoteException {
            AidlDecodeCallBack running = callBack;
            if (running != null) running.onResult(code);
        }
    }
}
