package com.cynonex.modbusclient.project

import com.cynonex.modbusclient.ReadGrouping
import com.cynonex.modbusclient.SharedReads

/**
 * Pure rules for editing a network server. It exists so the business logic
 * is unit-testable without an Android view: the dialog only collects text and
 * asks here whether it can be saved.
 */
object NetworkServerValidator {

    /** IPv4 dotted quad; octet ranges are checked in [isValidHost]. */
    private val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")

    /** Simple hostname: alphanumerics, hyphens and dots, starting and ending alphanumeric. */
    private val HOSTNAME = Regex("^[A-Za-z0-9]([A-Za-z0-9\\-.]*[A-Za-z0-9])?$")

    /**
     * Checks run in order name, address, interval, and the first failure is returned. The saved
     * server holds the trimmed values, not the raw text.
     */
    fun validate(
        server: NetworkServer,
        nameRaw: String,
        hostRaw: String,
        portRaw: String,
        intervalRaw: String,
        others: List<NetworkServer> = emptyList(),
        readGrouping: ReadGrouping = server.readGrouping,
        sharedReads: SharedReads = server.sharedReads,
    ): ServerValidation {
        val trimmedName = nameRaw.trim()
        if (trimmedName.isEmpty())
            return ServerValidation.Invalid(ServerValidation.Field.NAME, "Name is required")
        if (trimmedName.length > 32)
            return ServerValidation.Invalid(
                ServerValidation.Field.NAME,
                "At most 32 characters",
            )
        // The server being edited is skipped by id, so re-saving its own name passes. The match
        // ignores case, so "Pump" clashes with "pump".
        if (others.any { it.id != server.id && it.name.equals(trimmedName, ignoreCase = true) })
            return ServerValidation.Invalid(
                ServerValidation.Field.NAME,
                "Another server is already called \"$trimmedName\"",
            )

        val addr = address(hostRaw, portRaw)
        if (addr is AddressValidation.Invalid)
            return ServerValidation.Invalid(addr.field, addr.message)
        // Any result that is not Invalid is treated as Valid here.
        val valid = addr as AddressValidation.Valid

        val interval = intervalRaw.trim().toLongOrNull()
            ?: return ServerValidation.Invalid(
                ServerValidation.Field.POLL_INTERVAL,
                "Interval must be a number",
            )
        // Both bounds are accepted: 20 and 10000 pass, 19 does not.
        if (interval !in 20L..10000L)
            return ServerValidation.Invalid(
                ServerValidation.Field.POLL_INTERVAL,
                "Interval must be between 20 and 10000 ms",
            )

        return ServerValidation.Valid(
            server.copy(
                name = trimmedName,
                host = valid.host,
                port = valid.port,
                pollIntervalMs = interval,
                readGrouping = readGrouping,
                sharedReads = sharedReads,
            )
        )
    }

    /**
     * Just the address part of a server: IP (or hostname) and TCP port. Also
     * used by [validate].
     */
    fun address(host: String, port: String): AddressValidation {
        val trimmedHost = host.trim()
        if (trimmedHost.isEmpty())
            return AddressValidation.Invalid(
                ServerValidation.Field.HOST,
                "IP address is required",
            )
        if (!isValidHost(trimmedHost))
            return AddressValidation.Invalid(
                ServerValidation.Field.HOST,
                "Not a valid IP address or hostname",
            )

        // Text that isn't a plain integer, such as "502.0", or that falls outside the Int range
        // gives null and is reported as not a number.
        val portNumber = port.trim().toIntOrNull()
            ?: return AddressValidation.Invalid(
                ServerValidation.Field.PORT,
                "Port must be a number",
            )
        if (portNumber !in 1..65535)
            return AddressValidation.Invalid(
                ServerValidation.Field.PORT,
                "Port must be between 1 and 65535",
            )
        return AddressValidation.Valid(trimmedHost, portNumber)
    }

    /**
     * Accepts IPv4 literals and simple hostnames. A string that looks numeric
     * gets no benefit of the doubt: "999.1.1.1" is an invalid result, not a
     * hostname.
     */
    private fun isValidHost(host: String): Boolean {
        // A string of only digits and dots is judged as IPv4 alone. "1.2.3" fails here even though
        // the hostname pattern would accept it.
        if (host.all { it.isDigit() || it == '.' }) {
            val m = IPV4.matchEntire(host) ?: return false
            // Each octet has at most three digits, so toInt cannot overflow. "256" is rejected by
            // the range check.
            return m.groupValues.drop(1).all { it.toInt() in 0..255 }
        }
        // 253 characters is the longest hostname accepted.
        return host.length <= 253 && HOSTNAME.matches(host)
    }
}
