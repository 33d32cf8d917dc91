/*
 * Holds composable lambdas as top-level values: three ways to start the teacher app, the brand
 * logo, and fixed-text slots for buttons, placeholders, dialog titles and empty states used across
 * the screens. The themed entry chooses a light or dark colour scheme from the system setting,
 * sets the medium and large corner shapes, and renders the update-hosted entry inside
 * MaterialTheme, so the nesting is theme, then update host, then TeacherApp. Each slot's receiver
 * matches where it is passed: RowScope for button content, ColumnScope for Panel content, and a
 * plain lambda for placeholder and title parameters.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.selvero.manfen.updates.ApkUpdateChannel
import com.selvero.manfen.updates.SoftwareUpdateHost

/**
 * Renders TeacherApp directly, with neither the theme nor the update host around it.
 */
internal val plainTeacherApp: @Composable (() -> Unit) =  { TeacherApp() }

/**
 * Puts TeacherApp inside SoftwareUpdateHost on the TEACHER channel; themedTeacherApp passes this
 * lambda as the MaterialTheme content, so the host is drawn inside the theme.
 */
internal val updateHostedTeacherApp: @Composable (() -> Unit) =  { SoftwareUpdateHost(channel = ApkUpdateChannel.TEACHER, content = { TeacherApp() }) }

// App theme: brand colours, with a dark variant that follows the system setting.
internal val themedTeacherApp: @Composable (() -> Unit) = { val darkTheme: Boolean = isSystemInDarkTheme()
val colorScheme = if (darkTheme) {
    // The dark scheme sets only these four roles; every other role keeps the darkColorScheme
    // default.
    darkColorScheme(
        primary = Color(0xFF8BD4E1),
        secondaryContainer = Color(0xFF233F49),
        background = Color(0xFF142129),
        surface = Color(0xFF1E2D36),
    )
} else {
    // The light scheme also sets onSurfaceVariant, the colour PairRow labels and Heading subtitles
    // are drawn in.
    lightColorScheme(
        primary = Color(0xFF126277),
        secondaryContainer = Color(0xFFE4F1F3),
        onSecondaryContainer = Color(0xFF126277),
        background = Color(0xFFF3F6F7),
        onBackground = Color(0xFF193E52),
        surface = Color.White,
        onSurface = Color(0xFF193E52),
        onSurfaceVariant = Color(0xFF688293),
        outlineVariant = Color(0xFFE2EBEF),
    )
}

MaterialTheme(colorScheme = colorScheme, shapes = Shapes(
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
), content = updateHostedTeacherApp) }

/**
 * The padding is inside the 40dp size, so the image itself is drawn in a 30dp square; the top bar
 * and the sign-in screen both use it.
 */
internal val brandLogo: @Composable (() -> Unit) = { Image(painter = painterResource(id = R.drawable.manfen_brand_logo), contentDescription = "满分 Logo", modifier = Modifier.size(40.dp).padding(5.dp)) }

/**
 * RowScope slots match the content parameter of TextButton, Button and OutlinedButton.
 */
internal val backLabel: @Composable RowScope.() -> Unit = { Text(text = "‹ 返回") }

internal val refreshLabel: @Composable RowScope.() -> Unit = { Text(text = "刷新") }

/**
 * Label of the button on TeacherApp's panel for a write whose result is not yet confirmed.
 */
internal val retryAndCheckLabel: @Composable RowScope.() -> Unit = { Text(text = "重试并核对原操作") }

internal val collapseLabel: @Composable RowScope.() -> Unit = { Text(text = "收起") }

internal val haveReadLabel: @Composable RowScope.() -> Unit = { Text(text = "已阅读") }

/**
 * ColumnScope slots can be passed straight to Panel as its content.
 */
internal val noBalanceChangesText: @Composable ColumnScope.() -> Unit = { Text(text = "暂无余额变动") }

/**
 * Plain slots fit placeholder and title parameters, which take no receiver.
 */
internal val studentSearchPlaceholder: @Composable (() -> Unit) = {Text(text = "搜索姓名、手机号")}

internal val studentSearchLabel: @Composable RowScope.() -> Unit = { Text(text = "搜索") }

internal val assignDailyHomeworkLabel: @Composable RowScope.() -> Unit = { Text(text = "布置每日作业") }

internal val assignExamLabel: @Composable RowScope.() -> Unit = { Text(text = "布置考试") }

internal val courseSearchPlaceholder: @Composable (() -> Unit) = {Text(text = "搜索课程")}

internal val courseSearchLabel: @Composable RowScope.() -> Unit = { Text(text = "搜索") }

internal val noMatchingCoursesText: @Composable ColumnScope.() -> Unit = { Text(text = "当前范围内暂无匹配课程") }

/**
 * Title and buttons of ProfileScreen's logout confirmation dialog.
 */
internal val logoutTitle: @Composable (() -> Unit) = { Text(text = "退出当前账号？") }

internal val confirmLogoutLabel: @Composable RowScope.() -> Unit = { Text(text = "确认退出") }

internal val cancelLogoutLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }

internal val restoreDefaultAvatarLabel: @Composable RowScope.() -> Unit = { Text(text = "恢复默认头像") }

/**
 * Buttons of FieldInput's date field: clearing stores an empty value and choosing opens the
 * platform date picker.
 */
internal val clearDateLabel: @Composable RowScope.() -> Unit = { Text(text = "清空日期") }

internal val chooseDateLabel: @Composable RowScope.() -> Unit = { Text(text = "选择日期") }

/**
 * Buttons of the confirmation dialog FormEditor shows before it sends a governance form.
 */
internal val readAndSubmitLabel: @Composable RowScope.() -> Unit = { Text(text = "已阅读，确认提交") }

internal val cancelSubmitLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }

/**
 * Title and buttons of ReportScreen's custom date range dialog.
 */
internal val customRangeTitle: @Composable (() -> Unit) = { Text(text = "自选日期") }

internal val cancelRangeLabel: @Composable RowScope.() -> Unit = { Text(text = "取消") }

internal val confirmRangeLabel: @Composable RowScope.() -> Unit = { Text(text = "确认筛选") }
