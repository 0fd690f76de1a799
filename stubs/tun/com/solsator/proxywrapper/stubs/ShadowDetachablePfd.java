// Stand-in for the TUN device: lets the app hand the TUN descriptor to native code.
package com.solsator.proxywrapper.stubs;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * ParcelFileDescriptor.detachFd() on SDK 35 calls the Android-only FileDescriptor.getOwnerId$().
 * This hands over the raw fd instead (needs --add-opens=java.base/java.io=ALL-UNNAMED); the rest
 * is Robolectric's own shadow.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachablePfd extends ShadowParcelFileDescriptor {
  @Implementation
  protected int detachFd() throws Exception {
    FileDescriptor fd = getFileDescriptor();
    Field f = FileDescriptor.class.getDeclaredField("fd");
    f.setAccessible(true);
    int raw = f.getInt(fd);
    // keep the JDK cleaner from closing the fd when the Java object is collected, then forget it
    Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
    unregister.setAccessible(true);
    unregister.invoke(fd);
    f.setInt(fd, -1);
    close(); // this PFD is closed; the raw fd stays open and belongs to the caller
    return raw;
  }
}
