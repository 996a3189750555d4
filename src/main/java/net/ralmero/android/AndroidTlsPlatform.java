package net.ralmero.android;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.security.NetworkSecurityPolicy;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

public final class AndroidTlsPlatform extends A2.n_2 {
  /**
   * Requires the same two conditions under which the constructor builds the first socket adapter.
   */
  public static final boolean SUPPORTED = S0.g_2.i()
      && Build.VERSION.SDK_INT >= 29;

  public final ArrayList providers;

  public AndroidTlsPlatform() {
    super(0);
    B2.n_2 conscryptSocketAdapter;
    if (S0.g_2.i()) {
      if (Build.VERSION.SDK_INT >= 29) {
        conscryptSocketAdapter = new B2.a_2();
      } else {
        conscryptSocketAdapter = null;
      }
    } else {
      conscryptSocketAdapter = null;
    }
    // List order is priority order: socket configuration and protocol lookup use the first adapter
    // that accepts the socket.
    ArrayList factories = P1.i.F(new B2.n_2[]{conscryptSocketAdapter, new B2.m_2(B2.f.f), new B2.m_2(B2.k_2.a), new B2.m_2(B2.h_2.a)});
    // Keep only the socket adapters that work on this device.
    ArrayList viable = new ArrayList();
    for (Object provider : factories) {
      if (((B2.n_2) provider).c()) {
        viable.add(provider);
      }
    }
    providers = viable;
  }

  @Override
  public final A2.l_2 b(X509TrustManager trustManager) {
    // If the platform extensions cannot wrap this trust manager, the fallback is built from
    // c(trustManager) instead.
    X509TrustManagerExtensions androidTrustManager = null;
    try {
      androidTrustManager = new X509TrustManagerExtensions(trustManager);
    } catch (IllegalArgumentException e) {
    }
    return androidTrustManager != null ? new B2.b_2(trustManager, androidTrustManager) : new E2.a_2(c(trustManager));
  }

  @Override
  public final void d(SSLSocket sslSocket, String hostname, List protocols) {
    B2.n_2 adapter = null;

    // The first adapter that accepts the socket configures it.
    for (Object provider : providers) {
      if (((B2.n_2) provider).a(sslSocket)) {
        adapter = (B2.n_2) provider;
        break;
      }
    }
    // A socket no adapter accepts is left unconfigured.
    if (adapter != null) {
      adapter.d(sslSocket, hostname, protocols);
    }
  }

  @Override
  public final String f(SSLSocket sslSocket) {
    B2.n_2 adapter = null;

    for (Object obj : this.providers) {
      if (((B2.n_2) obj).a(sslSocket)) {
        adapter = (B2.n_2) obj;
        break;
      }
    }
    if (adapter != null) {
      return adapter.b(sslSocket);
    }
    // Null when no adapter accepts the socket.
    return null;
  }

  @Override
  public final boolean h(String hostname) {
    // Per-host cleartext permission comes from the platform network security policy.
    return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
  }
}
