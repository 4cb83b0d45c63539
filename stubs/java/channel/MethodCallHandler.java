// Stand-in for the Flutter engine's method call handler: Flutter is not served here, so only what the app calls.
package channel;

public interface MethodCallHandler {
    void onMethodCall(MethodCallData call, MethodResultSink result);
}
