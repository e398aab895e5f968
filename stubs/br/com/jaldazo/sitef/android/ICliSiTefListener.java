/*
 * Stand-in for the CliSiTef TEF client's listener: the dialog steps and the transaction results.
 */
package br.com.jaldazo.sitef.android;

public interface ICliSiTefListener {
    void onData(int stage, int command, int fieldId, int minLength, int maxLength, byte[] input);

    void onTransactionResult(int stage, int resultCode);
}
