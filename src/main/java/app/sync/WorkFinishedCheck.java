/*
 * A Kotlin function reference whose behaviour is picked by kind. Kind 0 is bound to an
 * UploadWorker and asks WorkManager for the state of the work request named by a string id,
 * blocking the calling thread until the answer arrives. Any other kind treats the receiver as a
 * coroutines JobNode and hands it the Throwable argument.
 */
package app.sync;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.valtenex.app.UploadWorker;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Function reference. Kind 0 answers for a work request id: true for an unparsable id or for work
 * without a known state, the state check otherwise, false when the lookup fails. Other kinds
 * forward a throwable to the receiver.
 */
public final class WorkFinishedCheck extends FunctionReferenceImpl implements Function1 {
    /**
     * kind selects the behaviour. 0 is the work-state check, and any other value forwards a
     * throwable.
     */
    public final int kind;

    /**
     * The first six arguments go to FunctionReferenceImpl unchanged; only kind is kept here.
     */
    public WorkFinishedCheck(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0: {
                // This cast sits outside both try blocks, so an argument that is not a String
                // throws ClassCastException to the caller.
                String id = (String) arg;
                UploadWorker uploadWorker = (UploadWorker) this.receiver;
                // Starts true, so an unparsable id, a missing info or state 0 all answer true.
                boolean done = true;
                UUID workId;
                try {
                    workId = UUID.fromString(id);
                } catch (IllegalArgumentException ignored) {
                    return done;
                }
                try {
                    Context context = uploadWorker.appContext;
                    WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
                    // Blocks until the lookup finishes. Any failure, interruption included,
                    // answers false.
                    WorkInfo info = (WorkInfo) workManager.getWorkInfoById(workId).future.get();
                    if (info != null) {
                        int state = info.state;
                        // A nonzero state replaces the starting true with the answer of
                        // WorkInfo.isFinished.
                        if (state != 0) {
                            done = WorkInfo.isFinished(state);
                        }
                    }
                } catch (Exception ignored) {
                    done = false;
                }
                return done;
            }
            default:
                ((kotlinx.coroutines.JobNode) this.receiver).invoke((Throwable) arg);
                // This kind returns Unit, the value of a Kotlin function that returns nothing.
                return Unit.INSTANCE;
        }
    }
}
