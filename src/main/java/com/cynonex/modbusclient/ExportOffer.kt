/*
 * Plain three-valued enum with no behaviour: NOTHING, CHOICE or DROPPED.
 */
package com.cynonex.modbusclient

enum class ExportOffer { NOTHING, CHOICE, DROPPED }
