/* Stand-in for the Topwise printer's cutting modes (a device). */
package com.topwise.cloudpos.aidl.printer;

public enum PrintCuttingMode {
    CUTTING_MODE_FULL, CUTTING_MODE_HALT
}
