package app.sync;

public final class NonceGenerator extends b2.f implements a2.a_2 {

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
    public Object a() {
        // Kind 0 returns a fresh value from 32 random bytes on every call; kind 1 and any other
        // value take the same path.
        switch (this.kind) {
            case 0: {
                ChallengeUtils receiver = (ChallengeUtils) this.c;
                // Throws NullPointerException when the bound receiver is null, before any bytes
                // are drawn.
                receiver.getClass();
                // 32 random bytes, each formatted and joined without separators.
                byte[] bytes = new byte[32];
                ChallengeUtils.RANDOM.nextBytes(bytes);
                ByteFormatter formatter = new ByteFormatter(1);
                StringBuilder builder = new StringBuilder();
                for (byte b : bytes) {
                    builder.append((CharSequence) formatter.e(Byte.valueOf(b)));
                }
                return builder.toString();
            }
            case 1:
                ((c.w_2) this.c).e();
                return O1.i.a;
            default:
                ((c.w_2) this.c).e();
                return O1.i.a;
        }
    }
}
