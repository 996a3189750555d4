package app.sync;

import android.content.Context;

public final class CredentialLoader implements a2.a_2 {
    public final int kind;
    public final Context context;

    public CredentialLoader(Context context, int i3) {
        this.kind = i3;
        this.context = context;
    }

    /**
     * Every kind value takes the same path: a fresh SecureCredentialStore over context, returning
     * its loadCredentials() result.
     */
    @Override
    public final Object a() {
        Context context;
        switch (this.kind) {
            case 0:
                context = this.context;
                b2.h_2.e(context, "ctx");
                return new SecureCredentialStore(context).loadCredentials();
            default:
                context = this.context;
                b2.h_2.e(context, "ctx");
                return new SecureCredentialStore(context).loadCredentials();
        }
    }
}
