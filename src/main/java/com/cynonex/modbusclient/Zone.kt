/*
 * Three ordered constants, BELOW, NORMAL and ABOVE, carrying no other data.
 */
package com.cynonex.modbusclient

enum class Zone { BELOW, NORMAL, ABOVE }
