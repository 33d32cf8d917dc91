/*
 * Holds top-level RowScope composable lambdas, each rendering one fixed text label for a button's
 * content slot.
 */
package com.selvero.manfen.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Kept as top-level values, so every caller shares one lambda instance.
 */
internal val checkAndDownloadButtonLambda: @Composable RowScope.() -> Unit = {
    Text("检查并下载")
}

internal val allowInstallButtonLambda: @Composable RowScope.() -> Unit = {
    Text("允许安装")
}

internal val cancelDownloadTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text("取消下载")
}
