// Stand-in for Flutter's DartExecutor. No Dart runs here: the Dart side is whatever the caller (the
// example, a test) plugs in as dartSide, and it calls the native side with invokeFromDart.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** Receives each call the native side makes: the channel's name and the call. */
    public static BiConsumer<String, MethodCall> dartSide = (channel, call) -> {};

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, MethodCall call) {
        dartSide.accept(channel, call);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A call from the Dart side on that channel; result gets the native side's answer. */
    public void invokeFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        handlers.get(channel).onMethodCall(call, result);
    }
}
