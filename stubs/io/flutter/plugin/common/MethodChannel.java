package io.flutter.plugin.common;

/**
 * Stand-in for a Flutter method channel (the Flutter embedding is not served here): its handler
 * is registered with the messenger under the channel's name.
 */
public final class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Unlike Flutter's channel, this one takes no codec and has no invokeMethod; it only registers
     * a handler.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }
}
