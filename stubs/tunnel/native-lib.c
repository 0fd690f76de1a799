/*
 * Stand-in for the native tunnel library native-lib (JNI startTun2proxy/stopTun2proxy of
 * ProxyVpnService's companion). It does not forward packets: it reads the TUN descriptor it is
 * handed until stopTun2proxy() is called, counts the bytes read (apps' outgoing traffic, tx),
 * reports the cumulative counts through service.onTrafficUpdate(rx, tx) and log lines through
 * service.onTun2ProxyLog(String) (proxy URL with the password hidden), then closes the fd and
 * returns 0.
 */
#include <errno.h>
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static volatile int stop_requested;
static long long rx_bytes, tx_bytes;

static void log_line(JNIEnv *env, jobject service, jmethodID on_log, const char *msg) {
  jstring s = (*env)->NewStringUTF(env, msg);
  if (s) (*env)->CallVoidMethod(env, service, on_log, s);
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
  if (s) (*env)->DeleteLocalRef(env, s);
}

/* Copies url with the password of "scheme://user:pass@host" replaced by ****. */
static void mask_url(const char *url, char *out, size_t size) {
  const char *start = strstr(url, "://"), *at, *colon;
  start = start ? start + 3 : url;
  at = strchr(start, '@');
  colon = at ? memchr(start, ':', (size_t)(at - start)) : NULL;
  if (colon) snprintf(out, size, "%.*s****%s", (int)(colon + 1 - url), url, at);
  else snprintf(out, size, "%s", url);
}

JNIEXPORT jint JNICALL Java_com_solsator_proxywrapper_ProxyVpnService_startTun2proxy(
    JNIEnv *env, jclass clazz, jobject service, jstring url, jint tun_fd, jboolean verbose,
    jchar mtu, jint dns_strategy, jint verbosity) {
  (void)clazz;
  stop_requested = 0;
  rx_bytes = tx_bytes = 0;

  /* the service object's own class: FindClass could see another class loader's copy */
  jclass cls = (*env)->GetObjectClass(env, service);
  jmethodID on_log = (*env)->GetMethodID(env, cls, "onTun2ProxyLog", "(Ljava/lang/String;)V");
  jmethodID on_traffic = (*env)->GetMethodID(env, cls, "onTrafficUpdate", "(JJ)V");
  if (!on_log || !on_traffic) return -1; /* NoSuchMethodError pending */

  char masked[2048], msg[2300];
  const char *u = (*env)->GetStringUTFChars(env, url, NULL);
  mask_url(u ? u : "", masked, sizeof masked);
  if (u) (*env)->ReleaseStringUTFChars(env, url, u);
  snprintf(msg, sizeof msg, "[tun2proxy] proxy %s, tun fd %d, mtu %u, dns strategy %d, verbosity %d%s",
           masked, (int)tun_fd, (unsigned)mtu, (int)dns_strategy, (int)verbosity, verbose ? ", verbose" : "");
  log_line(env, service, on_log, msg);

  char buf[65536];
  long long last_report = 0;
  while (!stop_requested) {
    struct pollfd p = {tun_fd, POLLIN, 0};
    int r = poll(&p, 1, 100);
    if (r > 0 && (p.revents & POLLIN)) {
      ssize_t n = read(tun_fd, buf, sizeof buf);
      if (n > 0) tx_bytes += n;
      else if (n == 0) usleep(50 * 1000); /* end of data on a file-backed test TUN */
      else if (errno != EINTR && errno != EAGAIN) break;
    } else if (r < 0 && errno != EINTR) {
      break;
    } else if (r > 0 && (p.revents & (POLLERR | POLLNVAL))) {
      break;
    }
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    long long now = ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
    if (now - last_report >= 250) { /* the real library also reports on a timer */
      last_report = now;
      (*env)->CallVoidMethod(env, service, on_traffic, (jlong)rx_bytes, (jlong)tx_bytes);
      if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
  }

  close(tun_fd);
  snprintf(msg, sizeof msg, "[tun2proxy] stopped: rx %lld, tx %lld bytes", rx_bytes, tx_bytes);
  log_line(env, service, on_log, msg);
  return 0;
}

JNIEXPORT jint JNICALL Java_com_solsator_proxywrapper_ProxyVpnService_stopTun2proxy(JNIEnv *env, jclass clazz) {
  (void)env;
  (void)clazz;
  stop_requested = 1;
  return 0;
}
