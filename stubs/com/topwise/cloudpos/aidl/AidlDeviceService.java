/*
 * Stand-in for the Topwise device service's AIDL interface (a device): the binders of the printer
 * and of the barcode camera, in the shape AIDL gives.
 */
package com.topwise.cloudpos.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * asInterface gives null for a remote binder, where generated AIDL code wraps it in a proxy.
 */
public interface AidlDeviceService extends IInterface {
    IBinder getPrinter() throws RemoteException;

    IBinder getCameraManager() throws RemoteException;

    abstract class Stub extends Binder implements AidlDeviceService {
        public static final String DESCRIPTOR = "com.topwise.cloudpos.aidl.AidlDeviceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service behind binder, or null when it is none. */
        public static AidlDeviceService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AidlDeviceService ? (AidlDeviceService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
