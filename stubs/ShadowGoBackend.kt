package com.veltaro.secureaccess.stubs

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the WireGuard device behind GoBackend (not a real backend): the real GoBackend loads
 * its native Go library (wg-go), which is built for Android only. Listed in robolectric.properties, it
 * keeps which tunnel is up in memory and tells each Tunnel of its new state; no interface is created
 * and no packet is sent. Like the real backend, it refuses to bring a tunnel up without a config or
 * while the user has not given VPN consent.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {

    private lateinit var context: Context
    private var current: Tunnel? = null

    @Implementation
    protected fun __constructor__(context: Context) {
        this.context = context
    }

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val isUp = current === tunnel
        val wanted = when (state) {
            Tunnel.State.TOGGLE -> if (isUp) Tunnel.State.DOWN else Tunnel.State.UP
            else -> state
        }
        if ((wanted == Tunnel.State.UP) == isUp) return wanted
        if (wanted == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (GoBackend.VpnService.prepare(context) != null) {
                throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            }
            current?.onStateChange(Tunnel.State.DOWN)
            current = tunnel
        } else {
            current = null
        }
        tunnel.onStateChange(wanted)
        return wanted
    }
}
