package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals keep each slot lambda a single instance, so these labels are not rebuilt on every
 * recomposition. This text is the empty state and states that completion is never counted from
 * page opens or clicks.
 */
private val emptyCompletionText: @Composable ColumnScope.() -> Unit = {
    Text("暂无完成记录，不以打开页面或点击次数计算完成。")
}
/**
 * Matches cancelLabel's text but is kept as a separate val for dialog buttons.
 */
private val dialogCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
private val confirmLabel: @Composable RowScope.() -> Unit = {
    Text("确认")
}
private val saveDraftPreviewLabel: @Composable RowScope.() -> Unit = {
    Text("保存草稿并预览")
}
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
private val supplementLabel: @Composable RowScope.() -> Unit = {
    Text("补充说明（可选）")
}
private val retryLabel: @Composable RowScope.() -> Unit = {
    Text("重试并核对原操作")
}
private val emptyCategoryText: @Composable ColumnScope.() -> Unit = {
    Text("暂无该类记录")
}
private val prevPageLabel: @Composable RowScope.() -> Unit = {
    Text("上一页")
}
private val nextPageLabel: @Composable RowScope.() -> Unit = {
    Text("下一页")
}

@Composable
fun TeachingScreen(vm: TeacherViewModel) {}

@Composable
fun TeachingDetailScreen(vm: TeacherViewModel) {}
