/*
 * Shows one page of mileage references in a height-capped lazy list and, when there are two or
 * more pages, a pager row below it. The caller passes in the already-sliced pagedList, the full
 * filtered list, the page count and a shared MutableIntState holding the zero-based page index.
 * This class never slices the list itself; it only reads and writes that index. The previous and
 * next buttons move the index one step at a time within 0..pageCount-1. Tapping the page label
 * opens a go-to-page dialog, whose field and confirm button share the input text, the index and
 * the dialog's visibility flag.
 */
package com.example.myapplication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PagedAnchorList(
    private val pageCount: Int,
    private val filtered: List<MileageReference>,
    private val pagedList: List<MileageReference>,
    private val uiState: State<InspectorState>,
    private val viewModel: InspectorViewModel,
    private val currentPage: MutableIntState
) {

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f, false) lets the list shrink to fit its content rather than fill the
            // Column, and the 400.dp cap keeps the pager row below it on screen when the page is
            // long.
            Box(
                modifier = Modifier
                    .heightIn(max = 400.dp)
                    .weight(1.0f, false),
                contentAlignment = Alignment.TopStart
            ) {
                // The empty message depends on filtered, but the rows come from pagedList, so a
                // non-empty filtered list with an empty page shows a list with no rows.
                if (filtered.isEmpty()) {
                    Text(
                        Trans.noData(uiState.value.isEnglish),
                        modifier = Modifier.padding(16.dp),
                        color = techTextSecondary
                    )
                } else {
                    LazyColumn(content = {
                        // Called directly: a class with a composable function supertype gets no
                        // working bridge, so it must not be passed as a function object.
                        val rowContent: @Composable LazyItemScope.(Int) -> Unit =
                            { MappingItemContent(pagedList, viewModel, uiState)(this, it) }
                        items(
                            count = pagedList.size,
                            key = null,
                            contentType = MappingItemContentType(
                                DefaultContentType,
                                pagedList
                            ),
                            itemContent = rowContent
                        )
                    })
                }
            }
            // With a single page no pager row is drawn, so nothing here changes currentPage.
            if (pageCount > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 0.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val onPrevious = remember {
                        {
                            // This guard stops the index at 0, so it never goes negative.
                            if (currentPage.intValue > 0) {
                                currentPage.intValue = currentPage.intValue - 1
                            }
                        }
                    }
                    TextButton(
                        onClick = onPrevious,
                        content = SharedComposables.previousPageLabel
                    )
                    val showGoToPage = remember { mutableStateOf(false) }
                    // The index is shown one-based, so intValue 2 with pageCount 5 reads "Page 3 /
                    // 5".
                    val pageText =
                        "Page " + (currentPage.intValue + 1) + " / " + pageCount
                    // Tapping the page label opens a dialog for jumping to a page
                    val onPageClick = remember { { showGoToPage.value = true } }
                    Text(
                        pageText,
                        modifier = Modifier.clickable(onClick = onPageClick),
                        color = techAccent,
                        fontSize = 12.sp
                    )
                    if (showGoToPage.value) {
                        // The input is remembered only while the dialog is shown, so each time it
                        // opens it starts again from the current one-based page number.
                        val pageInput =
                            remember { mutableStateOf((currentPage.intValue + 1).toString()) }
                        val onDismiss = remember { { showGoToPage.value = false } }
                        AlertDialog(
                            onDismissRequest = onDismiss,
                            confirmButton = { GoToPageConfirmButton(pageCount, pageInput, currentPage, showGoToPage)() },
                            title = SharedComposables.goToPageTitle,
                            text = { GoToPageField(pageInput)() }
                        )
                    }
                    // The lambda is keyed on pageCount so that a new total gives a new upper bound
                    // to advancePage.
                    val onNext = remember(pageCount) {
                        {
                            advancePage(pageCount, currentPage)
                        }
                    }
                    TextButton(
                        onClick = onNext,
                        content = SharedComposables.nextPageLabel
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Stops at the last index, pageCount - 1: with pageCount 3 an index of 1 becomes 2, while
         * an index of 2 stays 2.
         */
        private fun advancePage(pageCount: Int, state: MutableIntState) {
            if (state.intValue < pageCount - 1) {
                state.intValue = state.intValue + 1
            }
        }
    }
}
