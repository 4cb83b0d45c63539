// Stand-in for the Flutter engine's method call result: Flutter is not served here, so only what the app calls.
package channel;

public interface MethodResultSink {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
