/*
 * Drives VpnPlugin through the "vpn" messenger the way Dart would, with Robolectric standing in
 * for services, connectivity and traffic counters. VpnPlugin, VpnState and TunnelCore keep
 * process-wide state. So @Before sets should_run and waits for PENDING, and @After stops, destroys
 * the engine and clears the shared state. settle drains the tunnel executor and then the main
 * looper, the order the work flows in: the core task first, then its posted answer.
 */
package unnamed

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import com.apex.vpn.MainActivity
import com.apex.vpn.services.ApexService
import com.apex.vpn.services.ApexVpnService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import tunnel.TunnelCore
import java.net.InetAddress
import java.time.Duration

/** Drives VpnPlugin through channel "vpn" as the Dart side does; Robolectric plays the system. */
@RunWith(RobolectricTestRunner::class)
class VpnPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    /**
     * This is a var so the consent test can swap in the activity's engine; dart follows it through
     * its getter.
     */
    private var engine = FlutterEngine()
    private val dart: BinaryMessenger get() = engine.dartExecutor.binaryMessenger

    @Before
    fun attach() {
        // The app's connect step records that the user wants the tunnel; the plugin waits for "start".
        prefs.edit().putBoolean("should_run", true).commit()
        engine.plugins.add(VpnPlugin)
        // Attaching alone is expected to reach PENDING because should_run is true.
        await { VpnState.runState.current() == RunState.PENDING }
    }

    @After
    fun detach() {
        call("stop")
        engine.destroy()
        // Clears boundService and serviceBound the way an unbind would, so the next test binds
        // afresh.
        VpnServiceConnection().onServiceDisconnected(null)
        VpnState.request = null
        VpnState.listeners.clear()
        // Lets listeners and tasks posted by stop finish before the next test starts.
        settle()
    }

    /**
     * The reply is returned after settling, so answers produced by executor tasks are already in.
     */
    private fun call(method: String, args: Any? = null) = dart.send("vpn", method, args).also { settle() }

    private fun start(json: String) = call("start", mapOf("data" to json))

    private fun settle() {
        // The executor has one thread, so the empty task's get() returns only after every task
        // queued before it has run.
        TunnelExecutor.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun await(condition: () -> Boolean) {
        // Up to 500 rounds of 10 ms, about 5 s, wait for work outside the executor and main
        // looper. A failure lists everything sent to Dart.
        repeat(500) {
            settle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached: " + dart.sent.map { it.arguments })
    }

    private fun <T : android.app.Service> bind(cls: Class<T>): T {
        val service = Robolectric.buildService(cls).create().get()
        // Robolectric's bindService now hands back this service's onBind result; with no action,
        // both services return a TunnelBinder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, cls), ComponentName(app, cls), service.onBind(Intent(app, cls)),
        )
        return service
    }

    private fun sentToDart(method: String) = dart.sent.filter { it.method == method }.map { it.arguments }

    private fun network(id: Int, transport: Int, dns: String): Pair<android.net.Network, NetworkCapabilities> {
        val net = ShadowNetwork.newInstance(id)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        connectivity.setLinkProperties(net, LinkProperties().apply { setDnsServers(listOf(InetAddress.getByName(dns))) })
        return net to caps
    }

    @Test
    fun startWithVpnBuildsTheInterfaceAndStartsTheCore() {
        // A null prepare result means consent is already given, so no dialog is needed.
        ShadowVpnService.setPrepareResult(null)
        bind(ApexVpnService::class.java)
        val json = """{"enable":true,"mtu":100,"stack":"SYSTEM","ipv4Address":"172.19.0.1/30","ipv6Address":"fdfe::1/126"}"""
        assertEquals(true, start(json).value)
        await { TunnelCore.running }
        assertTrue(TunnelCore.fd > 0)
        // An MTU of 100 is below the floor, so establish clamps it to 576.
        assertEquals(576, TunnelCore.mtu)
        // "SYSTEM" is expected to reach the core lowercased.
        assertEquals("system", TunnelCore.stack)
        // Both addresses are expected joined by a comma, IPv4 first.
        assertEquals("172.19.0.1/30,fdfe::1/126", TunnelCore.address)
        assertTrue(TunnelCore.ipv6)
        assertEquals(RunState.START, VpnState.runState.current())
        assertTrue(prefs.getBoolean("should_run", false))

        // A missing MTU takes 9000; an unknown stack falls back to gvisor, which gets no address.
        call("stop")
        // stop cleared should_run, so it is set again before the next start.
        prefs.edit().putBoolean("should_run", true).commit()
        start("""{"enable":true,"mtu":0,"stack":"nope","ipv4Address":"172.19.0.1/30"}""")
        await { TunnelCore.running }
        assertEquals(9000, TunnelCore.mtu)
        assertEquals("gvisor", TunnelCore.stack)
        assertEquals("", TunnelCore.address)
    }

    @Test
    fun startWithoutVpnRunsTheCoreWithoutAnInterface() {
        val service = bind(ApexService::class.java)
        assertEquals(true, start("""{"enable":false}""").value)
        await { TunnelCore.running }
        // ApexService.establish returns 0, so the core gets no interface.
        assertEquals(0, TunnelCore.fd)
        assertFalse(TunnelCore.ipv6)
        assertEquals(RunState.START, VpnState.runState.current())

        call("stop")
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun startIsRefusedWithoutShouldRunOrSubscription() {
        prefs.edit().putBoolean("should_run", false).commit()
        assertEquals(false, start("""{"enable":true}""").value)
        // A refusal answers false and tells Dart through a "status" message starting with "msg:".
        assertTrue(sentToDart("status").any { (it as String).startsWith("msg:") })
        assertEquals(RunState.STOP, VpnState.runState.current())

        // sub_blocked refuses the start even with should_run set.
        prefs.edit().putBoolean("should_run", true).putBoolean("sub_blocked", true).commit()
        assertEquals(false, start("""{"enable":true}""").value)
        // An expiry one millisecond in the past also refuses.
        prefs.edit().putBoolean("sub_blocked", false).putLong("sub_expire_at", System.currentTimeMillis() - 1).commit()
        assertEquals(false, start("""{"enable":true}""").value)
        assertFalse(TunnelCore.running)
    }

    @Test
    fun stopStopsCoreServiceAndRefresh() {
        ShadowVpnService.setPrepareResult(null)
        val service = bind(ApexVpnService::class.java)
        start("""{"enable":true,"ipv4Address":"172.19.0.1/30"}""")
        await { TunnelCore.running }
        assertNotNull(VpnPlugin.statsJob)

        assertEquals(true, call("stop").value)
        assertFalse(TunnelCore.running)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(RunState.STOP, VpnState.runState.current())
        assertNull(VpnPlugin.statsJob)
        // stop clears should_run, which is why tests that start again set it first.
        assertFalse(prefs.getBoolean("should_run", true))
    }

    @Test
    fun setCoreIpv6AnswersThroughTheCore() {
        val reply = dart.send("vpn", "setCoreIpv6", mapOf("enable" to true))
        // No answer is expected yet: Ipv6Task runs on the executor, then ResultCallback posts to
        // the main looper.
        assertFalse(reply.answered)
        settle()
        assertEquals(true, reply.value)
        assertTrue(TunnelCore.ipv6Enabled)
        assertEquals("bad_arg", call("setCoreIpv6", emptyMap<String, Any>()).errorCode)
        assertFalse(call("noSuchMethod").implemented)
    }

    @Test
    fun hasUsableIpv6NeedsAGlobalAddressOnANonVpnNetwork() {
        assertEquals(false, call("hasUsableIpv6").value)
        val (net, caps) = network(7, NetworkCapabilities.TRANSPORT_WIFI, "1.1.1.1")
        connectivity.setNetworkCapabilities(net, caps)
        connectivity.addNetwork(net, null)
        connectivity.setLinkProperties(
            net, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("fe80::1"), 64)) },
        )
        // fe80::1 is link-local, so the Wi-Fi network still does not count.
        assertEquals(false, call("hasUsableIpv6").value)
        connectivity.setLinkProperties(
            net, LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName("2001:db8::5"), 64)) },
        )
        // 2001:db8::5 passes every check on a non-VPN network.
        assertEquals(true, call("hasUsableIpv6").value)
    }

    @Test
    fun bestNetworkGivesDnsAndNotificationLabel() {
        ShadowVpnService.setPrepareResult(null)
        val service = bind(ApexVpnService::class.java)
        ShadowTrafficStats.setTotalRxBytes(1000)
        ShadowTrafficStats.setTotalTxBytes(1000)
        start("""{"enable":true,"ipv4Address":"172.19.0.1/30"}""")
        await { TunnelCore.running }
        // single() fails unless starting the tunnel registered exactly one network callback.
        val callback = connectivity.networkCallbacks.single()
        val (cell, cellCaps) = network(11, NetworkCapabilities.TRANSPORT_CELLULAR, "10.0.0.53")
        val (wifi, wifiCaps) = network(12, NetworkCapabilities.TRANSPORT_WIFI, "192.168.1.1")
        callback.onCapabilitiesChanged(cell, cellCaps)
        // Wi-Fi is expected to outrank cellular, so its DNS server should reach the core, and Dart
        // should get the Wi-Fi Network's string as key.
        callback.onCapabilitiesChanged(wifi, wifiCaps)
        await { TunnelCore.dns == "192.168.1.1" }
        await { sentToDart("networkState").lastOrNull() == mapOf("dns" to "192.168.1.1", "key" to "$wifi") }

        // From the 1000-byte baseline this is 2048 more received and 1024 more sent. Over one
        // second these format as 2.0 KB/s and 1.0 KB/s.
        ShadowTrafficStats.setTotalRxBytes(3048)
        ShadowTrafficStats.setTotalTxBytes(2024)
        // Advancing the main looper's clock gives the refresh one second to divide by.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val shadow = shadowOf(service)
        // The title should carry TrafficStats' label for the best network, here Wi-Fi.
        await { shadow.lastForegroundNotification?.extras?.getString("android.title") == "Apex VPN · Wi-Fi" }
        await { shadow.lastForegroundNotification.extras.getString("android.text") == "↓ 2.0 KB/s   ↑ 1.0 KB/s" }

        // ScreenStateReceiver cancels and nulls statsJob on screen-off; screen-on must start a
        // new, active one.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
        assertNull(VpnPlugin.statsJob)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        settle()
        assertTrue(VpnPlugin.statsJob!!.isActive)

        // With Wi-Fi lost, cellular is the best network left, so its DNS server should be pushed.
        callback.onLost(wifi)
        await { TunnelCore.dns == "10.0.0.53" }

        // Detaching once stopped drops the network callback.
        call("stop")
        engine.destroy()
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun noPermissionAndNoScreenShowsReauth() {
        // No MainActivity exists and detach cleared VpnState.request, so no screen can show the
        // dialog.
        start("""{"enable":true}""")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val tap = shadowOf(nm.getNotification(ReauthNotifier.ID).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(RunState.STOP, VpnState.runState.current())
        assertFalse(TunnelCore.running)
    }

    @Test
    fun consentDialogStartsOnceAndItsAnswerDecides() {
        // MainActivity's engine publishes a PermissionRequest for this activity, which lets the
        // dialog start.
        engine.destroy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        engine = activity.flutterEngine!!
        bind(ApexVpnService::class.java)
        start("""{"enable":true,"ipv4Address":"172.19.0.1/30"}""")
        val dialog = shadowOf(activity).nextStartedActivityForResult
        // The result only counts in onActivityResult if its request code matches.
        assertEquals(MainActivity.REQUEST_VPN, dialog.requestCode)
        start("""{"enable":true,"ipv4Address":"172.19.0.1/30"}""")
        // A start while the dialog is open must not launch a second one.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // RESULT_OK runs the queued onDone, which is expected to finish the start.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null)
        await { TunnelCore.running }
        assertEquals(RunState.START, VpnState.runState.current())
        call("stop")
        // The STOP state reaches Dart through MainActivity's vpnState listener.
        assertEquals(mapOf("runState" to "STOP", "network" to null), sentToDart("vpnState").last())
        prefs.edit().putBoolean("should_run", true).commit()
        start("""{"enable":true,"ipv4Address":"172.19.0.1/30"}""")
        // Cancelling makes onActivityResult clear should_run and send vpnPermissionDenied with
        // null arguments.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals(listOf(null), sentToDart("vpnPermissionDenied"))
        assertFalse(prefs.getBoolean("should_run", true))
        assertFalse(TunnelCore.running)
    }
}
