/*
 * Plain public-field holder for a PIX charge result, carrying the QR code as Base64 text, a Bitmap
 * and raw data.
 */
package br.com.tellevia.framework.mobile.pix;

import android.graphics.Bitmap;

public class ReturnPixITFAST {
    public String Reference;
    public String PaymentOrderId;
    public String Status;
    public String DateTimeExpiration;
    public String Txid;
    public String QrCodeImageBase64;
    public Bitmap QrCodeImage;
    public String QrCodeData;
    public String Tid;
}
