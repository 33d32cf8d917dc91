/*
 * Keeps fixed composable text blocks as object-level properties, so screens can pass the same
 * lambda instances as slot content instead of creating new ones. None reads parameters or state,
 * and each emits one Text with a constant string. The receiver type decides where each block can
 * go: ColumnScope blocks fit only column-scoped slots, and RowScope blocks fit only row-scoped
 * slots.
 */
package com.selvero.manfen.teacher

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the student record screens.
@Suppress("PropertyName", "ktlint:standard:property-naming", "ObjectPropertyName")
object StudentRecordSlots {
    /**
     * Because this is an object val, it is created once and shared by every caller.
     */
    internal val `lambda$_898873837`: @Composable ColumnScope.() -> Unit = {
        Text("\u6240\u9009\u65e5\u671f\u5185\u6682\u65e0\u5df2\u540c\u6b65\u8bcd\u6c47\u4f5c\u7b54")
    }

    internal val `lambda$2022914974`: @Composable ColumnScope.() -> Unit = {
        Text("\u5c1a\u672a\u63d0\u4f9b\u6717\u8bfb\u8bb0\u5f55\uff0c\u8bf7\u5237\u65b0\u6838\u5bf9\u3002")
    }

    internal val `lambda$_1760341177`: @Composable ColumnScope.() -> Unit = {
        Text("\u6240\u9009\u65e5\u671f\u5185\u6682\u65e0\u53e5\u5b50\u6717\u8bfb\u8bb0\u5f55")
    }

    /**
     * This property and the next take a RowScope receiver, so a slot typed with ColumnScope would
     * not accept them.
     */
    internal val `lambda$_702231252`: @Composable RowScope.() -> Unit = {
        Text("\u4e0a\u4e00\u9875")
    }

    internal val `lambda$522031253`: @Composable RowScope.() -> Unit = {
        Text("\u4e0b\u4e00\u9875")
    }

    internal val `lambda$_1400752078`: @Composable ColumnScope.() -> Unit = {
        Text("\u6682\u65e0\u5df2\u4fdd\u5b58\u7684\u9010\u9898\u4f5c\u7b54")
    }

    internal val `lambda$_1585585847`: @Composable ColumnScope.() -> Unit = {
        Text("\u539f\u4efb\u52a1\u672a\u63d0\u4f9b\u8bfe\u65f6\u660e\u7ec6")
    }
}
