/*
 * Bridges a Flutter method channel named "vpn" to the Android VPN tunnel. A "start" call first
 * checks stored subscription and should_run flags, then handleStart gets VPN consent when needed,
 * and handleStartService binds the service, establishes the tun descriptor and hands it to the
 * tunnel executor. Run state moves between START and STOP under VpnState.lock, and the should_run
 * preference is rewritten on each start, failure and stop. While the tunnel runs, updateNetworks
 * ranks the networks in activeNetworks, sets the underlying network, pushes DNS to the core and
 * reports state to Flutter, and a one-second coroutine refreshes the foreground notification until
 * handleStop cancels it.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.apex.vpn.ApexApplication
import com.apex.vpn.R
import com.apex.vpn.models.StartForegroundParams
import com.apex.vpn.models.VpnOptions
import com.apex.vpn.services.ApexService
import com.apex.vpn.services.ApexVpnService
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.concurrent.withLock

/**
 * A singleton, so every field below is process-wide state shared by channel calls, connectivity
 * callbacks and coroutines; the network maps and the callback flag are guarded by synchronizing on
 * activeNetworks.
 */
data object VpnPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private const val TAG = "ApexVpn"

    /**
     * Never cancelled; it runs the state restore on attach and each network-state push to Flutter.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.Default)
    /**
     * Nullable and lazy: if the system service is missing, every registration, unregistration and
     * DNS lookup below is skipped through the safe calls.
     */
    private val connectivityManager: ConnectivityManager? by lazy {
        ApexApplication.appContext().getSystemService(ConnectivityManager::class.java)
    }
    /**
     * These three maps are keyed by Network and cleared together in registerNetworkCallback;
     * networkIndexes supplies the suffix of the network key built in updateNetworks.
     */
    val databaseUpdateHandler2 = HashMap<Network, Any>()
    val served = HashMap<Network, Any>()
    val networkIndexes = HashMap<Network, Int>()
    private val serviceConnection = VpnServiceConnection()
    /**
     * Kept in insertion order, but updateNetworks always sorts the entries with EntryComparator
     * before picking a primary network.
     */
    val activeNetworks = LinkedHashMap<Network, NetworkCapabilities>()
    /**
     * The sorted list from the previous updateNetworks pass; an unchanged list lets a call with
     * notify and fullScan both false return early.
     */
    private var lastNetworks = emptyList<Network>()
    /**
     * Read and written inside synchronized(activeNetworks), so registration and unregistration
     * cannot interleave.
     */
    @Volatile
    private var networkCallbackRegistered = false
    private val networkCallback = NetworkCallbackHandler()
    /**
     * Matches only non-VPN, internet-capable, unrestricted networks, so the tunnel's own interface
     * is never treated as an underlying network; on Android P and later background networks are
     * excluded as well.
     */
    private val networkRequest = run {
        val b = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            b.addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
        }
        b.build()
    }

    private lateinit var flutterMethodChannel: MethodChannel

    /**
     * Incremented by every handleStop; handleStart copies the current value into startGeneration.
     */
    @Volatile
    private var stopGeneration: Int = 0

    /**
     * The last comma-joined DNS list sent to the core; updateNetworks compares against it so
     * unchanged servers are not logged again.
     */
    @Volatile
    private var lastDns: String? = null

    /**
     * The options of the latest start request, null until the first one; handleStartService reads
     * it after the bind round-trip.
     */
    private var options: VpnOptions? = null

    /**
     * Dropped in handleStart when enable flips, so the next handleStartService binds the other
     * service class.
     */
    internal var boundService: VpnTunnel? = null

    internal var serviceBound = false

    @Volatile
    private var startGeneration: Int = 0

    /**
     * Any stack value outside this set falls back to "gvisor" in resolveStack.
     */
    private val supportedStacks = setOf("gvisor", "system", "mixed", "mips")

    /**
     * Checked only on API level 37 and above, and only for the system and mixed stacks.
     */
    private const val SYSTEM_STACK_LOCAL_NETWORK_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

    /**
     * When the callback runs, updateNetworks(true) resends DNS and pushes state even if the
     * network order has not changed.
     */
    init {
        NetworkUtils.callback = Runnable {
            updateNetworks(true)
        }
    }

    private var screenReceiver: ScreenStateReceiver? = null

    @Volatile
    private var statsTimestamp = 0L

    /**
     * The last posted notification contents; setForeground is called only when the data-class
     * equality check finds a change. handleStop clears it so the next run posts again.
     */
    private var foregroundParams: StartForegroundParams? = null

    internal var statsJob: Job? = null

    /**
     * Compared on each refresh so that VpnState.notifyChanged fires only when the network label
     * actually changes.
     */
    private var lastNetworkLabel: String? = null

    /**
     * Always writes to logcat, but forwards "msg:<text>" to Flutter only after onAttachedToEngine
     * has created the channel; the invoke is posted to the main looper because channel calls must
     * run on the platform thread.
     */
    private fun logMessage(message: String) {
        Log.i(TAG, message)
        if (!::flutterMethodChannel.isInitialized) return
        val channel = flutterMethodChannel
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod("status", "msg:$message")
        }
    }

    /**
     * Runs once per second from the stats job and does nothing unless the tunnel is in START.
     * Example output: title "<app name> · <label>" (just the app name when the label is empty) and
     * content "↓ <down>/s   ↑ <up>/s".
     */
    private suspend fun updateNotification() {
        VpnState.lock.withLock {
            if (VpnState.runState.current() != RunState.START) return
            // The traffic counters are refreshed on the IO dispatcher, then read back for the text
            // below.
            withContext(Dispatchers.IO) { TrafficStats.refresh() }

            val networkLabel = TrafficStats.networkLabel
            val params = StartForegroundParams(
                title = buildString {
                    append(ApexApplication.appContext().getString(R.string.app_name))
                    if (!networkLabel.isNullOrEmpty()) {
                        append(" · ").append(networkLabel)
                    }
                },
                content = buildString {
                    append("↓ ")
                    append(TrafficStats.formatRate(TrafficStats.downRate))
                    append("/s")
                    append("   ")
                    append("↑ ")
                    append(TrafficStats.formatRate(TrafficStats.upRate))
                    append("/s")
                },
            )
            if (foregroundParams != params) {
                foregroundParams = params
                boundService?.setForeground(params.title, params.content)
            }
            if (lastNetworkLabel != networkLabel) {
                lastNetworkLabel = networkLabel
                VpnState.notifyChanged()
            }
        }
    }

    /**
     * Starts the VPN service as a started service in addition to binding it; any exception from
     * startService is swallowed and the caller continues to bind.
     */
    private fun startVpnService() {
        try {
            ApexApplication.appContext().startService(
                Intent(ApexApplication.appContext(), ApexVpnService::class.java)
                    .setAction("com.apex.vpn.action.START_VPN")
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Entry point for a start: it records the options, then either goes straight to
     * handleStartService or first obtains VPN consent, which finishes by calling
     * handleStartService.
     */
    private fun handleStart(arg: VpnOptions) {
        startGeneration = stopGeneration
        val prev = options
        logMessage(
            "handleStart enable=${arg.enable} prevEnable=${prev?.enable} " +
                "runState=${VpnState.runState.current()} bound=${boundService != null}"
        )
        // Forces a network push before the tunnel exists, so Flutter sees current DNS and network
        // state right away.
        updateNetworks(true)

        // On the first call, options is null, so its enable is null and never equals arg.enable;
        // the bound service is dropped then as well.
        if (options?.enable != arg.enable) {
            boundService = null
        }
        options = arg
        if (arg.enable) {
            // VpnService.prepare returns null once consent is already held; any throwable is
            // treated as "not prepared" and leads to the permission flow.
            val prepared = try {
                VpnService.prepare(ApexApplication.appContext()) == null
            } catch (_: Throwable) {
                false
            }
            if (prepared) {
                handleStartService()
                return
            }
            requestVpnPermission()
            return
        }
        // With enable false no VPN consent is needed, and handleStartService binds the plain
        // service class instead.
        handleStartService()
    }

    /**
     * Shows the system consent dialog through the recorded permission request and continues with
     * handleStartService once consent arrives. Without a request object it falls back to
     * handleReauth.
     */
    private fun requestVpnPermission() {
        val req = VpnState.permissionRequest()
        if (req == null) {
            logMessage("handleStartVpn: 还没授权且没有界面可弹授权框,放弃")
            handleReauth()
            return
        }

        // Replacing onDone means a newer start request always wins over an older pending one.
        req.onDone = Runnable {
            handleStartService()
        }

        // A request pending under 60000 ms (60 s) keeps its dialog and only swaps the callback; an
        // older one is treated as lost, and a new dialog is launched.
        if (req.requesting) {
            val pendingFor = SystemClock.elapsedRealtime() - req.requestStartedAt
            if (pendingFor < 60000L) {
                logMessage("requestVpnPermission: 授权弹窗已在等待,只替换回调,不再弹一个")
                return
            }
            logMessage("requestVpnPermission: 上一次授权请求 ${pendingFor}ms 没有结果(多半被系统丢了),重新来")
            req.requesting = false
        }

        // If consent was granted in the meantime, prepare returns null and the code skips to
        // running onDone directly.
        val prepare = VpnService.prepare(ApexApplication.appContext())
        if (prepare != null) {
            val activity = req.activityRef?.get()
            // With no live activity the dialog cannot be shown, so the start is dropped and
            // Flutter is told the permission was denied.
            if (activity == null) {
                logMessage("requestVpnPermission: 没有前台 Activity,无法弹授权")
                req.onDone = null
                handleReauth()
                req.channel.invokeMethod("vpnPermissionDenied", null)
                return
            }
            // Marked before launching, so a concurrent start within the 60 s window only replaces
            // the callback.
            req.requesting = true
            req.requestStartedAt = SystemClock.elapsedRealtime()
            try {
                // The consent result comes back through this activity with req.requestCode.
                activity.startActivityForResult(prepare, req.requestCode)
            } catch (e: Exception) {
                logMessage("requestVpnPermission: 拉授权界面失败: $e")
                req.requesting = false
                req.onDone = null
                ApexApplication.appContext().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                    .edit().putBoolean("should_run", false).apply()
                req.channel.invokeMethod("vpnPermissionDenied", null)
            }
            return
        }
        // onDone is cleared before it runs, so the same callback can never run twice.
        val done = req.onDone
        req.onDone = null
        done?.run()
    }

    /**
     * Works in two phases. With no bound service it only (re)binds and returns; establishing waits
     * until a later call finds boundService set.
     */
    internal fun handleStartService() {
        if (boundService == null) {
            logMessage("handleStartService: 服务未绑定,先 bind(连上后再进来)")
            // Any earlier binding is released before binding the class chosen by options.enable.
            if (serviceBound) ApexApplication.appContext().unbindService(serviceConnection)
            val nextIntent = if (options?.enable == true) {
                Intent(ApexApplication.appContext(), ApexVpnService::class.java)
            } else {
                Intent(ApexApplication.appContext(), ApexService::class.java)
            }
            if (options?.enable == true) {
                startVpnService()
            }
            // A false return means the bind never happens, so the pending-handshake flag is
            // cleared here; the run state is left unchanged.
            if (!ApexApplication.appContext().bindService(nextIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                logMessage("bindService 返回 false,服务没起来")
                VpnState.handshakePending = false
            }
            return
        }

        VpnState.lock.withLock {
            val runState = VpnState.runState
            // Holding the lock and checking START makes repeated calls no-ops while the tunnel is
            // already up.
            if (RunState.START == runState.current()) {
                logMessage("handleStartService: 已在运行,跳过建隧道")
                return
            }

            // The state is set to START before establish; the failure branch sets it back to STOP.
            runState.update(RunState.START)
            // Cleared while establishing and set again below from the options.
            TunnelSupport.hasIpv6Address = null

            if (options?.enable == true) {
                ApexApplication.appContext().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("should_run", true)
                    .apply()
                startVpnService()
            }
            val tunFd: Int = try {
                // If boundService were null the descriptor falls back to 0.
                boundService?.establish(options!!) ?: 0
            } catch (e: Throwable) {
                logMessage("establish 失败,系统拒绝建立 VPN: ${e.message ?: e.javaClass.simpleName}")
                VpnState.runState.update(RunState.STOP)
                VpnState.handshakePending = false

                ApexApplication.appContext().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                    .edit().putBoolean("should_run", false).apply()
                runCatching { boundService?.stop() }

                CoroutineScope(Dispatchers.Main).launch {
                    VpnState.notifyChanged()
                }
                return
            }

            VpnState.establishedAt = System.currentTimeMillis()
            VpnState.handshakePending = false

            // Any reauth notification still shown is cancelled once a tunnel is up; failures here
            // are ignored.
            runCatching {
                val nm = ApexApplication.appContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(ReauthNotifier.ID)
            }

            logMessage("establish 完成 fd=$tunFd,挂到内核")
            // A missing or non-positive MTU becomes 9000, and any value is clamped to 576..9000.
            // For example, 1500 stays 1500, 100 becomes 576 and 20000 becomes 9000.
            val mtu = (options?.mtu?.takeIf { i -> i > 0 } ?: 9000)
                .coerceIn(576, 9000)
            val stack = resolveStack(options)
            // The gvisor stack gets an empty address. Other stacks get the non-empty IPv4 and IPv6
            // addresses joined by a comma, so an IPv4 address with an empty IPv6 address yields
            // only the IPv4 address.
            val address = if (stack == "gvisor") {
                ""
            } else {
                listOfNotNull(
                    options?.ipv4Address?.takeIf { value -> value.isNotEmpty() },
                    options?.ipv6Address?.takeIf { value -> value.isNotEmpty() },
                ).joinToString(",")
            }
            val ipv6 = options?.ipv6Address?.isNotEmpty() == true
            TunnelSupport.hasIpv6Address = ipv6
            logMessage("tun stack=$stack")
            // The tunnel is started on the executor, so the code holding the lock does not run the
            // core itself.
            TunnelExecutor.executor.execute(
                StartTunnelTask(tunFd, TunnelSupport.hasIpv6Address == true, mtu, stack, address),
            )

            // The callback is registered only once a tunnel is established; the forced update then
            // sets the underlying network now that a service is bound.
            registerNetworkCallback()
            updateNetworks(true)

            startMonitoring()
        }
    }

    /**
     * Cancels any pending consent callback before taking the lock, so a late dialog result cannot
     * restart the tunnel. It then clears should_run and tears the tunnel down.
     */
    private fun handleStop() {
        val runState = VpnState.runState
        logMessage("handleStop runState=${runState.current()}")
        val pendingReq = VpnState.permissionRequest()
        if (pendingReq?.onDone != null) {
            logMessage("cancelPendingVpnStart: 连接已取消,授权框结果将被忽略")
            pendingReq.onDone = null
        }
        VpnState.handshakePending = false
        // Bumped even when the tunnel is already stopped.
        stopGeneration++

        ApexApplication.appContext().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
            .edit().putBoolean("should_run", false).apply()
        TunnelSupport.hasIpv6Address = null

        VpnState.lock.withLock {
            val current = runState.current()
            // Already stopped: if no service is bound, any running VPN service instance is still
            // told to stop, and the method returns without the teardown below.
            if (RunState.STOP == current) {
                if (boundService == null) {
                    ApexVpnService.instance?.stop()
                }
                return
            }
            runState.update(RunState.STOP)
            VpnState.establishedAt = 0L

            ApexApplication.appContext().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                .edit().putBoolean("should_run", false).apply()

            // Errors from submitting the stop task are ignored, so the service stop below still
            // runs.
            runCatching { TunnelExecutor.executor.execute(StopTask()) }

            (boundService ?: ApexVpnService.instance)?.stop()

            stopMonitoring()

            // Clearing the cached notification data makes the next run post fresh contents.
            foregroundParams = null
            lastNetworkLabel = null
            VpnState.notifyChanged()

            // A pending error is kept for the UI; VpnState is reset only when there is none.
            if (VpnState.pendingError == null) {
                VpnState.reset()
            }
        }
    }

    /**
     * Gives up on a start that cannot get consent: it clears should_run and the pending handshake.
     * If no tunnel is running, it stops the service and shows the reauth notification.
     */
    private fun handleReauth() {
        val ctx = ApexApplication.appContext()
        VpnState.handshakePending = false
        ctx.getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
            .edit().putBoolean("should_run", false).apply()
        val runState = VpnState.runState
        if (runState.current() == RunState.START) return
        runState.update(RunState.STOP)
        runCatching {
            val service = boundService
            if (service == null) {
                ApexVpnService.instance?.stop()
            } else {
                service.stop()
            }
        }
        VpnState.notifyChanged()
        ReauthNotifier.show(
            ctx.getString(R.string.vpn_reauth_title),
            ctx.getString(R.string.vpn_reauth_body),
        )
    }

    /**
     * Idempotent through the flag. The maps are cleared before registering, so entries from a
     * previous session are not mixed in. The flag is set only if registration did not throw.
     */
    private fun registerNetworkCallback() {
        synchronized(activeNetworks) {
            if (networkCallbackRegistered) return

            activeNetworks.clear()
            served.clear()
            databaseUpdateHandler2.clear()
            networkIndexes.clear()
            lastNetworks = emptyList()
            runCatching {
                connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
                networkCallbackRegistered = true
            }.onFailure {
                Log.w(TAG, "注册网络监听失败: ${it.message}")
            }
        }
    }

    /**
     * Validation outweighs everything else. Example: validated unmetered Wi-Fi scores 1000 + 100 +
     * 30 = 1130, and unvalidated metered cellular scores 20. A null input scores 0.
     */
    fun scoreNetwork(c: NetworkCapabilities?): Int {
        if (c == null) return 0
        var s = if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1000 else 0
        if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) s += 100
        return s + when {
            // The first matching transport wins, so a network with both Ethernet and Wi-Fi scores
            // 40.
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 40
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
            else -> 10
        }
    }

    /**
     * Recomputes the primary network from activeNetworks under the same lock used for
     * registration. It then updates the underlying network and DNS and pushes the result to
     * Flutter.
     */
    fun updateNetworks(notify: Boolean, fullScan: Boolean = false) {
        synchronized(activeNetworks) {
            val sorted = activeNetworks.entries
                .sortedWith(EntryComparator())
                .map { it.key }
            // Without notify or fullScan, an unchanged order skips all work below.
            if (!notify && !fullScan && sorted == lastNetworks) return
            lastNetworks = sorted

            val primary = sorted.firstOrNull()

            // Example: a network with no index or index 0 gives its own string, and index 2 gives
            // "<network>#2".
            val key = primary?.let { network ->
                val index = networkIndexes[network] ?: 0
                if (index == 0) "$network" else "$network#$index"
            }
            (boundService as? ApexVpnService)?.setUnderlyingNetworks(primary?.let { arrayOf(it) })

            val dns = if (primary != null) {
                connectivityManager?.let { manager ->
                    DnsLookup.dnsServers(manager, primary)
                } ?: emptyList()
            } else {
                emptyList()
            }
            // Duplicates are dropped before joining, so servers [A, A, B] become "A,B".
            val rawDns = dns.distinct().joinToString(",")
            // An empty list is never sent, so the core keeps its previous servers. notify resends
            // an unchanged list, but only a change is logged.
            if (rawDns.isNotEmpty() && (notify || rawDns != lastDns)) {
                if (rawDns != lastDns) {
                    logMessage("系统 DNS → 内核: $rawDns")
                }
                lastDns = rawDns
                TunnelExecutor.executor.execute(DnsTask(rawDns))
            }

            // Before the channel exists, the DNS update still happens but no state is pushed. The
            // push runs on backgroundScope with values captured here.
            if (!::flutterMethodChannel.isInitialized) return
            val chan = flutterMethodChannel
            backgroundScope.launch {
                pushNetworkState(chan, rawDns, key)
            }
        }
    }

    /**
     * Calls stopMonitoring first, so repeated starts never leave two stats loops running.
     */
    private fun startMonitoring() {
        stopMonitoring()

        if (screenReceiver == null) {
            val receiver = ScreenStateReceiver()
            runCatching {
                // Not exported, so only system broadcasts reach it; if registration fails, the
                // notification still refreshes every second.
                ContextCompat.registerReceiver(
                    ApexApplication.appContext(),
                    receiver,
                    IntentFilter().apply {
                        addAction(Intent.ACTION_SCREEN_OFF)
                        addAction(Intent.ACTION_SCREEN_ON)
                    },
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
                screenReceiver = receiver
            }.onFailure { e ->
                logMessage("注册亮屏 / 息屏监听失败(通知照常每秒刷新): ${e.message}")
            }
        }

        TrafficStats.start()
        restartStatsJob()
    }

    // Keeps the foreground notification up to date while the tunnel runs.
    internal fun restartStatsJob() {
        // The previous job is cancelled first. The loop runs on the main dispatcher and waits 1000
        // ms between refreshes.
        statsJob?.cancel()
        statsJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                updateNotification()
                delay(1000L)
            }
        }
    }

    private fun stopMonitoring() {
        statsJob?.cancel()
        statsJob = null

        // The field is cleared before unregistering, and unregister errors are ignored.
        screenReceiver?.let {
            screenReceiver = null
            runCatching { ApexApplication.appContext().unregisterReceiver(it) }
        }

        TrafficStats.stop()
        TrafficStats.networkLabel = null
    }

    /**
     * Lowercases the requested stack and maps unknown values to gvisor; for example, "System"
     * becomes "system" and "tun" becomes "gvisor".
     */
    private fun resolveStack(arg: VpnOptions?): String {
        val stack = arg?.stack?.lowercase()
            ?.takeIf { it in supportedStacks }
            ?: "gvisor"

        // On API level 37 and above, system and mixed fall back to gvisor unless the local network
        // permission is granted; mips and gvisor are not checked.
        if ((stack == "system" || stack == "mixed") && Build.VERSION.SDK_INT >= 37) {
            val granted = ContextCompat.checkSelfPermission(
                ApexApplication.appContext(),
                SYSTEM_STACK_LOCAL_NETWORK_PERMISSION,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                logMessage("tun stack=$stack 需要本地网络权限(安卓 17+),未授予,本次用 gvisor")
                return "gvisor"
            }
        }
        return stack
    }

    /**
     * State is restored on the background scope, so this call may return before the restore
     * finishes.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        backgroundScope.launch {
            VpnState.restore()
        }
        flutterMethodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "vpn")
        flutterMethodChannel.setMethodCallHandler(this)
    }

    /**
     * The network callback is unregistered only when the tunnel is stopped; a running tunnel keeps
     * it. The forced update then pushes the emptied state through the channel before the handler
     * is removed.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (RunState.STOP == VpnState.runState.current()) {
            val wasRegistered = synchronized(activeNetworks) {
                if (networkCallbackRegistered) {
                    runCatching {
                        connectivityManager?.unregisterNetworkCallback(networkCallback)
                    }
                    networkCallbackRegistered = false
                    activeNetworks.clear()
                    true
                } else {
                    false
                }
            }
            if (wasRegistered) updateNetworks(true)
        }
        flutterMethodChannel.setMethodCallHandler(null)
    }

    /**
     * "start" answers true once the start is accepted, not once the tunnel is up, and answers
     * false when it is refused.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "hasUsableIpv6" -> result.success(NetworkUtils.hasUsableIpv6(ApexApplication.appContext()))

            "start" -> {
                // The subscription is usable only if it is not blocked, a profile exists, and
                // sub_expire_at is 0 or still in the future. An expiry already in the past refuses
                // the start.
                val sp = ApexApplication.appContext().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                val expiredAt = sp.getLong("sub_expire_at", 0L)
                val subscriptionUsable = !sp.getBoolean("sub_blocked", false) &&
                    !sp.getBoolean("no_profile", false) &&
                    (expiredAt <= 0L || System.currentTimeMillis() <= expiredAt)
                val shouldRun = ApexApplication.appContext()
                    .getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                    .getBoolean("should_run", false)
                if (!subscriptionUsable || !shouldRun) {
                    logMessage(
                        if (!subscriptionUsable) {
                            "service 请求建隧道,但没有订阅配置 / 套餐不可用,放弃"
                        } else {
                            "service 请求建隧道,但用户已停止(shouldRun=false),放弃"
                        },
                    )
                    // A refused start moves PENDING to STOP. If the state then reads STOP, the VPN
                    // service is stopped as well.
                    if (VpnState.runState.current() == RunState.PENDING) {
                        VpnState.runState.update(RunState.STOP)
                        VpnState.handshakePending = false
                        VpnState.notifyChanged()
                    }
                    if (VpnState.runState.current() == RunState.STOP) {
                        runCatching {
                            val context = ApexApplication.appContext()
                            context.stopService(Intent(context, ApexVpnService::class.java))
                        }
                    }
                    result.success(false)
                    return
                }
                val data = call.argument<String>("data")
                // The "data" argument is JSON parsed into VpnOptions with Gson.
                handleStart(Gson().fromJson(data, VpnOptions::class.java))
                result.success(true)
            }

            "stop" -> {
                handleStop()
                result.success(true)
            }

            "setCoreIpv6" -> {
                // A missing "enable" answers with error "bad_arg". Otherwise the result goes to
                // ResultCallback inside the task, so no reply is sent here.
                val enable = call.argument<Boolean>("enable") ?: return result.error(
                    "bad_arg",
                    "enable is null",
                    null,
                )
                TunnelExecutor.executor.execute(
                    Ipv6Task(enable, ResultCallback(enable, result)),
                )
            }
            else -> result.notImplemented()
        }
    }
}
