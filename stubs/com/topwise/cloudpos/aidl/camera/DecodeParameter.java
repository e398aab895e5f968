/*
 * Stand-in for the Topwise barcode camera's decode settings (a device): it keeps what each setter
 * gets and returns itself.
 */
package com.topwise.cloudpos.aidl.camera;

import java.util.ArrayList;

public class DecodeParameter {
    private DecodeMode decodeMode;
    private int decodeIntervalTime;
    private int flashLightTimeout;
    private int decodeSingleTimeout;
    private ArrayList<String> supportCodeTypeList;
    private ArrayList<String> noSupportCodeTypeList;
    private int autoDetect;

    public DecodeParameter setDecodeMode(DecodeMode decodeMode) {
        this.decodeMode = decodeMode;
        return this;
    }

    public DecodeParameter setDecodeIntervalTime(int decodeIntervalTime) {
        this.decodeIntervalTime = decodeIntervalTime;
        return this;
    }

    public DecodeParameter setFlashLightTimeout(int flashLightTimeout) {
        this.flashLightTimeout = flashLightTimeout;
        return this;
    }

    public DecodeParameter setDecodeSingleTimeout(int decodeSingleTimeout) {
        this.decodeSingleTimeout = decodeSingleTimeout;
        return this;
    }

    public DecodeParameter setSupportCodeTypeList(ArrayList<String> supportCodeTypeList) {
        this.supportCodeTypeList = supportCodeTypeList;
        return this;
    }

    public DecodeParameter setNoSupportCodeTypeList(ArrayList<String> noSupportCodeTypeList) {
        this.noSupportCodeTypeList = noSupportCodeTypeList;
        return this;
    }

    public DecodeParameter setAutoDetect(int autoDetect) {
        this.autoDetect = autoDetect;
        return this;
    }
}
