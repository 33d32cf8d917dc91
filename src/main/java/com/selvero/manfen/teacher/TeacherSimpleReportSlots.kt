package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, stateless button and title contents used by the simple teacher report.
internal object TeacherSimpleReportSlots {
    /**
     * Title slot content, typed without a scope, unlike the RowScope button contents below.
     */
    internal val examAndTaskRecordsText: @Composable () -> Unit = { Text("考试与任务记录") }

    /**
     * Previous and next read-along page buttons share these fixed labels.
     */
    internal val speechPreviousPageLabel: @Composable (RowScope.() -> Unit) = { Text("跟读上一页") }

    /**
     * Uses the same RowScope button type as the previous-page label, so either can fill the same
     * button slot.
     */
    internal val speechNextPageLabel: @Composable (RowScope.() -> Unit) = { Text("跟读下一页") }

    /**
     * The trailing ▾ marks this button as opening a menu of other records.
     */
    internal val otherRecordsLabel: @Composable (RowScope.() -> Unit) = { Text("其他记录 ▾") }
}
