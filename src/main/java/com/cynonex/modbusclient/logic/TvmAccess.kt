/*
 * Lists the three access modes a TvmBinding can carry.
 */
package com.cynonex.modbusclient.logic

enum class TvmAccess {
    RO,
    RW,
    WO
}
