// Stand-in for Flutter's BinaryMessenger: carries method calls between the native and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void send(String channel, MethodCall call);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
