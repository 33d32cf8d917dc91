package com.selvero.manfen.teacher

import androidx.compose.foundation.ScrollState

/**
 * 切换 Tab 段落：先回到页面顶部，再选中对应段落。
 * 须在协程里调用：先 [scroll]?.[ScrollState.scrollTo] 回到顶部，再以 [select] 选中 [index]。
 */
suspend fun scrollToSection(scroll: ScrollState?, index: Int, current: Int, select: (Int) -> Unit) {
    // scrollTo suspends until the jump ends, so the section changes only after reaching the top.
    scroll?.scrollTo(0)
    // With a null scroll state, the section is still selected, just without scrolling.
    select(index)
}
