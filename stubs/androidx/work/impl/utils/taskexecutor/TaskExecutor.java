/** Stand-in for AndroidX WorkManager's TaskExecutor; only held as a field by unreached internals. */
package androidx.work.impl.utils.taskexecutor;

public interface TaskExecutor {
}
