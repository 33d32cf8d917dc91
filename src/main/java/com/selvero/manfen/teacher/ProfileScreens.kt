package com.selvero.manfen.teacher

import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun WalletScreen(vm: TeacherViewModel) {}

@Composable
fun ProfileScreen(vm: TeacherViewModel) {}

@Composable
fun CoursesScreen(vm: TeacherViewModel) {}
