package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.DesignLock
import com.cynonex.modbusclient.project.LockAllowance
import com.cynonex.modbusclient.project.Project

/**
 * The rules a design lock imposes on a project, as pure functions. [designAllowed] is the single
 * question behind them: the design may change only while no lock is set or the session is unlocked.
 */
object DesignGate {

    const val REFUSAL = "This project's design is locked"
    const val UNSAVED = "Save or undo the design changes first: once the design is locked they cannot be saved"

    /** Whether the design of [project] may change: no lock is set, or the session is unlocked. */
    fun designAllowed(project: Project, sessionUnlocked: Boolean): Boolean =
        project.designLock == null || sessionUnlocked

    /**
     * Admit a change to the design, or don't. Whatever [transform] did to the lock, the carried
     * brand or the imported flag is taken back. The transform is not invoked when the design is
     * not allowed.
     */
    fun commit(current: Project, sessionUnlocked: Boolean, transform: (Project) -> Project): DesignCommit {
        if (!designAllowed(current, sessionUnlocked)) return DesignCommit.Refused
        // The lock, brand and imported flag are restored before comparing, so a transform that
        // only touched them ends as Unchanged rather than Applied.
        val edited = keepingLock(current, transform(current))
        return if (edited == current) DesignCommit.Unchanged else DesignCommit.Applied(edited)
    }

    /** [next] with the lock, the carried brand and the imported flag of [current]. */
    fun keepingLock(current: Project, next: Project): Project =
        if (next.designLock == current.designLock &&
            next.carriedBrand == current.carriedBrand &&
            next.imported == current.imported
        ) next
        else next.copy(
            designLock = current.designLock,
            carriedBrand = current.carriedBrand,
            imported = current.imported,
        )

    /**
     * Whether [current] may be saved over [baseline]: always when [baseline] has no lock or the
     * session is unlocked, otherwise only when the design differs at most in what the lock allows.
     */
    fun maySave(baseline: Project, current: Project, sessionUnlocked: Boolean): Boolean {
        // Only the baseline's lock counts: a lock set in current since the baseline does not
        // restrict this save.
        val lock = baseline.designLock ?: return true
        if (sessionUnlocked) return true
        // With SERVER_ADDRESS allowed, a new host on a real server still passes; renaming that
        // server does not.
        return sameDesign(baseline, current, lock.allow)
    }

    /** Whether the session may end: judged as a save outside an unlocked session. */
    fun mayEndSession(baseline: Project, current: Project): Boolean =
        maySave(baseline, current, false)

    /** Whether [current] differs from [baseline], ignoring `updatedAt`. */
    fun unsaved(baseline: Project, current: Project): Boolean =
        current.copy(updatedAt = baseline.updatedAt) != baseline

    /** [current] with the id, name and creation time of the project the save created. */
    fun savedAs(current: Project, created: Project): Project =
        current.copy(id = created.id, name = created.name, createdAt = created.createdAt)

    /**
     * Change the host and port of the server [serverId]; everything else stays as it is. Returns
     * [project] unchanged when the server is missing, is an emulator or already has this address.
     */
    fun withServerAddress(project: Project, serverId: String, host: String, port: Int): Project {
        val server = project.server(serverId) ?: return project
        // An emulator's address is kept in withoutSiteData, so changing it here would count as a
        // design change on a locked project.
        if (server.isEmulator) return project
        // Returning the same project lets commit report Unchanged.
        if (server.host == host && server.port == port) return project
        return project.copy(servers = project.servers.map {
            if (it.id == serverId) it.copy(host = host, port = port) else it
        })
    }

    /**
     * Change the name and number of the phone book entry [phoneId]. Returns [project] unchanged
     * when the entry is missing or already has this name and number.
     */
    fun withPhoneEntry(
        project: Project,
        phoneId: String,
        name: String,
        number: String,
    ): Project {
        val entry = project.phoneBook.firstOrNull { it.id == phoneId } ?: return project
        if (entry.name == name && entry.number == number) return project
        return project.copy(phoneBook = project.phoneBook.map {
            if (it.id == phoneId) it.copy(name = name, number = number) else it
        })
    }

    /**
     * One change to site data on a locked project. Returns the changed project only when the lock
     * allows [what] and the change touched nothing else; null when there is no lock, [what] is not
     * allowed, or anything else changed as well.
     */
    fun siteChange(current: Project, what: LockAllowance, change: (Project) -> Project): Project? {
        val lock = current.designLock ?: return null
        if (what !in lock.allow) return null
        val changed = change(current)
        // Only [what] is opened here, not all of lock.allow. With both sections allowed, a
        // PHONE_BOOK change that also moved a server's host returns null.
        return changed.takeIf { sameDesign(current, it, setOf(what)) }
    }

    /** Whether both projects have the same design, apart from the site data [allow] opens. */
    private fun sameDesign(baseline: Project, current: Project, allow: Set<LockAllowance>): Boolean =
        withoutSiteData(baseline, allow) == withoutSiteData(current, allow)

    /**
     * [project] without what is not part of the design: `updatedAt`, and for the opened sections the
     * real servers' host and port and the phone entries' name and number.
     */
    private fun withoutSiteData(project: Project, allow: Set<LockAllowance>): Project {
        // Blanking every real server to "" and 0 makes any two addresses compare equal; added,
        // removed or reordered servers still differ.
        val servers = if (LockAllowance.SERVER_ADDRESS in allow) project.servers.map {
            // Only real servers' addresses are blanked; emulators keep theirs.
            if (it.isEmulator) it else it.copy(host = "", port = 0)
        } else project.servers
        val phoneBook = if (LockAllowance.PHONE_BOOK in allow) project.phoneBook.map {
            it.copy(name = "", number = "")
        } else project.phoneBook
        // updatedAt is zeroed on both sides, so a timestamp alone never makes designs differ.
        return project.copy(updatedAt = 0, servers = servers, phoneBook = phoneBook)
    }

    /**
     * Set or lift the lock. Lifting it also drops the carried brand. Returns null when the design
     * may not change.
     */
    fun withLock(project: Project, sessionUnlocked: Boolean, lock: DesignLock?): Project? {
        if (!designAllowed(project, sessionUnlocked)) return null
        return project.copy(designLock = lock, carriedBrand = if (lock == null) null else project.carriedBrand)
    }

    /** Whether the lock may be set or lifted, and if not, why. */
    fun lockChange(licence: Licence, project: Project, sessionUnlocked: Boolean): LockChange {
        // The licence is checked first, so UNLICENSED is returned even when the design is also
        // locked.
        if (licence.designLockRefusal() != null) return LockChange.UNLICENSED
        if (!designAllowed(project, sessionUnlocked)) return LockChange.DESIGN_LOCKED
        return LockChange.ALLOWED
    }
}
