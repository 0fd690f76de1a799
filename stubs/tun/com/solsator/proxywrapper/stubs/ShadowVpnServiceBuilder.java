// Stand-in for the TUN device: Robolectric has none behind VpnService.Builder.establish().
package com.solsator.proxywrapper.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import com.google.common.net.InetAddresses;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * VpnService.Builder with a TUN: everything not overridden here runs the real framework code,
 * which records into the builder's VpnConfig. establish() returns the read end of a descriptor
 * pair (a temp file under Robolectric); the test writes "packets" into {@link #lastPeer}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The VpnConfig the real builder code filled in at the last establish(). */
  public static volatile VpnConfig lastConfig;
  /** The test's (writable) end of the last TUN. */
  public static volatile ParcelFileDescriptor lastPeer;

  @RealObject private VpnService.Builder realBuilder;

  // The String overloads call the Android-only InetAddress.parseNumericAddress; parse literals
  // with Guava and run the real InetAddress overloads (same checks).
  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return realBuilder.addAddress(InetAddresses.forString(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return realBuilder.addRoute(InetAddresses.forString(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return realBuilder.addDnsServer(InetAddresses.forString(address));
  }

  // The real one asks ServiceManager for "package", which Robolectric lacks; on API 35 it
  // ignores the answer, so a no-op lets add(Dis)allowedApplication run their real code.
  @Implementation
  protected void verifyApp(String packageName) {}

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    BuilderReflector r = reflector(BuilderReflector.class, realBuilder);
    r.establish(); // fills mConfig; Robolectric's stub VPN manager then returns null
    lastConfig = r.getConfig();
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe(); // [read-only, read-write]
    lastPeer = pipe[1];
    // Unlike a real TUN, which the app both reads and writes, this end is read-only and carries
    // only what the test writes to lastPeer.
    return pipe[0];
  }

  @Resetter
  public static void reset() {
    lastConfig = null;
    lastPeer = null;
  }

  @ForType(VpnService.Builder.class)
  interface BuilderReflector {
    @Direct
    ParcelFileDescriptor establish();

    @Accessor("mConfig")
    VpnConfig getConfig();
  }
}
