package com.valnoza.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = Color(0xFF182230)
private val Blue = Color(0xFF245FC7)
private val Paper = Color(0xFFFFFFFF)
private val CanvasColor = Color(0xFFF7F8FA)
private val Muted = Color(0xFF566476)
private val Line = Color(0xFFE7EBF0)
private val ControlShape = RoundedCornerShape(8.dp)

/**
 * Link entry card with a single/batch mode switch, the link field, a paste button, a batch counter
 * and the parse button. All state comes from the caller; this function only reports events.
 */
@Composable
private fun linkEntryContent(
    isBatch: Boolean,
    busy: Boolean,
    onParse: () -> Unit,
    onTabChanged: (Int) -> Unit,
    input: String,
    onInputChange: (String) -> Unit,
    onPasteClipboard: () -> Unit,
    batchCount: Int,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // selectableGroup plus Role.Tab on each Box lets accessibility services treat the two
        // boxes as a single tab set.
        Row(
            modifier = Modifier
                .background(CanvasColor, ControlShape)
                .padding(3.dp)
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                "单条下载",
                "批量下载"
            ).forEachIndexed { index, title ->
                // The second tab is the batch mode.
                val selected = isBatch == (index == 1)
                // The 48 dp minimum height matches the usual minimum touch target; the paste
                // button uses the same size.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(ControlShape)
                        .background(if (selected) Paper else CanvasColor)
                        .selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onTabChanged(index) },
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = AppText.of(title),
                        fontSize = 13.sp,
                        color = if (selected) Blue else Muted,
                    )
                }
            }
        }
        // The same label is the text field's contentDescription, because BasicTextField has no
        // visible label of its own for accessibility services.
        val label = AppText.of(if (isBatch) "批量链接" else "视频链接")
        Text(
            text = label,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // singleLine follows the mode: single mode keeps one line so Enter adds no newline,
            // while batch mode shows 4 to 6 lines for one link per line.
            BasicTextField(
                value = input,
                onValueChange = onInputChange,
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = label },
                textStyle = TextStyle(color = Ink, fontSize = 14.sp, lineHeight = 20.sp),
                cursorBrush = SolidColor(Blue),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = !isBatch,
                maxLines = if (isBatch) 6 else 1,
                minLines = if (isBatch) 4 else 1,
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = if (isBatch) 104.dp else 48.dp)
                            .background(Color(0xFFFBFCFE), ControlShape)
                            .border(1.dp, Line, ControlShape)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        contentAlignment = if (isBatch) Alignment.TopStart else Alignment.CenterStart,
                    ) {
                        // The hint shows only while input is empty. It comes before innerTextField
                        // so the typed text and cursor are drawn over it.
                        if (input.isEmpty()) {
                            Text(
                                text = AppText.of(if (isBatch) "每行粘贴一个公开内容链接" else "粘贴公开内容链接"),
                                color = Muted,
                                fontSize = 14.sp,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            OutlinedIconButton(
                onClick = onPasteClipboard,
                modifier = Modifier.size(48.dp),
                shape = ControlShape,
                border = BorderStroke(1.dp, Line),
            ) {
                Text(text = "+")
            }
        }
        // The one-link-per-line hint and the counter appear only in batch mode.
        if (isBatch) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = AppText.of("每行一个链接，自动去重"),
                    modifier = Modifier.weight(1f),
                    color = Muted,
                    fontSize = 12.sp,
                )
                // Going over 20 only turns the counter to the error colour; the parse button's
                // enabled state depends on busy alone.
                Text(
                    text = "$batchCount / 20",
                    color = if (batchCount > 20) MaterialTheme.colorScheme.error else Muted,
                    fontSize = 12.sp,
                )
            }
        }
        // The button is disabled while busy, so onParse cannot fire again until busy turns false.
        Button(
            onClick = onParse,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = !busy,
            shape = ControlShape,
        ) {
            // The spinner and its 8 dp gap appear only while busy, next to the busy label.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = AppText.of(if (busy) "解析中" else "解析链接"),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
