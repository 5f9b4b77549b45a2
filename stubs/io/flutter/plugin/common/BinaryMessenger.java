package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's messenger (the Flutter embedding is not served here): it
 * routes a method call to the handler registered for the channel's name, as the engine does
 * with a call from Dart.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Delivers a call as Dart would send it; a channel with no handler answers not implemented,
     * and a handler that throws answers an error, as the engine does.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        // Calls the handler on the caller's thread without encoding, unlike the engine, which
        // encodes messages and uses the platform thread.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                result.error("error", e.getMessage(), null);
            }
        }
    }
}
