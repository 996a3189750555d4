/*
 * Adapts OkHttp's platform hooks to Android. The constructor builds a list of socket adapters and
 * keeps only those that report support on this device. Configuring TLS extensions and reading the
 * negotiated protocol both go to the first kept adapter that matches the socket. Certificate chain
 * cleaning uses Android's X509TrustManagerExtensions when it accepts the trust manager, and
 * otherwise a basic cleaner over the trust roots. The cleartext decision comes from the system
 * NetworkSecurityPolicy.
 */
package net.ralmero.android;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.platform.android.AndroidCertificateChainCleaner;
import okhttp3.internal.platform.android.AndroidSocketAdapter;
import okhttp3.internal.platform.android.Android10SocketAdapter;
import okhttp3.internal.platform.android.BouncyCastleSocketAdapter;
import okhttp3.internal.platform.android.ConscryptSocketAdapter;
import okhttp3.internal.platform.android.DeferredSocketAdapter;
import okhttp3.internal.platform.android.SocketAdapter;
import okhttp3.internal.tls.BasicCertificateChainCleaner;
import okhttp3.internal.tls.CertificateChainCleaner;

public final class AndroidTlsPlatform extends Platform {
  /**
   * True only on Android at API 29 or later; the constructor does not check this flag and builds a
   * list on any runtime.
   */
  public static final boolean SUPPORTED = Platform.Companion.isAndroid()
      && Build.VERSION.SDK_INT >= 29;

  /**
   * Holds SocketAdapter instances in preference order: the Android 10 adapter, then Play provider,
   * Conscrypt and BouncyCastle. Order matters because lookups stop at the first match.
   */
  public final ArrayList providers;

  public AndroidTlsPlatform() {
    SocketAdapter android10Adapter;
    if (Platform.Companion.isAndroid()) {
      if (Build.VERSION.SDK_INT >= 29) {
        android10Adapter = new Android10SocketAdapter();
      } else {
        android10Adapter = null;
      }
    } else {
      android10Adapter = null;
    }
    // listOfNotNull drops the null Android 10 slot, so the list has three entries below API 29 or
    // off Android, and four otherwise.
    List factories = kotlin.collections.CollectionsKt.listOfNotNull(new SocketAdapter[]{android10Adapter, new DeferredSocketAdapter(AndroidSocketAdapter.Companion.getPlayProviderFactory()), new DeferredSocketAdapter(ConscryptSocketAdapter.Companion.getFactory()), new DeferredSocketAdapter(BouncyCastleSocketAdapter.Companion.getFactory())});
    // Keep only the socket adapters that work on this device.
    ArrayList viable = new ArrayList();
    for (Object provider : factories) {
      // Support is checked once here; an adapter rejected at construction is never consulted
      // later.
      if (((SocketAdapter) provider).isSupported()) {
        viable.add(provider);
      }
    }
    providers = viable;
  }

  @Override
  public final CertificateChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
    // If the platform extensions cannot wrap this trust manager, the fallback is built from
    // buildTrustRootIndex(trustManager) instead.
    X509TrustManagerExtensions androidTrustManager = null;
    try {
      androidTrustManager = new X509TrustManagerExtensions(trustManager);
    } catch (IllegalArgumentException e) {
    }
    // A null here means the constructor above threw IllegalArgumentException, which is why the
    // basic cleaner is chosen.
    return androidTrustManager != null ? new AndroidCertificateChainCleaner(trustManager, androidTrustManager) : new BasicCertificateChainCleaner(buildTrustRootIndex(trustManager));
  }

  @Override
  public final void configureTlsExtensions(SSLSocket sslSocket, String hostname, List protocols) {
    SocketAdapter adapter = null;

    // The first adapter that accepts the socket configures it.
    for (Object provider : providers) {
      // If no adapter matches, the loop leaves adapter null and the socket is left unconfigured
      // without any error.
      if (((SocketAdapter) provider).matchesSocket(sslSocket)) {
        adapter = (SocketAdapter) provider;
        break;
      }
    }
    if (adapter != null) {
      adapter.configureTlsExtensions(sslSocket, hostname, protocols);
    }
  }

  @Override
  public final String getSelectedProtocol(SSLSocket sslSocket) {
    SocketAdapter adapter = null;

    for (Object provider : this.providers) {
      if (((SocketAdapter) provider).matchesSocket(sslSocket)) {
        adapter = (SocketAdapter) provider;
        break;
      }
    }
    if (adapter != null) {
      return adapter.getSelectedProtocol(sslSocket);
    }
    // Null when no kept adapter matches the socket.
    return null;
  }

  @Override
  public final boolean isCleartextTrafficPermitted(String hostname) {
    return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
  }
}
