/*
 * Shortcut entry that toggles the proxy service without opening the main screen. On a toggle
 * action it reads the state file and sends a stop request if the service is connecting or
 * connected. Otherwise it records the chosen mode, checks VPN consent for full VPN mode, and
 * starts the service with settings copied from preferences into Intent extras. It finishes on
 * every path.
 */
package com.solsator.proxywrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public final class ShortcutActivity extends Activity {
    /**
     * Copies each stored setting into an extra of the same key, with a default for keys never
     * saved, so the service gets a complete configuration.
     */
    private final void startProxyService(SharedPreferences preferences, boolean proxyOnly) {
        Intent intent = new Intent(this, ProxyVpnService.class);
        int countryId = preferences.getInt("COUNTRY_ID", R.id.rbEurope);
        // Example: a saved rbAsia id gives AS and rbAmerica gives AM; rbEurope or any other id,
        // stale ones included, gives EU.
        intent.putExtra("COUNTRY", countryId == R.id.rbAsia ? "AS" : countryId == R.id.rbAmerica ? "AM" : "EU");
        String dns = preferences.getString("DNS", "9.9.9.9");
        // A stored null is treated as empty, and an empty value is replaced by the second fallback
        // server, so the service never gets a blank DNS.
        if (dns == null) {
            dns = "";
        }
        intent.putExtra("DNS", dns.length() == 0 ? "8.8.4.4" : dns);
        Set defaultApps = Collections.emptySet();
        Set<String> appSet = preferences.getStringSet("APPS", defaultApps);
        Set allowedApps = appSet != null ? appSet : defaultApps;
        // The set is copied into an ArrayList because that is the form putStringArrayListExtra
        // takes; a missing key yields an empty list.
        intent.putStringArrayListExtra("ALLOWED_APPS", new ArrayList<>(allowedApps));
        intent.putExtra("BIND_ADDRESS", preferences.getString("BIND_ADDRESS", "127.255.255.50:64518"));
        intent.putExtra("FAKE_SNI", preferences.getString("FAKE_SNI", ""));
        intent.putExtra("API_PROXY", preferences.getString("API_PROXY", ""));
        intent.putExtra("UPSTREAM_PROXY", preferences.getString("UPSTREAM_PROXY", ""));
        intent.putExtra("BOOTSTRAP_DNS",
                preferences.getString("BOOTSTRAP_DNS",
                "tls://dns.geohide.ru,tls://9.9.9.9:853,https://ru-mow.doh.sb/dns-query,https://xbox-dns.ru/dns-query,https://1.1.1.3/dns-query,https://security.cloudflare-dns.com/dns-query,https://wikimedia-dns.org/dns-query,https://dns.adguard-dns.com/dns-query,https://dns.quad9.net/dns-query,https://dns.comss.one/dns-query,https://router.comss.one/dns-query"));
        intent.putExtra("SOCKS_MODE", preferences.getBoolean("SOCKS_MODE", false));
        intent.putExtra("BYPASS_LAN", preferences.getBoolean("BYPASS_LAN", true));
        intent.putExtra("ENABLE_IPV6", preferences.getBoolean("ENABLE_IPV6", false));
        // Taken from the argument rather than the preference, so the action just handled decides
        // the mode.
        intent.putExtra("PROXY_ONLY", proxyOnly);
        intent.putExtra("VERBOSITY", preferences.getInt("VERBOSITY", 10));
        intent.putExtra("TUN2PROXY_DNS_STRATEGY", preferences.getInt("TUN2PROXY_DNS_STRATEGY", 1));
        intent.putExtra("TEST_URL", preferences.getString("TEST_URL", ""));
        intent.putExtra("API_ADDRESS", preferences.getString("API_ADDRESS", ""));
        intent.putExtra("MANUAL_CMD_MODE", preferences.getBoolean("MANUAL_CMD_MODE", false));
        intent.putExtra("CUSTOM_CMD_STRING", preferences.getString("CUSTOM_CMD_STRING", ""));
        intent.putExtra("PROXY_APP_MODE", preferences.getInt("PROXY_APP_MODE", 0));
        intent.putExtra("CUSTOM_BYPASS_ROUTES", preferences.getString("CUSTOM_BYPASS_ROUTES", ""));
        intent.putExtra("ROUTE_MODE", preferences.getInt("ROUTE_MODE", 0));
        intent.putExtra("DISABLE_AUTH", preferences.getBoolean("DISABLE_AUTH", false));
        intent.putExtra("MANUAL_STATIC_AUTH", preferences.getBoolean("MANUAL_STATIC_AUTH", false));
        intent.putExtra("STATIC_AUTH_CREDENTIALS", preferences.getString("STATIC_AUTH_CREDENTIALS", ""));
        // From Android O a background start must use startForegroundService, which obliges the
        // service to enter the foreground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent != null ? intent.getAction() : null;
        // The state comes from the file, so a service left at CONNECTING also counts as running
        // and the toggle stops it.
        boolean running = ServiceState.isRunning(this);
        if (Intrinsics.areEqual(action, "com.sampledev.proxywrapper.ACTION_TOGGLE_VPN")
                || Intrinsics.areEqual(action, "com.sampledev.proxywrapper.ACTION_TOGGLE_PROXY")) {
            String message;
            if (running) {
                Intent stopIntent = new Intent(this, ProxyVpnService.class);
                stopIntent.setAction("STOP_VPN");
                startService(stopIntent);
                message = "Остановка...";
            } else {
                boolean proxyOnly = Intrinsics.areEqual(action, "com.sampledev.proxywrapper.ACTION_TOGGLE_PROXY");
                // Device-protected storage on Android N and later keeps these preferences readable
                // before the user unlocks the device.
                SharedPreferences sharedPreferences = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? createDeviceProtectedStorageContext() : this)
                        .getSharedPreferences("sampledevproxywrapperPrefs", MODE_PRIVATE);
                // The mode is saved before the permission check, so it stays recorded even if this
                // launch ends without starting the service.
                sharedPreferences.edit().putBoolean("PROXY_ONLY", proxyOnly).apply();
                // A non-null Intent from prepare means VPN consent is still needed, and that needs
                // an activity result this shortcut does not wait for, so the user is told to open
                // the app instead; proxy-only mode skips the check.
                if (!proxyOnly && VpnService.prepare(this) != null) {
                    Toast.makeText(this,
                            "Откройте приложение для выдачи разрешения на VPN",
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                startProxyService(sharedPreferences, proxyOnly);
                message = proxyOnly ? "Запуск Прокси..."
                        : "Запуск локального VPN...";
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        // This also covers intents with no action or another action, so the activity never stays
        // open.
        finish();
    }
}
