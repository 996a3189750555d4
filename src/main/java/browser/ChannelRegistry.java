/*
 * Hands out one ChannelBinding per reply channel and returns that same binding on every later call
 * for the channel. Creating a binding and possibly taking over pending and active happen together
 * under the registry's monitor in bindingFor.
 */
package browser;

import app.sync.ChannelBinding;
import app.sync.DeviceAuth;
import app.sync.WebMessagePoster;

import java.util.IdentityHashMap;

import kotlin.jvm.functions.Function0;

/**
 * Bind nonces of the page channels. Each channel gets one binding with a fresh nonce. The first
 * channel bound after a main-frame page start (pending == null) becomes pending and active, so
 * events go to the newest page and later channels of that page do not displace it.
 */
public final class ChannelRegistry {
    private final Function0<?> nonceSource;
    /**
     * IdentityHashMap compares keys with ==, so bindings follow poster instances, not equals.
     */
    private final IdentityHashMap<WebMessagePoster, ChannelBinding> byChannel = new IdentityHashMap<>();
    /** The binding events go to (a ChannelBinding), or null. */
    public Object active;
    /** Main-frame page starts seen. */
    public int count;
    /** The binding made for the current page start, or null until its first channel binds. */
    public Object pending;

    public ChannelRegistry(Function0<?> nonceSource, DeviceAuth auth) {
        this.nonceSource = nonceSource;
    }

    public synchronized ChannelBinding bindingFor(WebMessagePoster ch) {
        ChannelBinding binding = byChannel.get(ch);
        if (binding == null) {
            binding = new ChannelBinding(ch, (String) nonceSource.invoke());
            byChannel.put(ch, binding);
            // Only a new channel bound while pending is null takes over both fields; later new
            // channels just get their own binding.
            if (pending == null) {
                pending = binding;
                active = binding;
            }
        }
        return binding;
    }
}
