/*
 * Pairs a document's text with the BrandLanguage it is shown in.
 */
package com.cynonex.modbusclient

data class ShownDocument(val text: String, val language: BrandLanguage)
