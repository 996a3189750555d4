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

    // 构造函数：接收一个整型参数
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
                // 0：删除设备（delete device by id）
                String deviceId = (String) first;
                String originalCookie = (String) second;
                Intrinsics.checkNotNullParameter(deviceId, "id");
                Intrinsics.checkNotNullParameter(originalCookie, "original");
                try {
                    // 下面的调用未声明 IOException，但仍可能抛出
                    if (false) {
                        throw (IOException) null;
                    }
                    OkHttpClient client = SessionHelper.getClient();
                    String encodedId = FileNames.percentEncode(deviceId);
                    // 执行删除
                    Request request = SessionHelper.buildRequest("/api/devices/" + encodedId, "DELETE", null, originalCookie);
                    Call call = client.newCall(request);
                    // The response is closed unread. Only IOException is swallowed; Unit.INSTANCE is
                    // returned whether or not the delete succeeded.
                    call.execute().close();
                } catch (IOException e) {
                    // 忽略异常
                }
                return Unit.INSTANCE;

            case 1:
                // 1：向 Web 通道发送 JSON
                WebMessagePoster ch = (WebMessagePoster) first;
                String json = (String) second;
                Intrinsics.checkNotNullParameter(ch, "ch");
                Intrinsics.checkNotNullParameter(json, "json");
                return ch.postJson(json);

            case 2:
                // 2：返回 Boolean
                Boolean flag = (Boolean) first;
                // The cast's only effect is a ClassCastException when second is not a CoroutineContext.Element. The
                // same holds in cases 5, 7 and the default.
                second = (CoroutineContext.Element) second;
                return Boolean.valueOf(flag.booleanValue());

            case 3:
                // 3：以元素调用 plus 并返回结果
                return ((CoroutineContext) first).plus((CoroutineContext.Element) second);

            // Identical to case 3.
            case 4:
                // 4：以元素调用 plus 并返回结果
                return ((CoroutineContext) first).plus((CoroutineContext.Element) second);

            case 5:
                // 5：整数加一
                int counted = ((Integer) first).intValue();
                second = (CoroutineContext.Element) second;
                return Integer.valueOf(counted + 1);

            case 6:
                // 6：元素是 ThreadContextElement 时计数加一（非整数按 1 计，计数为 0 时返回元素），否则原样返回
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
                // 7：如果 first 为空并且 second 是 ThreadContextElement，则返回 second，否则返回 first
                ThreadContextElement found = (ThreadContextElement) first;
                second = (CoroutineContext.Element) second;
                if (found == null && (second instanceof ThreadContextElement)) {
                    return (ThreadContextElement) second;
                }
                return found;

            default:
                // 其他：原样返回
                value = (coroutines.ThreadState) first;
                second = (CoroutineContext.Element) second;
                return value;
        }
    }

    public final int kind;
}
