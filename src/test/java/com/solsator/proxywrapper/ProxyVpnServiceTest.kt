/*
 * Robolectric tests of ProxyVpnService that run the real native proxy binary as a child process of
 * the test JVM and watch it through the service's UPDATE_LOG broadcasts, ServiceState, the shadow
 * VpnService builder and notifications. Each test builds a start intent from a full map of default
 * extras, overrides a few, and polls with waitFor while idling the main looper so broadcasts and
 * state changes are delivered. Started controllers are kept so tearDown destroys them and then
 * insists that no binary is left running. The tests cover argv, routes and app lists, proxy
 * authentication, speed display, stopping, error states, config conflicts and sticky restarts.
 */
package com.solsator.proxywrapper

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.solsator.proxywrapper.stubs.ShadowVpnServiceBuilder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProxyVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = app.packageName
    private val apps = listOf("com.example.browser", "com.example.chat")
    /**
     * Picks a free local port by binding port 0 and releasing it; the binary is then told to bind
     * there through BIND_ADDRESS.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val bind = "127.0.0.1:$port"
    /**
     * Collects the "log" extra of every UPDATE_LOG broadcast; the waitFor conditions search it
     * while the test runs.
     */
    private val logs = CopyOnWriteArrayList<String>()
    /**
     * Every started controller is recorded here so tearDown can destroy it.
     */
    private val services = mutableListOf<ServiceController<ProxyVpnService>>()

    @Before
    fun setUp() {
        // what the installer sets: the folder holding liboperaproxy.so
        app.applicationInfo.nativeLibraryDir = System.getProperty("stubs.bin.dir")
        // Clears what the builder shadow captured in a previous test, such as lastConfig, so a
        // null check means this test built nothing.
        ShadowVpnServiceBuilder.reset()
        for (p in apps) shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p } })
        // The receiver is not exported, so it only gets broadcasts addressed to this package.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { logs += i.getStringExtra("log")!! }
        }, IntentFilter("UPDATE_LOG"), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() {
        // Destroying each service should end its binary. The wait allows up to 10 seconds, and
        // survivors are killed before the assertion so a failure does not leak processes into
        // later tests.
        services.forEach { it.destroy() }
        val gone = waitFor { binaries().isEmpty() }
        binaries().forEach { it.destroyForcibly() }
        assertTrue("proxy binary left running", gone)
    }

    /** The extras MainActivity.startProxyService() puts: its defaults, Asia chosen. */
    private fun settings(vararg changes: Pair<String, Any>) = mapOf(
        "COUNTRY" to "AS", "DNS" to "9.9.9.9", "BIND_ADDRESS" to bind, "FAKE_SNI" to "",
        "API_PROXY" to "", "UPSTREAM_PROXY" to "", "BOOTSTRAP_DNS" to "", "SOCKS_MODE" to false,
        "PROXY_ONLY" to false, "BYPASS_LAN" to true, "ENABLE_IPV6" to false, "VERBOSITY" to 20,
        "TUN2PROXY_DNS_STRATEGY" to 1, "TEST_URL" to "", "API_ADDRESS" to "",
        "MANUAL_CMD_MODE" to false, "CUSTOM_CMD_STRING" to "", "PROXY_APP_MODE" to 0,
        "CUSTOM_BYPASS_ROUTES" to "", "ROUTE_MODE" to 0, "DISABLE_AUTH" to false,
        "MANUAL_STATIC_AUTH" to false, "STATIC_AUTH_CREDENTIALS" to "") + changes

    private fun intent(settings: Map<String, Any>, allowed: List<String> = apps) =
        Intent(app, ProxyVpnService::class.java).apply {
            putStringArrayListExtra("ALLOWED_APPS", ArrayList(allowed))
            // Only String, Int and Boolean values become extras, each through its typed putExtra
            // overload.
            for ((k, v) in settings) when (v) {
                is String -> putExtra(k, v)
                is Int -> putExtra(k, v)
                is Boolean -> putExtra(k, v)
            }
        }

    private fun start(intent: Intent) =
        Robolectric.buildService(ProxyVpnService::class.java, intent).create().startCommand(0, 1).also { services += it }

    private fun stop(service: ServiceController<ProxyVpnService>) =
        service.withIntent(Intent(app, ProxyVpnService::class.java).setAction("STOP_VPN")).startCommand(0, 2)

    /**
     * Polls until the condition holds or the deadline passes, checking at least once. Each round
     * idles the main looper first so posted broadcasts run, then sleeps 20 ms.
     */
    private fun waitFor(ms: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    private fun state() = ServiceState.getState(app)

    private fun icon(n: Notification) = app.resources.getResourceName(n.smallIcon.resId)

    /**
     * Lists live child processes of the test JVM whose command path ends with the proxy library's
     * file name.
     */
    private fun binaries() = ProcessHandle.current().children()
        .filter { it.isAlive && it.info().command().orElse("").endsWith("liboperaproxy.so") }.toList()

    /** The binary's first line is its argv. */
    private fun args(): String? = logs.firstOrNull { it.startsWith("[stub-proxy] args: ") }?.substringAfter(": ")

    private fun credentials(): Pair<String, String> {
        assertTrue(waitFor { logs.any { it.startsWith("[AUTH] Авторизация:") } })
        // The login and password are the non-space tokens after the labels on the first AUTH line.
        val m = Regex("""Login: (\S+) \| Password: (\S+)""").find(logs.first { it.startsWith("[AUTH] Авторизация:") })!!
        return m.groupValues[1] to m.groupValues[2]
    }

    /**
     * Sends a raw absolute-form HTTP/1.1 GET through the proxy on the bound port and reads until
     * the peer closes or 5 seconds pass. When auth is given it is sent as a Basic header of base64
     * user:pass.
     */
    private fun getViaProxy(target: Int, auth: String?): String = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 5000
        val header = auth?.let { "Proxy-Authorization: Basic ${Base64.getEncoder().encodeToString(it.toByteArray())}\r\n" }.orEmpty()
        s.getOutputStream().write("GET http://127.0.0.1:$target/ HTTP/1.1\r\nHost: 127.0.0.1:$target\r\n$header\r\n".toByteArray())
        s.getInputStream().readBytes().decodeToString()
    }

    @Test
    fun vpnWhitelistConnectsThroughTheProxyAndShowsSpeed() {
        val service = start(intent(
            settings("DNS" to "8.8.8.8", "BOOTSTRAP_DNS" to "tls://9.9.9.9:853", "FAKE_SNI" to "sni.test"),
            apps + app.packageName))
        // The state is CONNECTING right after the start command and only becomes CONNECTED later.
        assertEquals("CONNECTING", state())
        assertTrue(waitFor { state() == "CONNECTED" })

        val authFile = File(service.get().cacheDir, "proxy_auth.json").absolutePath
        // The exact argv order is pinned; the DNS setting does not appear in it and goes to the
        // tunnel instead.
        assertEquals("-antihype -bind-address $bind -country AS -verbosity 20 -auth-file $authFile " +
            "-bootstrap-dns tls://9.9.9.9:853 -fake-SNI sni.test -server-selection-test-url " +
            "https://ajax.googleapis.com/ajax/libs/angularjs/1.8.2/angular.min.js", args())

        val config = ShadowVpnServiceBuilder.lastConfig
        assertEquals("[10.1.10.1/24]", config.addresses.toString())
        assertEquals(listOf("8.8.8.8"), config.dnsServers)
        assertEquals(apps.toSet(), config.allowedApplications.toSet())
        fun routed(ip: String) = config.routes.any { it.destination.contains(InetAddress.getByName(ip)) }
        assertTrue(routed("8.8.8.8") && routed("1.1.1.1"))
        for (lan in listOf("10.1.2.3", "172.16.0.1", "192.168.1.1", "127.0.0.1", "169.254.1.1", "100.64.0.1"))
            assertFalse(lan, routed(lan))

        val (user, pass) = credentials()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, 6); it.responseBody.use { b -> b.write("hello!".toByteArray()) } }
        server.start()
        try {
            val ok = getViaProxy(server.address.port, "$user:$pass")
            assertTrue(ok, ok.startsWith("HTTP/1.1 200") && ok.endsWith("hello!"))
            // Without credentials the proxy answers 407, so authentication is enforced.
            assertTrue(getViaProxy(server.address.port, null).startsWith("HTTP/1.1 407"))
        } finally {
            server.stop(0)
        }

        // apps send packets into the TUN: the tunnel counts them, the notification shows the upload speed
        val tun = FileOutputStream(ShadowVpnServiceBuilder.lastPeer.fileDescriptor)
        assertEquals("$pkg:mipmap/ic_launcher", icon(shadowOf(service.get()).lastForegroundNotification))
        fun text() = shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(waitFor(8000) { tun.write(ByteArray(4096)); Regex("▲ [1-9][0-9.]* KB/s").containsMatchIn(text()) })
        // Nothing is written back, so download stays at 0.0 KB/s.
        assertTrue(text(), text().startsWith("▼ 0.0 KB/s | ▲ "))
    }

    @Test
    fun blacklistWithIncludeOnlyRoutesThenStop() {
        val service = start(intent(settings("PROXY_APP_MODE" to 2, "ROUTE_MODE" to 1,
            "CUSTOM_BYPASS_ROUTES" to "1.2.3.0/24, 8.8.8.8", "VERBOSITY" to 10)))
        assertTrue(waitFor { state() == "CONNECTED" })
        val config = ShadowVpnServiceBuilder.lastConfig
        assertNull(config.allowedApplications)
        assertEquals(apps.toSet() + app.packageName, config.disallowedApplications.toSet())
        assertEquals(listOf("1.2.3.0/24", "8.8.8.8/32"), config.routes.map { it.destination.toString() })

        // the tunnel gets the generated login; its log hides the password
        val (user, pass) = credentials()
        // The tunnel's log line shows the generated login with the password replaced by ****.
        assertTrue(waitFor { logs.any { it.startsWith("[tun2proxy] proxy http://$user:****@$bind,") } })
        assertFalse(logs.any { it.startsWith("[tun2proxy]") && it.contains(pass) })

        stop(service)
        // The state is STOPPED straight after the stop command; the binary and the tunnel finish
        // afterwards, the tunnel with exit code 0.
        assertEquals("STOPPED", state())
        assertTrue(waitFor { binaries().isEmpty() && logs.contains("[STOP] Работа остановлена.") })
        assertTrue(logs.any { it.startsWith("[tun2proxy] Завершён с кодом 0") })
        assertEquals("STOPPED", state())
    }

    @Test
    fun proxyOnlyHasNoVpnAndBinaryDeathIsAnError() {
        val service = start(intent(settings("PROXY_ONLY" to true)))
        // Proxy-only mode reports CONNECTED at once and never asks the builder for a VPN.
        assertEquals("CONNECTED", state())
        credentials()
        assertTrue(waitFor { logs.any { it.startsWith("[stub-proxy] HTTP proxy listening") } })
        assertNull(ShadowVpnServiceBuilder.lastConfig)

        // Killing the binary from outside turns the state to ERROR and raises notification id 2
        // with the error title.
        binaries().single().destroyForcibly()
        assertTrue(waitFor { state() == "ERROR" })
        assertTrue(logs.any { it.startsWith("[ERROR] Локальный прокси (GO) завершился с кодом") })
        val error = shadowOf(service.get().getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals("Ошибка туннеля/прокси", error.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("$pkg:mipmap/ic_launcher", icon(error))
    }

    @Test
    fun twentyNetworkLossLinesFromTheTunnelRaiseError() {
        val service = start(intent(settings("VERBOSITY" to 10)))
        assertTrue(waitFor { state() == "CONNECTED" })
        val nm = shadowOf(service.get().getSystemService(NotificationManager::class.java))
        // Feeds tunnel log lines straight into the service: 19 network-unreachable lines change
        // nothing, and the 20th sets ERROR, shows the toast and puts the same text in notification
        // 2.
        fun hit() = service.get().onTun2ProxyLog("[tun2proxy] connect: Network is unreachable (os error 101)")
        val lost = "Потеря сети (Отсутствует подключение к интернету)"

        repeat(19) { hit() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("CONNECTED", state())
        assertNull(nm.getNotification(2))
        assertFalse(ShadowToast.showedToast(lost))

        hit()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ERROR", state())
        assertTrue(ShadowToast.showedToast(lost))
        assertEquals(lost, nm.getNotification(2).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun tunnelDnsTheBuilderRejectsIsAnError() {
        // A host name as tunnel DNS makes the VPN setup fail: ERROR, no captured config, and an
        // error notification with this text prefix.
        val service = start(intent(settings("DNS" to "dns.example")))
        assertTrue(waitFor { state() == "ERROR" })
        assertNull(ShadowVpnServiceBuilder.lastConfig)
        val error = shadowOf(service.get().getSystemService(NotificationManager::class.java)).getNotification(2)
        assertTrue(error.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Ошибка Локального VPN: "))
    }

    @Test
    fun secondStartWhileRunningKeepsTheRunningLogin() {
        // Starts with static credentials u1:p1 and waits until the binary has reported its argv.
        val service = start(intent(settings("MANUAL_STATIC_AUTH" to true, "STATIC_AUTH_CREDENTIALS" to "u1:p1", "VERBOSITY" to 10)))
        assertTrue(waitFor { args() != null })
        // another start, with the generated-login settings, while the tunnel still waits for the port
        service.withIntent(intent(settings("VERBOSITY" to 10))).startCommand(0, 2)
        // The second start only logs a warning; the tunnel still uses u1, not a newly generated
        // login.
        assertTrue(logs.contains("[WARNING] Сервис уже запущен."))
        assertTrue(waitFor { logs.any { it.startsWith("[tun2proxy] proxy http://u1:****@$bind,") } })
        assertEquals("CONNECTED", state())
    }

    @Test
    fun conflictingSettingsStopAtOnce() {
        // Three conflicts: auth disabled together with static auth, static credentials with no
        // colon, and an upstream proxy at the service's own port. Each ends STOPPED with exactly
        // one CONFIG ERROR line and no binary.
        for (changes in listOf(
            arrayOf("DISABLE_AUTH" to true, "MANUAL_STATIC_AUTH" to true, "STATIC_AUTH_CREDENTIALS" to "u:p"),
            arrayOf("MANUAL_STATIC_AUTH" to true, "STATIC_AUTH_CREDENTIALS" to "no-password"),
            arrayOf("UPSTREAM_PROXY" to "http://localhost:$port"))) {
            logs.clear()
            ServiceState.setState(app, "ERROR") // left by an earlier run
            start(intent(settings(*changes)))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("STOPPED", state())
            assertEquals(1, logs.count { it.startsWith("[CONFIG ERROR]") })
            assertTrue(binaries().isEmpty())
        }
    }

    @Test
    fun stickyRestartTakesEverySettingFromPrefs() {
        // A full set of non-default settings, later compared with the argv after a restart.
        val saved = settings("COUNTRY" to "AM", "PROXY_ONLY" to true, "SOCKS_MODE" to true, "VERBOSITY" to 10,
            "MANUAL_STATIC_AUTH" to true, "STATIC_AUTH_CREDENTIALS" to "u1:p1", "BOOTSTRAP_DNS" to "https://1.1.1.1/dns-query",
            "FAKE_SNI" to "sni.test", "API_PROXY" to "http://127.0.0.1:9", "API_ADDRESS" to "api.test:443", "TEST_URL" to "https://t.test/")
        // what the settings screens saved; only the start intent carries the country
        val prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            // Subtracting the key leaves every setting except COUNTRY, which goes into prefs here.
            for ((k, v) in saved - "COUNTRY") when (v) {
                is String -> putString(k, v)
                is Int -> putInt(k, v)
                is Boolean -> putBoolean(k, v)
            }
        }.commit()

        val first = start(intent(saved))
        assertTrue(waitFor { args() != null })
        val firstArgs = args()!!
        // The argv shows the country, verbosity, static auth and SOCKS mode from the start intent.
        assertTrue(firstArgs, firstArgs.contains("-country AM -verbosity 10 -static-auth u1:p1 ") && firstArgs.contains(" -socks-mode "))
        stop(first)
        assertTrue(waitFor { binaries().isEmpty() && logs.contains("[STOP] Работа остановлена.") })

        logs.clear()
        // the system's sticky restart (a controller would substitute an intent)
        val restarted = Robolectric.buildService(ProxyVpnService::class.java).create().also { services += it }
        // A null intent with START_FLAG_RETRY is how the system redelivers a sticky start. It is
        // called directly, and the service reports CONNECTED at once, as proxy-only mode does.
        restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 1)
        assertEquals("CONNECTED", state())
        assertTrue(waitFor { args() != null })
        // The argv matches the first run, including country AM, which prefs never held, so the
        // service kept the country from the earlier start.
        assertEquals(firstArgs, args())
    }
}
