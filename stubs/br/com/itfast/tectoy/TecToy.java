/*
 * Stand-in for the TecToy terminal SDK (a device: the status LED and the printer). Each call
 * writes to the log what the device does.
 */
package br.com.itfast.tectoy;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;

public class TecToy {
    private static final String TAG = "TecToy";

    public TecToy(Dispositivo dispositivo, Context context) {
        Log.d(TAG, "dispositivo " + dispositivo);
    }

    public void ligarLedStatus(CorLed cor) {
        Log.d(TAG, "led " + cor);
    }

    public void desligarLedStatus() {
        Log.d(TAG, "led desligado");
    }

    public void imprimir(byte[] dados) {
        Log.d(TAG, "imprime " + new String(dados, StandardCharsets.UTF_8));
    }
}
