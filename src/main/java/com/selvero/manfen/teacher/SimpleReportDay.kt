/*
 * One day's report: its date, a JSON summary, per-course entries and speech records as JSON.
 */
package com.selvero.manfen.teacher

import org.json.JSONObject

data class SimpleReportDay(val date:String,val summary:JSONObject,val courses:List<SimpleReportCourse>,val speech:List<JSONObject>)
