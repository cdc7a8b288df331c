@file:JvmName("NetworkServerKt")

package com.cynonex.modbusclient.project

/** The valid Modbus unit/slave-id range. */
val UNIT_ID_RANGE = 1..247
