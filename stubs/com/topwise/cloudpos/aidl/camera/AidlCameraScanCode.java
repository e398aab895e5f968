/*
 * Stand-in for the Topwise barcode camera's AIDL interface (a device), in the shape AIDL gives.
 */
package com.topwise.cloudpos.aidl.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * asInterface gives null for a remote binder, where generated AIDL code wraps it in a proxy.
 */
public interface AidlCameraScanCode extends IInterface {
    void startDecode(DecodeParameter parameter, AidlDecodeCallBack callBack) throws RemoteException;

    void stopDecode() throws RemoteException;

    abstract class Stub extends Binder implements AidlCameraScanCode {
        public static final String DESCRIPTOR = "com.topwise.cloudpos.aidl.camera.AidlCameraScanCode";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local camera behind binder, or null when it is none. */
        public static AidlCameraScanCode asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof AidlCameraScanCode ? (AidlCameraScanCode) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
