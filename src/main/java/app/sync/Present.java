/*
 * A CredentialState that carries a DeviceCredentials, with equality and hash delegated to those
 * credentials.
 */
package app.sync;

import kotlin.jvm.internal.Intrinsics;

public final class Present implements CredentialState {
    public final DeviceCredentials credentials;

    public Present(DeviceCredentials deviceCredentials) {
        this.credentials = deviceCredentials;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Present)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.credentials, ((Present) obj).credentials)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // hashCode needs non-null credentials: a null value throws NullPointerException here,
        // while equals treats two nulls as equal.
        return this.credentials.hashCode();
    }

    @Override
    public final String toString() {
        return "Present(creds=" + this.credentials + ")";
    }
}
