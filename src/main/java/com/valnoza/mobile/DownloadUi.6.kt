package com.valnoza.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Blue = Color(0xFF245FC7)
private val BlueSoft = Color(0xFFEDF3FC)
private val Paper = Color.White
private val Line = Color(0xFFE7EBF0)
private val ControlShape = RoundedCornerShape(8.dp)

@Composable
internal fun TaskFilters(labels: List<String>, counts: List<Int>, selection: Int, onSelect: (Int) -> Unit) {
    // Scrolls sideways so that chips stay on one row rather than wrapping when the labels are
    // wider than the screen.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { index, label ->
            FilterChip(
                selected = index == selection,
                onClick = { onSelect(index) },
                label = { Text("${AppText.of(label)} ${counts[index]}", maxLines = 1) },
                modifier = Modifier.heightIn(min = 48.dp),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Paper,
                    selectedContainerColor = BlueSoft,
                    selectedLabelColor = Blue,
                ),
                shape = RoundedCornerShape(24.dp),
            )
        }
    }
}

@Composable
internal fun DownloadTile(
    title: String,
    detail: String,
    mark: Mark?,
    status: String? = null,
    progress: Float? = null,
    action: String? = null,
    onAction: () -> Unit = {},
    sourceUrl: String? = null,
    attributes: List<String> = emptyList(),
    onDelete: (() -> Unit)? = null,
) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = ControlShape,
        color = Paper,
        border = BorderStroke(1.dp, Line),
    ) {
        // Status text, progress bar and track share this tint. Without a mark they fall back to
        // Blue.
        val tint = mark?.color ?: Blue
        Row(
            Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (mark != null) {
                Box(
                    Modifier
                        .size(44.dp)
                        .background(mark.color.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        mark.symbol,
                        color = mark.color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 12.sp,
                    )
                }
            }
            // weight(1f) gives the text column only the width left after the badge and buttons.
            // That is why the single-line texts ellipsize instead of pushing the buttons off the
            // row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                status?.let {
                    Text(
                        it,
                        color = tint,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Text(
                    title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A null progress hides the bar entirely. A value of 0 still shows an empty track.
                if (progress != null) {
                    // The value is passed as a lambda, so the indicator reads it when it draws.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = tint,
                        trackColor = tint.copy(alpha = 0.16f),
                    )
                }
                Text(
                    detail,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A null or blank URL skips this row. SelectionContainer lets the user select and
                // copy the link.
                sourceUrl?.takeIf { it.isNotBlank() }?.let {
                    SelectionContainer {
                        Text(
                            it,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.MiddleEllipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // An empty list draws no row at all. A non-empty list scrolls sideways so tags
                // never wrap.
                if (attributes.isNotEmpty()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        attributes.forEach { attribute ->
                            Box(
                                Modifier
                                    .background(MistBlue, RoundedCornerShape(7.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                            ) {
                                Text(attribute, color = Slate, fontSize = 10.sp, maxLines = 1)
                            }
                        }
                    }
                }
            }
            if (action != null) {
                QuietButton(text = action, onClick = onAction)
            }
            // The delete button appears only when a callback is supplied. Its minimum height keeps
            // it a full touch target.
            if (onDelete != null) {
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.heightIn(min = ValnoZaTouchTarget),
                ) { Text(AppText.of("删除")) }
            }
        }
    }
}
