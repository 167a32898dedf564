/*
 * Resolves host names for OkHttp and puts IPv6 addresses ahead of IPv4 ones. For
 * chat-backend.example and its subdomains, each family starts with the fixed address from the
 * companion object, followed by the distinct system results of that family. When nothing is left,
 * a second system lookup runs, and its exception reaches the caller.
 */
package com.norneren.chat.data

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.Dns

class NorneRenDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // A failed lookup becomes an empty list here, so the fixed addresses below can still be
        // returned.
        val systemResults = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrDefault(emptyList())
        // System results with IPv6 addresses ordered first
        val sortedSystemResults = systemResults.sortedWith { first, second ->
            val firstIsV6 = first is Inet6Address || first.address.size == 16
            val secondIsV6 = second is Inet6Address || second.address.size == 16
            // sortedWith is stable, so each family keeps its system order; for example, [v4 A, v6
            // B, v4 C] becomes [B, A, C].
            when {
                firstIsV6 && !secondIsV6 -> -1
                !firstIsV6 && secondIsV6 -> 1
                else -> 0
            }
        }
        if (!hostname.equals("chat-backend.example", ignoreCase = true) && !hostname.endsWith(".chat-backend.example", ignoreCase = true)) {
            return sortedSystemResults.ifEmpty { Dns.SYSTEM.lookup(hostname) }
        }

        val ipv6Results = buildList {
            createAddress(hostname, KNOWN_IPV6)?.let(::add)
            systemResults
                .filter { it is Inet6Address || it.address.size == 16 }
                .forEach { address ->
                    if (none { existing -> existing.hostAddress.equals(address.hostAddress, ignoreCase = true) }) {
                        add(address)
                    }
                }
        }
        val ipv4Results = buildList {
            createAddress(hostname, KNOWN_IPV4)?.let(::add)
            systemResults
                .filter { it is Inet4Address || it.address.size == 4 }
                .forEach { address ->
                    if (none { existing -> existing.hostAddress == address.hostAddress }) {
                        add(address)
                    }
                }
        }
        return (ipv6Results + ipv4Results).ifEmpty { sortedSystemResults }
            .ifEmpty { Dns.SYSTEM.lookup(hostname) }
    }

    private fun createAddress(hostname: String, ip: String): InetAddress? = runCatching {
        // getByAddress attaches the hostname to the literal without a DNS query; a parse failure
        // gives null, and that entry is skipped.
        InetAddress.getByAddress(hostname, InetAddress.getByName(ip).address)
    }.getOrNull()

    companion object {
        const val KNOWN_IPV6 = "2001:db8::4"
        const val KNOWN_IPV4 = "203.0.113.152"
        val INSTANCE: NorneRenDns = NorneRenDns()
    }
}
