/* Stand-in for the TecToy SDK's device models (a device); only the one MainActivity names. */
package br.com.itfast.tectoy;

public enum Dispositivo {
    K2
}
