/*
 * Network helpers: choosing a proxy from the JVM's default ProxySelector, a character-level
 * hostname check, a resolution check that rewrites unhelpful UnknownHostException messages, and
 * the loopback address as text. Proxy decisions are logged only when the yk.proxyLogging flag is
 * on.
 */
package com.alvero.files;

import com.alvero.logging.Logger;

import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetworkUtils {
  /**
   * Read once when the class loads, so changing the flag later has no effect.
   */
  private static final boolean proxyLogging = FlagReader.getBooleanProperty("yk.proxyLogging", false);

  // Returns the first non-direct proxy for the URI, or null if there is none.
  @Nullable
  public static Proxy findProxy(@NotNull URI uri) {
    ProxySelector ps = ProxySelector.getDefault();
    if (ps == null) {
      if (proxyLogging) {
        Logger.info("There is no default proxy selector; uri=" + uri);
      }
      return null;
    }
    List<Proxy> list = ps.select(uri);
    // The selector's order is kept: the first non-DIRECT entry wins, and a list holding only
    // DIRECT entries yields null.
    for (Proxy proxy : list) {
      Proxy.Type type = proxy.type();
      if (type != Proxy.Type.DIRECT) {
        if (proxyLogging) {
          Logger.info("Found proxy=" + proxy + "; uri=" + uri + "; type=" + type);
        }
        return proxy;
      } else {
        if (proxyLogging) {
          Logger.info("Skip proxy=" + proxy + "; uri=" + uri + "; type=" + type);
        }
      }
    }
    if (proxyLogging) {
      Logger.info("No proxy found; uri=" + uri);
    }
    return null;
  }

  public static boolean isValidHostname(@NotNull String host) {
    if (host.isEmpty()) return false;
    int n = 0;
    for (int i = 0; i < host.length(); i++) {
      char c = host.charAt(i);
      if ((c & 0x80) != 0) return false;
      if (!Character.isLetterOrDigit(c) && c != '.' && c != ':' && c != '-') return false;
      if (c == ':') ++n;
    }
    // Exactly one colon is rejected, which excludes host:port forms such as "example:80". Zero
    // colons, or two or more as in "::1", pass.
    if (n == 1) return false;
    return true;
  }

  public static void verifyHostResolves(@NotNull String host) throws UnknownHostException {
    try {
      InetAddress.getByName(host);
    } catch (UnknownHostException e) {
      // A message that is empty or only repeats the host name is replaced with a readable one.
      String m = e.getMessage();
      if (StringUtils.isNullOrEmpty(m) || m.equals(host) || m.equals("[" + host + "]")) {
        throw new UnknownHostException("No such host is known (" + host + ")");
      } else {
        throw e;
      }
    }
  }

  @NotNull
  public static String getLoopbackHost() {
    return InetAddress.getLoopbackAddress().getHostAddress();
  }
}
