/* Stand-in for the TecToy SDK's status LED colours (a device). */
package br.com.itfast.tectoy;

public enum CorLed {
    VERDE, VERMELHO, AZUL
}
