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
 * Each instance fixes its behaviour through n. Any n above 7 returns o unchanged.
 */
public final class TaskFunction implements Function2 {

    // 构造函数：接收一个整型参数
    public TaskFunction(int n) {
        this.n = n;
    }

    @Override
    public final Object invoke(Object o, Object o2) {
        Object o3;
        int i;
        Object obj1 = null;
        switch (this.n) {
            case 0:
                // 0：删除设备（delete device by id）
                String sessionKey = (String) o;
                String uid = (String) o2;
                Intrinsics.checkNotNullParameter(sessionKey, "id");
                Intrinsics.checkNotNullParameter(uid, "original");
                try {
                    // 下面的调用未声明 IOException，但仍可能抛出
                    if (false) {
                        throw (IOException) null;
                    }
                    OkHttpClient client = SessionHelper.getClient();
                    String encodedKey = FileNames.percentEncode(sessionKey);
                    // 执行删除
                    Request request = SessionHelper.buildRequest("/api/devices/" + encodedKey, "DELETE", null, uid);
                    Call connection = client.newCall(request);
                    // The response is closed unread. Only IOException is swallowed; O1.i.a is
                    // returned whether or not the delete succeeded.
                    connection.execute().close();
                } catch (IOException e) {
                    // 忽略异常
                }
                return Unit.INSTANCE;

            case 1:
                // 1：向 Web 通道发送 JSON
                WebMessagePoster ch = (WebMessagePoster) o;
                String json = (String) o2;
                Intrinsics.checkNotNullParameter(ch, "ch");
                Intrinsics.checkNotNullParameter(json, "json");
                return ch.postJson(json);

            case 2:
                // 2：返回 Boolean
                Boolean flag = (Boolean) o;
                // The cast's only effect is a ClassCastException when o2 is not a CoroutineContext.Element. The
                // same holds in cases 5, 7 and the default.
                o2 = (CoroutineContext.Element) o2;
                return Boolean.valueOf(flag.booleanValue());

            case 3:
                // 3：以元素调用 plus 并返回结果
                return ((CoroutineContext) o).plus((CoroutineContext.Element) o2);

            // Identical to case 3.
            case 4:
                // 4：以元素调用 plus 并返回结果
                return ((CoroutineContext) o).plus((CoroutineContext.Element) o2);

            case 5:
                // 5：整数加一
                int i5 = ((Integer) o).intValue();
                o2 = (CoroutineContext.Element) o2;
                return Integer.valueOf(i5 + 1);

            case 6:
                // 6：元素是 ThreadContextElement 时计数加一（非整数按 1 计，计数为 0 时返回元素），否则原样返回
                o3 = o2;
                Object acc = o;
                if (!(o3 instanceof ThreadContextElement)) {
                    return acc;
                }
                // Worked values: acc 4 gives 5, a non-Integer acc gives 2, and acc 0 returns o2
                // itself.
                i = 1;
                if (acc instanceof Integer) {
                    obj1 = (Integer) acc;
                }
                Integer chInside = (Integer) obj1;
                if (chInside != null) {
                    i = chInside.intValue();
                }
                return i != 0 ? Integer.valueOf(i + 1) : o3;

            case 7:
                // 7：如果 o 为空并且 o2 是 ThreadContextElement，则返回 o2，否则返回 o
                ThreadContextElement jobKey = (ThreadContextElement) o;
                o2 = (CoroutineContext.Element) o2;
                if (jobKey == null && (o2 instanceof ThreadContextElement)) {
                    return (ThreadContextElement) o2;
                }
                return jobKey;

            default:
                // 其他：原样返回
                o3 = (coroutines.ThreadState) o;
                o2 = (CoroutineContext.Element) o2;
                return o3;
        }
    }

    public final int n;
}
