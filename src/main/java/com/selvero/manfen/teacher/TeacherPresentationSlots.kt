/*
 * Holds fixed empty-state messages that teacher presentation screens place inside a Column; each
 * value is a composable lambda with a ColumnScope receiver, so callers can pass it directly as
 * column content.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared, stateless panel contents used by the teacher presentation screens.
internal object TeacherPresentationSlots {
    /**
     * Shows a heading followed by a smaller hint in the theme's onSurfaceVariant colour at 13sp.
     */
    internal val noCourseProgressText: @Composable (ColumnScope.() -> Unit) = {
        Text("暂时没有课程学习记录")
        Text(
            "学生完成学习并同步后，这里会显示课时进度。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }

    /**
     * A single line in default styling, with no hint.
     */
    internal val noStudentsInScopeText: @Composable (ColumnScope.() -> Unit) = {
        Text("当前没有符合报表范围的学生")
    }

    /**
     * Uses the same heading-plus-muted-hint layout as noCourseProgressText.
     */
    internal val noSyncedScoresText: @Composable (ColumnScope.() -> Unit) = {
        Text("所选日期内暂无已同步的测试成绩")
        Text(
            "学习练习记录可在“学习记录”中查看。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
    }

    /**
     * A single 13sp line with no separate heading.
     */
    internal val noRoundDetailsText: @Composable (ColumnScope.() -> Unit) = {
        Text("当天有汇总记录，暂未提供对应的学习轮次明细。", fontSize = 13.sp)
    }
}
