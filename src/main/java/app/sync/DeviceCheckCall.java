/*
 * Packages a zero-argument call to UploadWork.checkStoredDevice, with a fixed context and device
 * id, as a Kotlin function reference, so it can be passed wherever a Function0 is expected.
 */
package app.sync;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class DeviceCheckCall extends FunctionReferenceImpl implements Function0 {
    public final int kind;
    public final Context context;
    public final String deviceId;

    public DeviceCheckCall(int kind, Context context, String deviceId) {
        // These arguments give the reference arity 0 and set the owner, name and signature it
        // reports about itself.
        super(0, kotlin.jvm.internal.CollectionToArray.class, "deviceCheck",
                "invokeSuspend$deviceCheck(Landroid/content/Context;Ljava/lang/String;)Lcom/valtenex/app/UploadEngine$DeviceCheck;",
                0);
        this.kind = kind;
        this.context = context;
        this.deviceId = deviceId;
    }

    @Override
    public final Object invoke() {
        // Kind 0, kind 1 and any other value all make the same call, so kind never changes the
        // result.
        switch (this.kind) {
            case 0:
                return UploadWork.checkStoredDevice(this.context, this.deviceId);
            case 1:
                return UploadWork.checkStoredDevice(this.context, this.deviceId);
            default:
                return UploadWork.checkStoredDevice(this.context, this.deviceId);
        }
    }
}
