/*
 * Holds the pinpad's decoded reply; each field takes its value from the JSON key of the same name,
 * and a key the reply lacks leaves its field at false or null, so callers check isResult and null
 * strings.
 */
package com.fenvotec.sammiauto.model;

/**
 * The pinpad's answer to a transaction, filled by Gson from the JSON inside its frame.
 */
public class TransactionResponse {
    private boolean result;
    private String message;
    private String amount;
    private String nsu;
    private String nsuAcquirer;
    /**
     * Kept as text, as the replies in the tests send it, for example "00".
     */
    private String codeResult;
    private String typeCard;

    public boolean isResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getAmount() {
        return amount;
    }

    public String getNsu() {
        return nsu;
    }

    public String getNsuAcquirer() {
        return nsuAcquirer;
    }

    public String getCodeResult() {
        return codeResult;
    }

    public String getTypeCard() {
        return typeCard;
    }
}
