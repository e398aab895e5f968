/*
 * Stand-in for the Topwise printer's AIDL interface (a device), in the shape AIDL gives.
 */
package com.topwise.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * asInterface gives null for a remote binder, where generated AIDL code wraps it in a proxy.
 */
public interface AidlPrinter extends IInterface {
    void open() throws RemoteException;

    void setPrinterGray(int gray) throws RemoteException;

    void addRuiImage(Bitmap image, int offset) throws RemoteException;

    void printRuiQueue(AidlPrinterListener listener) throws RemoteException;

    int cuttingPaper(PrintCuttingMode mode) throws RemoteException;

    void setPrintLedState(boolean on, int color) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        public static final String DESCRIPTOR = "com.topwise.cloudpos.aidl.printer.AidlPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local printer behind binder, or null when it is none. */
        public static AidlPrinter asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AidlPrinter ? (AidlPrinter) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
