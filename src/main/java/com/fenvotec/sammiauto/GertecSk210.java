/*
 * Connects a Flutter app to the Topwise device service for receipt printing and barcode scanning.
 * registrar installs a method channel whose calls are mostly queued on one background thread,
 * which finds the service binder, then the printer or camera binder, and posts each reply back to
 * the main thread. Scanned codes go out through a separate event channel. The service, printer and
 * reader binders are cached and fetched again once their binder has died. A delayed main-thread
 * task turns the printer light off after prints and cuts, and also at registration on matching
 * devices.
 */
package com.fenvotec.sammiauto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.topwise.cloudpos.aidl.camera.AidlCameraScanCode;
import com.topwise.cloudpos.aidl.camera.AidlDecodeCallBack;
import com.topwise.cloudpos.aidl.camera.DecodeMode;
import com.topwise.cloudpos.aidl.camera.DecodeParameter;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.printer.AidlPrinterListener;
import com.topwise.cloudpos.aidl.printer.PrintCuttingMode;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Conversa direto com o servico da Topwise (topusdkservice): impressora e leitor.
 */
public class GertecSk210 {

    /** Espera antes de apagar a luz da impressora depois de cortar ou imprimir. */
    private static final long LUZ_DEPOIS_DO_CORTE_MS = 500;

    /** Pontos de altura por linha de avanco do papel. */
    private static final int PONTOS_POR_LINHA = 24;

    /**
     * Method channel name; the Dart side has to use the same string, or its calls never reach this
     * handler.
     */
    public static final String CANAL = "samples.flutter.sammi/Gertec";

    /**
     * Eventos do leitor de codigo de barras pra o lado Flutter: cada codigo lido vem no
     * {@code EventSink.success}.
     */
    public static final String CANAL_LEITOR = "samples.flutter.sammi/GertecLeitor";

    /** Corte do preto e branco da impressao (luminancia de 0 a 255). */
    private static final int LIMITE_PRETO = 200;

    /** Densidade da impressao passada ao {@code setPrinterGray}. */
    private static final int DENSIDADE = 20;

    private static final String TAG = "GERTEC";

    /** Tipos de codigo aceitos pelo leitor. */
    private static final List<String> TIPOS = Arrays.asList(
            "AZTEC", "C11", "C128", "C39", "C93", "Codabar", "CODEBLOCK F", "DATA MATRIX",
            "EAN-13", "EAN-8", "GS1 DATABAR", "HAXIN", "HK25", "I25", "MATRIX 25", "MAXICODE",
            "MICROPDF", "MSI", "NEC25", "PDF417", "POSTAL", "QR CODE", "STRAIGHT 25", "TELEPEN",
            "TRIOPTIC", "UPC-A", "UPC-E");

    /**
     * Name looked up in ServiceManager on newer systems, and used as the intent action when
     * binding on older ones.
     */
    private static final String SERVICO = "topwise_cloudpos_device_service";
    private static final String SERVICO_PACOTE = "com.android.topwise.topusdkservice";
    private static final String SERVICO_CLASSE =
            "com.android.topwise.topusdkservice.service.DeviceService";

    /**
     * Null when the constructor got a non-Activity context; iniciarLeitor then skips the camera
     * permission check.
     */
    private final Activity atividade;
    private final Context contexto;
    /**
     * Flutter channel replies and event sink calls must run on the platform thread, so background
     * work posts them here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs printer and reader jobs one at a time in call order. A pending
     * "aguardar" can therefore hold later jobs back for up to 15 seconds.
     */
    private final ExecutorService fundo = Executors.newSingleThreadExecutor();

    /**
     * Cached binders, each checked with isBinderAlive before reuse and replaced when dead.
     */
    private AidlDeviceService servico;
    private AidlPrinter impressora;
    private AidlCameraScanCode leitor;
    /**
     * Stops decoding from being started twice, and makes pararLeitor do nothing when no decoding
     * was started.
     */
    private volatile boolean lendo = false;
    /**
     * Set and cleared by the stream handler on the main thread and read only in runnables posted
     * there; while null, scanned codes are dropped.
     */
    private EventChannel.EventSink eventos;

    /**
     * Posted on the main thread, but the binder call is moved to the worker, so it waits behind
     * any queued print. obterImpressora may open the printer just to turn the light off.
     */
    private final Runnable apagarLuz = () -> fundo.execute(() -> {
        try {
            obterImpressora().setPrintLedState(false, 0);
        } catch (Throwable t) {
            Log.w(TAG, "Não deu para apagar a luz da impressora", t);
        }
    });

    /** Montagem da impressao, feita na thread de fundo. */
    private interface Montagem {
        /**
         * Adds content to the printer queue; imprimirFila sends the queue with printRuiQueue right
         * after.
         */
        void montar(AidlPrinter p) throws Exception;
    }

    public GertecSk210(Context contexto) {
        this.atividade = contexto instanceof Activity ? (Activity) contexto : null;
        // The application context is kept for binding and class loading so it does not depend on
        // the Activity's lifetime.
        this.contexto = contexto.getApplicationContext();
    }

    /** O fabricante do aparelho e Gertec ou Topwise. */
    public static boolean ehGertec() {
        String fabricante = Build.MANUFACTURER;
        // Compared without case, so "GERTEC" or "topwise" also match; any other maker gives false.
        return "Gertec".equalsIgnoreCase(fabricante) || "Topwise".equalsIgnoreCase(fabricante);
    }

    /**
     * Each call installs new handlers on the messenger, replacing any handlers set before on the
     * same channel names.
     */
    public void registrar(BinaryMessenger messenger) {
        new EventChannel(messenger, CANAL_LEITOR).setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object args, EventChannel.EventSink sink) {
                        eventos = sink;
                    }

                    @Override
                    public void onCancel(Object args) {
                        eventos = null;
                    }
                });

        // Exceptions thrown inside the switch itself, such as from a missing argument, reach the
        // outer catch and return an error with TAG as code. Work sent to the worker reports its
        // own errors.
        new MethodChannel(messenger, CANAL).setMethodCallHandler((call, result) -> {
            try {
                switch (call.method) {
                    case "ehGertec":
                        result.success(ehGertec());
                        break;

                    case "imprimirImagem": {
                        // A missing "png" argument makes png.length throw, and the outer catch
                        // reports it.
                        byte[] png = call.argument("png");
                        // decodeByteArray gives null for data it can't read, so pretoEBranco
                        // throws and the outer catch reports the error.
                        Bitmap imagem = pretoEBranco(BitmapFactory.decodeByteArray(png, 0, png.length));
                        imprimirFila(result, p -> p.addRuiImage(imagem, 0));
                        break;
                    }

                    case "avancar": {
                        // Avanca o papel imprimindo uma faixa em branco.
                        Integer linhas = call.argument("linhas");
                        // The paper is fed by printing an all-white strip. For example, linhas 3
                        // gives an 8 by 72 pixel strip; null, 0 or negative values give one line,
                        // 24 pixels tall.
                        Bitmap branco = Bitmap.createBitmap(8,
                                Math.max(1, linhas == null ? 1 : linhas) * PONTOS_POR_LINHA,
                                Bitmap.Config.ARGB_8888);
                        branco.eraseColor(Color.WHITE);
                        imprimirFila(result, p -> p.addRuiImage(branco, 0));
                        break;
                    }

                    case "cortar": {
                        Boolean parcial = call.argument("parcial");
                        // Only an explicit true selects CUTTING_MODE_HALT; null or false gives a
                        // full cut.
                        final PrintCuttingMode modo = Boolean.TRUE.equals(parcial)
                                ? PrintCuttingMode.CUTTING_MODE_HALT
                                : PrintCuttingMode.CUTTING_MODE_FULL;
                        fundo.execute(() -> {
                            try {
                                // The cutter's return code is passed to Dart unchanged.
                                int rc = obterImpressora().cuttingPaper(modo);
                                main.post(() -> result.success(rc));
                                // Restarts the light-off countdown, so the light stays on for 500
                                // ms after the cut.
                                apagarLuzDepois(LUZ_DEPOIS_DO_CORTE_MS);
                            } catch (Throwable t) {
                                Log.e(TAG, "Erro ao cortar", t);
                                main.post(() -> result.error(TAG, String.valueOf(t.getMessage()),
                                        null));
                            }
                        });
                        break;
                    }

                    case "aguardar":
                        /* Espera na thread de fundo a impressora ficar livre, no maximo 15
                           segundos, e devolve o tempo esperado. */
                        fundo.execute(() -> {
                            // The result is in milliseconds and includes the fixed 150 ms first
                            // sleep.
                            long espera = aguardarImpressoraLivre(15000);
                            main.post(() -> result.success(espera));
                        });
                        break;

                    case "iniciarLeitor":
                        // The check only runs when an Activity is known. After requesting
                        // permission the call fails at once and is not retried here, so Dart has
                        // to call iniciarLeitor again after the user grants it.
                        if (atividade != null && atividade.checkSelfPermission(
                                android.Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            atividade.requestPermissions(
                                    new String[]{android.Manifest.permission.CAMERA}, 7301);
                            result.error("SEM_PERMISSAO_CAMERA",
                                    "Pedindo a permissão da câmera", null);
                            break;
                        }
                        fundo.execute(() -> {
                            try {
                                iniciarLeitor();
                                main.post(() -> result.success(true));
                            } catch (Throwable t) {
                                Log.e(TAG, "Erro ao ligar o leitor", t);
                                main.post(() -> result.error("LEITOR",
                                        String.valueOf(t.getMessage()), null));
                            }
                        });
                        break;

                    // Runs on the worker, so it waits for queued print or wait jobs before
                    // stopping the reader.
                    case "pararLeitor":
                        fundo.execute(() -> {
                            pararLeitor();
                            main.post(() -> result.success(true));
                        });
                        break;

                    default:
                        result.notImplemented();
                        break;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Erro em " + call.method, t);
                result.error(TAG, String.valueOf(t.getMessage()), null);
            }
        });

        // On matching devices a light-off job is queued at registration; it opens the printer on
        // the worker.
        if (ehGertec()) apagarLuzDepois(0);
    }

    /**
     * Reuses the cached service while its binder is alive; otherwise clears it and looks it up
     * again.
     */
    private synchronized AidlDeviceService obterServico() throws Exception {
        if (servico != null && servico.asBinder().isBinderAlive()) return servico;
        servico = null;

        // API 27 and newer call the hidden ServiceManager.getService by reflection; a null binder
        // leaves servico null and ends in the exception below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            /* Pega o binder do servico direto do ServiceManager; nas versoes anteriores liga
               pelo bindService. */
            IBinder binder = (IBinder) contexto.getClassLoader()
                    .loadClass("android.os.ServiceManager")
                    .getMethod("getService", String.class)
                    .invoke(null, SERVICO);
            if (binder != null) servico = AidlDeviceService.Stub.asInterface(binder);
        } else {
            // onServiceConnected is delivered on the main thread, so this wait only works when
            // called from the worker; on the main thread it would just run out the 2 seconds.
            CountDownLatch ligou = new CountDownLatch(1);
            ServiceConnection conexao = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName nome, IBinder binder) {
                    servico = AidlDeviceService.Stub.asInterface(binder);
                    ligou.countDown();
                }

                @Override
                public void onServiceDisconnected(ComponentName nome) {
                    // Clearing the cache here makes the next call bind again.
                    servico = null;
                }
            };
            Intent intent = new Intent();
            intent.setAction(SERVICO);
            intent.setClassName(SERVICO_PACOTE, SERVICO_CLASSE);
            // If binding is refused there is no wait, and servico stays null, so the exception
            // below is thrown.
            if (contexto.bindService(intent, conexao, Context.BIND_AUTO_CREATE)) {
                ligou.await(2, TimeUnit.SECONDS);
            }
        }
        if (servico == null) throw new IllegalStateException("Serviço da Topwise não respondeu");
        return servico;
    }

    private AidlPrinter obterImpressora() throws Exception {
        // On a dead or missing binder, it retries up to 40 times with 50 ms between tries, about 2
        // seconds plus the service lookups. Each try calls obterServico, which can itself throw.
        if (impressora != null && impressora.asBinder().isBinderAlive()) return impressora;
        impressora = null;
        // Tenta ate 40 vezes, com 50 ms entre as tentativas.
        for (int i = 0; i < 40 && impressora == null; i++) {
            IBinder binder = obterServico().getPrinter();
            if (binder != null) impressora = AidlPrinter.Stub.asInterface(binder);
            if (impressora == null) Thread.sleep(50);
        }
        if (impressora == null) throw new IllegalStateException("Serviço da impressora não respondeu");
        // open and setPrinterGray only run when a new binder was just fetched, not when the cached
        // one is reused.
        impressora.open();
        impressora.setPrinterGray(DENSIDADE);
        return impressora;
    }

    private void apagarLuzDepois(long ms) {
        // Removing the pending task first keeps only the latest deadline. For example, two prints
        // finishing 300 ms apart turn the light off 500 ms after the second one.
        main.removeCallbacks(apagarLuz);
        main.postDelayed(apagarLuz, ms);
    }

    /** Converte a imagem para preto e branco puros, cortando a luminancia em LIMITE_PRETO. */
    private static Bitmap pretoEBranco(Bitmap original) {
        int largura = original.getWidth();
        int altura = original.getHeight();
        // One int per pixel, so a 576 by 2000 image needs about 1.15 million ints.
        int[] pixels = new int[largura * altura];
        original.getPixels(pixels, 0, largura, 0, 0, largura, altura);
        for (int i = 0; i < pixels.length; i++) {
            int cor = pixels[i];
            // Transparencia vira papel em branco.
            boolean preto = Color.alpha(cor) >= 128
                    && (Color.red(cor) * 299 + Color.green(cor) * 587 + Color.blue(cor) * 114) / 1000
                            < LIMITE_PRETO;
            pixels[i] = preto ? Color.BLACK : Color.WHITE;
        }
        // A new bitmap is returned, and the input bitmap is left as it was.
        Bitmap saida = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        saida.setPixels(pixels, 0, largura, 0, 0, largura, altura);
        return saida;
    }

    /**
     * printRuiQueue returns before printing ends, so the Dart result is answered from the
     * listener. The light is only scheduled off on success, not on error.
     */
    private void imprimirFila(MethodChannel.Result result, Montagem montagem) {
        fundo.execute(() -> {
            try {
                AidlPrinter p = obterImpressora();
                montagem.montar(p);
                // The listener methods run on a binder thread, which is why both replies go
                // through main.post.
                p.printRuiQueue(new AidlPrinterListener.Stub() {
                    @Override
                    public void onPrintFinish() {
                        main.post(() -> result.success(true));
                        apagarLuzDepois(LUZ_DEPOIS_DO_CORTE_MS);
                    }

                    @Override
                    public void onError(int erro) {
                        Log.e(TAG, "Erro da impressora: " + erro);
                        main.post(() -> result.error("IMPRESSORA_" + erro,
                                "A impressora devolveu o erro " + erro, null));
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "Erro ao imprimir", t);
                main.post(() -> result.error(TAG, String.valueOf(t.getMessage()), null));
            }
        });
    }

    /** Bloqueia a thread enquanto a impressora estiver ocupada, no maximo maxMs. */
    private long aguardarImpressoraLivre(long maxMs) {
        // The first busy check happens after 150 ms. Polling every 50 ms ends when the property is
        // anything but "true" or maxMs has passed, so the total can exceed maxMs by up to one
        // sleep.
        long inicio = System.currentTimeMillis();
        try {
            Thread.sleep(150);
            while (System.currentTimeMillis() - inicio < maxMs
                    && "true".equals(propriedade("persist.sys.printState.busy"))) {
                Thread.sleep(50);
            }
        } catch (InterruptedException ignorada) {
            // Interrompida, devolve o tempo ja esperado.
        }
        return System.currentTimeMillis() - inicio;
    }

    /**
     * Calls the hidden SystemProperties.get by reflection. Any failure returns a value other than
     * "true", which ends the wait loop at once.
     */
    private static String propriedade(String nome) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            return (String) sp.getMethod("get", String.class).invoke(null, nome);
        } catch (Throwable t) {
            return "";
        }
    }

    // -------------------------------------------------------------------------
    // Leitor de codigo de barras (a camera da SK 210, pelo servico da Topwise).
    // -------------------------------------------------------------------------

    private static final String CAMERA_INTERFACE =
            "com.topwise.cloudpos.aidl.camera.AidlCameraScanCode";

    /** Codigos de transacao do binder da camera do leitor. */
    private static final int CAMERA_FLASH = 7;
    private static final int CAMERA_EXPOSICAO = 8;
    private static final int CAMERA_BIBLIOTECA = 12;
    private static final int CAMERA_PREVIA = 11;

    /**
     * One callback instance is reused for every startDecode call.
     */
    private final AidlDecodeCallBack.Stub retornoLeitor = new AidlDecodeCallBack.Stub() {
        @Override
        public void onResult(String codigo) {
            // Null or empty results are ignored and not sent to Dart.
            if (codigo == null || codigo.isEmpty()) return;
            Log.d(TAG, "Leitor leu: " + codigo);
            /* O callback vem de uma thread do binder; o canal so e usado na thread
               principal. */
            main.post(() -> {
                if (eventos != null) eventos.success(codigo);
            });
        }

        @Override
        public void onError(int erro) {
            Log.e(TAG, "Erro do leitor: " + erro);
        }
    };

    /**
     * Same retry pattern as obterImpressora, with no open step.
     */
    private AidlCameraScanCode obterLeitor() throws Exception {
        if (leitor != null && leitor.asBinder().isBinderAlive()) return leitor;
        leitor = null;
        for (int i = 0; i < 40 && leitor == null; i++) {
            IBinder binder = obterServico().getCameraManager();
            if (binder != null) leitor = AidlCameraScanCode.Stub.asInterface(binder);
            if (leitor == null) Thread.sleep(50);
        }
        if (leitor == null) throw new IllegalStateException("Serviço do leitor não respondeu");
        return leitor;
    }

    private void iniciarLeitor() throws Exception {
        AidlCameraScanCode cam = obterLeitor();
        // The binder is fetched before the lendo check, so a repeat start still goes through the
        // lookup before returning.
        if (lendo) return;

        // Continuous decoding limited to the types in TIPOS, copied into a new list; no types are
        // excluded.
        DecodeParameter config = new DecodeParameter()
                .setDecodeMode(DecodeMode.MODE_CONTINUE_SCAN_CODE)
                .setDecodeIntervalTime(1000)
                .setFlashLightTimeout(15000)
                .setDecodeSingleTimeout(3600000)
                .setSupportCodeTypeList(new ArrayList<>(TIPOS))
                .setNoSupportCodeTypeList(new ArrayList<>())
                .setAutoDetect(0);

        // Each adjustment that fails is only logged, so decoding starts even if the camera rejects
        // some of them.
        ajustarCamera(cam, CAMERA_FLASH, 50);
        ajustarCamera(cam, CAMERA_EXPOSICAO, 255);
        ajustarCamera(cam, CAMERA_BIBLIOTECA, 0);
        ajustarCamera(cam, CAMERA_PREVIA, 0);

        cam.startDecode(config, retornoLeitor);
        // Set only after startDecode returns without throwing; after a failure lendo stays false
        // and a later call tries again.
        lendo = true;
        Log.d(TAG, "Leitor ligado");
    }

    /**
     * Manda um ajuste cru ao binder da camera: o codigo da transacao e o comando, e o valor vai
     * como um unico inteiro. Falhas so geram aviso no log.
     */
    private static void ajustarCamera(AidlCameraScanCode cam, int comando, int valor) {
        // Parcels come from a shared pool; the finally block returns both even when the
        // transaction throws.
        Parcel dados = Parcel.obtain();
        Parcel resposta = Parcel.obtain();
        try {
            // The token must match the descriptor the camera binder checks, or the remote side
            // rejects the transaction.
            dados.writeInterfaceToken(CAMERA_INTERFACE);
            dados.writeInt(valor);
            cam.asBinder().transact(comando, dados, resposta, 0);
            // Rethrows any exception written back by the remote side; the catch below turns it
            // into a log warning.
            resposta.readException();
        } catch (Throwable t) {
            Log.w(TAG, "Ajuste " + comando + " da câmera do leitor não aceito", t);
        } finally {
            resposta.recycle();
            dados.recycle();
        }
    }

    private void pararLeitor() {
        // Clearing lendo before stopDecode means a stop that throws still lets the next
        // iniciarLeitor start again.
        if (!lendo) return;
        lendo = false;
        try {
            if (leitor != null) leitor.stopDecode();
        } catch (Throwable t) {
            Log.w(TAG, "Erro ao parar o leitor", t);
        }
        Log.d(TAG, "Leitor parado");
    }
}
