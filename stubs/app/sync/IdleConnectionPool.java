/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (connection pool of its kind 21). */
package app.sync;

import java.util.concurrent.TimeUnit;

import runner.WorkRunner;

public final class IdleConnectionPool {
    public IdleConnectionPool(WorkRunner runner, TimeUnit unit) {
    }
}
