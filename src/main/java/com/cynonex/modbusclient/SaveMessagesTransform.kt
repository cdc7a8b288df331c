package com.cynonex.modbusclient

import com.cynonex.modbusclient.project.Project

/** Replaces the project's stored message pool. */
class SaveMessagesTransform(
    private val entries: List<MessageEntry>,
) : (Project) -> Project {
    /**
     * Whole-list replacement: stored messages absent from [entries] are dropped, not merged.
     */
    override fun invoke(p: Project): Project = p.copy(messages = entries)
}
