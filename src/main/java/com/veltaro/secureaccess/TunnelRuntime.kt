package com.veltaro.secureaccess

/** Runtime-состояние VPN для кнопки и статуса. */
object TunnelRuntime {
    /**
     * Volatile so a value set on one thread is visible to isUp on others.
     */
    @Volatile
    private var tunnelUp = false

    fun markUp(value: Boolean) {
        tunnelUp = value
    }

    fun isUp(): Boolean = tunnelUp
}
