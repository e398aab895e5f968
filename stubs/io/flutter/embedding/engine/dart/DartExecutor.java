/*
 * Stand-in for Flutter's Dart executor (part of the host of this code): no Dart runs here, it only
 * gives the messenger that the Dart side talks through.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
