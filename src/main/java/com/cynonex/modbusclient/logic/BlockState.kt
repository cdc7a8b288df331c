/*
 * Lists the five status values a block's live state can report.
 */
package com.cynonex.modbusclient.logic

enum class BlockState {
    WAITING,
    OK,
    NO_DATA,
    FAULT,
    OFF,
}
