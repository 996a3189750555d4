/**
 * Stand-in for the WebView provider behind the support-library boundary. It records the message
 * listeners and document-start scripts the app registers on one WebView, and delivers a page's
 * message to the listener of that JS object the way WebView does: only from an origin its rules
 * allow, with a reply proxy for the posting document.
 */
package webkitcompat;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import webkitboundary.ListenerAdapter;

public final class StandInProvider implements WebViewProviderBoundaryInterface {
    public final WebView view;
    public final List<Listener> listeners = new ArrayList<>();
    public final List<Script> scripts = new ArrayList<>();

    StandInProvider(WebView view) {
        this.view = view;
    }

    public static final class Listener {
        public final String name;
        public final List<String> rules;
        public final InvocationHandler handler;

        Listener(String name, List<String> rules, InvocationHandler handler) {
            this.name = name;
            this.rules = rules;
            this.handler = handler;
        }
    }

    public static final class Script implements ScriptHandlerBoundaryInterface {
        public final String script;
        public final List<String> rules;
        public volatile boolean removed;

        Script(String script, List<String> rules) {
            this.script = script;
            this.rules = rules;
        }

        @Override
        public void remove() {
            removed = true;
        }
    }

    @Override
    public synchronized void addWebMessageListener(String jsObjectName, String[] allowedOriginRules,
            InvocationHandler listener) {
        for (Listener l : listeners) {
            if (l.name.equals(jsObjectName)) throw new IllegalArgumentException(jsObjectName + " is already added");
        }
        // Origin rules are stored unchecked, whereas WebView rejects malformed rules with
        // IllegalArgumentException.
        listeners.add(new Listener(jsObjectName, Arrays.asList(allowedOriginRules), listener));
    }

    @Override
    public synchronized InvocationHandler addDocumentStartJavaScript(String script, String[] allowedOriginRules) {
        // These rules are not validated either, whereas WebView throws IllegalArgumentException
        // for malformed ones.
        Script s = new Script(script, Arrays.asList(allowedOriginRules));
        scripts.add(s);
        return new ListenerAdapter(s);
    }

    /** The scripts not removed, in the order they were added. */
    public synchronized List<String> liveScripts() {
        List<String> live = new ArrayList<>();
        for (Script s : scripts) if (!s.removed) live.add(s.script);
        return live;
    }

    /**
     * A page document posts {@code json} through its {@code jsObjectName} object. Returns false when
     * that object is not injected for {@code origin} (no listener, or no rule allows the origin).
     */
    public boolean postFromPage(String jsObjectName, String json, String origin, boolean mainFrame,
            PageReplyProxy reply) throws Throwable {
        Listener target = null;
        synchronized (this) {
            for (Listener l : listeners) {
                // Only "*" or an exact origin string matches here; WebView rules also accept
                // patterns with a leading subdomain wildcard, which never match in this stub.
                if (l.name.equals(jsObjectName) && (l.rules.contains("*") || l.rules.contains(origin))) target = l;
            }
        }
        if (target == null) return false;
        // The listener runs on the caller's thread, whereas WebView calls onPostMessage on the
        // app's UI thread.
        target.handler.invoke(null,
                WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage", WebView.class,
                        InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class),
                new Object[]{view, new ListenerAdapter(new Message(json)), Uri.parse(origin), mainFrame,
                        new ListenerAdapter(reply)});
        return true;
    }

    /** A string message as WebView hands it over. */
    public static final class Message implements WebMessageBoundaryInterface, WebMessagePayloadBoundaryInterface {
        public final String json;

        Message(String json) {
            this.json = json;
        }

        @Override
        public String getData() {
            return json;
        }

        @Override
        public InvocationHandler getMessagePayload() {
            return new ListenerAdapter(this);
        }

        @Override
        public InvocationHandler[] getPorts() {
            return new InvocationHandler[0];
        }

        @Override
        public String[] getSupportedFeatures() {
            return new String[]{"WEB_MESSAGE_ARRAY_BUFFER"};
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public String getAsString() {
            return json;
        }

        @Override
        public byte[] getAsArrayBuffer() {
            throw new IllegalStateException("Wrong data accessor type detected. ArrayBuffer expected, but got String");
        }
    }
}
