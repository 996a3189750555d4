/*
 * Loads credential state on demand. Invoking it checks that the context is non-null, builds a
 * fresh SecureCredentialStore over it and returns loadCredentials(). Every kind value follows the
 * same steps, so each call makes a new store.
 */
package app.sync;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CredentialLoader implements Function0<CredentialState> {
    public final int kind;
    public final Context context;

    public CredentialLoader(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final CredentialState invoke() {
        Context context;
        switch (this.kind) {
            case 0:
                context = this.context;
                Intrinsics.checkNotNullParameter(context, "ctx");
                return new SecureCredentialStore(context).loadCredentials();
            default:
                context = this.context;
                Intrinsics.checkNotNullParameter(context, "ctx");
                return new SecureCredentialStore(context).loadCredentials();
        }
    }
}
