/*
 * Sets optimizationProgress to a database-writing message, in English when isEn is true and
 * otherwise in the escaped non-English text.
 */
package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * 设置 "写入数据库..." 状态文本的工具。
 */
class WritingDatabaseStatus(
    private val viewModel: InspectorViewModel,
    private val isEn: Boolean
) {
    fun run() {
        viewModel._state.update { it.copy(optimizationProgress = if (isEn) "Writing to database..." else "\u5199\u5165\u6570\u636e\u5e93...") }
    }
}
