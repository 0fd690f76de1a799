/*
 * Stand-in for the bundled proxy binary liboperaproxy.so (an executable the app runs from its
 * native library folder with the flags ProxyVpnService.runBinary() builds).
 * It cannot reach the real upstream service, so it is a plain local proxy: it listens on
 * -bind-address and connects straight to what a client asks for (HTTP CONNECT / absolute-URL
 * requests, or SOCKS5 with -socks-mode). It contacts no other address: -bootstrap-dns, -fake-SNI,
 * -api-proxy, -proxy, -api-address and -server-selection-test-url are accepted and ignored.
 * Credentials: -auth-file PATH (fresh random user/pass written as JSON), -static-auth login:pass,
 * or -disable-auth. The first stdout line is its argv; every line is flushed.
 */
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

static char user[64], pass[64], basic[256];
static int auth_off, socks_mode, verbosity = 20;
static pthread_mutex_t out_lock = PTHREAD_MUTEX_INITIALIZER;

static void logf_(const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt);
  pthread_mutex_lock(&out_lock);
  vprintf(fmt, ap);
  putchar('\n');
  fflush(stdout);
  pthread_mutex_unlock(&out_lock);
  va_end(ap);
}

static void die(const char *msg, const char *arg) {
  fprintf(stderr, "%s%s\n", msg, arg ? arg : "");
  fflush(stderr);
  exit(2);
}

static void random_hex(char *out, int bytes) {
  unsigned char b[32];
  int fd = open("/dev/urandom", O_RDONLY);
  if (fd < 0 || read(fd, b, bytes) != bytes) die("cannot read /dev/urandom", NULL);
  close(fd);
  for (int i = 0; i < bytes; i++) sprintf(out + 2 * i, "%02x", b[i]);
}

static void b64(const char *in, char *out) {
  static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  size_t n = strlen(in), i;
  const unsigned char *s = (const unsigned char *)in;
  for (i = 0; i + 2 < n; i += 3) {
    *out++ = t[s[i] >> 2]; *out++ = t[((s[i] & 3) << 4) | (s[i + 1] >> 4)];
    *out++ = t[((s[i + 1] & 15) << 2) | (s[i + 2] >> 6)]; *out++ = t[s[i + 2] & 63];
  }
  if (n - i == 1) {
    *out++ = t[s[i] >> 2]; *out++ = t[(s[i] & 3) << 4]; *out++ = '='; *out++ = '=';
  } else if (n - i == 2) {
    *out++ = t[s[i] >> 2]; *out++ = t[((s[i] & 3) << 4) | (s[i + 1] >> 4)];
    *out++ = t[(s[i + 1] & 15) << 2]; *out++ = '=';
  }
  *out = 0;
}

/* On failure *why is the system's reason: the resolver's or the last connect's. */
static int dial(const char *host, const char *port, const char **why) {
  struct addrinfo hints = {0}, *res, *ai;
  int fd = -1, rc;
  hints.ai_socktype = SOCK_STREAM;
  if ((rc = getaddrinfo(host, port, &hints, &res)) != 0) { *why = gai_strerror(rc); return -1; }
  for (ai = res; ai; ai = ai->ai_next) {
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
    *why = strerror(errno);
    if (fd >= 0) close(fd);
    fd = -1;
  }
  freeaddrinfo(res);
  return fd;
}

static int send_all(int fd, const void *buf, size_t n) {
  const char *p = buf;
  while (n > 0) {
    ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
    if (w <= 0) return -1;
    p += w; n -= (size_t)w;
  }
  return 0;
}

static int recv_n(int fd, unsigned char *buf, size_t n) {
  size_t got = 0;
  while (got < n) {
    ssize_t r = recv(fd, buf + got, n - got, 0);
    if (r <= 0) return -1;
    got += (size_t)r;
  }
  return 0;
}

/* Copies both ways until both sides have finished sending. */
static void relay(int a, int b) {
  char buf[16384];
  int open_a = 1, open_b = 1;
  while (open_a || open_b) {
    struct pollfd p[2] = {{open_a ? a : -1, POLLIN, 0}, {open_b ? b : -1, POLLIN, 0}}; /* -1: ignored */
    if (poll(p, 2, -1) < 0) { if (errno == EINTR) continue; return; }
    for (int i = 0; i < 2; i++) {
      int from = i ? b : a, to = i ? a : b;
      if (!(p[i].revents & (POLLIN | POLLHUP | POLLERR))) continue;
      ssize_t r = recv(from, buf, sizeof buf, 0);
      if (r <= 0) {
        shutdown(to, SHUT_WR);
        if (i) open_b = 0; else open_a = 0;
      } else if (send_all(to, buf, (size_t)r) < 0) {
        return;
      }
    }
  }
}

static void reply(int c, const char *status) {
  char msg[256];
  snprintf(msg, sizeof msg, "HTTP/1.1 %s\r\n%sContent-Length: 0\r\nConnection: close\r\n\r\n", status,
           strncmp(status, "407", 3) ? "" : "Proxy-Authenticate: Basic realm=\"proxy\"\r\n");
  send_all(c, msg, strlen(msg));
}

static void serve_http(int c) {
  char head[16384], out[16384], host[256], port[8] = "80";
  size_t len = 0;
  char *end = NULL;
  while (!end) {
    ssize_t r = recv(c, head + len, sizeof head - 1 - len, 0);
    if (r <= 0) return;
    len += (size_t)r;
    head[len] = 0;
    end = strstr(head, "\r\n\r\n");
    if (!end && len == sizeof head - 1) { reply(c, "431 Request Header Fields Too Large"); return; }
  }
  char *body = end + 4;
  size_t body_len = len - (size_t)(body - head);
  end[2] = 0; /* head now ends with the last header's CRLF */

  char method[16], target[4096];
  if (sscanf(head, "%15s %4095s", method, target) != 2) { reply(c, "400 Bad Request"); return; }

  int authorized = auth_off;
  for (char *h = strstr(head, "\r\n"); h && !authorized; h = strstr(h + 2, "\r\n")) {
    char tok[256];
    if (strncasecmp(h + 2, "Proxy-Authorization:", 20) == 0 &&
        sscanf(h + 22, " Basic %255s", tok) == 1 && strcmp(tok, basic) == 0)
      authorized = 1;
  }
  if (!authorized) {
    if (verbosity <= 20) logf_("[stub-proxy] %s %s: 407 proxy authentication required", method, target);
    reply(c, "407 Proxy Authentication Required");
    return;
  }

  int connect_mode = strcmp(method, "CONNECT") == 0;
  char *path = "/";
  if (connect_mode) {
    char *colon = strrchr(target, ':');
    if (!colon) { reply(c, "400 Bad Request"); return; }
    snprintf(host, sizeof host, "%.*s", (int)(colon - target), target);
    snprintf(port, sizeof port, "%s", colon + 1);
  } else {
    if (strncmp(target, "http://", 7) != 0) { reply(c, "400 Bad Request"); return; }
    char *hp = target + 7, *slash = strchr(hp, '/');
    if (slash) path = slash;
    size_t hl = slash ? (size_t)(slash - hp) : strlen(hp);
    snprintf(host, sizeof host, "%.*s", (int)hl, hp);
    char *colon = strrchr(host, ':');
    if (colon && !strchr(colon, ']')) { snprintf(port, sizeof port, "%s", colon + 1); *colon = 0; }
  }
  if (host[0] == '[') { memmove(host, host + 1, strlen(host)); host[strcspn(host, "]")] = 0; }

  const char *why = "";
  int u = dial(host, port, &why);
  if (u < 0) {
    if (verbosity <= 40) logf_("[stub-proxy] %s %s: cannot connect: %s", method, target, why);
    reply(c, "502 Bad Gateway");
    return;
  }
  if (verbosity <= 20) logf_("[stub-proxy] %s %s -> %s:%s", method, target, host, port);

  if (connect_mode) {
    const char ok[] = "HTTP/1.1 200 Connection established\r\n\r\n";
    if (send_all(c, ok, sizeof ok - 1) < 0) { close(u); return; }
  } else {
    /* origin-form request line; proxy and connection headers dropped; one request per connection */
    char *line = strstr(head, "\r\n");
    *line = 0;
    line += 2;
    char *version = strrchr(head, ' ');
    int n = snprintf(out, sizeof out, "%s %s%s\r\n", method, path, version);
    for (char *next; *line; line = next + 2) {
      next = strstr(line, "\r\n");
      if (strncasecmp(line, "Proxy-", 6) && strncasecmp(line, "Connection:", 11) && n < (int)sizeof out)
        n += snprintf(out + n, sizeof out - n, "%.*s\r\n", (int)(next - line), line);
    }
    if (n < (int)sizeof out) n += snprintf(out + n, sizeof out - n, "Connection: close\r\n\r\n");
    if (n >= (int)sizeof out || send_all(u, out, (size_t)n) < 0) { close(u); return; }
  }
  if (body_len > 0 && send_all(u, body, body_len) < 0) { close(u); return; }
  relay(c, u);
  close(u);
}

static void serve_socks(int c) {
  unsigned char b[600];
  if (recv_n(c, b, 2) < 0 || b[0] != 5 || recv_n(c, b + 2, b[1]) < 0) return;
  unsigned char want = auth_off ? 0 : 2, method = 0xff;
  for (int i = 0; i < b[1]; i++) if (b[2 + i] == want) method = want;
  unsigned char hello[2] = {5, method};
  if (send_all(c, hello, 2) < 0 || method == 0xff) return;
  if (method == 2) { /* RFC 1929 */
    char u[256], p[256];
    if (recv_n(c, b, 2) < 0 || b[0] != 1 || recv_n(c, (unsigned char *)u, b[1]) < 0) return;
    u[b[1]] = 0;
    if (recv_n(c, b, 1) < 0 || recv_n(c, (unsigned char *)p, b[0]) < 0) return;
    p[b[0]] = 0;
    int ok = strcmp(u, user) == 0 && strcmp(p, pass) == 0;
    unsigned char st[2] = {1, ok ? 0 : 1};
    send_all(c, st, 2);
    if (!ok) {
      if (verbosity <= 20) logf_("[stub-proxy] SOCKS5: wrong username/password");
      return;
    }
  }
  char host[256], port[8];
  if (recv_n(c, b, 4) < 0 || b[0] != 5) return;
  unsigned char cmd = b[1], atyp = b[3];
  if (atyp == 1) {
    if (recv_n(c, b, 6) < 0) return;
    snprintf(host, sizeof host, "%u.%u.%u.%u", b[0], b[1], b[2], b[3]);
    snprintf(port, sizeof port, "%u", b[4] << 8 | b[5]);
  } else if (atyp == 3) {
    if (recv_n(c, b, 1) < 0) return;
    int n = b[0];
    if (recv_n(c, b, (size_t)n + 2) < 0) return;
    snprintf(host, sizeof host, "%.*s", n, (char *)b);
    snprintf(port, sizeof port, "%u", b[n] << 8 | b[n + 1]);
  } else if (atyp == 4) {
    if (recv_n(c, b, 18) < 0) return;
    int n = 0;
    for (int i = 0; i < 16; i += 2) n += snprintf(host + n, sizeof host - n, i ? ":%x" : "%x", b[i] << 8 | b[i + 1]);
    snprintf(port, sizeof port, "%u", b[16] << 8 | b[17]);
  } else {
    return;
  }
  unsigned char rep[10] = {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};
  int u = -1;
  const char *why;
  if (cmd != 1) rep[1] = 7; /* command not supported */
  else if ((u = dial(host, port, &why)) < 0) rep[1] = 5; /* connection refused */
  if (verbosity <= 20) logf_("[stub-proxy] SOCKS5 %s:%s -> %s", host, port, rep[1] ? "failed" : "connected");
  if (send_all(c, rep, sizeof rep) == 0 && u >= 0) relay(c, u);
  if (u >= 0) close(u);
}

static void *client(void *arg) {
  int c = (int)(long)arg;
  if (socks_mode) serve_socks(c); else serve_http(c);
  close(c);
  return NULL;
}

int main(int argc, char **argv) {
  const char *bind_addr = "127.0.0.1:18080", *auth_file = NULL, *static_auth = NULL;
  static const char *value_flags[] = {"bind-address", "country", "verbosity", "auth-file", "static-auth",
      "bootstrap-dns", "fake-SNI", "api-proxy", "proxy", "api-address", "server-selection-test-url", NULL};
  char line[8192] = "";
  int n = 0;
  for (int i = 1; i < argc && n < (int)sizeof line; i++)
    n += snprintf(line + n, sizeof line - n, i > 1 ? " %s" : "%s", argv[i]);
  logf_("[stub-proxy] args: %s", line);

  for (int i = 1; i < argc; i++) {
    const char *name = argv[i], *val = NULL, *eq;
    if (name[0] != '-') die("unexpected argument: ", name);
    name += name[1] == '-' ? 2 : 1;
    char key[64];
    eq = strchr(name, '=');
    snprintf(key, sizeof key, "%.*s", eq ? (int)(eq - name) : (int)strlen(name), name);
    int takes_value = 0;
    for (int k = 0; value_flags[k]; k++) if (strcmp(key, value_flags[k]) == 0) takes_value = 1;
    if (takes_value) {
      if (eq) val = eq + 1;
      else if (i + 1 < argc) val = argv[++i];
      else die("flag needs an argument: -", key);
      if (!strcmp(key, "bind-address")) bind_addr = val;
      else if (!strcmp(key, "auth-file")) auth_file = val;
      else if (!strcmp(key, "static-auth")) static_auth = val;
      else if (!strcmp(key, "verbosity")) {
        char *e;
        verbosity = (int)strtol(val, &e, 10);
        if (*val == 0 || *e) die("invalid value for flag -verbosity: ", val);
      }
    } else if (!strcmp(key, "antihype")) {
    } else if (!strcmp(key, "disable-auth")) { auth_off = 1;
    } else if (!strcmp(key, "socks-mode")) { socks_mode = 1;
    } else {
      die("flag provided but not defined: -", key);
    }
  }

  if (static_auth) {
    const char *colon = strchr(static_auth, ':');
    if (!colon || colon == static_auth || !colon[1]) die("bad -static-auth value (want login:password): ", static_auth);
    snprintf(user, sizeof user, "%.*s", (int)(colon - static_auth), static_auth);
    snprintf(pass, sizeof pass, "%s", colon + 1);
  } else {
    random_hex(user, 8);
    random_hex(pass, 16);
  }
  char userpass[160];
  snprintf(userpass, sizeof userpass, "%s:%s", user, pass);
  b64(userpass, basic);

  char host[256], port[16];
  const char *colon = strrchr(bind_addr, ':');
  if (!colon) die("bad -bind-address (want host:port): ", bind_addr);
  snprintf(host, sizeof host, "%.*s", (int)(colon - bind_addr), bind_addr);
  snprintf(port, sizeof port, "%s", colon + 1);
  if (host[0] == '[') { memmove(host, host + 1, strlen(host)); host[strcspn(host, "]")] = 0; }

  struct addrinfo hints = {0}, *res;
  hints.ai_socktype = SOCK_STREAM;
  hints.ai_flags = AI_PASSIVE | AI_NUMERICSERV;
  if (getaddrinfo(host[0] ? host : NULL, port, &hints, &res) != 0) die("cannot resolve -bind-address ", bind_addr);
  int ls = socket(res->ai_family, SOCK_STREAM, 0), one = 1;
  setsockopt(ls, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  if (ls < 0 || bind(ls, res->ai_addr, res->ai_addrlen) < 0 || listen(ls, 64) < 0) {
    fprintf(stderr, "listen %s: %s\n", bind_addr, strerror(errno));
    return 1;
  }
  freeaddrinfo(res);

  if (auth_file && !static_auth && !auth_off) {
    char tmp[4096];
    snprintf(tmp, sizeof tmp, "%s.tmp", auth_file);
    FILE *f = fopen(tmp, "w");
    if (!f || fprintf(f, "{\"user\": \"%s\", \"pass\": \"%s\"}\n", user, pass) < 0 || fclose(f) != 0 ||
        rename(tmp, auth_file) != 0)
      die("cannot write auth file ", auth_file);
  } else if (!static_auth && !auth_off) {
    logf_("[stub-proxy] credentials: %s", userpass);
  }
  signal(SIGPIPE, SIG_IGN);
  logf_("[stub-proxy] %s proxy listening on %s (%s)", socks_mode ? "SOCKS5" : "HTTP", bind_addr,
        auth_off ? "no auth" : "auth required");

  for (;;) {
    int c = accept(ls, NULL, NULL);
    if (c < 0) { if (errno == EINTR || errno == ECONNABORTED) continue; perror("accept"); return 1; }
    pthread_t t;
    if (pthread_create(&t, NULL, client, (void *)(long)c) != 0) { close(c); continue; }
    pthread_detach(t);
  }
}
