/** Stand-in for AndroidX activity's ActivityResult: {@code a} = resultCode, {@code b} = data. */
package e;

import android.content.Intent;

public final class a_2 {
    public final int a;
    public final Intent b;

    public a_2(int resultCode, Intent data) {
        this.a = resultCode;
        this.b = data;
    }
}
