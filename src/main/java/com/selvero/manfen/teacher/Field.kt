/*
 * Immutable keyed, labelled value with a type defaulting to "text" and an options string.
 */
package com.selvero.manfen.teacher

data class Field(val key:String, val label:String, val value:String="", val type:String="text", val options:String="")
