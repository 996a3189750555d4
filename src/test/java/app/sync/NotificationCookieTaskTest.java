/*
 * Checks that a push payload posts a notification only when its deviceId equals the stored device
 * id and its prompt is one the task knows, and that each known prompt goes to its own channel. The
 * push helper builds the data map and invokes NotificationCookieTask with the stored id, so each
 * call is one delivery checked against the application's NotificationManager.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationCookieTaskTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * stored is the id the task compares deviceId against; prompt and url are left out of the map
     * when null, so the missing-key case is what gets tested.
     */
    private void push(String stored, String device, String prompt, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("deviceId", device);
        if (prompt != null) data.put("prompt", prompt);
        if (url != null) data.put("url", url);
        new NotificationCookieTask(null, ctx, data, 1).invoke(stored);
    }

    @Test
    public void postsOnlyForThisDeviceAndAKnownPromptOnItsGroupChannel() {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // None of these four posts: no stored id, a different device, an unknown prompt, and no
        // prompt at all.
        push(null, "d1", "takeover", "/home");
        push("d1", "d2", "takeover", "/home");
        push("d1", "d1", "upgrade", "/home");
        push("d1", "d1", null, "/home");
        assertEquals(0, manager.getActiveNotifications().length);
        push("d1", "d1", "takeover", "/b/1");
        push("d1", "d1", "quota", null);
        // Keying by channel id shows the two posts landed on distinct channels, takeover and
        // account.
        Map<String, Notification> byChannel = new HashMap<>();
        for (StatusBarNotification n : manager.getActiveNotifications()) byChannel.put(n.getNotification().getChannelId(), n.getNotification());
        assertEquals(2, byChannel.size());
        // Only the takeover notification carries the url, as the rb_url extra of its saved content
        // intent; the quota push had no url, so its extra stays null.
        assertEquals("/b/1", shadowOf(byChannel.get("takeover").contentIntent).getSavedIntent().getStringExtra("rb_url"));
        assertNull(shadowOf(byChannel.get("account").contentIntent).getSavedIntent().getStringExtra("rb_url"));
    }
}
