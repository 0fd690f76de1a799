/*
 * Turns IPv4 and IPv6 CIDR text into numeric ranges and computes the routes that cover a whole
 * address family except chosen ranges. parseCidr masks each address to its network form.
 * buildExclusionRoutes starts from the /0 range and passes it through IpRange.subtract once per
 * exclusion. The user-input helpers split free text, give bare addresses a host prefix and keep
 * only tokens parseCidr accepts.
 */
package com.solsator.proxywrapper

import java.math.BigInteger
import java.net.InetAddress

object RouteHelper {

    val LAN_CIDRS: List<String> = listOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "100.64.0.0/10",
        "224.0.0.0/4",
        "240.0.0.0/4",
        "fe80::/10",
        "fc00::/7",
    )

    data class IpRange(
        val address: BigInteger,
        val prefix: Int,
        val isIpv6: Boolean,
        val maxBits: Int,
    ) {
        private val mask: BigInteger
            get() = getNetworkMask(maxBits, prefix)

        fun contains(other: IpRange): Boolean {
            if (isIpv6 != other.isIpv6) return false
            if (other.prefix < prefix) return false
            return other.address.and(mask) == address
        }

        // Splits this range into the sub-ranges that remain once [exclude] is removed.
        fun subtract(exclude: IpRange): List<IpRange> {
            if (isIpv6 != exclude.isIpv6) return listOf(this)

            if (!contains(exclude) && !exclude.contains(this)) {
                return listOf(this)
            }

            // Reaching here means one range holds the other; if the exclusion covers this whole
            // range, nothing is left.
            if (exclude.contains(this)) return emptyList()

            val results = mutableListOf<IpRange>()
            var current = this

            while (current.prefix < exclude.prefix) {
                val nextPrefix = current.prefix + 1
                val lowerAddr = current.address
                // Sets the top host bit, so an IPv4 /0 split to /1 gives 128.0.0.0.
                val upperAddr = current.address.setBit(maxBits - nextPrefix)

                val lower = IpRange(lowerAddr, nextPrefix, isIpv6, maxBits)
                val upper = IpRange(upperAddr, nextPrefix, isIpv6, maxBits)

                if (lower.contains(exclude)) {
                    results.add(upper)
                    current = lower
                } else {
                    results.add(lower)
                    current = upper
                }
            }

            return results
        }

        fun toAddressString(): String {
            val bytes = address.toByteArray()
            val targetLen = if (isIpv6) 16 else 4
            val padded = ByteArray(targetLen)
            val srcLen = minOf(bytes.size, targetLen)
            // Copies the low-order bytes right-aligned into a zeroed array of the exact family
            // length.
            System.arraycopy(bytes, maxOf(0, bytes.size - targetLen), padded, targetLen - srcLen, srcLen)
            return InetAddress.getByAddress(padded).hostAddress ?: ""
        }
    }

    private fun getNetworkMask(maxBits: Int, prefix: Int): BigInteger {
        // Prefix 0 masks every bit away.
        if (prefix == 0) return BigInteger.ZERO
        val all = BigInteger.ONE.shiftLeft(maxBits).subtract(BigInteger.ONE)
        val shift = maxBits - prefix
        // Shifting right then left clears the host bits: 32 bits with prefix 8 gives 0xFF000000.
        return all.shiftRight(shift).shiftLeft(shift)
    }

    fun parseCidr(cidr: String): IpRange? {
        try {
            var input = cidr
            // The family is taken from the presence of a colon, before any prefix is added.
            val isV6 = input.contains(':')
            val maxBits = if (isV6) 128 else 32

            if (!input.contains('/')) {
                input = "$input/$maxBits"
            }

            val slashIndex = input.indexOf('/')
            val addrStr = input.substring(0, slashIndex).trim()
            val prefixStr = input.substring(slashIndex + 1).trim()
            val prefix = prefixStr.toInt()

            if (prefix !in 0..maxBits) return null

            val addr = InetAddress.getByName(addrStr)
            val addrBytes = addr.address
            // Rejects an address whose byte length does not match the family chosen by the colon
            // test.
            if (isV6 && addrBytes.size != 16) return null
            if (!isV6 && addrBytes.size != 4) return null

            val bigAddr = BigInteger(1, addrBytes)
            val mask = getNetworkMask(maxBits, prefix)
            val network = bigAddr.and(mask)

            return IpRange(network, prefix, isV6, maxBits)
        } catch (_: Exception) {
            return null
        }
    }

    fun buildExclusionRoutes(excludeCidrs: List<String>, isIpv6: Boolean): List<Pair<String, Int>> {
        val excludeRanges = excludeCidrs
            .map { it.trim() }
            .mapNotNull { parseCidr(it) }
            .filter { it.isIpv6 == isIpv6 }
            .distinctBy { it.address to it.prefix }

        val defaultAddr = if (isIpv6) "::" to 0 else "0.0.0.0" to 0
        val maxBits = if (isIpv6) 128 else 32

        if (excludeRanges.isEmpty()) {
            return listOf(defaultAddr)
        }

        var result = listOf(IpRange(BigInteger.ZERO, 0, isIpv6, maxBits))

        // An exclusion that misses a range passes that range through unchanged.
        for (exclude in excludeRanges) {
            val newResult = mutableListOf<IpRange>()
            for (range in result) {
                newResult.addAll(range.subtract(exclude))
            }
            result = newResult
        }

        return result.map { Pair(it.toAddressString(), it.prefix) }
    }

    private fun normalizeIpToken(s: String): String? {
        val stripped = s.trim()
        if (stripped.isEmpty()) return null
        val isV6 = stripped.contains(':')
        val defaultMask = if (isV6) 128 else 32
        val normalized = if (stripped.contains('/')) stripped else "$stripped/$defaultMask"
        // Returns the token as typed plus its prefix, not the masked network.
        return if (parseCidr(normalized) != null) normalized else null
    }

    fun parseUserInput(raw: String): List<String> {
        val parts = raw.split(',', ';', '\n', '\r', ' ')
        return parts
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { normalizeIpToken(it) }
    }

    fun isValidCidr(s: String): Boolean = parseCidr(s.trim()) != null

    fun normalizeUserInput(raw: String): String = parseUserInput(raw).joinToString("\n")
}
