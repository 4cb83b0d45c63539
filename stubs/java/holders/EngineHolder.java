// Stand-in for a Flutter engine or plugin internal, which DispatchRunnable names. Not served here; the app makes DispatchRunnable
// only with id 26, so this is never reached.
package holders;

public final class EngineHolder {
    public final Engine engine = new Engine();

    public static final class Engine {
        public final FontManager fontManager = new FontManager();
    }

    public static final class FontManager {
        public void prefetchDefaultFontManager() {
        }
    }
}
