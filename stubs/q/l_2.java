/** Stand-in for the ListenableFuture WorkManager returns from getWorkInfoById (short name): {@code c} = the future. */
package q;

import java.util.concurrent.Future;

public final class l_2 {
    public final Future c;

    public l_2(Future future) {
        this.c = future;
    }
}
