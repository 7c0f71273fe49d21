package com.veltaro.secureaccess

import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress

/**
 * Раздельное туннелирование: исключаем хосты из маршрута [0.0.0.0/0] через VPN
 * (они идут напрямую, мимо туннеля).
 */
object SplitTunnel {

    private const val TAG = "SplitTunnel"
    /**
     * At most 20 list entries are looked up, and no further host is looked up once 32 addresses
     * are gathered.
     */
    private const val MAX_HOSTS = 20
    private const val MAX_IPS = 32

    /**
     * DNS-резолв хостов на момент применения конфига.
     */
    fun resolveExclusionIps(hosts: List<String>): List<Inet4Address> {
        val result = linkedSetOf<Inet4Address>()
        for (raw in hosts.take(MAX_HOSTS)) {
            if (result.size >= MAX_IPS) break
            val host = normalizeHost(raw) ?: continue
            // A failing single lookup is ignored silently; the full lookup below still runs and
            // logs its own failure.
            runCatching {
                val addr = InetAddress.getByName(host)
                if (addr is Inet4Address) result.add(addr)
            }
            runCatching {
                for (addr in InetAddress.getAllByName(host)) {
                    if (addr is Inet4Address) {
                        result.add(addr)
                        if (result.size >= MAX_IPS) break
                    }
                }
            }.onFailure { e ->
                Log.w(TAG, "DNS failed for $host: ${e.message}")
            }
        }
        Log.i(TAG, "resolved ${result.size} exclusion IP(s)")
        return result.toList()
    }

    /** Подставляет в Peer.AllowedIPs список CIDR, исключая IP хостов [exclusionHosts]. */
    fun applyToConfig(configText: String, exclusionHosts: List<String>): String {
        val normalized = configText.replace("\r\n", "\n")
        val excludedIps = resolveExclusionIps(exclusionHosts)
        // Only IPv4 is carved up; ::/0 keeps all IPv6 traffic in the tunnel, including that of
        // excluded hosts.
        val allowedIps = if (excludedIps.isEmpty()) {
            "0.0.0.0/0, ::/0"
        } else {
            val v4 = allowedCidrsExcluding(excludedIps)
            (v4 + listOf("::/0")).joinToString(", ")
        }
        return replaceAllowedIps(normalized, allowedIps)
    }

    private fun normalizeHost(raw: String): String? {
        var h = raw.trim().lowercase()
        if (h.isEmpty()) return null
        h = h.removePrefix("https://").removePrefix("http://")
        h = h.substringBefore('/').substringBefore(':').trim()
        if (h.isEmpty() || h.contains(' ')) return null
        return h
    }

    /**
     * Every AllowedIPs line in any [Peer] section gets the same list. If there is none, one is
     * inserted after the first [Peer]; if there is no [Peer], only trimming and a single trailing
     * newline change.
     */
    private fun replaceAllowedIps(config: String, allowedIps: String): String {
        val lines = config.lines().toMutableList()
        var inPeer = false
        var replaced = false
        for (i in lines.indices) {
            val trimmed = lines[i].trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                inPeer = trimmed.equals("[Peer]", ignoreCase = true)
                continue
            }
            if (inPeer && trimmed.startsWith("AllowedIPs", ignoreCase = true)) {
                lines[i] = "AllowedIPs = $allowedIps"
                replaced = true
            }
        }
        if (!replaced) {
            val peerIdx = lines.indexOfFirst { it.trim().equals("[Peer]", ignoreCase = true) }
            if (peerIdx >= 0) {
                lines.add(peerIdx + 1, "AllowedIPs = $allowedIps")
            }
        }
        return lines.joinToString("\n").trim() + "\n"
    }

    /** Диапазон 0.0.0.0–255.255.255.255 минус набор IP → минимальный список CIDR. */
    fun allowedCidrsExcluding(excluded: List<Inet4Address>): List<String> {
        var ranges = listOf(IpRange(0, 0xFFFFFFFF.toInt()))
        for (addr in excluded) {
            val ip = ipv4ToUInt(addr)
            // Each exclusion splits the range that holds it into at most two; a repeated address
            // lies in no range and changes nothing.
            ranges = ranges.flatMap { range -> range.withoutSingleIp(ip) }
        }
        return ranges.flatMap { it.toCidrList() }
    }

    private data class IpRange(val start: Int, val end: Int) {
        fun withoutSingleIp(ip: Int): List<IpRange> {
            if (ip.toUInt() < start.toUInt() || ip.toUInt() > end.toUInt()) return listOf(this)
            val out = ArrayList<IpRange>(2)
            // These guards keep ip - 1 and ip + 1 from wrapping; a range holding only the excluded
            // address yields no pieces.
            if (ip.toUInt() > start.toUInt()) out.add(IpRange(start, ip - 1))
            if (ip.toUInt() < end.toUInt()) out.add(IpRange(ip + 1, end))
            return out
        }

        /** Разбивка [start, end] на минимальный набор CIDR (префиксные блоки). */
        fun toCidrList(): List<String> {
            val cidrs = ArrayList<String>()
            var s = start.toUInt()
            val e = end.toUInt()
            while (s <= e) {
                // The block doubles while it still ends within e and s stays aligned to its size,
                // giving the largest block that can start at s.
                var prefix = 32
                var size = 1L
                while (prefix > 0) {
                    val nextSize = size shl 1
                    if ((s.toLong() + nextSize - 1) > e.toLong()) break
                    if ((s.toInt() and (nextSize - 1).toInt()) != 0) break
                    size = nextSize
                    prefix--
                }
                cidrs.add("${uIntToIp(s.toInt())}/$prefix")
                val next = s.toLong() + size
                // Блок дошёл до 255.255.255.255 — дальше адресов нет.
                if (next > 0xFFFFFFFFL) return cidrs
                s = next.toUInt()
            }
            return cidrs
        }
    }

    private fun ipv4ToUInt(addr: Inet4Address): Int {
        val b = addr.address
        // Masking with 0xFF before shifting undoes byte sign extension, so byte -64 gives 192.
        return (b[0].toInt() and 0xFF shl 24) or
            (b[1].toInt() and 0xFF shl 16) or
            (b[2].toInt() and 0xFF shl 8) or
            (b[3].toInt() and 0xFF)
    }

    private fun uIntToIp(v: Int): String =
        "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"
}
