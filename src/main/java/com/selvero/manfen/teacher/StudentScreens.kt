package com.selvero.manfen.teacher

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun StudentsScreen(vm: TeacherViewModel) {}

@Composable
fun StudentScreen(vm: TeacherViewModel) {}
