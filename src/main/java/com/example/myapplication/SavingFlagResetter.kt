/*
 * Clears isSaving in the view model state, using update to apply the copy atomically.
 */
package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * 重置检查状态的 isSaving 标志。
 */
class SavingFlagResetter(private val viewModel: InspectorViewModel) {
    fun run() {
        viewModel._state.update { it.copy(isSaving = false) }
    }
}
