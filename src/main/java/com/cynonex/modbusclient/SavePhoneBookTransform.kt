package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

/** Replaces the project's stored phone book. */
class SavePhoneBookTransform(
    private val entries: List<PhoneEntry>,
) : (Project) -> Project {
    /**
     * Whole-list replacement: an empty [entries] clears the phone book entirely.
     */
    override fun invoke(p: Project): Project = p.copy(phoneBook = entries)
}
