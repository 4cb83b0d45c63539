package coroutines;

import java.util.concurrent.Executor;

public final class Coroutines {
    public static Executor scopeOf(Executor context) {
        return context;
    }

    /** Runs the task on the scope's executor; start and flags choose nothing else here. */
    public static void launch(Executor scope, Object start, Runnable task, int flags) {
        scope.execute(task);
    }
}
