/*
 * Supplies one row of a lazy list as an object rather than a lambda. Given an index, it takes the
 * matching MileageReference from items and draws it inside a full-width Surface with a rounded
 * clip, a border and half-transparent blue. The row's inner content comes from MappingItemDetail,
 * which gets the same view model and state.
 */
package com.example.myapplication

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Renders one mileage reference row of the mapping list.
class MappingItemContent(
    private val items:List<MileageReference>,
    private val viewModel: InspectorViewModel,
    private val uiState: State<InspectorState>
):@Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside 0 until items.size throws, so the list must use items.size as its item
        // count.
        val ref = items[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(8.dp)),
            color = techDeepBlue.copy(0.5f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, techGridColor),
        ) {
            MappingItemDetail(viewModel,ref,uiState).invoke()
        }
    }
}
