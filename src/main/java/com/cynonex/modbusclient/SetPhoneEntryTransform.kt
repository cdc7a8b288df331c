package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

/** Replaces one phone-book entry's name and number, via DesignGate.withPhoneEntry. */
class SetPhoneEntryTransform(
    private val phoneId: String,
    private val name: String,
    private val number: String,
) : (Project) -> Project {
    /**
     * The update is delegated entirely; this class adds no checks of its own.
     */
    override fun invoke(p: Project): Project = DesignGate.withPhoneEntry(p, phoneId, name, number)
}
