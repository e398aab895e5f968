/*
 * Drives a USB pin-pad through static state shared by all callers. init fetches the UsbManager,
 * registers one receiver for the permission reply and for detachment, then searches for the
 * expected vendor and product IDs. Once permission is held, either already or through the
 * receiver's callback, connectUsbDevice opens the device and stores the CDC data interface and its
 * endpoints. sendTransaction needs that state: it turns the JSON request into a
 * TransactionRequest, writes the bytes TreatmentData builds in one bulk transfer, and starts a
 * background reader. The reader leaves its outcome in lastMessage, which callers poll through
 * getLastResponse.
 */
package com.fenvotec.sammiauto;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.fenvotec.sammiauto.model.TransactionRequest;
import com.fenvotec.sammiauto.model.TransactionResponse;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class UsbHandlerPin {

    private static final String TAG = "PAYMENT_FLOW_USB";
    /**
     * detectUsbDevice recognises the pin-pad only when both IDs match exactly, while
     * getConnectedPinpadLabel uses the name hints below instead.
     */
    private static final int VENDOR_ID = 12216;
    private static final int PRODUCT_ID = 9070;
    /**
     * The hints are matched as substrings of the upper-cased product and manufacturer names, so
     * the reported names match in any letter case.
     */
    private static final String PINPAD_MANUFACTURER_HINT = "GERTEC";
    private static final String PINPAD_PRODUCT_HINT = "PPC930";
    /**
     * Serves both as the action of the PendingIntent given to requestPermission and as the
     * receiver's filter action, so the two uses must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.fenvotec.sammiauto.USB_PERMISSION";

    /**
     * usbManager is null until init runs, and detectUsbDevice, requestUsbPermission and
     * connectUsbDevice all dereference it.
     */
    private static UsbManager usbManager;
    /**
     * Set when detectUsbDevice finds a match, before permission is granted; the receiver compares
     * detach events against it.
     */
    private static UsbDevice usbDevice;
    private static UsbDeviceConnection usbConnection;
    private static UsbInterface usbInterface;
    private static UsbEndpoint readEndpoint;
    private static UsbEndpoint writeEndpoint;

    /**
     * Set true only in connectUsbDevice once a CDC data interface is claimed, and false only when
     * the receiver sees this device detached.
     */
    private static boolean isConnected = false;
    /**
     * Volatile because the reader thread writes it while other threads read it through
     * getLastResponse; it holds either a TransactionResponse as JSON or a plain status text.
     */
    private static volatile String lastMessage = "Sem resposta";
    /**
     * Keeps the receiver registered once per process, even though init runs again on every failed
     * connection check.
     */
    private static boolean receiverRegistered = false;
    /** The reader thread of the last transaction sent. */
    private static Thread reader;

    /**
     * Handles two actions: the permission reply, which leads to connectUsbDevice, and device
     * detachment.
     */
    private static final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing grant extra counts as a refusal, and a grant without a device cannot
                // be connected, so both fall to the denied branch.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                    Log.d(TAG, "directpin_usb_permission_result granted=true sdk=" + Build.VERSION.SDK_INT
                            + " device=" + device.getDeviceName()
                            + " vendorId=" + device.getVendorId()
                            + " productId=" + device.getProductId());
                    Log.d("USB", "Permissão concedida, conectando...");
                    connectUsbDevice(device);
                } else {
                    Log.e(TAG, "directpin_usb_permission_result granted=false sdk=" + Build.VERSION.SDK_INT
                            + " hasDevice=" + (device != null));
                    Log.e("USB", "Permissão USB negada pelo usuário");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())
                    && usbDevice != null && usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                // O pin-pad foi desconectado; a próxima verificação procura de novo.
                isConnected = false;
            }
        }
    };

    // Inicializa o UsbManager e registra o receptor de permissão
    public static void init(Context context) {
        // Re-fetched on each call. Every init, not just the first, then reruns detection, so with
        // permission already held it reconnects synchronously.
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Log.d(TAG, "directpin_init sdk=" + Build.VERSION.SDK_INT + " receiverRegistered=" + receiverRegistered);

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Android 13 and later require an export flag for runtime receivers; the permission
            // intent is sent through this app's own PendingIntent, so a non-exported receiver
            // still gets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.d(TAG, "directpin_android13_register_receiver mode=RECEIVER_NOT_EXPORTED");
                context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbPermissionReceiver, filter);
            }
            receiverRegistered = true;
            Log.d(TAG, "directpin_permission_receiver_registered");
        }
        // Primeira verificação
        detectUsbDevice(context);
        System.out.println(usbManager.toString());
    }

    /**
     * When not connected it reruns init before answering. If permission is already held, init
     * connects synchronously and this call can return true; otherwise the flag only turns true
     * once the receiver's callback connects, and a later call reads it.
     */
    public static boolean isDeviceConnected(Context context) {
        if (!isConnected) {
            init(context);  // reinicializa e tenta reconectar
        }
        Log.d(TAG, "directpin_is_connected result=" + isConnected);
        return isConnected;
    }

    /**
     * Reads the flag without retrying, so after an unplug it stays false until a caller uses the
     * Context overload.
     */
    public static boolean isDeviceConnected() {
        return isConnected;
    }

    /**
     * Independent of the stored connection: it scans with its own UsbManager and matches names,
     * not IDs. Example: a device reporting product "ppc930 usb" matches after upper-casing and is
     * returned as "ppc930 usb" unchanged, while a manufacturer-only match with no product name
     * returns "Pin-pad USB". Returns null without a manager or a match.
     */
    public static String getConnectedPinpadLabel(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }

        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        Log.d(TAG, "pinpad_presence_scan_start count=" + devices.size());
        for (UsbDevice device : devices.values()) {
            String productName = device.getProductName();
            String manufacturerName = device.getManufacturerName();
            Log.d(TAG, "pinpad_presence_scan_device name=" + device.getDeviceName()
                    + " vendorId=" + device.getVendorId()
                    + " productId=" + device.getProductId()
                    + " product=" + productName
                    + " manufacturer=" + manufacturerName);

            boolean productMatch = productName != null
                    && productName.toUpperCase().contains(PINPAD_PRODUCT_HINT);
            boolean manufacturerMatch = manufacturerName != null
                    && manufacturerName.toUpperCase().contains(PINPAD_MANUFACTURER_HINT);

            // With several matching devices, the first in the map's iteration order is returned.
            if (productMatch || manufacturerMatch) {
                Log.d(TAG, "pinpad_presence_scan_match product=" + productName);
                return productName != null && !productName.isEmpty() ? productName : "Pin-pad USB";
            }
        }

        Log.d(TAG, "pinpad_presence_scan_no_match");
        return null;
    }

    /**
     * Stores the first device whose vendor and product IDs both equal the constants and requests
     * permission for it; if none matches, the stored device and connection fields keep their
     * earlier values.
     */
    private static void detectUsbDevice(Context context) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d(TAG, "directpin_detect_devices count=" + deviceList.size()
                + " expectedVid=" + VENDOR_ID + " expectedPid=" + PRODUCT_ID);
        Log.d("USB", "Procurando pin-pad (VID=" + VENDOR_ID + ", PID=" + PRODUCT_ID
                + ") entre " + deviceList.size() + " dispositivo(s) USB conectado(s)");

        for (UsbDevice device : deviceList.values()) {
            Log.d("USB", "  encontrado: " + device.getDeviceName()
                    + " vendorId=" + device.getVendorId()
                    + " productId=" + device.getProductId()
                    + " hasPermission=" + usbManager.hasPermission(device));
            Log.d(TAG, "directpin_usb_device name=" + device.getDeviceName()
                    + " vendorId=" + device.getVendorId()
                    + " productId=" + device.getProductId()
                    + " hasPermission=" + usbManager.hasPermission(device));

            if (device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID) {
                usbDevice = device;
                requestUsbPermission(context, device);
                return;
            }
        }

        Log.d("USB", "Pin-pad não encontrado na lista de dispositivos conectados");
    }

    /**
     * Connects at once when permission is held. Otherwise the system shows a prompt, and the
     * answer arrives later as an ACTION_USB_PERMISSION broadcast that usbPermissionReceiver turns
     * into a connectUsbDevice call.
     */
    private static void requestUsbPermission(Context context, UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            Log.d(TAG, "directpin_usb_permission_already_granted");
            connectUsbDevice(device);
        } else {
            Log.d(TAG, "directpin_usb_permission_request");
            // Request code 0 with the same action means every request reuses one PendingIntent.
            // Android 12 and later require an explicit mutability flag here. It is mutable so the
            // system can add the device and grant extras, and explicit to this app's package.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE
            );
            Log.d(TAG, "directpin_usb_permission_pending_intent flag=FLAG_MUTABLE sdk=" + Build.VERSION.SDK_INT);


            usbManager.requestPermission(device, permissionIntent);
        }
    }

    /**
     * Closes the previous connection, then uses the first CDC data interface only. If none exists,
     * the opened connection stays assigned and isConnected is left unchanged.
     */
    private static void connectUsbDevice(UsbDevice device) {
        // Both requestUsbPermission and the receiver call this, possibly more than once for the
        // same device, so the old handle is released before it is replaced.
        if (usbConnection != null) usbConnection.close();
        usbConnection = usbManager.openDevice(device);
        if (usbConnection == null) {
            Log.e(TAG, "directpin_usb_open_failed");
            Log.e("USB", "Não foi possível abrir a conexão USB");
            return;
        }

        // Interfaces are scanned in index order and the first CDC data one is used; interfaces of
        // other classes, such as CDC control, are ignored.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) { 
                usbInterface = iface;
                // Forcing the claim lets Android detach a kernel driver bound to the interface.
                usbConnection.claimInterface(usbInterface, true);
                // Endpoints are taken by position within the interface: index 0 is used for
                // reading and index 1 for writing.
                readEndpoint = iface.getEndpoint(0);
                writeEndpoint = iface.getEndpoint(1);
                isConnected = true;
                Log.d(TAG, "directpin_usb_connected interfaceIndex=" + i
                        + " readEndpoint=" + readEndpoint.getEndpointNumber()
                        + " writeEndpoint=" + writeEndpoint.getEndpointNumber());
                Log.d("USB", "Conexão estabelecida com interface de comunicação");
                return;
            }
        }

        Log.e(TAG, "directpin_usb_interface_not_found interfaceCount=" + device.getInterfaceCount());
        Log.e("USB", "Interface de comunicação não encontrada");
    }

    /**
     * When not ready it only logs and leaves lastMessage as it was. Otherwise it returns right
     * after the write, and the answer arrives later in lastMessage.
     */
    public static void sendTransaction(JSONObject transaction) {
        if (!isConnected || usbConnection == null || writeEndpoint == null) {
            Log.e(TAG, "directpin_send_not_ready isConnected=" + isConnected
                    + " connectionNull=" + (usbConnection == null)
                    + " writeEndpointNull=" + (writeEndpoint == null));
            Log.e("USB", "Conexão USB não está pronta");
            return;
        }

        // The previous transaction's reader is stopped first, so only one thread reads the pinpad.
        if (reader != null) {
            // join returns once the old reader sees the interrupt, either at its loop check or in
            // its sleep, after any read already in progress returns.
            reader.interrupt();
            try {
                reader.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag; the send still goes ahead.
                Thread.currentThread().interrupt();
            }
        }

        // Reset before the write so a caller polling getLastResponse never takes the previous
        // transaction's result for this one.
        lastMessage = "sem resposta";

        try {
            // The JSON goes through its text form so Gson can bind it to TransactionRequest. A
            // parse failure or a TreatmentData failure lands in the catch below and sets an error
            // text without starting a reader.
            TransactionRequest transactionData = new Gson().fromJson(transaction.toString(), TransactionRequest.class);
            Log.d(TAG, "directpin_send_transaction type=" + transactionData.getType()
                    + " typeTransaction=" + transactionData.getTypeTransaction()
                    + " amount=" + transactionData.getAmount()
                    + " installment=" + transactionData.getInstallments());

          
            byte[] buffer = TreatmentData.sendMsgDirectPin(transactionData);
            // One bulk write with a 1000 ms timeout. bulkTransfer returns the byte count or a
            // negative value on failure, so any positive result, even a short write, starts the
            // reader.
            int result = usbConnection.bulkTransfer(writeEndpoint, buffer, buffer.length, 1000);
            Log.d(TAG, "directpin_bulk_write result=" + result + " bytes=" + buffer.length);

            if (result > 0) {
                Log.d("USB", "Transação enviada com sucesso");
                receiveResponse();
            } else {
                Log.d(TAG, "directpin_legacy_register_receiver mode=default");
                Log.e(TAG, "directpin_bulk_write_failed result=" + result);
                Log.e("USB", "Erro ao enviar transação para o terminal");
            }

        } catch (Exception e) {
            Log.e(TAG, "directpin_send_exception " + e.getMessage());
            Log.e("USB", "Erro ao montar transação: " + e.getMessage());
            lastMessage = "Erro ao montar transação";
        }
    }

    /**
     * Starts the reader and returns at once. responseBuffer is created per call and used only by
     * that thread, so bytes from an earlier transaction never mix in.
     */
    private static void receiveResponse() {
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

        reader = new Thread(() -> {
            long start = System.currentTimeMillis();
            byte[] data = new byte[1024];

            // An idle pass lasts up to about one second, a 500 ms read plus a 500 ms sleep, until
            // the 60000 ms deadline. An interrupt seen here also leaves the loop and writes the
            // timeout text, which sendTransaction overwrites after its join.
            while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() - start < 60000) {
                try {
                    int length = usbConnection.bulkTransfer(readEndpoint, data, data.length, 500);

                    // A read of exactly one byte equal to 0x15 is taken as a waiting-for-card
                    // signal. It is not buffered, and continue skips the sleep, so the next read
                    // starts at once; the same byte inside a longer read is kept as data.
                    if (length > 0) {
                        Log.d(TAG, "directpin_bulk_read bytes=" + length);
                        Log.d("USB", "Bytes recebidos: " + length);

                        // Verifica por sinal de cartão
                        if (length == 1 && data[0] == 0x15) {
                            Log.d(TAG, "directpin_waiting_card_signal");
                            Log.d("USB", "Aguardando cartão...");
                            continue; // continua lendo
                        }

                        // Adiciona os dados ao buffer
                        responseBuffer.write(data, 0, length);

                        // Tenta extrair uma resposta válida usando TreatmentData
                        TransactionResponse response = TreatmentData.findAndProcessPacket(responseBuffer);

                        // On success the response is stored as Gson JSON and the thread ends, so
                        // each transaction puts at most one response into lastMessage.
                        if (response != null) {
                            lastMessage = new Gson().toJson(response);
                            Log.d(TAG, "directpin_response result=" + response.isResult()
                                    + " message=" + response.getMessage()
                                    + " amount=" + response.getAmount()
                                    + " nsu=" + response.getNsu()
                                    + " nsuAcquirer=" + response.getNsuAcquirer()
                                    + " codeResult=" + response.getCodeResult()
                                    + " typeCard=" + response.getTypeCard());
                            Log.d("USB", "Resposta recebida do DirectPin (resumo seguro)");
                            return; // encerra a thread com sucesso
                        }

                        // Se ainda não formou pacote completo, continua esperando
                    }

                } catch (Exception e) {
                    // Any exception, including one thrown by TreatmentData while parsing, ends the
                    // reader with an error text and no retry.
                    Log.e(TAG, "directpin_read_exception " + e.getMessage());
                    Log.e("USB", "Erro durante a leitura USB: " + e.getMessage());
                    lastMessage = "Erro na comunicação USB";
                    return;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The interrupt that sendTransaction sends to replace this reader can land
                    // here; lastMessage is left alone because the new transaction resets it after
                    // its join.
                    Log.e("USB", "Thread interrompida: " + e.getMessage());
                    return;
                }
            }

            // Timeout
            lastMessage = "Timeout ao aguardar resposta do terminal";
            Log.e(TAG, "directpin_response_timeout timeoutMs=60000");

        });
        reader.start();
    }
    
    /**
     * Does not block: during a transaction it returns "sem resposta" until the reader stores a
     * result, an error or the timeout text.
     */
    public static String getLastResponse() {
        return lastMessage;
    }
}
