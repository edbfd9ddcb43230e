package unnamed

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.apex.vpn.ApexApplication
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A Lock whose own withLock (a member, so it is the one the callers reach) lets updateNotification suspend while
 * holding it: the refresh resumes on the main thread that took it.
 */
class VpnLock : Lock by ReentrantLock() {
    inline fun <T> withLock(action: () -> T): T {
        lock()
        try {
            return action()
        } finally {
            unlock()
        }
    }
}

enum class RunState { START, PENDING, STOP }

class RunStateHolder {
    @Volatile
    private var state = RunState.STOP

    fun current() = state

    fun update(next: RunState) {
        state = next
    }
}

/** The pending VPN consent dialog, made by the screen that can show it. */
class PermissionRequest(
    val channel: MethodChannel,
    val requestCode: Int,
    val activityRef: WeakReference<Activity>?,
) {
    @Volatile var onDone: Runnable? = null
    @Volatile var requesting = false
    @Volatile var requestStartedAt = 0L
}

object VpnState {
    val lock = VpnLock()
    val runState = RunStateHolder()
    @Volatile var handshakePending = false
    @Volatile var establishedAt = 0L
    @Volatile var pendingError: String? = null
    @Volatile var request: PermissionRequest? = null
    val listeners = CopyOnWriteArrayList<Runnable>()

    /** Null when no screen can ask for the permission. */
    fun permissionRequest() = request

    fun notifyChanged() {
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.run() } }
    }

    fun reset() {
        handshakePending = false
        establishedAt = 0L
        pendingError = null
    }

    /** A run the app still wants (should_run) with no tunnel up waits in PENDING for the Dart side's "start". */
    fun restore() {
        val shouldRun = ApexApplication.appContext().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
            .getBoolean("should_run", false)
        lock.withLock {
            if (shouldRun && runState.current() == RunState.STOP) {
                runState.update(RunState.PENDING)
                handshakePending = true
            }
        }
        notifyChanged()
    }
}
