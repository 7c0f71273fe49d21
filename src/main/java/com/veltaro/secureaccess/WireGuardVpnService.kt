/*
 * Runs a WireGuard tunnel inside an Android VPN service. Callers use the companion's start,
 * startAndWait or stop, which send an intent to the service, and onStartCommand hands the tunnel
 * work to a single worker thread so starts and stops run one at a time, in arrival order. A start
 * parses the config text and brings the tunnel up through GoBackend. publishResult then records
 * the outcome in lastError and TunnelRuntime, releases any waiting startAndWait caller and sends a
 * broadcast. The companion's lastError and pendingLatch are shared between the calling threads and
 * the worker thread.
 */
package com.veltaro.secureaccess

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Поднимает WireGuard-туннель через [GoBackend] из текста конфига и сообщает результат broadcast'ом.
 */
class WireGuardVpnService : GoBackend.VpnService() {

    companion object {
        const val ACTION_START = "com.veltaro.secureaccess.WG_START"
        const val ACTION_STOP = "com.veltaro.secureaccess.WG_STOP"
        const val EXTRA_CONFIG = "config"

        const val ACTION_STATE_CHANGED = "com.veltaro.secureaccess.WG_STATE"
        const val EXTRA_UP = "up"
        const val EXTRA_ERROR = "error"

        private const val TAG = "WireGuardVpnService"
        private const val NOTIF_ID = 2402
        private const val CHANNEL_ID = "secure_access_wg_tunnel"

        /**
         * Name the backend sees through the anonymous Tunnel's getName in startTunnel.
         */
        const val TUNNEL_NAME = "readnow24"

        private const val WAIT_TIMEOUT_SEC = 25L

        /**
         * Written on the worker thread and read on the startAndWait caller's thread, hence
         * volatile; null means no failure is recorded.
         */
        @Volatile
        var lastError: String? = null
        /**
         * Holds the latch of the startAndWait call in progress; publishResult takes it with
         * getAndSet, so each latch is counted down at most once.
         */
        private val pendingLatch = AtomicReference<CountDownLatch?>(null)

        /**
         * Uses startForegroundService because the ACTION_START path calls startForeground. A
         * failure is logged, stored in lastError and rethrown, so startAndWait's catch turns it
         * into false.
         */
        fun start(context: Context, configText: String) {
            try {
                val intent = Intent(context, WireGuardVpnService::class.java).apply {
                    action = ACTION_START
                    putExtra(EXTRA_CONFIG, configText)
                }
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG, "start() failed: ${e.message}", e)
                lastError = e.message ?: "Ошибка подключения"
                throw e
            }
        }

        /**
         * Blocks the calling thread until publishResult releases the latch or 25 seconds pass. The
         * latch is stored before start so that a fast result cannot be missed. It returns true
         * only if, after release, TunnelRuntime reports up and lastError is null.
         */
        fun startAndWait(context: Context, configText: String): Boolean {
            return try {
                lastError = null
                val latch = CountDownLatch(1)
                pendingLatch.set(latch)
                start(context, configText)
                val ok = latch.await(WAIT_TIMEOUT_SEC, TimeUnit.SECONDS)
                if (!ok) {
                    lastError = "Таймаут подключения"
                    // compareAndSet clears the latch only if it is still this call's own, so a
                    // newer call's latch is left in place.
                    pendingLatch.compareAndSet(latch, null)
                    AppLog.e(TAG, "startAndWait timeout")
                    return false
                }
                TunnelRuntime.isUp() && lastError == null
            } catch (e: Exception) {
                Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG, "startAndWait failed: ${e.message}", e)
                lastError = e.message ?: "Ошибка подключения"
                false
            }
        }

        /**
         * Nothing waits for the stop result, and failures here are only logged.
         */
        fun stop(context: Context) {
            try {
                val intent = Intent(context, WireGuardVpnService::class.java).apply {
                    action = ACTION_STOP
                }
                context.startService(intent)
            } catch (e: Exception) {
                Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG, "stop() failed: ${e.message}", e)
            }
        }
    }

    /**
     * A single thread keeps start and stop work strictly ordered; onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Created in onCreate; startTunnel creates it again if it is null.
     */
    private var backend: GoBackend? = null
    /**
     * The tunnel last brought up; stopTunnel needs it to set the state to DOWN.
     */
    private var activeTunnel: Tunnel? = null

    override fun onCreate() {
        try {
            super.onCreate()
            AppLog.init(this)
            backend = GoBackend(applicationContext)
            AppLog.i(TAG, "WireGuardVpnService created")
        } catch (e: Exception) {
            Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG, "Ошибка onCreate: ${e.message}", e)
        }
    }

    /**
     * Returns START_STICKY when dispatch succeeds and START_NOT_STICKY if anything here throws. An
     * intent with a null or unknown action only reaches the super call.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            super.onStartCommand(intent, flags, startId)
            when (intent?.action) {
                ACTION_STOP -> worker.execute {
                    try {
                        lastError = null
                        stopTunnel()
                        publishResult(up = false, error = null)
                    } catch (e: Exception) {
                        Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG,
                            "Ошибка worker STOP: ${e.message}",
                            e
                        )
                        // Even when stopping throws, a down result is published, so waiters and
                        // listeners never see a stale up state.
                        lastError = null
                        TunnelRuntime.markUp(false)
                        publishResult(up = false, error = null)
                    }
                    // The service is stopped on the main thread only after the tunnel work above
                    // has finished on the worker.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        try {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        } catch (e: Exception) { Log.e(TAG, "Ошибка: ${e.message}", e) }
                    }
                }
                ACTION_START -> {
                    // A missing extra becomes an empty string, which startTunnel rejects as an
                    // empty config.
                    val config = intent?.getStringExtra(EXTRA_CONFIG).orEmpty()
                    // Runs synchronously, before the work is queued, so the service is in the
                    // foreground right after startForegroundService.
                    promoteToForeground(buildNotification(getString(R.string.notif_connection_text)))
                    worker.execute {
                        var err: String? = "Ошибка подключения"
                        try {
                            val ok = startTunnel(config)
                            // On failure, the message startTunnel stored in lastError wins; the
                            // default is used only if that is null.
                            val errMsg = if (ok) null else lastError ?: "Ошибка подключения"
                            publishResult(up = ok, error = errMsg)
                            // Only a failed start stops the service; on success it stays in the
                            // foreground for as long as the tunnel is up.
                            if (!ok) {
                                android.os.Handler(android.os.Looper.getMainLooper()).post {
                                    try {
                                        stopForeground(STOP_FOREGROUND_REMOVE)
                                        stopSelf()
                                    } catch (e: Exception) { Log.e(TAG, "Ошибка: ${e.message}", e) }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG,
                                "Ошибка worker START: ${e.message}",
                                e
                            )
                            // err keeps the default message unless the exception carries one.
                            err = e.message ?: err
                            lastError = err
                            publishResult(up = false, error = err)
                            android.os.Handler(android.os.Looper.getMainLooper()).post {
                                try {
                                    stopForeground(STOP_FOREGROUND_REMOVE)
                                    stopSelf()
                                } catch (_: Exception) {}
                            }
                        }
                    }
                }
            }
            START_STICKY
        } catch (e: Exception) {
            Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG, "Ошибка onStartCommand: ${e.message}", e)
            lastError = e.message ?: "Ошибка подключения"
            try {
                publishResult(up = false, error = lastError)
            } catch (_: Exception) {}
            START_NOT_STICKY
        }
    }

    /**
     * TunnelRuntime is forced down even if stopTunnel threw. shutdownNow drops queued tasks and
     * interrupts the running one.
     */
    override fun onDestroy() {
        try {
            stopTunnel()
        } catch (e: Exception) { Log.e(TAG, "Ошибка: ${e.message}", e) }
        TunnelRuntime.markUp(false)
        try { worker.shutdownNow() } catch (_: Exception) {}
        backend = null
        super.onDestroy()
    }

    /**
     * A blank config fails at once with an "empty config" error. Otherwise the text is parsed as
     * UTF-8, and the result is true once setState UP returns without throwing. Any parse or
     * backend exception yields false with its message in lastError.
     */
    fun startTunnel(config: String): Boolean {
        if (config.isBlank()) {
            lastError = "Пустой конфиг"
            Log.e(TAG,"Ошибка: пустой конфиг"); AppLog.e(TAG, "startTunnel: empty config")
            return false
        }
        return try {
            val parsed = Config.parse(ByteArrayInputStream(config.toByteArray(StandardCharsets.UTF_8)))
            val tunnel = object : Tunnel {
                override fun getName(): String = TUNNEL_NAME
                // Mirrors later backend state changes into TunnelRuntime, so up means the state is
                // exactly UP.
                override fun onStateChange(newState: Tunnel.State) {
                    AppLog.i(TAG, "tunnel state: $newState")
                    TunnelRuntime.markUp(newState == Tunnel.State.UP)
                }
            }
            val b = backend ?: GoBackend(applicationContext).also { backend = it }
            b.setState(tunnel, Tunnel.State.UP, parsed)
            // Assigned only after setState succeeds, so a failed start leaves the previous value
            // untouched.
            activeTunnel = tunnel
            TunnelRuntime.markUp(true)
            lastError = null
            AppLog.i(TAG, "startTunnel: UP")
            true
        } catch (e: Exception) {
            lastError = e.message ?: "Ошибка подключения"
            Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG, "startTunnel failed: ${e.message}", e)
            TunnelRuntime.markUp(false)
            false
        }
    }

    /**
     * With no active tunnel or no backend, the call counts as a success. It returns false only if
     * setState DOWN throws, and every path marks TunnelRuntime down.
     */
    fun stopTunnel(): Boolean {
        return try {
            val t = activeTunnel
            val b = backend
            if (t == null || b == null) {
                activeTunnel = null
                TunnelRuntime.markUp(false)
                return true
            }
            b.setState(t, Tunnel.State.DOWN, null)
            activeTunnel = null
            TunnelRuntime.markUp(false)
            AppLog.i(TAG, "stopTunnel: DOWN")
            true
        } catch (e: Exception) {
            Log.e(TAG,"Ошибка: ${e.message}",e); AppLog.e(TAG, "stopTunnel failed: ${e.message}", e)
            TunnelRuntime.markUp(false)
            false
        }
    }

    /**
     * lastError is written before the latch is counted down, so startAndWait reads the error that
     * matches this result. setPackage limits the broadcast to this app, and EXTRA_ERROR is added
     * only for a non-blank error. Any failure here is only logged.
     */
    private fun publishResult(up: Boolean, error: String?) {
        try {
            TunnelRuntime.markUp(up)
            lastError = error
            pendingLatch.getAndSet(null)?.countDown()
            val broadcast = Intent(ACTION_STATE_CHANGED).apply {
                setPackage(packageName)
                putExtra(EXTRA_UP, up)
                if (!error.isNullOrBlank()) putExtra(EXTRA_ERROR, error)
            }
            sendBroadcast(broadcast)
        } catch (e: Exception) {  Log.e(TAG, "Ошибка: ${e.message}", e); AppLog.e(TAG, "publishResult failed: ${e.message}", e) }
    }

    @SuppressLint("InlinedApi")
    private fun promoteToForeground(notification: Notification) {
        // On API 34 and above the service type must be passed explicitly. The two permission
        // checks are logged but do not change which call is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val fgsConnected = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE,
            ) == PackageManager.PERMISSION_GRANTED
            val changeNet = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CHANGE_NETWORK_STATE,
            ) == PackageManager.PERMISSION_GRANTED
            AppLog.i(
                TAG,
                "promoteToForeground API=${Build.VERSION.SDK_INT} fgsConnected=$fgsConnected changeNet=$changeNet",
            )
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    private fun buildNotification(text: String): Notification {
        // The channel is created on every call; creating one with an existing id keeps that
        // channel rather than adding a second.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notif_channel_connection),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        // Ongoing, silent and low priority, so the foreground notice stays in place without
        // alerting the user.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
