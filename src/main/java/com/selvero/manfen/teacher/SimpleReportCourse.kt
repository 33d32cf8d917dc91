/*
 * A course key and title with its lessons, sessions and tests kept as raw JSON objects.
 */
package com.selvero.manfen.teacher

import org.json.JSONObject

data class SimpleReportCourse(val key:String,val title:String,val lessons:List<JSONObject>,val sessions:List<JSONObject>,val tests:List<JSONObject>)
