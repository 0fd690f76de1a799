/*
 * Runs a foreground VpnService that starts a bundled native executable as a child proxy process,
 * waits for its local port to open, then builds a TUN interface and passes the descriptor to
 * native tun2proxy over JNI, which forwards device traffic to that local proxy. onStartCommand
 * loads settings from the start intent, or from device-protected preferences when the intent is
 * null, and checks them. It then resets the stop flags and starts worker threads through
 * VpnServiceRunnable. The companion helpers runBinaryInBackground and waitForProxyInBackground
 * expose the two blocking private routines, runBinary and waitForProxyAndEstablishVpn. Every
 * failure path goes through triggerErrorState, and every stop path goes through stopVpn, which the
 * cleanedUp flag lets run only once per start. Native code calls back into onTun2ProxyLog and
 * onTrafficUpdate, which feed the log broadcast and the speed line in the notification.
 */
package com.solsator.proxywrapper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.widget.Toast

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

import org.json.JSONObject

import com.solsator.proxywrapper.ProxyVpnServiceKt.generatedPass
import com.solsator.proxywrapper.ProxyVpnServiceKt.generatedUser

/**
 * The lifecycle enters through onStartCommand and leaves through stopVpn, onRevoke or onDestroy.
 * The fields below belong to one start and are overwritten by the next start, except lastRx and
 * lastTx.
 */
class ProxyVpnService : VpnService() {

    /**
     * Child process started by runBinary. While it is non-null and the service counts as running,
     * onStartCommand treats a new start as a refresh only. stopVpn destroys it and clears it.
     */
    private var process: Process? = null
    /**
     * Established TUN interface. After detachFd the underlying descriptor belongs to tunFd and the
     * native side, so closing this object no longer closes that descriptor.
     */
    private var vpnInterface: ParcelFileDescriptor? = null

    // --- Native tun2proxy ---
    private var tunFd: Int = -1
    /**
     * Thread blocked inside startTun2proxy. It is checked to refuse a second worker and joined
     * during stopVpn.
     */
    private var tun2proxyThread: Thread? = null

    /**
     * Set by every stop path before teardown. Background loops and exception handlers read it so
     * that a shutdown the code asked for is not reported as a failure.
     */
    @Volatile private var stopRequested = false

    /**
     * Makes stopVpn run its teardown once. onStartCommand re-arms it for the next start.
     */
    @Volatile private var cleanedUp = false

    // WakeLock (партиальный) чтобы процессор не засыпал при выключенном экране
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The static initializer loads native-lib when the class is first initialised, so the external
     * functions are bound before any call to them.
     */
    companion object {
        init {
            System.loadLibrary("native-lib")
        }

        // @JvmStatic puts the native methods on ProxyVpnService itself,
        // which is where the JNI symbols are bound.
        @JvmStatic external fun startTun2proxy(
            vpnService: ProxyVpnService,
            url: String,
            tunFd: Int,
            verbose: Boolean,
            tunMtu: Char,
            dnsStrategyVal: Int,
            verbosityVal: Int
        ): Int

        /**
         * Called from stopVpn to make the blocking startTun2proxy call return, after which the
         * worker thread can be joined.
         */
        @JvmStatic external fun stopTun2proxy(): Int

        /**
         * Toast.makeText needs a thread with a Looper, so this helper and the other toast helpers
         * must run on the main thread.
         */
        @JvmStatic
        fun showNetworkLossToast(service: ProxyVpnService) {
            Toast.makeText(
                service,
                "Потеря сети (Отсутствует подключение к интернету)",
                Toast.LENGTH_LONG
            ).show()
        }

        @JvmStatic
        fun showRoutingFallbackToast(service: ProxyVpnService) {
            Toast.makeText(
                service,
                "[ROUTING] Невозможно добавть одновременно запрещенные и разрешенные приложения. Откат на режим ЧЕРНОГО СПИСКА (BLACKLIST)",
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Lets callers outside the class reach the private runBinary. It blocks until the child
         * process ends, so it belongs on a worker thread.
         */
        @JvmStatic
        fun runBinaryInBackground(service: ProxyVpnService) = service.runBinary()

        /**
         * Lets callers outside the class reach the private waitForProxyAndEstablishVpn. It blocks
         * while it polls the port, up to 150 rounds.
         */
        @JvmStatic
        fun waitForProxyInBackground(service: ProxyVpnService) = service.waitForProxyAndEstablishVpn()

        /**
         * Toast for a refused duplicate tun2proxy start.
         */
        @JvmStatic
        fun showTun2proxyAlreadyRunningToast(service: ProxyVpnService) {
            Toast.makeText(
                service,
                "[tun2proxy] Повторный запуск заблокирован: поток уже работает",
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Toast for the case where the proxy port never opened in time.
         */
        @JvmStatic
        fun notifyProxyWaitTimeout(service: ProxyVpnService) {
            Toast.makeText(
                service,
                "Остановка. Превышено время ожидания локального прокси",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // --- Настройки ---
    private var currentCountry = "EU"
    /**
     * DNS server handed to the VPN builder. An invalid value makes buildBaseVpnBuilder throw.
     */
    private var tunDnsServer = "9.9.9.9"
    /**
     * "host:port" text parsed by parseBindAddress. It feeds the child's -bind-address, the
     * readiness probe and the tun2proxy URL.
     */
    private var bindAddress = "127.255.255.50:64518"
    /**
     * Each of these optional strings adds its flag to the child's command line only when it is
     * non-empty.
     */
    private var bootstrapDns = ""
    private var fakeSni = ""
    private var APIProxy = ""
    private var upstreamProxy = ""
    private var testUrl = ""
    private var apiAddress = ""
    /**
     * Lower values mean more output, and 10 or below turns on debug logging. The value 5 is
     * special: logToUI drops the child's stdout, while the child itself gets 50 and tun2proxy gets
     * level 3.
     */
    private var verbosity: Int = 20
    /**
     * Passed to native code unchanged. The debug log labels 0 as Virt and 1 as TCP.
     */
    private var tunDnsStrategy: Int = 1
    /**
     * Adds an IPv6 tunnel address and IPv6 routes. When it is off, no route for :: is added.
     */
    private var enableIpv6 = false
    /**
     * CIDR list whose meaning depends on routeMode: addresses excluded from the tunnel in bypass
     * mode, and the only addresses sent through it in include-only mode.
     */
    private var customBypassRoutes = ""
    /**
     * The value 1 selects include-only routing. Any other value selects bypass routing.
     */
    private var routeMode = 0
    private var bypassLan = false
    /**
     * Whitespace-separated arguments that replace all settings-built arguments when manualCmdMode
     * is set and the string is not blank.
     */
    private var customCmdString = ""
    private var manualCmdMode = false

    // --- Режимы приложения ---
    private var socksMode = false
    /**
     * disableAuth and manualStaticAuth are mutually exclusive. onStartCommand stops the start if
     * both are set.
     */
    private var disableAuth = false
    /**
     * When set, staticAuthCredentials must have the form login:password. It is checked in
     * onStartCommand and copied into generatedUser/generatedPass.
     */
    private var manualStaticAuth = false
    private var staticAuthCredentials = ""
    /**
     * Only the child proxy runs. No TUN interface or tun2proxy is created.
     */
    private var proxyOnlyMode = false
    /**
     * 0 means whitelist, 1 means whitelist made of disallowed apps, 2 means blacklist.
     * applyAppRoutingWithFallback may change it to 1 or 2 at run time.
     */
    private var proxyAppMode = 0
    /**
     * Package names from the start intent or from the saved APPS set. It may hold blanks or this
     * app's own name, which routing filters out.
     */
    private var allowedApps: ArrayList<String>? = null

    // --- Переменные для расчета скорости ---
    @Volatile
    private var accumulatedRxDelta: Long = 0
    /**
     * Byte deltas summed since the last speed calculation. onTrafficUpdate resets them once each
     * window is reported.
     */
    @Volatile
    private var accumulatedTxDelta: Long = 0
    /**
     * Last cumulative counters reported by native code. A value of 0 means no baseline yet, so the
     * next report only sets one.
     */
    private var lastRx: Long = 0
    private var lastTx: Long = 0
    /**
     * Start of the current speed window. onStartCommand sets it, so the first window is measured
     * from the start.
     */
    @Volatile
    private var lastTrafficUpdateTime: Long = 0

    // --- Скорость для уведомления ---
    private var rxSpeed = "0.0 KB/s"
    /**
     * Preformatted speed strings read by updateForegroundNotification.
     */
    private var txSpeed = "0.0 KB/s"

    // --- Детектор потери сети (Network Loss Keyword Detector) ---
    private val networkErrorLock = Any()
    /**
     * The count and window start are only touched while holding networkErrorLock, because log
     * lines arrive from several threads.
     */
    private var networkErrorCount = 0
    private var firstNetworkErrorTime = 0L
    /**
     * A network-loss error fires when 20 matching lines arrive within 25 s of the first match.
     */
    private val NETWORK_ERROR_THRESHOLD = 20
    private val NETWORK_ERROR_TIME_WINDOW_MS = 25000L
    /**
     * The foreground and error notifications use different ids, so the error notice outlives the
     * foreground one.
     */
    private val idForNotificationService = 1
    private val idForErrorNotification = 2
    /**
     * Channel id shared by both notifications. It is created lazily in
     * updateForegroundNotification.
     */
    private val idForChannel = "sampledevproxywrapper_vpn_channel_v2"

    /**
     * Each message first passes through detectNetworkLoss, whatever the filter. It is then
     * broadcast as UPDATE_LOG only inside this package. At verbosity 5 the child's stdout is
     * dropped and service messages pass. Otherwise the child's stdout always passes, and service
     * messages pass only at verbosity 20 or below. For example, at 30 only the child's output
     * reaches the UI.
     */
    private fun logToUI(msg: String?, isBinaryStdout: Boolean = false) {
        if (msg == null) return

        // Детектор сбоев сети
        detectNetworkLoss(msg)

        if (verbosity == 5) {
            if (isBinaryStdout) return
            Intent("UPDATE_LOG").apply {
                putExtra("log", msg)
                setPackage(packageName)
            }.also { sendBroadcast(it) }
            return
        }

        if (isBinaryStdout || verbosity <= 20) {
            Intent("UPDATE_LOG").apply {
                putExtra("log", msg)
                setPackage(packageName)
            }.also { sendBroadcast(it) }
        }
    }

    /**
     * Forwarded only at verbosity 10 or below. It goes through logToUI as a service message, so it
     * is also scanned for network errors.
     */
    private fun logDebug(msg: String) {
        if (verbosity <= 10) {
            logToUI(msg, isBinaryStdout = false)
        }
    }

    /**
     * Returns START_NOT_STICKY so onStartCommand can return it directly. It runs before the wake
     * lock, the notification and the workers exist, so it only resets state, the running flag and
     * the service.
     */
    private fun failFastAndStop(msg: String): Int {
        logToUI("[CONFIG ERROR] $msg", isBinaryStdout = false)
        updateState("STOPPED")
        setServiceRunning(false)
        stopSelf()
        return START_NOT_STICKY
    }

    /**
     * Counts log lines that contain one of three error phrases, ignoring case. Example: a first
     * match at t=0 sets the count to 1, and nineteen more within 25000 ms bring it to 20. The
     * count then resets, the main looper gets a VpnServiceRunnable with code 0, and the service
     * enters the error state. A match more than 25 s after the first one starts a new window.
     */
    private fun detectNetworkLoss(msg: String) {
        // Ignores errors once a stop is under way, so the noise a shutdown produces cannot trigger
        // a second error.
        if (stopRequested) return

        if (msg.contains("network is unreachable", ignoreCase = true) ||
            msg.contains("502 [Reason: Bad Gateway]", ignoreCase = true) ||
            msg.contains("no route to host", ignoreCase = true)
        ) {

            synchronized(networkErrorLock) {
                val currentTime = System.currentTimeMillis()
                // A new window starts when nothing is counted yet or when the first counted match
                // is older than the window.
                if (networkErrorCount == 0 || (currentTime - firstNetworkErrorTime) > NETWORK_ERROR_TIME_WINDOW_MS) {
                    networkErrorCount = 1
                    firstNetworkErrorTime = currentTime
                } else {
                    networkErrorCount++
                    if (networkErrorCount >= NETWORK_ERROR_THRESHOLD) {
                        // The count is reset before any action, so the lines that keep arriving
                        // during teardown start from zero.
                        networkErrorCount = 0
                        Handler(Looper.getMainLooper()).post(VpnServiceRunnable(this, 0))
                        triggerErrorState("Потеря сети (Отсутствует подключение к интернету)")
                    }
                }
            }
        }
    }

    /**
     * Builds the command line, starts the child with stderr merged into stdout, and, in auth-file
     * mode, starts a thread that reads the credentials the child writes. It then pipes every
     * output line to logToUI until end of stream, waits for the exit code, and reports any exit or
     * exception that happens without a stop request.
     */
    private fun runBinary() {
        try {
            val nativeLibDir = applicationInfo.nativeLibraryDir
            // The executable is shipped in the native library directory. A missing file is only
            // logged here; pb.start then throws, and the catch below reports the error.
            val binaryFile = File(nativeLibDir, "liboperaproxy.so")

            if (!binaryFile.exists()) {
                logToUI("[ERROR] Бинарный файл не найден: ${binaryFile.absolutePath} \n")
            }

            val authFile = File(cacheDir, "proxy_auth.json")

            // A leftover file from an earlier run is removed, so the polling thread only reads
            // credentials written by this child.
            if (authFile.exists()) authFile.delete()

            logDebug("[BIN] Поиск бинарника: ${binaryFile.absolutePath}")

            val cmd = mutableListOf<String>().apply {
                add(binaryFile.absolutePath)
                add("-antihype")

                // In manual mode the custom string is split on whitespace only and appended after
                // -antihype. No quoting is honoured, so a value containing a space becomes two
                // arguments, and none of the settings-built flags are added.
                if (manualCmdMode && customCmdString.isNotBlank()) {
                    // Ручной режим: парсим строку параметров
                    val parts = customCmdString.trim()
                        .split(Regex("\\s+"))
                    addAll(parts)
                } else {
                    // Обычный режим: собираем из настроек
                    add("-bind-address"); add(bindAddress)
                    add("-country"); add(currentCountry)

                    // Verbosity 5 is sent to the child as 50, and logToUI also drops the child's
                    // stdout at that level.
                    val vLevel = if (verbosity == 5) "50" else verbosity.toString()
                    add("-verbosity"); add(vLevel)

                    // Each branch both appends the flag and yields the value to add next: disable
                    // gives only "-disable-auth", static gives "-static-auth" then the trimmed
                    // login:password, and the default gives "-auth-file" then the cache file path.
                    val authArg = when {
                        disableAuth -> "-disable-auth"
                        manualStaticAuth -> {
                            add("-static-auth")
                            staticAuthCredentials.trim()
                        }
                        else -> { add("-auth-file"); authFile.absolutePath }
                    }
                    add(authArg)

                    if (bootstrapDns.isNotEmpty()) { add("-bootstrap-dns"); add(bootstrapDns) }
                    if (fakeSni.isNotEmpty()) { add("-fake-SNI"); add(fakeSni) }
                    if (APIProxy.isNotEmpty()) { add("-api-proxy"); add(APIProxy) }
                    if (upstreamProxy.isNotEmpty()) { add("-proxy"); add(upstreamProxy) }
                    if (socksMode) add("-socks-mode")
                    if (apiAddress.isNotEmpty()) { add("-api-address"); add(apiAddress) }

                    add("-server-selection-test-url")
                    // An empty testUrl is replaced by a fixed default address.
                    add(testUrl.ifEmpty { "https://ajax.googleapis.com/ajax/libs/angularjs/1.8.2/angular.min.js" })
                }
            }

            // Сообщаем юзеру, что программа пытается запуститься
            logToUI("[CMD] Запуск бинарного файла GO... Начинаем ловить сеть, даже на парковке.")

            val pb = ProcessBuilder(cmd)
            // Merging stderr lets one reader drain both streams. A stream left unread could fill
            // its pipe and stall the child.
            pb.redirectErrorStream(true)

            val env = pb.environment()
            // Points the dynamic loader at the native library directory, so the child finds shared
            // libraries placed beside it.
            env["LD_LIBRARY_PATH"] = nativeLibDir

            val proc = pb.start()
            process = proc

            // Credentials come from the file only in auth-file mode. The static mode already set
            // them in onStartCommand, and the other modes need none.
            if (!manualCmdMode && !disableAuth && !manualStaticAuth) {
                // Ждём, пока бинарник создаст файл с логином/паролем, и читаем его
                val authThread = Thread {
                    var attempts = 0
                    try {
                        // Polls every 500 ms, up to 20 times, which gives about 10 s. It ends
                        // early on a stop request.
                        while (!authFile.exists() && attempts < 20 && !stopRequested) {
                            Thread.sleep(500)
                            attempts++
                        }
                        if (authFile.exists()) {
                            val json = JSONObject(authFile.readText())
                            // These top-level values are read by waitForProxyAndEstablishVpn,
                            // which waits until both are non-null, and by startTun2proxyWorker to
                            // build the proxy URL.
                            generatedUser = json.getString("user")
                            generatedPass = json.getString("pass")
                            logToUI("[AUTH] Авторизация: Login: $generatedUser | Password: $generatedPass")
                        } else {
                            logToUI("[WARN] Файл авторизации не был создан бинарником")
                        }
                    } catch (e: Exception) {
                        logToUI("[ERROR] Ошибка обработки JSON: ${e.message}")
                    }
                }
                authThread.start()
            }

            // The loop ends at end of stream, which comes when the child closes its output, for
            // example on exit or after destroy in stopVpn.
            val reader = BufferedReader(InputStreamReader(proc.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                logToUI(line, isBinaryStdout = true)
            }

            proc.waitFor()
            logToUI("[PROCESS] Exit code: ${proc.exitValue()}")

            // An exit that no stop request caused counts as a failure and leads to the error
            // state.
            if (!stopRequested) {
                triggerErrorState("Локальный прокси (GO) завершился с кодом ${proc.exitValue()}")
            }

        } catch (e: Exception) {
            val errMsg = e.message ?: ""

            // After a stop request, reads that fail with these messages come from the closed
            // stream and are logged as information only.
            if (stopRequested && (errMsg.contains("read interrupted") || errMsg.contains("Socket is closed"))) {
                logToUI("[INFO] Запрос остановки и закрытие сокета")
            } else {
                logToUI("[CRITICAL BIN ERROR] $errMsg \n")
                if (!stopRequested) {
                    triggerErrorState("Сбой прокси: $errMsg")
                }
            }
        } finally {
            // On an ending nobody asked for, it sends STOP_VPN to itself and tears down here as
            // well. When a stop was requested, the stopping path owns cleanup.
            if (!stopRequested) {
                stopProxyServiceSelf()
                stopVpn()
                stopSelf()
            }
        }
    }

    private fun buildBaseVpnBuilder(): Builder {
        val builder = Builder().apply {
            setSession("SAMPLE-DEV Opera Proxy")
            setMtu(1500)
            addAddress("10.1.10.1", 24)
            if (enableIpv6) {
                try {
                    addAddress("fd12:3456:789a:1::1", 128)
                    logToUI("[VPN] IPv6 адрес туннеля присвоен")
                } catch (e: Exception) {
                    logToUI("[VPN ERROR] Ошибка назначения IPv6: ${e.message}")
                }
            }
        }

        try {
            builder.addDnsServer(tunDnsServer)
        } catch (e: Exception) {
            val errMsg = "[CRITICAL] Ошибка создания ЛОКАЛЬНОГО VPN через Android builder: ${e.javaClass.simpleName}: ${e.message}\n"
            logToUI(errMsg)
            stopVpn()
            throw e
        }
        return builder
    }

    /**
     * Gathers the LAN blocks, if enabled, and the user blocks. With none, it sends all IPv4
     * traffic, and IPv6 when enabled, into the tunnel. Otherwise it adds the destination/prefix
     * pairs that RouteHelper.buildExclusionRoutes returns, once for IPv4 and once more for IPv6
     * when enabled. Pairs that addRoute rejects are skipped silently, and only accepted ones are
     * counted.
     */
    private fun applyBypassRoutes(builder: Builder) {
        val allBypassCidrs = mutableListOf<String>()

        if (bypassLan) {
            allBypassCidrs += RouteHelper.LAN_CIDRS
        }

        if (customBypassRoutes.isNotBlank()) {
            val userRoutes = RouteHelper.parseUserInput(customBypassRoutes)
            allBypassCidrs.addAll(userRoutes)
            logDebug("[ROUTE] Bypass CIDRs (пользовательские): $userRoutes")
        }

        if (allBypassCidrs.isEmpty()) {
            builder.addRoute("0.0.0.0", 0)
            if (enableIpv6) builder.addRoute("::", 0)
            logToUI(if (enableIpv6) "[ROUTE] IPv4 и IPv6 трафик направлен в VPN-туннель" else "[ROUTE] IPv4 трафик направлен в VPN-туннель")
            return
        }

        logToUI("[ROUTE] Режим: Bypass — исключаем ${allBypassCidrs.size} CIDR-блок(ов)")

        val v4Routes = RouteHelper.buildExclusionRoutes(allBypassCidrs, false)
        var v4Added = 0
        for ((dest, prefix) in v4Routes) {
            try {
                builder.addRoute(dest, prefix)
                v4Added++
            } catch (_: Exception) {}
        }

        var v6Added = 0
        if (enableIpv6) {
            val v6Routes = RouteHelper.buildExclusionRoutes(allBypassCidrs, true)
            for ((dest, prefix) in v6Routes) {
                try {
                    builder.addRoute(dest, prefix)
                    v6Added++
                } catch (_: Exception) {}
            }
        }

        logToUI("[ROUTE] Добавлено маршрутов (минус исключения): IPv4=$v4Added, IPv6=$v6Added")
    }

    /**
     * Sends only the listed blocks through the tunnel, and bypassLan plays no part here. Entries
     * that RouteHelper.parseCidr cannot read are skipped, as are IPv6 entries when IPv6 is off. A
     * rejected route is logged at debug level. An empty list falls back to full default routes.
     */
    private fun applyIncludeOnlyRoutes(builder: Builder) {
        val includeCidrs = RouteHelper.parseUserInput(customBypassRoutes)
        if (includeCidrs.isEmpty()) {
            logToUI("[ROUTE] Include-only: список пуст, используется 0.0.0.0/0")
            builder.addRoute("0.0.0.0", 0)
            if (enableIpv6) builder.addRoute("::", 0)
            return
        }

        logToUI("[ROUTE] Режим Include-only — через VPN только: $includeCidrs")

        var v4Count = 0
        var v6Count = 0
        for (cidr in includeCidrs) {
            val parsed = RouteHelper.parseCidr(cidr) ?: continue
            try {
                if (parsed.isIpv6 && !enableIpv6) continue

                builder.addRoute(parsed.toAddressString(), parsed.prefix)

                if (parsed.isIpv6) v6Count++ else v4Count++
            } catch (e: Exception) {
                logDebug("[ROUTE] Ошибка addRoute ${parsed.toAddressString()}/${parsed.prefix}: ${e.message}")
            }
        }
        logToUI("[ROUTE] Добавлено маршрутов (Include-only): IPv4=$v4Count, IPv6=$v6Count")
    }

    /**
     * Runs after app routing, on the builder that app routing returns, so its routes land on any
     * replacement builder created by a fallback.
     */
    private fun applyRoutingTable(builder: Builder) {
        when (routeMode) {
            1    -> applyIncludeOnlyRoutes(builder)
            else -> applyBypassRoutes(builder)
        }
    }

    /**
     * Filters the app list into a deduplicated set without blanks or this package, then applies
     * proxyAppMode. Modes 1 and 2 disallow this package first. The child process started by this
     * app runs under the same UID, so this keeps the proxy's own upstream traffic out of the
     * tunnel. Whitelist mode may switch to mode 1 or 2 and call itself again with a fresh builder.
     * Those two branches never call back, so the calls end there. The return value may differ from
     * the builder passed in.
     */
    private fun applyAppRoutingWithFallback(initialBuilder: Builder): Builder {
        var currentBuilder = initialBuilder
        val packagesToUse = (allowedApps ?: arrayListOf())
            .toSet()
            .filter { it.isNotBlank() && it != packageName }
            .toSet()

        if (packagesToUse.isEmpty() && proxyAppMode != 2) {
            logToUI("[WARNING] Список приложений пуст! Трафик пойдет мимо прокси (или весь в прокси, зависит от прошивки).")
        }

        when (proxyAppMode) {
            2 -> {
                logToUI("[ROUTING] Mode: BLACKLIST (Проксировать все, кроме выбранных)")

                try {
                    currentBuilder.addDisallowedApplication(packageName)
                } catch (e: Exception) {}

                if (packagesToUse.isEmpty()) {
                    logToUI("[ROUTING] Список пуст. Проксируется вся система.")
                } else {
                    for (pkg in packagesToUse) {
                        try {
                            currentBuilder.addDisallowedApplication(pkg)
                        } catch (e: Exception) {
                            if (verbosity <= 10) logToUI("[ROUTING] Ошибка исключения $pkg: ${e.message}")
                        }
                    }
                }
            }
            1 -> {
                logToUI("[ROUTING] Mode: WHITELIST VIA DISALLOWED")
                try {
                    currentBuilder.addDisallowedApplication(packageName)
                } catch (e: Exception) {}

                if (packagesToUse.isEmpty()) {
                    logToUI("[ROUTING] Список пуст. Проксируется вся система.")
                } else {
                    // Inverted whitelist: every app with a launcher activity that is not selected
                    // gets disallowed. Example: 1200 launchable apps minus 5 selected leaves 1195,
                    // which is more than the 900 cap, so no filtering happens. Apps without a
                    // launcher activity stay in the tunnel.
                    val launchablePkgs = getLaunchablePackagesMinus(packagesToUse)
                    if (launchablePkgs.size <= 900) {
                        for (pkg in launchablePkgs) {
                            try {
                                currentBuilder.addDisallowedApplication(pkg)
                            } catch (e: Exception) {
                                if (verbosity <= 10) logToUI("[ROUTING] Ошибка работы метода исключений в ПРОШИВКЕ телефона Disallow $pkg: ${e.message}")
                            }
                        }
                    } else {
                        logToUI("[ROUTING] Слишком много приложений для исключения (${launchablePkgs.size}). Фильтрация отключена, проксируется всё.")
                    }
                }
            }
            else -> {
                logToUI("[ROUTING] Mode: WHITELIST. Белый список выбранных Вами ${allowedApps?.size ?: 0} приложений: " +
                        "\n ${allowedApps}")
                if (packagesToUse.isEmpty()) {
                    logToUI("[ROUTING] Список пуст. Проксируется вся система (кроме com.sampledev.proxywrapper враппера).")
                    try {
                        currentBuilder.addDisallowedApplication(packageName)
                    } catch (e: Exception) {}
                } else {
                    // Unknown packages throw IllegalArgumentException and are skipped one by one.
                    // The builder-level exceptions caught below end the whole whitelist attempt.
                    try {
                        var addedCount = 0
                        for (pkg in packagesToUse) {
                            try {
                                currentBuilder.addAllowedApplication(pkg)
                                addedCount++
                            } catch (e: IllegalArgumentException) {
                                logToUI("[ROUTING] Пропуск IllegalArgumentException в режиме выбора приложений в builder (IAE): $pkg")
                            }
                        }
                        // If no package was accepted, a fresh builder with only this app
                        // disallowed takes its place, so the whole system goes through the tunnel.
                        if (addedCount == 0) {
                            currentBuilder = buildBaseVpnBuilder()
                            try {
                                currentBuilder.addDisallowedApplication(packageName)
                            } catch (e: Exception) {}
                        }
                    } catch (e: UnsupportedOperationException) {
                        logToUI("[ROUTING] addAllowedApplication не поддерживается (UOE) в прошивке. Переключение на реализацию ИНВЕРСИРОВАННОГО белого списка (WHITELIST INVERTED).")
                        // Switches to the inverted whitelist for the rest of this start.
                        proxyAppMode = 1
                        return applyAppRoutingWithFallback(buildBaseVpnBuilder())
                    } catch (e: IllegalStateException) {
                        logToUI("[ROUTING] Невозможно добавть одновременно запрещенные и разрешенные приложения. Откат на режим ЧЕРНОГО СПИСКА (BLACKLIST)")
                        Handler(Looper.getMainLooper()).post(VpnServiceRunnable(this, 1))
                        // Switches to blacklist mode after posting a VpnServiceRunnable with code
                        // 1 to the main looper.
                        proxyAppMode = 2
                        return applyAppRoutingWithFallback(buildBaseVpnBuilder())
                    }
                }
            }
        }
        return currentBuilder
    }

    /**
     * Order matters: base builder, then app routing, which may replace the builder, then routes on
     * the returned builder, then establish. establish returns null when the app holds no VPN
     * permission. The descriptor is then detached into tunFd, and tun2proxy is started before the
     * state becomes CONNECTED.
     */
    private fun establishVpn() {
        if (proxyOnlyMode || stopRequested) return
        try {
            val initialBuilder = buildBaseVpnBuilder()
            val builder = applyAppRoutingWithFallback(initialBuilder)
            applyRoutingTable(builder)

            vpnInterface = builder.establish()

            if (vpnInterface == null) {
                logToUI("[CRITICAL] Не удалось создать ЛОКАЛЬНЫЙ VPN-интерфейс. " +
                        "Нужно заново выдать разрешение.\n")
                triggerErrorState("Не удалось создать VPN интерфейс (отсутствует разрешение?)")
                stopVpn()
                return
            }

            // detachFd hands ownership of the descriptor to this code and the native side. Closing
            // vpnInterface later no longer closes it.
            tunFd = vpnInterface!!.detachFd()
            logDebug("[VPN] TUN detachFd = $tunFd")

            startTun2proxyWorker()
            logDebug("[tun2proxy] Запущен обработчик TUN - proxy")

            updateState("CONNECTED")

        } catch (e: Exception) {
            val errMsg = "[CRITICAL] Ошибка Локального VPN: ${e.javaClass.simpleName}: ${e.message}\n"
            logToUI(errMsg)
            triggerErrorState("Ошибка Локального VPN: ${e.message}")
            stopVpn()
        }
    }

    /**
     * Refuses a descriptor that is not positive and refuses a second worker while one is alive. It
     * builds the proxy URL, with credentials when both are known, and maps verbosity to a native
     * level: 5 gives 3, 10 or below gives 4, 20 or below gives 3, 30 or below gives 2, 40 or below
     * gives 1, and anything else gives 0. For example, 25 gives 2. The value 5 is tested first;
     * otherwise it would fall into the ≤10 case and give 4.
     */
    private fun startTun2proxyWorker() {
        if (tunFd <= 0) {
            logToUI("[tun2proxy] Некорректный tunFd: $tunFd \n")
            return
        }
        val existing = tun2proxyThread
        if (existing != null && existing.isAlive) {
            logDebug("[tun2proxy] Повторный запуск заблокирован: поток уже работает \n")
            if (verbosity <= 10) {
                Handler(Looper.getMainLooper()).post(VpnServiceRunnable(this, 4))
            }
            return
        }

        val (addr, port) = parseBindAddress(bindAddress)
        val scheme = if (socksMode) "socks5" else "http"

        val proxyUrl = if (generatedUser != null && generatedPass != null) {
            "$scheme://$generatedUser:$generatedPass@$addr:$port"
        } else {
            "$scheme://$addr:$port"
        }

        // Logs mask the credentials; only the scheme, host and port appear.
        logDebug("[tun2proxy] Используется URL: $scheme://****:****@$addr:$port")

        val dnsStrategy = tunDnsStrategy

        val verbosityLevel = when {
            verbosity == 5 -> 3
            verbosity <= 10 -> 4
            verbosity <= 20 -> 3
            verbosity <= 30 -> 2
            verbosity <= 40 -> 1
            else -> 0
        }

        // startTun2proxy blocks until native code stops. A return or throw without a stop request
        // is reported as a failure.
        val thread = Thread {
            try {
                logDebug("[tun2proxy] startTun2proxy($scheme://****:****@$addr:$port, fd=$tunFd, dns=$dnsStrategy)")
                // 1500 is the MTU of the TUN interface.
                val rc = startTun2proxy(this, proxyUrl, tunFd, true, 1500.toChar(), dnsStrategy, verbosityLevel)
                logDebug("[tun2proxy] Завершён с кодом $rc")
                if (!stopRequested) {
                    triggerErrorState("Модуль tun2proxy неожиданно завершил работу")
                }
            } catch (e: Throwable) {
                if (!stopRequested) {
                    triggerErrorState("Критическая ошибка tun2proxy: ${e.message}")
                }
                logToUI("[tun2proxy ERROR] ${e.message} \n")
            } finally {
                // Clears the field only if it still refers to this thread, so a newer worker's
                // reference is not wiped.
                if (Thread.currentThread() == tun2proxyThread) {
                    tun2proxyThread = null
                }
            }
        }
        thread.start()
        tun2proxyThread = thread
    }

    /**
     * Example: 3072 bytes per second gives "3.0 KB/s". Locale.ROOT keeps the decimal point
     * whatever the device locale.
     */
    private fun formatToKB(bytesPerSecond: Long): String {
        val kb = bytesPerSecond / 1024.0
        return String.format(Locale.ROOT, "%.1f KB/s", kb)
    }

    /**
     * Saves the state first, because notifyStatusChange listeners and updateForegroundNotification
     * read it back through ServiceState.
     */
    private fun updateState(tState: String) {
        ServiceState.setState(this, tState)
        notifyStatusChange()
        updateForegroundNotification()
    }

    /**
     * The synchronized check-and-set lets only the first caller tear down. It then sets
     * stopRequested, asks native code to stop, and joins the worker for up to 3000 ms in 200 ms
     * steps, interrupting it if it is still alive. After that it closes the interface, destroys
     * the child, and, unless suppressed, leaves the foreground and sets STOPPED. It clears the
     * running flag and broadcasts. The wake lock is released in finally even if a step above
     * throws.
     */
    private fun stopVpn(suppressStateUpdate: Boolean = false) {
        synchronized(this) {
            if (cleanedUp) return
            cleanedUp = true
        }

        // Set before anything is stopped, so threads that end because of this teardown see it and
        // do not report errors.
        stopRequested = true
        try {
            try {
                stopTun2proxy()
            } catch (e: Exception) {
                logToUI("[STOP] Ошибка tun2proxy: ${e.message} \n")
            }

            try {
                tun2proxyThread?.let { t ->
                    val deadline = System.currentTimeMillis() + 3000

                    while (t.isAlive && System.currentTimeMillis() < deadline) {
                        try {
                            t.join(200)
                        } catch (_: Exception) { }
                    }

                    if (t.isAlive) {
                        logToUI("[STOP] Поток данных все еще направляется в tun2proxy после таймаута")
                        t.interrupt()
                    } else {
                        tun2proxyThread = null
                    }
                }
            } catch (e: Exception) {
                logToUI("[STOP] Ошибка ожидания отправки данных в tun2proxy: ${e.message} \n")
            }

            try {
                vpnInterface?.close()
            } catch (_: Exception) { }
            vpnInterface = null
            tunFd = -1

            // Destroying the child ends its output stream, so the read loop in runBinary finishes
            // and finds stopRequested set.
            process?.destroy()
            process = null

            // triggerErrorState suppresses this part, so the ERROR state it set is not overwritten
            // by STOPPED.
            if (!suppressStateUpdate) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                    } else {
                        @Suppress("DEPRECATION")
                        stopForeground(true)
                    }
                } catch (_: Exception) { }
                updateState("STOPPED")
            }

            setServiceRunning(false)
            notifyStatusChange()
            logToUI("[STOP] Работа остановлена.")
        } catch (e: Exception) {
            logToUI("[STOP ERROR] ${e.message}")
        } finally {
            // Освобождаем WakeLock
            try {
                wakeLock?.release()
                wakeLock = null
            } catch (_: Exception) { }
        }
    }

    /**
     * Order: log, post the error notification, set ERROR while stopRequested may still be false so
     * the notification refreshes, then tear down without overwriting that state, then stop the
     * service.
     */
    private fun triggerErrorState(errorInfo: String) {
        logToUI("[ERROR] $errorInfo")
        showErrorNotification(errorInfo)
        updateState("ERROR")
        stopVpn(suppressStateUpdate = true)
        stopSelf()
    }

    /**
     * Posted under its own id with auto-cancel. Tapping it opens MainActivity. The next successful
     * start cancels it.
     */
    private fun showErrorNotification(reason: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val openPI = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), piFlags())

        val title = "Ошибка туннеля/прокси"
        val body = "Соединение потеряно или не удалось установить.\nПричина: $reason"

        val builder = NotificationCompat.Builder(this, idForChannel)
            .setContentTitle(title)
            .setContentText(reason)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openPI)
            .setAutoCancel(true)

        val notif = builder.build()
        nm.notify(idForErrorNotification, notif)
    }

    /**
     * Returns early once a stop is requested, so a stopping service never posts its notification
     * again. It creates the channel lazily on O and later. The Stop action sends STOP_VPN with
     * KILL_APP to this service. In CONNECTING or CONNECTED it attaches the notification through
     * startForeground; in any other state it only posts it. onTrafficUpdate calls this roughly
     * every 2 s.
     */
    private fun updateForegroundNotification() {
        if (stopRequested) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val currentAndroidVersion = Build.VERSION.SDK_INT

        if (currentAndroidVersion >= Build.VERSION_CODES.O) {
            val existingChannel = nm.getNotificationChannel(idForChannel)
            if (existingChannel == null) {
                val channel = NotificationChannel(
                    idForChannel,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                nm.createNotificationChannel(channel)
            }
        }
        val stopIntent = Intent(this, ProxyVpnService::class.java).apply {
            action = "STOP_VPN"
            putExtra("KILL_APP", true)
        }
        val stopPI = PendingIntent.getService(this, 0, stopIntent, piFlags())

        val openIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val openPI = PendingIntent.getActivity(this, 0, openIntent, piFlags())

        // Picks one of four labels from the pairing of proxy-only and SOCKS modes. " (v4/v6)" is
        // appended when IPv6 is on.
        val modeStringRes = when {
            proxyOnlyMode && socksMode -> R.string.mode_proxy_only_socks
            proxyOnlyMode && !socksMode -> R.string.mode_proxy_only_http
            !proxyOnlyMode && socksMode -> R.string.mode_vpn_socks
            else -> R.string.mode_vpn_http
        }

        val ipvSuffix = if (enableIpv6) " (v4/v6)" else ""
        val modeDesc = getString(modeStringRes) + ipvSuffix

        val state = ServiceState.getState(this)
        val stateLabel = when (state) {
            "CONNECTED" -> "Подключено"
            "CONNECTING" -> "Соединение"
            "ERROR" -> "Ошибка туннеля"
            else -> "Остановлено"
        }

        val speedStr = "▼ $rxSpeed | ▲ $txSpeed"
        val details = "$speedStr\n$modeDesc\n$bindAddress | $tunDnsServer"

        val builder = NotificationCompat.Builder(this, idForChannel)
            .setContentTitle(getString(R.string.notification_title) + " " + stateLabel + " ($currentCountry)")
            .setContentText("$speedStr | $modeDesc")
            .setStyle(NotificationCompat.BigTextStyle().bigText(details))
            .setSubText(speedStr)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(openPI)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, getString(R.string.stop), stopPI)

        val notif = builder.build()

        // Обновляем через startForeground если сервис должен быть в foreground
        try {
            if (state == "CONNECTING" || state == "CONNECTED") {
                // On Q and later the three-argument form claims the foreground types declared in
                // the manifest.
                if (currentAndroidVersion >= Build.VERSION_CODES.Q) {
                    startForeground(
                        idForNotificationService,
                        notif,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                    )
                } else {
                    startForeground(idForNotificationService, notif)
                }
            } else {
                nm.notify(idForNotificationService, notif)
            }
        } catch (e: Exception) {
            logToUI("[WARN] Ошибка обновления уведомления: ${e.message}")
        }
    }

    /**
     * SERVICE_RUNNING is written with apply, so it is saved in the background.
     */
    private fun setServiceRunning(running: Boolean) {
        prefs().edit().putBoolean("SERVICE_RUNNING", running).apply()
    }

    /**
     * On N and later the preferences live in device-protected storage, which stays readable before
     * the user unlocks the device.
     */
    private fun prefs() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        createDeviceProtectedStorageContext().getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)
    else
        getSharedPreferences("sampledevproxywrapperPrefs", Context.MODE_PRIVATE)

    /**
     * The broadcast is limited to this package. On N and later the quick-settings tile is asked to
     * refresh as well.
     */
    private fun notifyStatusChange() {
        val intent = Intent("STATUS_UPDATE").apply {
            setPackage(packageName)
        }
        sendBroadcast(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ProxyTileService.requestUpdate(this)
        }
    }

    /**
     * Polls the bind port with a 300 ms connect timeout and a 590 ms sleep, for up to 150 rounds,
     * which is about 89 s of sleep plus connect time. Once the port answers it stays marked
     * reachable. The loop also waits for credentials unless manual or disabled auth needs none.
     * Example: the port opens at round 10 and credentials appear at round 14, so the loop breaks
     * at round 14. On success it establishes the VPN. On timeout while still running it enters the
     * error state.
     */
    private fun waitForProxyAndEstablishVpn() {
        val (proxyHost, proxyPort) = parseBindAddress(bindAddress)

        logToUI("[INIT] Ожидание запуска прокси на $proxyHost:$proxyPort...")

        var portReachable = false
        var tries = 0

        while (tries < 150 && isServiceRunning() && !stopRequested) {
            val authPresent = manualCmdMode || disableAuth || (generatedUser != null && generatedPass != null)
            if (!portReachable) {
                try {
                    Socket().use { socket ->
                        try { protect(socket) } catch (_: Exception) { }
                        socket.connect(InetSocketAddress(proxyHost, proxyPort), 300)
                    }
                    portReachable = true
                } catch (_: Exception) {
                }
            }

            if (portReachable && authPresent) break

            try {
                Thread.sleep(590)
            } catch (_: InterruptedException) {
                break
            }
            tries++
        }

        if (portReachable && isServiceRunning() && !stopRequested) {
            logToUI("[INIT] Порт $proxyPort открыт. Поднимаем ЛОКАЛЬНЫЙ VPN интерфейс...")

            val vpnModeStr = if (socksMode)
                "TUN в неполноценный SOCKS5(tun2proxy)"
            else
                "TUN в HTTP(tun2proxy)"

            logToUI("[VPN] Режим: $vpnModeStr")
            establishVpn()
        } else if (isServiceRunning() && !stopRequested) {
            logToUI("[ERROR] Не удалось дождаться запуска прокси из Go бинарника. Локальный VPN для фильтрации приложений не создан.\n")
            triggerErrorState("Превышено время ожидания локального прокси")
            Handler(Looper.getMainLooper()).post(VpnServiceRunnable(this, 5))
            stopProxyServiceSelf()
            stopVpn()
        }
    }

    private fun parseBindAddress(bindAddressStr: String): Pair<String, Int> {
        return try {
            if (bindAddressStr.contains(":")) {
                val parts = bindAddressStr.split(":")
                Pair(parts[0], parts[1].toInt())
            } else {
                Pair("127.0.0.1", 9043)
            }
        } catch (e: Exception) {
            Pair("0.0.0.0", 19443)
        }
    }

    private fun parseHostPortLoose(addr: String): HostPort? {
        val s = addr.trim()
        if (s.isEmpty()) return null

        // Try uri parse first
        try {
            val uri = Uri.parse(s)
            val h = uri.host
            val p = uri.port
            if (!h.isNullOrBlank() && p > 0) return HostPort(h.lowercase(Locale.ROOT), p)
        } catch (_: Throwable) { }
        val m = Regex("""^([^:]+):(\d{1,5})$""").matchEntire(s) ?: return null
        val host = m.groupValues[1].lowercase(Locale.ROOT)
        val port = m.groupValues[2].toIntOrNull() ?: return null

        return if (port in 1..65535) HostPort(host, port) else null
    }

    data class HostPort(val host: String, val port: Int)

    private fun isSelfUpstreamLoop(bindAddr: String, upstream: String): Boolean {
        val b = parseHostPortLoose(bindAddr) ?: return false
        val u = parseHostPortLoose(upstream) ?: return false

        val bh = if (b.host == "localhost") "127.0.0.1" else b.host
        val uh = if (u.host == "localhost") "127.0.0.1" else u.host

        return bh == uh && b.port == u.port
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent. FLAG_IMMUTABLE is
     * added on M and later.
     */
    private fun piFlags(): Int {
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.FLAG_UPDATE_CURRENT or mutable
    }

    private fun isServiceRunning(): Boolean = ServiceState.isRunning(this)

    /**
     * Goes through the STOP_VPN branch of onStartCommand without KILL_APP. That branch still ends
     * the process after 500 ms.
     */
    private fun stopProxyServiceSelf() {
        val intent = Intent(this, ProxyVpnService::class.java).apply { action = "STOP_VPN" }
        startService(intent)
    }

    /**
     * Called when the VPN permission is withdrawn or another VPN takes over. Because teardown runs
     * once, a later onDestroy does nothing more.
     */
    override fun onRevoke() {
        stopVpn()
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    @Keep
    fun onTun2ProxyLog(message: String) {
        if (verbosity == 5 || verbosity <= 10) logToUI(message, isBinaryStdout = false)
    }

    /**
     * Native code reports cumulative byte counters. A delta counts only when a previous value
     * exists and the counter did not go down, so a reset adds 0. Once at least 2000 ms have
     * passed, bytes per second come from sum × 1000 / elapsed. Example: 409600 bytes over 2000 ms
     * gives 204800 B/s, shown as "200.0 KB/s".
     */
    @Keep
    fun onTrafficUpdate(rx: Long, tx: Long) {
        val rxDelta = if (lastRx > 0 && rx >= lastRx) rx - lastRx else 0
        val txDelta = if (lastTx > 0 && tx >= lastTx) tx - lastTx else 0

        lastRx = rx
        lastTx = tx

        accumulatedRxDelta += rxDelta
        accumulatedTxDelta += txDelta

        val now = System.currentTimeMillis()
        val diffMs = now - lastTrafficUpdateTime
        if (diffMs >= 2000) {
            val rxSpeedBytesSec = (accumulatedRxDelta * 1000) / diffMs
            val txSpeedBytesSec = (accumulatedTxDelta * 1000) / diffMs

            rxSpeed = formatToKB(rxSpeedBytesSec)
            txSpeed = formatToKB(txSpeedBytesSec)

            accumulatedRxDelta = 0
            accumulatedTxDelta = 0
            lastTrafficUpdateTime = now

            updateForegroundNotification()
        }
    }

    /**
     * A STOP_VPN intent tears down on a background thread and ends the process. A repeat start
     * while the child is alive only refreshes. Otherwise it loads settings, checks auth and loop
     * rules, and arms flags, wake lock and notification, then starts the workers.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action == "STOP_VPN") {
            val killApp = intent.getBooleanExtra("KILL_APP", false)
            // Set before updateState, so the notification refresh inside it returns early and
            // threads that end during teardown do not report errors.
            stopRequested = true
            updateState("STOPPED")
            Thread {
                stopVpn()
                stopSelf()
                if (killApp) {
                    sendBroadcast(Intent("ACTION_KILL_APP").setPackage(packageName))
                }
                // Leaves 500 ms for the queued stop and broadcast before the process is killed.
                Thread.sleep(500)
                android.os.Process.killProcess(android.os.Process.myPid())
            }.start()
            return START_NOT_STICKY
        }

        // A second start while the binary is alive only refreshes the notification and status. It
        // does not spawn another process or VPN, and it leaves the running settings and login as
        // they are.
        if (isServiceRunning() && process != null) {
            startForegroundNotification()
            logToUI("[WARNING] Сервис уже запущен.")
            notifyStatusChange()
            return START_STICKY
        }

        // A null intent means the system restarted the service after START_STICKY, so every
        // setting comes from the saved preferences.
        if (intent == null) {
            val prefs = prefs()
            currentCountry = prefs.getString("COUNTRY", "EU") ?: "EU"
            tunDnsServer = prefs.getString("DNS", "9.9.9.9") ?: "1.1.1.1"
            bindAddress = prefs.getString("BIND_ADDRESS", "127.255.255.50:64518") ?: "0.0.0.0:57894"
            bootstrapDns = prefs.getString("BOOTSTRAP_DNS", "") ?: "tls://dns.geohide.ru,tls://9.9.9.9:853,https://ru-mow.doh.sb/dns-query,https://xbox-dns.ru/dns-query,https://1.1.1.3/dns-query,https://security.cloudflare-dns.com/dns-query,https://wikimedia-dns.org/dns-query,https://dns.adguard-dns.com/dns-query,https://dns.quad9.net/dns-query,https://dns.comss.one/dns-query,https://router.comss.one/dns-query"
            fakeSni = prefs.getString("FAKE_SNI", "") ?: ""
            APIProxy = prefs.getString("API_PROXY", "") ?: ""
            upstreamProxy = prefs.getString("UPSTREAM_PROXY", "") ?: ""
            socksMode = prefs.getBoolean("SOCKS_MODE", false)
            proxyOnlyMode = prefs.getBoolean("PROXY_ONLY", false)
            bypassLan = prefs.getBoolean("BYPASS_LAN", true)
            enableIpv6 = prefs.getBoolean("ENABLE_IPV6", false)
            apiAddress = prefs.getString("API_ADDRESS", "") ?: ""
            testUrl = prefs.getString("TEST_URL", "") ?: "https://ajax.googleapis.com/ajax/libs/angularjs/1.8.2/angular.min.js"
            verbosity = prefs.getInt("VERBOSITY", 20)
            tunDnsStrategy = prefs.getInt("TUN2PROXY_DNS_STRATEGY", 1)
            proxyAppMode = prefs.getInt("PROXY_APP_MODE", 0)
            customBypassRoutes = prefs.getString("CUSTOM_BYPASS_ROUTES", "") ?: ""
            routeMode = prefs.getInt("ROUTE_MODE", 0)
            manualCmdMode = prefs.getBoolean("MANUAL_CMD_MODE", false)
            customCmdString = prefs.getString("CUSTOM_CMD_STRING", "") ?: ""
            disableAuth = prefs.getBoolean("DISABLE_AUTH", false)
            manualStaticAuth = prefs.getBoolean("MANUAL_STATIC_AUTH", false)
            staticAuthCredentials = prefs.getString("STATIC_AUTH_CREDENTIALS", "") ?: ""
            val savedApps = prefs.getStringSet("APPS", null)
            allowedApps = if (savedApps != null) ArrayList(savedApps) else arrayListOf()
        } else {
            verbosity = intent.getIntExtra("VERBOSITY", 20)
            bypassLan = intent.getBooleanExtra("BYPASS_LAN", true)
            enableIpv6 = intent.getBooleanExtra("ENABLE_IPV6", false)
            disableAuth = intent.getBooleanExtra("DISABLE_AUTH", false)
            manualStaticAuth = intent.getBooleanExtra("MANUAL_STATIC_AUTH", false)
            staticAuthCredentials = intent.getStringExtra("STATIC_AUTH_CREDENTIALS") ?: ""

            // An ALLOWED_APPS extra replaces the saved set, and an empty list removes the key.
            // Without the extra, the saved set is reused.
            if (intent.hasExtra("ALLOWED_APPS")) {
                allowedApps = intent.getStringArrayListExtra("ALLOWED_APPS") ?: arrayListOf()
                val edit = prefs().edit()
                if (allowedApps!!.isEmpty()) edit.remove("APPS")
                else edit.putStringSet("APPS", allowedApps!!.toSet())
                edit.commit()
            } else {
                val saved = prefs().getStringSet("APPS", null)
                if (!saved.isNullOrEmpty()) {
                    allowedApps = ArrayList(saved)
                    logToUI("[INFO] Передаём список (${allowedApps!!.size}) сохраненных приложений в MAX")
                } else {
                    allowedApps = arrayListOf()
                }
            }

            currentCountry = intent.getStringExtra("COUNTRY") ?: "EU"
            prefs().edit().putString("COUNTRY", currentCountry).commit()
            tunDnsServer = intent.getStringExtra("DNS") ?: "9.9.9.9"
            bindAddress = intent.getStringExtra("BIND_ADDRESS") ?: "127.255.255.50:64518"
            bootstrapDns = intent.getStringExtra("BOOTSTRAP_DNS") ?: "tls://dns.geohide.ru,tls://9.9.9.9:853,https://ru-mow.doh.sb/dns-query,https://xbox-dns.ru/dns-query,https://1.1.1.3/dns-query,https://security.cloudflare-dns.com/dns-query,https://wikimedia-dns.org/dns-query,https://dns.adguard-dns.com/dns-query,https://dns.quad9.net/dns-query,https://dns.comss.one/dns-query,https://router.comss.one/dns-query"
            fakeSni = intent.getStringExtra("FAKE_SNI") ?: "api2.sec-tunnel.com"
            APIProxy = intent.getStringExtra("API_PROXY") ?: ""
            upstreamProxy = intent.getStringExtra("UPSTREAM_PROXY") ?: ""
            socksMode = intent.getBooleanExtra("SOCKS_MODE", false)
            proxyOnlyMode = intent.getBooleanExtra("PROXY_ONLY", false)
            apiAddress = intent.getStringExtra("API_ADDRESS") ?: ""
            testUrl = intent.getStringExtra("TEST_URL") ?: "https://ajax.googleapis.com/ajax/libs/angularjs/1.8.2/angular.min.js"
            manualCmdMode = intent.getBooleanExtra("MANUAL_CMD_MODE", false)
            customCmdString = intent.getStringExtra("CUSTOM_CMD_STRING") ?: ""
            tunDnsStrategy = intent.getIntExtra("TUN2PROXY_DNS_STRATEGY", 1)
            proxyAppMode = intent.getIntExtra("PROXY_APP_MODE", 0)
            customBypassRoutes = intent.getStringExtra("CUSTOM_BYPASS_ROUTES") ?: ""
            routeMode = intent.getIntExtra("ROUTE_MODE", 0)
        }

        // Both flags would put two conflicting auth arguments on the command line, so the start
        // stops here.
        if (disableAuth && manualStaticAuth) {
            return failFastAndStop("Нельзя одновременно использовать -disable-auth и -static-auth.\n")
        }

        // Cleared on every start, so credentials from an earlier run cannot satisfy the readiness
        // check in waitForProxyAndEstablishVpn.
        generatedUser = null
        generatedPass = null

        if (manualStaticAuth) {
            // Splits at the first colon only. "user:pa:ss" gives the password "pa:ss" and passes.
            // "user:" or any whitespace in either part fails.
            val parts = staticAuthCredentials.trim().split(":", limit = 2)
            val login = parts.getOrNull(0).orEmpty()
            val pass = parts.getOrNull(1).orEmpty()
            val valid = parts.size == 2 && login.isNotBlank() && pass.isNotBlank() &&
                    login.none { it.isWhitespace() } && pass.none { it.isWhitespace() }
            if (!valid) {
                return failFastAndStop("STATIC_AUTH_CREDENTIALS должен быть в формате login:password.\n")
            }
            generatedUser = login
            generatedPass = pass
        }

        if (manualCmdMode) {
            logDebug("[CONFIG] ВКЛЮЧЕН РУЧНОЙ РЕЖИМ КОМАНДЫ")
            logDebug("[CONFIG] CUSTOM CMD: $customCmdString\n")
        }

        logToUI("[CONFIG] Страна: $currentCountry")
        logToUI("[CONFIG] VPN DNS: $tunDnsServer")
        logToUI("[CONFIG] Apps count: ${allowedApps?.size ?: 0}")
        val modeText = when (proxyAppMode) {
            0 -> "Whitelist (Standard)"
            1 -> "Whitelist via Disallowed (Inverted)"
            2 -> "Blacklist (Block Selected)"
            else -> "Whitelist (Standard)"
        }
        logToUI("[CONFIG] APPS list Mode: $modeText\n")
        val authMode = when {
            disableAuth -> "DISABLE_AUTH"
            manualStaticAuth -> "STATIC_AUTH"
            else -> "AUTH_FILE"
        }
        logToUI("[AUTH] MODE: $authMode")

        if (verbosity <= 10) {
            logToUI("=== РАСШИРЕННЫЕ НАСТРОЙКИ ===")
            logToUI("[ADV] BIND: $bindAddress")
            logToUI("[ADV] BOOTSTRAP DNS: $bootstrapDns")
            logToUI("[ADV] FAKE SNI: $fakeSni")
            logToUI("[ADV] API PROXY: $APIProxy")
            logToUI("[ADV] UPSTREAM PROXY: $upstreamProxy")
            logToUI("[ADV] MODE: ${if (socksMode) "SOCKS" else "HTTP"}")
            logToUI("[ADV] IPv6 SUPPORT: $enableIpv6")
            logToUI("[ADV] API ADDRESS: $apiAddress")
            logToUI("[ADV] TEST URL: $testUrl")
            logToUI("[ADV] TUN DNS STRATEGY: $tunDnsStrategy (0=Virt, 1=TCP)")
            logToUI("[ADV] APP MODE INT: $proxyAppMode")
            logToUI("[ROUTE] customBypassRoutes: $customBypassRoutes")
            logToUI("[ROUTE] routeMode: $routeMode")
            logToUI("[ADV] VERBOSITY: $verbosity")
        }

        // Stops before anything starts when the upstream proxy would point back at the child's own
        // listening address.
        if (upstreamProxy.isNotBlank() && isSelfUpstreamLoop(bindAddress, upstreamProxy)) {
            return failFastAndStop("Upstream Proxy указывает на тот же адрес/порт что и Bind Address ($bindAddress). Это создаёт петлю.\n")
        }

        if (manualCmdMode && customCmdString.isNotBlank()) {
            val parts = customCmdString.trim()
                .split(Regex("\\s+"))
            fun argVal(flag: String) = parts.indexOf(flag).takeIf { it >= 0 && it + 1 < parts.size }?.let { parts[it + 1] }
            val bindFromCmd = argVal("-bind-address") ?: bindAddress
            val proxyFromCmd = argVal("-proxy")
            if (!proxyFromCmd.isNullOrBlank() && isSelfUpstreamLoop(bindFromCmd, proxyFromCmd)) {
                return failFastAndStop("В ручной команде -proxy указывает на -bind-address ($bindFromCmd). Это петля.\n")
            }
        }

        val notifServ = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears any error notification left by the previous run.
        notifServ.cancel(idForErrorNotification)

        lastTrafficUpdateTime = System.currentTimeMillis()

        updateState("CONNECTING")
        setServiceRunning(true)

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Created once per service instance and not reference-counted, so the single release in
        // stopVpn frees it. A partial lock keeps the CPU running while the screen is off.
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ProxyWrapper::VpnWakeLock")
            wakeLock?.setReferenceCounted(false)
            wakeLock?.acquire()
        }

        // Reset after all checks have passed and before any worker exists, so new threads do not
        // see the previous stop and stopVpn is armed again.
        stopRequested = false
        cleanedUp = false
        networkErrorCount = 0
        firstNetworkErrorTime = 0L
        startForegroundNotification()

        // In proxy-only mode only this first worker starts. The state becomes CONNECTED at once,
        // before the child's port is known to be open.
        Thread(VpnServiceRunnable(this, 2)).start()

        if (!proxyOnlyMode) {
            Thread(VpnServiceRunnable(this, 3)).start()
        } else {
            updateState("CONNECTED")
            val modeLabel = if (socksMode) "SOCKS5-прокси без VPN" else "HTTP-прокси без VPN"
            logToUI("[Proxy] Режим Proxy Only: $modeLabel. Ожидание запуска порта...\nНастройте в Android в настройках WiFi адресс и порт для прокси указанные в приложении $bindAddress", isBinaryStdout = false)
        }

        // START_STICKY lets the system restart the service with a null intent, which then takes
        // the preferences branch above.
        return START_STICKY
    }

    /**
     * Foreground status follows from updateForegroundNotification only while the state is
     * CONNECTING or CONNECTED.
     */
    private fun startForegroundNotification() {
        updateForegroundNotification()
    }

    /**
     * Collects packages that have a launcher activity, without duplicates, excluding the given set
     * and this app. Any exception gives an empty set, which in inverted whitelist mode leaves
     * every app except this one in the tunnel.
     */
    private fun getLaunchablePackagesMinus(excluded: Set<String>): Set<String> {
        return try {
            val pm = packageManager
            val intent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            val activities = pm.queryIntentActivities(intent, 0)
            val result = HashSet<String>(activities.size)
            for (ri in activities) {
                val pkg = ri.activityInfo?.packageName ?: continue
                if (pkg.isBlank()) continue
                if (excluded.contains(pkg)) continue
                if (pkg == packageName) continue
                result.add(pkg)
            }
            result
        } catch (e: Exception) {
            emptySet()
        }
    }
}
