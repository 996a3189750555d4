/*
 * A function object whose invoke branches on kind: kind 0 draws 32 bytes from
 * ChallengeUtils.RANDOM and concatenates each byte's ValueMapper(1) rendering into one string,
 * while any other kind calls updateEnabledCallbacks on an OnBackPressedDispatcher receiver and
 * returns Unit.
 */
package app.sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class NonceGenerator extends FunctionReferenceImpl implements Function0 {

    /**
     * Chooses the branch taken by invoke, and with it the type the receiver must have.
     */
    public final int kind;

    public NonceGenerator(int arity, Object receiver, Class clazz, String name, String signature, int flags, int kind) {
        super(
            arity,
            receiver,
            clazz,
            name,
            signature,
            flags
        );
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0: {
                ChallengeUtils receiver = (ChallengeUtils) this.receiver;
                // Dereferences the receiver, so a null receiver throws here even though the nonce
                // itself uses only the shared static generator.
                receiver.getClass();
                // 32 random bytes, each formatted and joined without separators.
                byte[] bytes = new byte[32];
                ChallengeUtils.RANDOM.nextBytes(bytes);
                ValueMapper formatter = new ValueMapper(1);
                StringBuilder builder = new StringBuilder();
                for (byte b : bytes) {
                    builder.append((CharSequence) formatter.invoke(Byte.valueOf(b)));
                }
                return builder.toString();
            }
            case 1:
                ((androidx.activity.OnBackPressedDispatcher) this.receiver).updateEnabledCallbacks();
                return Unit.INSTANCE;
            default:
                ((androidx.activity.OnBackPressedDispatcher) this.receiver).updateEnabledCallbacks();
                return Unit.INSTANCE;
        }
    }
}
