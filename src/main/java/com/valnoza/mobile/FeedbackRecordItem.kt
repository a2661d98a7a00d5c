/*
 * Draws one feedback record in a lazy list row as a full-width bordered Surface, looking the
 * record up by index.
 */
package com.valnoza.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FeedbackRecordItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a FeedbackRecord, and null counts as
        // not one.
        val item: FeedbackRecord = items[index] as FeedbackRecord
        Surface(modifier = Modifier.fillMaxWidth(), shape = ControlShape, color = Paper, border = BorderStroke(1.dp, Line), content = feedbackRecordBody(item))
    }
}
