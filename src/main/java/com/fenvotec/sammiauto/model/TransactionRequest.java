/*
 * Carries one card transaction request; each field is set from the map key of the same name, so a
 * key missing from the map leaves its field null or 0, and the getters only read.
 */
package com.fenvotec.sammiauto.model;

/**
 * A DirectPin transaction as Dart sends it, filled by Gson from the argument map and sent to the
 * pinpad as JSON.
 */
public class TransactionRequest {
    private String type;
    private String typeTransaction;
    private String amount;
    private int installments;

    public String getType() {
        return type;
    }

    public String getTypeTransaction() {
        return typeTransaction;
    }

    public String getAmount() {
        return amount;
    }

    public int getInstallments() {
        return installments;
    }
}
