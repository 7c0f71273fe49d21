/*
 * Names five states a connection can be in, from idle to error.
 */
package com.veltaro.secureaccess

enum class ConnectionStatus {
    IDLE,
    CONNECTING,
    UP,
    DOWN,
    ERROR
}
