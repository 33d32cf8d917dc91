package com.selvero.manfen.teacher

/** A refused API call: HTTP status, the server's machine code and the text shown to the teacher. */
class ApiFailure(val status: Int, val code: String, override val message: String) : Exception(message)
