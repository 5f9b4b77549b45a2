package io.flutter.plugin.common;

/**
 * Stand-in for a Flutter method call (the Flutter embedding is not served here).
 */
public final class MethodCall {
    /**
     * Flutter's class also offers argument(key) and hasArgument(key); here there are only these
     * fields.
     */
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
