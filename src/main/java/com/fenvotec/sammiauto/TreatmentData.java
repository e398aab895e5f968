package com.fenvotec.sammiauto;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.fenvotec.sammiauto.model.TransactionRequest;
import com.fenvotec.sammiauto.model.TransactionResponse;
import com.fenvotec.sammiauto.util.CRC16CCITT;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Frame format used with the pinpad: 0x16, then Base64 of the JSON, then 2 CRC bytes, then 0x17.
 * Base64 text never contains 0x16 or 0x17 and comes in groups of 4 bytes, but a CRC byte can be
 * 0x17, so the end marker is the first 0x17 after a multiple of 4 bytes plus 2.
 */
public class TreatmentData {

    /**
     * The CRC covers only the Base64 bytes, not the markers. A body of 8 Base64 bytes gives 4 + 8
     * = 12 bytes. The decode on the log line is done only for logging.
     */
    public static byte[] sendMsgDirectPin(TransactionRequest request) {
        byte[] base64Bytes = convertToBase64(request);
        Log.d("teste", "sendMsgDirectPin: "+convertFromBase64(new String(base64Bytes), TransactionRequest.class).toString());
        byte[] crcBytes = CRC16CCITT.computeChecksum(base64Bytes);
        ByteBuffer buffer = ByteBuffer.allocate(4 + base64Bytes.length);
        buffer.put((byte) 0x16);
        buffer.put(base64Bytes);
        buffer.put(crcBytes[0]);
        buffer.put(crcBytes[1]);
        buffer.put((byte) 0x17);
        return buffer.array();
    }

    /**
     * Takes the first 0x16 and the first end marker after it. Bytes before the start are thrown
     * away along with the frame; bytes after the end stay in the buffer for the next call. With no
     * complete frame, the buffer is left as it is and null is returned. Example: [AA 16 41 42 43
     * 44 C1 C2 17 16 43] gives payload 41 42 43 44 C1 C2 and leaves [16 43].
     */
    public static TransactionResponse findAndProcessPacket(ByteArrayOutputStream packetBuffer) {
        byte[] bufferArray = packetBuffer.toByteArray();
        int startIndex = -1;
        for (int i = 0; i < bufferArray.length; i++) {
            if (bufferArray[i] == 0x16) { startIndex = i; break; }
        }
        if (startIndex == -1) return null;
        int endIndex = -1;
        for (int i = startIndex + 1; i < bufferArray.length; i++) {
            if (bufferArray[i] == 0x17 && (i - startIndex - 1) % 4 == 2) { endIndex = i; break; }
        }
        if (endIndex == -1) return null;
        int payloadLength = endIndex - (startIndex + 1);
        byte[] completePacket = new byte[payloadLength];
        if (payloadLength > 0) {
            System.arraycopy(bufferArray, startIndex + 1, completePacket, 0, payloadLength);
        }
        packetBuffer.reset();
        int remainingLength = bufferArray.length - (endIndex + 1);
        if (remainingLength > 0) {
            packetBuffer.write(bufferArray, endIndex + 1, remainingLength);
        }
        return parsePayload(completePacket);
    }

    /**
     * Returns null if the payload is too short, the CRC fails or the decode fails. It never throws
     * to the caller.
     */
    public static TransactionResponse parsePayload(byte[] payload) {
        if (payload == null || payload.length < 2) {
            Log.e("USB", "Payload inválido: muito curto para conter CRC.");
            return null;
        }
        // A CRC of 0, taken over the data plus its two trailing CRC bytes, is treated as a match.
        short crc = CRC16CCITT.calculate(payload, payload.length);
        if (crc != 0) {
            Log.e("USB", "Falha no Checksum (CRC). Valor: " + crc);
            return null;
        }
        byte[] data = removeLastTwoBytes(payload);
        if (data == null) {
            Log.e("USB", "Falha ao remover bytes do CRC (payload muito curto).");
            return null;
        }
        try {
            String encodedJson = new String(data);
            return convertFromBase64(encodedJson, TransactionResponse.class);
        } catch (Exception e) {
            Log.e("USB", "Falha ao decodificar Base64 ou desserializar JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads only the first size bytes of response. Returns null when they hold no 0x16 or the CRC
     * fails.
     */
    public static TransactionResponse receiveTransactionInfo(byte[] response, int size){
        System.out.println("buffer" + response);
        System.out.println("Bytes lidos: " + size);
        byte[] realData = new byte[size];
        System.arraycopy(response, 0, realData, 0, size); // copia só os bytes válidos

        byte[] recebido = null;
        for (int i = 0; i < size; i++) {
            if (realData[i] == 0x16) {
                recebido = new byte[size]; // início do frame
                System.out.println(Arrays.toString(recebido));
                int idx = 0;
                for (int j = i + 1; j < size; j++) {
                    if (realData[j] == 0x17 && idx % 4 == 2) break; // fim do frame
                    System.out.println(realData[j]);
                    recebido[idx++] = realData[j];
                }
                recebido = Arrays.copyOf(recebido, idx);
            }
            if(recebido != null){
                break;
            }
        }
        if (recebido == null) return null; // nenhum início de frame
        short crc = CRC16CCITT.calculate(recebido, recebido.length);
        if(crc == 0){
            recebido = removeLastTwoBytes(recebido);
            return convertFromBase64(new String(recebido), TransactionResponse.class);
        }else{
            return null;
        }
    }

    /**
     * Returns null for null input or input shorter than 2 bytes. For example, 10 bytes in gives 8
     * bytes out.
     */
    private static byte[] removeLastTwoBytes(byte[] array) {
        if (array == null || array.length < 2) return null;
        byte[] newArray = new byte[array.length - 2];
        System.arraycopy(array, 0, newArray, 0, array.length - 2);
        return newArray;
    }

    private static String bytesToHexString(byte[] data, int length) {
        if (data == null || length == 0) return "";
        StringBuilder sb = new StringBuilder(length * 3);
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X ", data[i] & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * NO_WRAP keeps the Base64 on one line, so no CR or LF bytes enter the frame. Android's
     * default charset is UTF-8, so getBytes() encodes the JSON as UTF-8.
     */
    public static byte[] convertToBase64(Object object) {
        String json = new Gson().toJson(object);
        byte[] jsonBytes = json.getBytes();
        String base64String = Base64.encodeToString(jsonBytes, Base64.NO_WRAP);
        return base64String.getBytes();
    }

    /**
     * Input must be Base64 with no line breaks, the same form convertToBase64 produces.
     */
    public static <T> T convertFromBase64(String encodedString, Class<T> classAlvo) {
        byte[] data = Base64.decode(encodedString, Base64.NO_WRAP);
        String json = new String(data);
        Gson gson = new Gson();
        return gson.fromJson(json, classAlvo);
    }
}
