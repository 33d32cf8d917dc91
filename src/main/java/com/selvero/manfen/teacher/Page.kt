/*
 * A required page kind, plus id, title, owner and scope, each defaulting to empty.
 */
package com.selvero.manfen.teacher

data class Page(val kind:String,val id:String="",val title:String="",val owner:String="",val scope:String="")
