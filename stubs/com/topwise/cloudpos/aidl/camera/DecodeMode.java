/* Stand-in for the Topwise barcode camera's decode modes (a device); the one GertecSk210 uses. */
package com.topwise.cloudpos.aidl.camera;

public enum DecodeMode {
    MODE_CONTINUE_SCAN_CODE
}
