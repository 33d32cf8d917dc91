/*
 * Keeps constant composable text blocks for the return screens as shared object properties, and
 * each one emits a single Text. There are two ColumnScope blocks and two RowScope blocks, plus one
 * block with no receiver, so each fits only a slot of the matching type.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the student return screens.
@Suppress("PropertyName", "ktlint:standard:property-naming", "ObjectPropertyName")
object StudentReturnSlots {
    internal val `lambda$_662750432`: @Composable ColumnScope.() -> Unit = {
        Text("\u672a\u627e\u5230\u8be5\u624b\u673a\u53f7\u4e0b\u7531\u60a8\u8d1f\u8d23\u7684\u9000\u8bfe\u6863\u6848\u3002\u5176\u4ed6\u8001\u5e08\u7684\u6863\u6848\u4e0d\u4f1a\u663e\u793a\u3002")
    }

    /**
     * This is the only block that sets a color. It reads MaterialTheme.colorScheme.error while
     * composing, so the text follows the current theme's error color.
     */
    internal val `lambda$_188893282`: @Composable ColumnScope.() -> Unit = {
        Text(
            "\u539f\u624b\u673a\u53f7\u5df2\u88ab\u5360\u7528\u6216\u4e0d\u53ef\u7528\uff0c\u4e0d\u80fd\u6062\u590d\u3002\u672c\u6b21\u4e0d\u6263\u6b3e\uff0c\u539f\u5b66\u53f7\u4e0e\u5b66\u4e60\u8bb0\u5f55\u4fdd\u7559\u3002",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$377417354`: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u6263\u6b3e\u5e76\u6062\u590d")
    }

    internal val `lambda$1776370956`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$_247256623`: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u6062\u590d\u539f\u5b66\u751f\u6863\u6848\uff1f")
    }
}
