package com.cynonex.modbusclient

/** What deleting a page takes with it. */
data class PageDeletion(val pageButtons: Int, val ruleActions: Int)
