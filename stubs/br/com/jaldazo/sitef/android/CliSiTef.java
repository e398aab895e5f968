/*
 * Stand-in for the CliSiTef TEF client and the payment server behind it.
 */
package br.com.jaldazo.sitef.android;

import android.content.Context;
import android.os.Handler;

public class CliSiTef {
    public final PinPad pinpad = new PinPad();
    private Handler handler;

    public CliSiTef(Context context) {
    }

    public void setMessageHandler(Handler handler) {
        this.handler = handler;
    }

    public void setDebug(boolean debug) {
    }

    public int configure(String ip, String empresa, String terminal, String params) {
        return 0;
    }

    public int startTransaction(ICliSiTefListener listener, int modalidade, String valor, String docFiscal,
                                String dataFiscal, String horaFiscal, String operador, String restricoes) {
        return 0;
    }

    public String getBuffer() {
        return null;
    }

    public int continueTransaction(String data) {
        return 0;
    }

    public int finishTransaction(int confirm) {
        return 0;
    }

    public int abortTransaction(int result) {
        return 0;
    }
}
