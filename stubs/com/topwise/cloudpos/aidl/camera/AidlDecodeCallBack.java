/*
 * Stand-in for the Topwise barcode camera's AIDL callback (a device), in the shape AIDL gives.
 */
package com.topwise.cloudpos.aidl.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stub has no onTransact, so unlike generated AIDL code it takes no calls across processes.
 */
public interface AidlDecodeCallBack extends IInterface {
    void onResult(String code) throws RemoteException;

    void onError(int error) throws RemoteException;

    abstract class Stub extends Binder implements AidlDecodeCallBack {
        public static final String DESCRIPTOR = "com.topwise.cloudpos.aidl.camera.AidlDecodeCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
