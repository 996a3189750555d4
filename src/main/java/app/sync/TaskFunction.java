package app.sync;

import java.io.IOException;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.ThreadContextElement;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import kotlin.Unit;

/**
 * Each instance fixes its behaviour through kind. Any kind above 7 returns first unchanged.
 */
public final class TaskFunction implements Function2 {

    // The constructor takes the kind.
    public TaskFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        Object value;
        int count;
        Object intAcc = null;
        switch (this.kind) {
            case 0:
                // 0: deletes the device with the given id.
                String deviceId = (String) first;
                String originalCookie = (String) second;
                Intrinsics.checkNotNullParameter(deviceId, "id");
                Intrinsics.checkNotNullParameter(originalCookie, "original");
                try {
                    // The calls below do not declare IOException, but may still throw it.
                    if (false) {
                        throw (IOException) null;
                    }
                    OkHttpClient client = SessionHelper.getClient();
                    String encodedId = FileNames.percentEncode(deviceId);
                    // Sends the delete.
                    Request request = SessionHelper.buildRequest("/api/devices/" + encodedId, "DELETE", null, originalCookie);
                    Call call = client.newCall(request);
                    // The response is closed unread. Only IOException is swallowed; Unit.INSTANCE is
                    // returned whether or not the delete succeeded.
                    call.execute().close();
                } catch (IOException e) {
                    // Ignored.
                }
                return Unit.INSTANCE;

            case 1:
                // 1: posts JSON to the page channel.
                WebMessagePoster ch = (WebMessagePoster) first;
                String json = (String) second;
                Intrinsics.checkNotNullParameter(ch, "ch");
                Intrinsics.checkNotNullParameter(json, "json");
                return ch.postJson(json);

            case 2:
                // 2: returns the Boolean.
                Boolean flag = (Boolean) first;
                // The cast's only effect is a ClassCastException when second is not a CoroutineContext.Element. The
                // same holds in cases 5, 7 and the default.
                second = (CoroutineContext.Element) second;
                return Boolean.valueOf(flag.booleanValue());

            case 3:
                // 3: returns the context plus the element.
                return ((CoroutineContext) first).plus((CoroutineContext.Element) second);

            // Identical to case 3.
            case 4:
                // 4: returns the context plus the element.
                return ((CoroutineContext) first).plus((CoroutineContext.Element) second);

            case 5:
                // 5: adds one to the count.
                int counted = ((Integer) first).intValue();
                second = (CoroutineContext.Element) second;
                return Integer.valueOf(counted + 1);

            case 6:
                // 6: adds one to the count when the element is a ThreadContextElement (a non-Integer count
                // counts as 1, and a count of 0 returns the element); otherwise returns the count as is.
                value = second;
                Object acc = first;
                if (!(value instanceof ThreadContextElement)) {
                    return acc;
                }
                // Worked values: acc 4 gives 5, a non-Integer acc gives 2, and acc 0 returns second
                // itself.
                count = 1;
                if (acc instanceof Integer) {
                    intAcc = (Integer) acc;
                }
                Integer accCount = (Integer) intAcc;
                if (accCount != null) {
                    count = accCount.intValue();
                }
                return count != 0 ? Integer.valueOf(count + 1) : value;

            case 7:
                // 7: returns second when first is null and second is a ThreadContextElement, else first.
                ThreadContextElement found = (ThreadContextElement) first;
                second = (CoroutineContext.Element) second;
                if (found == null && (second instanceof ThreadContextElement)) {
                    return (ThreadContextElement) second;
                }
                return found;

            default:
                // Others: return first as is.
                value = (coroutines.ThreadState) first;
                second = (CoroutineContext.Element) second;
                return value;
        }
    }

    public final int kind;
}
