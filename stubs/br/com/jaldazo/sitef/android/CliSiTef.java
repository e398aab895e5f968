/*
 * Stand-in for the CliSiTef TEF client and the payment server behind it. It runs a plain payment
 * dialog computed from its inputs: OTP and UUID, the amount, the menu Credito / Debito / Pix, a QR
 * code for Pix, then the result fields and receipts. Every listener call is posted through the
 * message handler, one dialog step a post.
 */
package br.com.jaldazo.sitef.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * configure ignores its arguments, never reaches a server and always returns 0, whereas the real
 * CliSiTef checks the server address and the configuration and returns an error code when they
 * fail. The context passed to the constructor is ignored, and setDebug only writes to the log.
 */
public class CliSiTef {
    private static final String TAG = "CliSiTef";
    private static final String MENU = "1:Credito;2:Debito;3:Pix;";
    private static final String[] OPCOES = {"Credito", "Debito", "Pix"};
    /** How long the server waits for a Pix payment before it shows the QR code again. */
    private static final long ESPERA_PIX_MS = 2000;

    public final PinPad pinpad = new PinPad();
    private Handler handler;
    private int nsuCount;

    private ICliSiTefListener listener;
    private String valor, dataFiscal, horaFiscal;
    private final Deque<Step> steps = new ArrayDeque<>();
    private Step current;
    private boolean awaitingFinish;

    /** One dialog step: an onData call, and the text getBuffer gives while it is current. */
    private static final class Step {
        final int command, fieldId, minLength, maxLength;
        final String text;
        final long delayMs;

        Step(int command, int fieldId, int minLength, int maxLength, String text, long delayMs) {
            this.command = command;
            this.fieldId = fieldId;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.text = text;
            this.delayMs = delayMs;
        }
    }

    public CliSiTef(Context context) {
    }

    public void setMessageHandler(Handler handler) {
        this.handler = handler;
    }

    public void setDebug(boolean debug) {
        Log.d(TAG, "debug=" + debug);
    }

    public int configure(String ip, String empresa, String terminal, String params) {
        Log.d(TAG, "configure ip=" + ip + " empresa=" + empresa + " terminal=" + terminal + " params=" + params);
        return 0;
    }

    public int startTransaction(ICliSiTefListener listener, int modalidade, String valor, String docFiscal,
                                String dataFiscal, String horaFiscal, String operador, String restricoes) {
        Log.d(TAG, "startTransaction modalidade=" + modalidade + " valor=" + valor + " docFiscal=" + docFiscal);
        this.listener = listener;
        this.valor = valor;
        this.dataFiscal = dataFiscal;
        this.horaFiscal = horaFiscal;
        awaitingFinish = false;
        steps.clear();
        steps.add(new Step(29, 4090, 0, 64, "", 0));
        steps.add(new Step(29, 4094, 0, 64, "", 0));
        steps.add(new Step(3, -1, 0, 0, "Valor: " + valor, 0));
        steps.add(new Step(21, -1, 1, 2, MENU, 0));
        next();
        return 10000;
    }

    public String getBuffer() {
        return current == null ? null : current.text;
    }

    /** Answers the current step and posts the next one. */
    public void continueTransaction(String data) {
        if (current == null) return;
        boolean cancelable = current.command == 21 || current.command == 50;
        if (cancelable && "-1".equals(data)) {
            end(-2);
            return;
        }
        if (current.command == 21) {
            int escolha = Arrays.asList("1", "2", "3").indexOf(data);
            if (escolha < 0) {
                steps.addFirst(current);
            } else {
                escolher(OPCOES[escolha]);
            }
        }
        next();
    }

    /** Queues what follows the chosen option: for Pix the QR code first, then the result fields. */
    private void escolher(String opcao) {
        String nsu = String.format("%06d", ++nsuCount);
        if ("Pix".equals(opcao)) {
            String qrCode = "PIX;VALOR=" + valor + ";NSU=" + nsu;
            steps.add(new Step(50, -1, 0, 0, qrCode, 0));
            steps.add(new Step(50, -1, 0, 0, qrCode, ESPERA_PIX_MS));
            steps.add(new Step(51, -1, 0, 0, "", 0));
        }
        String autorizacao = String.format("%06d", (Integer.parseInt(nsu) * 7919) % 1000000);
        steps.add(new Step(0, 2, 0, 0, opcao, 0));
        steps.add(new Step(0, 133, 0, 0, dataFiscal, 0));
        steps.add(new Step(0, 136, 0, 0, horaFiscal, 0));
        steps.add(new Step(0, 134, 0, 0, nsu, 0));
        steps.add(new Step(0, 135, 0, 0, autorizacao, 0));
        steps.add(new Step(0, 121, 0, 0, comprovante("VIA CLIENTE", opcao, nsu), 0));
        steps.add(new Step(0, 122, 0, 0, comprovante("VIA ESTABELECIMENTO", opcao, nsu), 0));
    }

    private String comprovante(String via, String opcao, String nsu) {
        return via + "\n" + opcao + "\nVALOR: " + valor + "\nNSU: " + nsu + "\nDATA: " + dataFiscal + " HORA: " + horaFiscal;
    }

    /** Posts the next step, or the result once no step is left. */
    private void next() {
        Step step = steps.poll();
        current = step;
        if (step == null) {
            end(0);
            return;
        }
        ICliSiTefListener alvo = listener;
        handler.postDelayed(() -> {
            if (current == step) {
                alvo.onData(1, step.command, step.fieldId, step.minLength, step.maxLength,
                        step.text.getBytes(StandardCharsets.UTF_8));
            }
        }, step.delayMs);
    }

    private void end(int result) {
        Log.d(TAG, "transaction result=" + result);
        current = null;
        steps.clear();
        awaitingFinish = result == 0;
        ICliSiTefListener alvo = listener;
        handler.post(() -> alvo.onTransactionResult(1, result));
    }

    public void finishTransaction(int confirm) {
        if (!awaitingFinish) throw new IllegalStateException("Nenhuma transacao aguardando confirmacao");
        awaitingFinish = false;
        Log.d(TAG, confirm == 1 ? "transaction confirmed" : "transaction undone");
        ICliSiTefListener alvo = listener;
        handler.post(() -> alvo.onTransactionResult(2, 0));
    }

    /** Ends a running dialog as cancelled. */
    public void abortTransaction(int result) {
        if (current != null) end(-2);
    }
}
