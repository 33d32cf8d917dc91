package com.selvero.manfen.teacher

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

/**
 * 切换 Tab 段落：先回到页面顶部，再选中对应段落。
 * 须在协程里调用：先 [scroll]?.[ScrollState.scrollTo] 回到顶部，再改 [section]。
 */
suspend fun scrollAndSelectSection(scroll: ScrollState?, index: Int, section: MutableIntState) {
    // scrollTo suspends until the jump ends, so the section changes only after reaching the top.
    scroll?.scrollTo(0)
    // With a null scroll state, the section is still selected, just without scrolling.
    section.intValue = index
}
