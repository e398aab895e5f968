/*
 * Drives one card-payment session through the CliSiTef library and relays its progress to a
 * host-supplied TefCallback. configure builds the pin-pad parameter string and sets up the
 * library. startTransaction clears the stored result fields and registers cliSiTefListener. The
 * listener then receives each library request in onData and either answers it at once or hands it
 * to the host, which resumes the flow through continueTransaction or abortTransaction. Result
 * fields collected from command 0 are gathered into one map when onTransactionResult reports code
 * 0; any other code goes to onTefError.
 */
package com.fenvotec.sammiauto.sitef;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import br.com.jaldazo.sitef.android.CliSiTef;
import br.com.jaldazo.sitef.android.ICliSiTefListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Orquestrador principal do CliSiTef.
 * Gerencia a configuração, o fluxo de transação e as respostas da automação.
 */
public class TefHandler {

    /**
     * Created once in the constructor and shared by configure, the listener and every public
     * transaction method.
     */
    private CliSiTef clisitef;
    private TefCallback callback;
    /**
     * Stays empty until configure runs; tefConnectionContext prints it in every error message.
     */
    private String additionalParams = "";
    private static final String TAG = "PAYMENT_FLOW_SITEF";

    private String ip, empresa, terminal, vpn, comExterna, otp, uuid;

    // Variáveis de estado locais
    private volatile boolean abortRequested = false;
    /**
     * Set by onData before each command is handled and read by abortTransaction to decide whether
     * to abort now or defer; -1 means no command since the last reset.
     */
    private volatile int lastCommand = -1;
    /**
     * Rebuilt on every onData call so that transaction-result errors can quote the last request
     * the library made.
     */
    private String lastSitefMessage = "";

    // Variáveis para Armazenar Dados do Resultado
    private String viaCliente;    // Via Cliente (121)
    private String viaEstabelecimento; // Via Estabelecimento (122)
    private String tipoCard;      // Tipo Cartão (2)
    /**
     * Field 156 always overwrites this value, while field 132 only fills it when it is still
     * empty. If 156 arrives first and then 132, the value from 156 is kept.
     */
    private String bandCard;      // Identificação da Bandeira (132/156)
    /**
     * Field 158 always overwrites this value, and field 10 only fills it when it is empty, so 158
     * wins whichever order they arrive in.
     */
    private String codRede;       // Código da Rede (158/10)
    private String auth;          // Autorização (135)
    private String numCard;       // Número do Cartão (2021)
    private String cnpj;          // CNPJ (950)
    private String nsu;           // NSU TEF (134)
    private String dataTef;       // Data transação (133)
    private String horaTef;       // Hora transação (136)
    private String aid;           // EMV AID (157)
    private String appLabel;      // EMV Application Label (131)
    private String qrCodeContent = ""; // Conteúdo do QRCode (comando 50)

    /**
     * onTefDisplay fires for every onData call. onTefRequiresAction fires for commands 20, 21, 22,
     * 30, 34, 35 and for a non-aborted 50. The last two methods fire from onTransactionResult, or
     * on failures in configure and finishTransaction.
     */
    public interface TefCallback {
        void onTefDisplay(Map<String, String> data);
        void onTefRequiresAction(Map<String, String> data);
        void onTefSuccess(Map<String, String> result);
        void onTefError(int errorCode, String message);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the handler must be built on a thread
     * that has one, such as the main thread.
     */
    public TefHandler(Context context, TefCallback callback) {
        this.callback = callback;
        this.clisitef = new CliSiTef(context.getApplicationContext());
        this.clisitef.setMessageHandler(new Handler());
    }

    /**
     * comExterna must be non-null because of the equals calls. A value of "3" selects USB with SSL
     * external communication, "0" selects automatic pin pad and turns on library debug, and any
     * other value selects USB with COMNECT. Failures are reported through onTefError instead of
     * being thrown.
     */
    public void configure(String ip, String empresa, String terminal, String vpn, String comExterna, String otp, String uuid, String displayMessage) {
        this.ip = ip;
        this.empresa = empresa;
        this.terminal = terminal;
        this.vpn = vpn;
        this.comExterna = comExterna;
        this.otp = otp;
        this.uuid = uuid;
        if(comExterna.equals("3")) {
            this.additionalParams = "[" +
                    "TipoPinPad=ANDROID_USB;" +
                    "TipoComunicacaoExterna=GSURF.SSL;" +
                    "DevolveStringQRCode=0;" +
                    "]";
        } else if(comExterna.equals("0")){
            this.additionalParams = "[TipoPinPad=ANDROID_AUTO;" +
                    "DevolveStringQRCode=0;" +
                    "]";
            this.clisitef.setDebug(true);
        } else  {
            this.additionalParams = "[" +
                    "TipoPinPad=ANDROID_USB;" +
                    "TipoComunicacaoExterna=COMNECT;" +
                    "DevolveStringQRCode=0;" +
                    "]";
        }

        Log.d(TAG, "configure ip=" + ip +
                " empresa=" + empresa +
                " terminal=" + terminal +
                " vpn=" + vpn +
                " comExterna=" + comExterna +
                " params=" + this.additionalParams);
        try {
            this.clisitef.configure(ip, empresa, terminal, additionalParams);
            // Runs only if the configure call above did not throw.
            this.clisitef.pinpad.setDisplayMessage(displayMessage, true);
            Log.d(TAG, "configure_success terminal=" + terminal);
        } catch (Exception e) {
            this.callback.onTefError(-1, "Falha na configuracao: " + e.getMessage() + ". " + tefConnectionContext());
        }
    }

    /**
     * Registered with the library by startTransaction; every request during a transaction arrives
     * through these two methods.
     */
    private final ICliSiTefListener cliSiTefListener = new ICliSiTefListener() {
        @Override
        public void onData(int stage, int command, int fieldId, int minLength, int maxLength, byte[] buf) {
            // Reads the data from clisitef.getBuffer() rather than from the buf argument. A null
            // buffer is logged as length -1.
            String buffer = clisitef.getBuffer();
            lastCommand = command;
            lastSitefMessage = "command=" + command + " fieldId=" + fieldId + " buffer=" + buffer;

            Log.d(TAG, "on_data stage=" + stage +
                    " command=" + command +
                    " fieldId=" + fieldId +
                    " minLength=" + minLength +
                    " maxLength=" + maxLength +
                    " bufferLength=" + (buffer == null ? -1 : buffer.length()));

            // Prepara o mapa de dados para a UI
            Map<String, String> response = new HashMap<>();
            response.put("command", String.valueOf(command));
            response.put("fieldId", String.valueOf(fieldId));
            response.put("buffer", buffer);

            // Sent before the switch for every command. Command 51 therefore reaches onTefDisplay
            // twice.
            callback.onTefDisplay(response);

            System.out.println("Segue fieldId:" + fieldId + ":" + buffer);

            switch (command) {
                case 0: // Dados do resultado da transação

                    // Field ids not listed here are ignored, and the transaction still continues
                    // with an empty answer.
                    if(fieldId == 2) {
                        tipoCard = buffer;
                    } else if(fieldId == 131) {
                        appLabel = buffer;
                    } else if(fieldId == 132 && (bandCard == null || bandCard.isEmpty())) {
                        bandCard = buffer;
                    } else if(fieldId == 156) {
                        bandCard = buffer;
                    } else if(fieldId == 133) {
                        dataTef = buffer;
                    } else if(fieldId == 134) {
                        nsu = buffer;
                    } else if(fieldId == 135) {
                        auth = buffer;
                    } else if(fieldId == 136) {
                        horaTef = buffer;
                    } else if(fieldId == 121) {
                        viaCliente = buffer;
                    } else if(fieldId == 122) {
                        viaEstabelecimento = buffer;
                    } else if(fieldId == 157) {
                        aid = buffer;
                    } else if(fieldId == 158) {
                        codRede = buffer;
                    } else if(fieldId == 2021) {
                        numCard = buffer;
                    } else if(fieldId == 950) {
                        cnpj = buffer;
                    } else if(fieldId == 10 && (codRede == null || codRede.isEmpty())) {
                        codRede = buffer;
                    }

                    clisitef.continueTransaction("");
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                    // These commands are answered with "0" automatically, without asking the host.
                    clisitef.continueTransaction("0");
                    break;

                // Answered from the otp and uuid stored by configure. If configure was never
                // called, null is passed on.
                case 29: // Campos preenchidos internamente (OTP / UUID)
                    if (fieldId == 4090) {
                        clisitef.continueTransaction(otp);
                    } else if (fieldId == 4094) {
                        clisitef.continueTransaction(uuid);
                    } else {
                        clisitef.continueTransaction("");
                    }
                    break;

                case 20:
                case 21:
                case 22:
                case 30:
                case 34:
                case 35:
                    // No continueTransaction call here. The library waits until the host calls
                    // continueTransaction or abortTransaction.
                    callback.onTefRequiresAction(response);
                    break;

                case 50: // CMD_SHOW_QRCODE_FIELD
                    System.out.println("CMD_SHOW_QRCODE_FIELD: " + buffer);
                    qrCodeContent = buffer;
                    // The flag is set by abortTransaction when the previous request was command
                    // 50. The next command 50 then answers "-1" instead of showing the code.
                    if (abortRequested) {
                        abortRequested = false;
                        Log.d(TAG, "qrcode_abort_requested_continue_minus_one");
                        clisitef.continueTransaction("-1");
                    } else {
                        // Exibe o QR Code na UI e segue a transação.
                        callback.onTefRequiresAction(response);
                        clisitef.continueTransaction("");
                    }
                    break;

                case 51: // Remove o QR Code
                    qrCodeContent = "";
                    // A deferred abort that has not yet been consumed by a command 50 is discarded
                    // here.
                    abortRequested = false;
                    callback.onTefDisplay(response);
                    clisitef.continueTransaction("");
                    break;

                default:
                    clisitef.continueTransaction("");
                    break;
            }
        }

        @Override
        public void onTransactionResult(int stage, int result) {
            String context = tefConnectionContext() + ". Ultima mensagem CliSiTef: " + lastSitefMessage;
            Log.d(TAG, "transaction_result stage=" + stage +
                    " resultCode=" + result +
                    " nsu=" + nsu +
                    " tipoCard=" + tipoCard +
                    " bandeira=" + bandCard +
                    " codRede=" + codRede +
                    " " + context);

            // Any stage value other than 1 takes the confirmation branch.
            if (stage == 1) { // Fase de Início (1)
                if (result == 0) {
                    callback.onTefSuccess(getTransactionResultMap(result));
                } else {
                    callback.onTefError(result, "Transacao negada ou cancelada. " + context);
                }
            } else { // Fase de Confirmação
                if (result == 0) {
                    callback.onTefSuccess(getTransactionResultMap(result));
                } else {
                    callback.onTefError(result, "Erro na fase de confirmacao. " + context);
                }
            }
        }
    };

    /**
     * Clears the previous transaction's fields first, so a new result map never carries values
     * from an earlier sale. The library's return status is logged and passed to the caller
     * unchanged.
     */
    public int startTransaction(int typeOfTransaction, String amount, String taxInvoiceNumber, String taxInvoiceDate, String taxInvoiceHour, String cashierOperator, String additionalParameters) {
        resetTransactionData();
        Log.d(TAG, "start_transaction modalidade=" + typeOfTransaction +
                " valor=" + amount +
                " docFiscal=" + taxInvoiceNumber +
                " dataFiscal=" + taxInvoiceDate +
                " horaFiscal=" + taxInvoiceHour +
                " operador=" + cashierOperator +
                " restricoes=" + additionalParameters);
        int status = clisitef.startTransaction(cliSiTefListener, typeOfTransaction, amount, taxInvoiceNumber, taxInvoiceDate, taxInvoiceHour, cashierOperator, additionalParameters);
        Log.d(TAG, "start_transaction_return status=" + status);
        return status;
    }

    /**
     * Before configure is called, the fields print as null and params prints as empty.
     */
    private String tefConnectionContext() {
        return "Servidor SiTef=" + ip +
                " empresa=" + empresa +
                " terminal=" + terminal +
                " vpn=" + vpn +
                " comExterna=" + comExterna +
                " params=" + additionalParams;
    }

    /**
     * Exceptions are reported through onTefError with code -1 instead of reaching the caller.
     */
    public void finishTransaction(int result) {
        try {
            Log.d(TAG, "finish_transaction confirm=" + result);
            clisitef.finishTransaction(result);
        } catch (Exception e) {
            callback.onTefError(-1, "Falha ao finalizar: " + e.getMessage() + ". " + tefConnectionContext());
        }
    }

    /**
     * The host's way to answer a request that was handed to it through onTefRequiresAction.
     */
    public void continueTransaction(String data) {
        Log.d(TAG, "continue_transaction dataLength=" + (data == null ? -1 : data.length()));
        clisitef.continueTransaction(data);
    }

    /**
     * Because lastCommand changes with each request, the deferral only applies when command 50 was
     * the most recent request. Otherwise abortTransaction(1) is sent straight to the library.
     */
    public void abortTransaction() {
        Log.d(TAG, "abort_transaction lastCommand=" + lastCommand);
        if (lastCommand == 50) {
            abortRequested = true;
            Log.d(TAG, "abort_transaction_deferred_for_qrcode");
        } else {
            clisitef.abortTransaction(1);
            Log.d(TAG, "abort_transaction_sent_direct");
        }
    }

    /**
     * Sets fields to "" rather than null, so the result map has empty strings for fields the
     * library never sent. The empty checks for bandCard and codRede also cover null, which is the
     * value before any transaction has started.
     */
    private void resetTransactionData() {
        Log.d(TAG, "reset_transaction_data");
        abortRequested = false;
        lastCommand = -1;
        lastSitefMessage = "";
        viaCliente = "";
        viaEstabelecimento = "";
        tipoCard = "";
        bandCard = "";
        codRede = "";
        auth = "";
        numCard = "";
        cnpj = "";
        nsu = "";
        dataTef = "";
        horaTef = "";
        aid = "";
        appLabel = "";
        qrCodeContent = "";
    }

    // Monta o mapa com os dados do resultado da transação
    private Map<String, String> getTransactionResultMap(int result) {
        // Always holds the same 15 keys. qrCode is included whether or not a command 50 arrived,
        // and is empty after a command 51.
        Map<String, String> saveData = new HashMap<>();
        saveData.put("resultCode", String.valueOf(result));
        saveData.put("viaCliente", viaCliente);
        saveData.put("viaEstabelecimento", viaEstabelecimento);
        saveData.put("tipoCartao", tipoCard);
        saveData.put("bandeira", bandCard);
        saveData.put("codigoRede", codRede);
        saveData.put("nsu", nsu);
        saveData.put("autorizacao", auth);
        saveData.put("numeroCartaoMascarado", numCard);
        saveData.put("cnpj", cnpj);
        saveData.put("qrCode", qrCodeContent);
        saveData.put("dataTef", dataTef);
        saveData.put("horaTef", horaTef);
        saveData.put("aid", aid);
        saveData.put("appLabel", appLabel);
        return saveData;
    }
}
