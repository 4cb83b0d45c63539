package coroutines;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Contexts {
    /** The background executor for work that must not block the UI thread. */
    public static final ExecutorService IO = Executors.newSingleThreadExecutor();
}
