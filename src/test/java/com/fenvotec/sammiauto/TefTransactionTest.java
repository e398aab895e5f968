/*
 * Runs payment transactions through the card channel and checks the events the host streams on the
 * TefEvents channel. Each test configures, starts a transaction, answers the menu or aborts, and
 * then filters the collected events by eventName. Event order matters: the second onActionRequired
 * or onError is read by index.
 */
package com.fenvotec.sammiauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TefTransactionTest {
    private MainActivity activity;
    /**
     * Every event the host sends, in order of arrival, as maps with eventName and data.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void start() {
        activity = DartSide.start();
        DartSide.messenger(activity).listen("samples.flutter.sammi/TefEvents", e -> events.add((Map<String, Object>) e));
    }

    private DartSide card(String method, Object arguments) {
        DartSide answer = DartSide.call(activity, DartSide.CARD, method, arguments);
        // Idles again after the answer so events the host posts after replying are already in
        // events.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private static Map<String, Object> configuration(String comExterna) {
        // comExterna selects the pinpad link parameters; the other values go to configure as
        // given.
        return Map.of("ip", "127.0.0.1", "empresa", "00000000", "terminal", "SA000001", "vpn", "0",
                "comExterna", comExterna, "otp", "123456", "uuid", "uuid-1", "msg", "SAMMI");
    }

    private DartSide startTransaction(String valor) {
        card("configure", configuration("1"));
        return card("startTransaction", Map.of("modalidade", 0, "valor", valor, "docFiscal", "42",
                "dataFiscal", "20261216", "horaFiscal", "101500", "operador", "OP1", "restricoes", ""));
    }

    private List<Map<String, Object>> named(String eventName) {
        return events.stream().filter(e -> eventName.equals(e.get("eventName"))).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> event) {
        return (Map<String, Object>) event.get("data");
    }

    @Test
    public void creditTransactionSucceedsAndIsConfirmed() {
        // The start call answers 10000, and the only event so far asks for a menu choice with
        // command 21 and the options as a semicolon list.
        assertEquals(10000, startTransaction("25,90").value);

        List<Map<String, Object>> actions = named("onActionRequired");
        assertEquals(1, actions.size());
        assertEquals("21", data(actions.get(0)).get("command"));
        assertEquals("1:Credito;2:Debito;3:Pix;", data(actions.get(0)).get("buffer"));

        // Picking option 1, credit, completes the sale with one onSuccess carrying card type, NSU,
        // the fiscal date and time, and a customer receipt.
        card("continueTransaction", Map.of("data", "1"));
        List<Map<String, Object>> successes = named("onSuccess");
        assertEquals(1, successes.size());
        Map<String, Object> result = data(successes.get(0));
        assertEquals("Credito", result.get("tipoCartao"));
        assertEquals("000001", result.get("nsu"));
        assertEquals("20261216", result.get("dataTef"));
        assertEquals("101500", result.get("horaTef"));
        String receipt = (String) result.get("viaCliente");
        // The receipt must contain the amount in the comma form it was sent in, plus NSU, date and
        // time.
        assertTrue(receipt, receipt.contains("25,90") && receipt.contains("000001")
                && receipt.contains("20261216") && receipt.contains("101500"));

        // Confirming produces a second onSuccess and no error.
        card("finishTransaction", Map.of("confirm", 1));
        assertEquals(2, named("onSuccess").size());
        assertTrue(named("onError").isEmpty());
    }

    @Test
    public void pixAbortIsDeferredToTheNextQrCode() {
        startTransaction("10,00");
        // Option 3 leads to a second action with command 50 whose buffer holds the amount and NSU.
        card("continueTransaction", Map.of("data", "3"));

        Map<String, Object> qrCode = data(named("onActionRequired").get(1));
        assertEquals("50", qrCode.get("command"));
        assertEquals("PIX;VALOR=10,00;NSU=000001", qrCode.get("buffer"));

        // Aborting while the code is shown sends no error at once.
        card("abortTransaction", null);
        assertTrue(named("onError").isEmpty());

        // Two seconds of main-looper time let the pending step end; only then does one onError
        // with resultCode -2 arrive, with no new action and no success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<Map<String, Object>> errors = named("onError");
        assertEquals(1, errors.size());
        assertEquals(-2, data(errors.get(0)).get("resultCode"));
        assertEquals(2, named("onActionRequired").size());
        assertTrue(named("onSuccess").isEmpty());
    }

    @Test
    public void abortAtTheMenuAndFinishWithNothingToFinishGiveErrors() {
        startTransaction("5,00");
        // At the menu the abort answers straight away with resultCode -2.
        card("abortTransaction", null);
        assertEquals(-2, data(named("onError").get(0)).get("resultCode"));

        // Finishing after an abort has nothing to finish and adds a second error whose message
        // starts with Falha ao finalizar.
        card("finishTransaction", Map.of("confirm", 1));
        List<Map<String, Object>> errors = named("onError");
        assertEquals(2, errors.size());
        assertTrue(((String) data(errors.get(1)).get("message")).startsWith("Falha ao finalizar"));
    }

    @Test
    public void configurePassesTheLinkParametersForEachPinpad() {
        // Configured once per link value; the log must hold both parameter strings, one with the
        // external communication entry and one without, plus the debug line.
        card("configure", configuration("3"));
        card("configure", configuration("0"));

        List<String> log = ShadowLog.getLogsForTag("CliSiTef").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(log.contains("configure ip=127.0.0.1 empresa=00000000 terminal=SA000001 params="
                + "[TipoPinPad=ANDROID_USB;TipoComunicacaoExterna=GSURF.SSL;DevolveStringQRCode=0;]"));
        assertTrue(log.contains("configure ip=127.0.0.1 empresa=00000000 terminal=SA000001 params="
                + "[TipoPinPad=ANDROID_AUTO;DevolveStringQRCode=0;]"));
        assertTrue(log.contains("debug=true"));
    }
}
