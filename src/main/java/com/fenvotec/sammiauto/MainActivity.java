/*
 * Connects the Flutter app to the payment hardware and the SiTef payment flow.
 * configureFlutterEngine sets up the TecToy device on Android 11 and below, copies the CliSiTef
 * assets, creates the TefHandler and logs device diagnostics. It then registers one method channel
 * whose calls go to UsbHandlerPin for the direct pinpad, to TefHandler for the SiTef transaction,
 * to TecToy for the LED and printer, or to package and settings queries. Results of a SiTef
 * transaction come back later through the TefCallback methods. Those methods push them to Dart
 * over an event channel, which works only while a Dart listener holds eventSink.
 */
package com.fenvotec.sammiauto;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.itfast.tectoy.CorLed;
import br.com.itfast.tectoy.Dispositivo;
import br.com.itfast.tectoy.TecToy;

import com.fenvotec.sammiauto.sitef.TefHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends FlutterActivity implements TefHandler.TefCallback {
    /**
     * Both channel names must match the strings used on the Dart side exactly. If they differ,
     * calls never reach this handler and events never reach the listener.
     */
    private static final String METHOD_CHANNEL_NAME = "samples.flutter.sammi/Card";
    private static final String EVENT_CHANNEL_NAME  = "samples.flutter.sammi/TefEvents";
    private static final String PAYMENT_TAG = "PAYMENT_FLOW_MAIN";
    /**
     * Set in onListen and cleared in onCancel. While it is null there is no Dart listener, and
     * sendEventToFlutter drops events.
     */
    private EventChannel.EventSink eventSink;
    /**
     * Public and static, and left null on Android 12 and above. That is why the led and imp cases
     * check for null before any use.
     */
    public static TecToy tectoy;
    private TefHandler tefHandler;
    /**
     * The request code passed to requestPermissions and matched in onRequestPermissionsResult. It
     * tells this storage request apart from any other permission result.
     */
    private static final int REQ_STORAGE = 1001;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Log.d(PAYMENT_TAG, "configure_flutter_engine sdk=" + android.os.Build.VERSION.SDK_INT + " tectoy=disabled_android_12_plus");
            Log.e("MainActivity", "TecToy SDK incompatível com Android 12+. Inicialização ignorada.");
            tectoy = null;
        } else {
            Log.d(PAYMENT_TAG, "configure_flutter_engine sdk=" + android.os.Build.VERSION.SDK_INT + " tectoy=enabled");
            tectoy = new TecToy(Dispositivo.K2, getApplicationContext());
        }

        // Below Android 11, without write permission, this only starts the request. The asset copy
        // then runs later from onRequestPermissionsResult, so TefHandler can be created before
        // CLSIT and Mens.txt exist in the files dir.
        requestStoragePermissionAndSetup();

        // The second argument registers this activity as the TefCallback. TefHandler reports
        // display, action, success and error through it to the event channel.
        tefHandler = new TefHandler(this, this);

        logAndroidCompatibilityDiagnostics();

        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL_NAME);

        methodChannel.setMethodCallHandler((call, result) -> {
            // The cases from configure to finishTransaction cast values straight from this raw
            // map. Dart must therefore send modalidade and confirm as integers and every other
            // field as a string.
            Map arguments = call.arguments();
            Log.d(PAYMENT_TAG, "method_call " + call.method);
            switch (call.method) {
                case "sendTransaction":
                    try {
                        Log.d(PAYMENT_TAG, "directpin_send_transaction_call");
                        // The argument map is wrapped in a JSONObject for the pinpad. Any
                        // exception, including one thrown while building the JSONObject, becomes a
                        // SEND_ERROR reply carrying the exception message.
                        UsbHandlerPin.sendTransaction(new JSONObject(arguments));
                        // The reply is null and carries no pinpad answer; Dart reads the stored
                        // answer later through getResponse.
                        result.success(null);

                    } catch (Exception e) {
                        Log.e(PAYMENT_TAG, "directpin_send_transaction_error " + e.getMessage());
                        result.error("SEND_ERROR", e.getMessage(), null);
                    }

                    break;

                case "initConnection":
                    Log.d(PAYMENT_TAG, "directpin_init_connection_call");
                    // Passes this activity as the context UsbHandlerPin uses to reach the USB
                    // device.
                    UsbHandlerPin.init(this);
                    result.success(null);
                    break;

                case "isPinpadConnected":
                    Log.d(PAYMENT_TAG, "directpin_is_connected_call");
                    result.success(UsbHandlerPin.isDeviceConnected(this));
                    break;

                case "getPinpadLabel":
                    Log.d(PAYMENT_TAG, "directpin_get_pinpad_label_call");
                    result.success(UsbHandlerPin.getConnectedPinpadLabel(this));
                    break;

                case "getResponse":
                    Log.d(PAYMENT_TAG, "directpin_get_response_call");
                    // Returns whatever UsbHandlerPin last stored, so a poll made before the pinpad
                    // answers gets the previous value.
                    result.success(UsbHandlerPin.getLastResponse());
                    break;

                case "getAppInfo":
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        Map<String, String> appInfo = new HashMap<>();
                        appInfo.put("versionName", packageInfo.versionName);
                        // getLongVersionCode exists only from Android 9. Older systems read the
                        // int field, and both branches send a string so Dart gets one type, for
                        // example versionCode 12 becomes "12".
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            appInfo.put("versionCode", String.valueOf(packageInfo.getLongVersionCode()));
                        } else {
                            appInfo.put("versionCode", String.valueOf(packageInfo.versionCode));
                        }
                        Log.d(PAYMENT_TAG, "app_info_native " + appInfo.toString());
                        result.success(appInfo);
                    } catch (Exception e) {
                        result.error("APP_INFO_ERROR", e.getMessage(), null);
                    }

                    break;

                case "getAndroidId":
                    // Reads the ANDROID_ID secure setting and returns it to Dart as a string.
                    String androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    Log.d(PAYMENT_TAG, "android_id_native " + androidId);
                    result.success(androidId);

                    break;

                case "led":
                    if (tectoy == null) {
                        result.error("TECTOY_UNAVAILABLE", "TecToy não disponível neste Android (SDK incompatível com Android 12+).", null);
                        break;
                    }

                    // The color sits inside a nested "args" map. Only VERDE, VERMELHO and AZUL
                    // light the LED; a missing args map, a missing color or any other name turns
                    // it off, so "AMARELO" switches the LED off.
                    Map<String, String> argsLed = call.argument("args");
                    String colorName = argsLed == null ? null : argsLed.get("color");

                    if ("VERDE".equals(colorName)) {
                        tectoy.ligarLedStatus(CorLed.VERDE);
                    } else if ("VERMELHO".equals(colorName)) {
                        tectoy.ligarLedStatus(CorLed.VERMELHO);
                    } else if ("AZUL".equals(colorName)) {
                        tectoy.ligarLedStatus(CorLed.AZUL);
                    } else {
                        tectoy.desligarLedStatus();
                    }

                    result.success(null);

                    break;

                case "imp":
                    if (tectoy == null) {
                        result.error("TECTOY_UNAVAILABLE", "TecToy não disponível neste Android (SDK incompatível com Android 12+).", null);
                        break;
                    }

                    // Expects a byte array under args.impBody, which is how the standard Flutter
                    // codec delivers a Uint8List. If it is missing, the printer is not touched and
                    // IMP_INVALID is returned.
                    Map<String, byte[]> argsImp = call.argument("args");
                    byte[] impBody = argsImp == null ? null : argsImp.get("impBody");

                    if (impBody == null) {
                        result.error("IMP_INVALID", "impBody não informado.", null);
                        break;
                    }

                    tectoy.imprimir(impBody);

                    result.success(null);

                    break;

                case "configure":
                    // The log shows five of the eight fields; otp, uuid and msg are passed on but
                    // not logged.
                    Log.d(PAYMENT_TAG, "sitef_configure_call ip=" + arguments.get("ip") + " empresa=" + arguments.get("empresa") + " terminal=" + arguments.get("terminal") + " vpn=" + arguments.get("vpn") + " comExterna=" + arguments.get("comExterna"));
                    // All eight values are cast to String and passed in this order. A missing key
                    // passes null through to TefHandler.
                    tefHandler.configure(
                            (String) arguments.get("ip"),
                            (String) arguments.get("empresa"),
                            (String) arguments.get("terminal"),
                            (String) arguments.get("vpn"),
                            (String) arguments.get("comExterna"),
                            (String) arguments.get("otp"),
                            (String) arguments.get("uuid"),
                            (String) arguments.get("msg")
                    );
                    result.success(null);

                    break;

                case "startTransaction":
                    Log.d(PAYMENT_TAG, "sitef_start_transaction_call modalidade=" + arguments.get("modalidade") + " valor=" + arguments.get("valor") + " docFiscal=" + arguments.get("docFiscal") + " operador=" + arguments.get("operador"));
                    // Only the status that TefHandler returns goes back in the reply. Prompts and
                    // the outcome of the transaction arrive afterwards as events on the event
                    // channel.
                    int status = tefHandler.startTransaction(
                            (Integer) arguments.get("modalidade"),
                            (String) arguments.get("valor"),
                            (String) arguments.get("docFiscal"),
                            (String) arguments.get("dataFiscal"),
                            (String) arguments.get("horaFiscal"),
                            (String) arguments.get("operador"),
                            (String) arguments.get("restricoes")
                    );
                    Log.d(PAYMENT_TAG, "sitef_start_transaction_status status=" + status);
                    result.success(status);

                    break;

                case "continueTransaction":
                    Log.d(PAYMENT_TAG, "sitef_continue_transaction_call");
                    // Replies null at once whatever TefHandler does with the data. Any follow-up
                    // reaches Dart only through the TefCallback events.
                    tefHandler.continueTransaction((String) arguments.get("data"));
                    result.success(null);

                    break;

                case "finishTransaction":
                    Log.d(PAYMENT_TAG, "sitef_finish_transaction_call confirm=" + arguments.get("confirm"));
                    // The confirm value is cast to Integer and passed on unchanged.
                    tefHandler.finishTransaction((Integer) arguments.get("confirm"));
                    result.success(null);

                    break;

                case "abortTransaction":
                    Log.d(PAYMENT_TAG, "sitef_abort_transaction_call");
                    tefHandler.abortTransaction();
                    result.success(null);

                    break;

                default:
                    // Any method name not listed here answers notImplemented, which Dart sees as a
                    // MissingPluginException.
                    result.notImplemented();
                    break;
            }
        });

        // The handler only stores or clears the sink. It does not start anything, so TEF events
        // raised while no one is listening are lost.
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL_NAME).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                eventSink = events;
            }
            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });

        // Gets the same binary messenger after both channels above are registered.
        new GertecSk210(this).registrar(flutterEngine.getDartExecutor().getBinaryMessenger());
    }

    /**
     * Only writes log lines and changes no state. The USB step is in its own try block, so a
     * failure there does not stop the permission logs that follow.
     */
    private void logAndroidCompatibilityDiagnostics() {
        PackageManager packageManager = getPackageManager();
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        String packageName = getPackageName();

        Log.d(PAYMENT_TAG, "android_compat_start sdk=" + android.os.Build.VERSION.SDK_INT
                + " release=" + android.os.Build.VERSION.RELEASE
                + " targetSdk=" + targetSdkVersion
                + " manufacturer=" + android.os.Build.MANUFACTURER
                + " brand=" + android.os.Build.BRAND
                + " model=" + android.os.Build.MODEL
                + " device=" + android.os.Build.DEVICE
                + " product=" + android.os.Build.PRODUCT
                + " package=" + packageName);

        Log.d(PAYMENT_TAG, "android_compat_abis supported=" + java.util.Arrays.toString(android.os.Build.SUPPORTED_ABIS)
                + " nativeLibraryDir=" + getApplicationInfo().nativeLibraryDir);

        Log.d(PAYMENT_TAG, "android_compat_features usbHost=" + packageManager.hasSystemFeature("android.hardware.usb.host")
                + " nfc=" + packageManager.hasSystemFeature("android.hardware.nfc")
                + " camera=" + packageManager.hasSystemFeature("android.hardware.camera.any")
                + " bluetooth=" + packageManager.hasSystemFeature("android.hardware.bluetooth")
                + " bluetoothLe=" + packageManager.hasSystemFeature("android.hardware.bluetooth_le"));

        // legacyExternalStorageRequested is fixed text here and is not read from the manifest.
        Log.d(PAYMENT_TAG, "android_compat_storage legacyExternalStorageRequested=true"
                + " externalStorageManager=" + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && Environment.isExternalStorageManager())
                + " readExternal=" + permissionState(Manifest.permission.READ_EXTERNAL_STORAGE)
                + " writeExternal=" + permissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        try {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // Holds the USB devices attached at this moment, keyed by device name. A pinpad
            // plugged in later is not logged here.
            Map<String, UsbDevice> devices = usbManager.getDeviceList();
            Log.d(PAYMENT_TAG, "usb_diagnostics_start count=" + devices.size());

            for (UsbDevice device : devices.values()) {
                Log.d(PAYMENT_TAG, "usb_device_found name=" + device.getDeviceName()
                        + " vid=" + device.getVendorId()
                        + " pid=" + device.getProductId()
                        + " manufacturer=" + device.getManufacturerName()
                        + " product=" + device.getProductName()
                        + " permission=" + usbManager.hasPermission(device));
            }
        } catch (Exception e) {
            Log.e(PAYMENT_TAG, "usb_diagnostics_error " + e.getMessage());
        }

        Log.d(PAYMENT_TAG, "android_compat_permissions internet=" + permissionState(Manifest.permission.INTERNET)
                + " networkState=" + permissionState(Manifest.permission.ACCESS_NETWORK_STATE)
                + " readPhoneState=" + permissionState(Manifest.permission.READ_PHONE_STATE)
                + " fineLocation=" + permissionState(Manifest.permission.ACCESS_FINE_LOCATION)
                + " coarseLocation=" + permissionState(Manifest.permission.ACCESS_COARSE_LOCATION)
                + " camera=" + permissionState(Manifest.permission.CAMERA)
                + " nfc=" + permissionState(Manifest.permission.NFC));

        // Apart from the three permission states, the flags in this log and the two below are
        // fixed text, chosen only by the SDK check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Log.d(PAYMENT_TAG, "android_compat_android12_plus bluetoothScan=" + permissionState("android.permission.BLUETOOTH_SCAN")
                    + " bluetoothConnect=" + permissionState("android.permission.BLUETOOTH_CONNECT")
                    + " bluetoothAdvertise=" + permissionState("android.permission.BLUETOOTH_ADVERTISE")
                    + " pendingIntentImmutableRequired=true"
                    + " tectoyDisabled=true");
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Log.d(PAYMENT_TAG, "android_compat_android13_plus receiverExportFlagRequired=true"
                    + " notificationRuntimePermissionMayApply=true");
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d(PAYMENT_TAG, "android_compat_android14_plus targetSdk34=" + (targetSdkVersion >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    + " stricterBackgroundStarts=true"
                    + " stricterImplicitIntentRules=true");
        }
    }

    /**
     * Maps the check to the words "granted" or "denied" for the diagnostic logs. Any result other
     * than PERMISSION_GRANTED counts as denied.
     */
    private String permissionState(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
                ? "granted"
                : "denied";
    }

    /**
     * The files dir needs no permission, and from Android 11 write permission may never be
     * granted, so there the assets are copied at once. Below Android 11 they are copied only once
     * write permission is held. Without it, the request is made and the copy waits for the result
     * callback.
     */
    private void requestStoragePermissionAndSetup() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            copyCliSiTefAssets();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here once the superclass has seen them.
        if (requestCode == REQ_STORAGE) {
            // Android returns empty result arrays when the request is cancelled, so the length
            // check treats cancellation as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                copyCliSiTefAssets();
            } else {
                // After a denial the assets are not copied during this launch; the next
                // configureFlutterEngine checks and asks again.
                Log.e("MainActivity", "Permissão WRITE_EXTERNAL_STORAGE negada — logs CliSiTef desabilitados.");
            }
        }
    }

    // Copies the CliSiTef configuration assets into the app's files directory.
    private void copyCliSiTefAssets() {
        // The two assets are copied one after another with separate error handling, so a failure
        // on CLSIT still lets Mens.txt be copied.
        String[] assets = {"CLSIT", "Mens.txt"};
        File filesDir = getFilesDir();
        for (String name : assets) {
            // FileOutputStream truncates an existing file, so every run overwrites the earlier
            // copy with the bundled asset.
            File dest = new File(filesDir, name);
            try (InputStream in = getAssets().open(name);
                 OutputStream out = new FileOutputStream(dest)) {
                // Copies 4096 bytes at a time until read returns -1. For example, a 10000-byte
                // asset takes writes of 4096, 4096 and 1808 bytes.
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            } catch (IOException e) {
                Log.e("MainActivity", "Falha ao copiar asset " + name + ": " + e.getMessage());
            }
        }
    }

    /**
     * Wraps an event as {eventName, data}. For example, onTefError(-2, "x") sends
     * {"eventName":"onError","data":{"resultCode":-2,"message":"x"}}.
     */
    private void sendEventToFlutter(String eventName, Object data) {
        if (eventSink != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("eventName", eventName);
            event.put("data", data);
            // EventSink must be called on the main thread, and callbacks may come from another
            // thread, so delivery is posted there. The sink is checked again because onCancel can
            // clear it before the posted task runs.
            runOnUiThread(() -> {
                if (eventSink != null) eventSink.success(event);
            });
        }
    }

    @Override
    public void onTefDisplay(Map<String, String> content) {
        // Each TefCallback method maps to one event name: onDisplay, onActionRequired, onSuccess
        // or onError.
        sendEventToFlutter("onDisplay", content);
    }

    @Override
    public void onTefRequiresAction(Map<String, String> content) {
        sendEventToFlutter("onActionRequired", content);
    }

    @Override
    public void onTefSuccess(Map<String, String> fields) {
        sendEventToFlutter("onSuccess", fields);
    }

    @Override
    public void onTefError(int resultCode, String message) {
        // The error is built as a map so Dart receives the numeric code and the text side by side
        // under "data".
        Map<String, Object> error = new HashMap<>();
        error.put("resultCode", resultCode);
        error.put("message", message);
        sendEventToFlutter("onError", error);
    }
}
