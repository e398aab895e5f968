/*
 * Stand-in for the Topwise printer's AIDL callback (a device), in the shape AIDL gives.
 */
package com.topwise.cloudpos.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stub has no onTransact, so unlike generated AIDL code it takes no calls across processes.
 */
public interface AidlPrinterListener extends IInterface {
    void onPrintFinish() throws RemoteException;

    void onError(int error) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinterListener {
        public static final String DESCRIPTOR = "com.topwise.cloudpos.aidl.printer.AidlPrinterListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
