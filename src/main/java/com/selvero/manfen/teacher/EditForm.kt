/*
 * Immutable value that bundles a form's title, path, method and fields with a note, governance
 * flag, next target, extra JSON and billing action, each of these five defaulted.
 */
package com.selvero.manfen.teacher

import org.json.JSONObject

data class EditForm(
    val title: String,
    val path: String,
    val method: String,
    val fields: List<Field>,
    val note: String = "",
    val governance: Boolean = true,
    val next: String = "back",
    val extra: JSONObject = JSONObject(),
    val billingAction: String = "",
)
