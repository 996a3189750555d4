/*
 * Maps one argument in one of four ways chosen by kind: new device credentials to the result of
 * DeviceAuth.loginWithCredentials, a byte to two lowercase hex digits, a throwable to its cause,
 * and a coroutine context element to itself only if it is a dispatcher.
 */
package app.sync;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlinx.coroutines.CoroutineDispatcher;

public final class ValueMapper implements Function1 {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                DeviceCredentials deviceCredentials = (DeviceCredentials) arg;
                Intrinsics.checkNotNullParameter(deviceCredentials, "it");
                return DeviceAuth.loginWithCredentials(deviceCredentials);
            case 1:
                // Masking with 255 maps negative bytes into 0..255, e.g. -1 becomes 255 and so
                // "ff".
                int byteValue = ((Byte) arg).byteValue() & 255;
                CharsKt.checkRadix(16);
                String num = Integer.toString(byteValue, 16);
                Intrinsics.checkNotNullExpressionValue(num, "toString(...)");
                if (num.length() >= 2) {
                    // A value up to 255 in base 16 has at most two digits, so this returns num
                    // unchanged.
                    return num.subSequence(0, num.length()).toString();
                }
                // Values below 16 yield one digit and get one leading zero, e.g. 10 gives "a" and
                // then "0a".
                StringBuilder sb = new StringBuilder(2);
                int length = 2 - num.length();
                if (1 <= length) {
                    while (true) {
                        sb.append('0');
                        if (length == 1) {
                            break;
                        }
                        length--;
                    }
                }
                sb.append((CharSequence) num);
                return sb.toString();
            case 2:
                Throwable throwable = (Throwable) arg;
                Intrinsics.checkNotNullParameter(throwable, "it");
                return throwable.getCause();
            default:
                CoroutineContext.Element element = (CoroutineContext.Element) arg;
                // Yields the element only when it is a CoroutineDispatcher, otherwise null.
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
        }
    }
}
