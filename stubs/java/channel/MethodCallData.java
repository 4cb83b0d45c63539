// Stand-in for the Flutter engine's method call: Flutter is not served here, so only what the app calls.
package channel;

public final class MethodCallData {
    public final String method;
    public final Object arguments;

    public MethodCallData(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
