package com.selvero.manfen.teacher

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun ReportsScreen(vm: TeacherViewModel) {}

@Composable
fun ReportScreen(vm: TeacherViewModel) {}

@Composable
fun StudentRecordsScreen(vm: TeacherViewModel) {}

@Composable
fun LegacyReportContent(r: JSONObject, owner: String, initialSection: Int, speechEnabled: Boolean, changeSpeechPage: (Int) -> Unit, openStudent: (JSONObject) -> Unit) {}

@Composable
fun CourseProgress(r: JSONObject) {}

@Composable
fun TestResults(r: JSONObject) {}
