package com.valnoza.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Blue = Color(0xFF245FC7)
private val BlueSoft = Color(0xFFEDF3FC)
private val Muted = Color(0xFF566476)
private val ControlShape = RoundedCornerShape(8.dp)

/**
 * Card for one download. Each optional row or control appears only when its argument is non-null,
 * non-blank or non-empty.
 */
@Composable
private fun DownloadTile(
    name: String,
    subtitle: String,
    mark: Mark? = null,
    progress: Float? = null,
    detail: String? = null,
    tags: List<String> = emptyList(),
    status: String? = null,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    onRemove: (() -> Unit)? = null,
) =
    MinimalCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (mark != null) MarkTile(mark, size = 34)
                else
                    // Without a mark, show the file extension as a badge
                    Box(
                        Modifier.size(42.dp).background(BlueSoft, ControlShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Text after the last dot, capped at five characters and upper-cased, so
                        // "clip.final.mp4" shows "MP4". A name with no dot gives an empty badge.
                        Text(
                            name.substringAfterLast('.', "").take(5).uppercase(),
                            color = Blue,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                Column(Modifier.weight(1f)) {
                    Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // A blank subtitle leaves no empty line under the name.
                    if (subtitle.isNotBlank()) Text(subtitle, maxLines = 2, overflow = TextOverflow.Ellipsis, color = Muted, fontSize = 12.sp)
                }
                if (status != null) {
                    // Status is compared with AppText.of results, so only a status built the same
                    // way gets green or red. Any other value falls back to Blue.
                    val statusColor =
                        when (status) {
                            AppText.of("已完成") -> Color(0xFF16754A)
                            AppText.of("下载失败") -> Color(0xFFA43D3D)
                            else -> Blue
                        }
                    Text(
                        status,
                        Modifier.background(statusColor.copy(alpha = 0.09f), ControlShape).padding(6.dp),
                        color = statusColor,
                        fontSize = 11.sp,
                    )
                }
                // actionLabel goes through AppText.of here, unlike status, which is shown exactly
                // as passed.
                if (actionLabel != null) TextButton(onClick = onAction, modifier = Modifier.heightIn(min = 48.dp), contentPadding = PaddingValues(horizontal = 8.dp)) { Text(AppText.of(actionLabel)) }
                // 48dp matches the Material minimum touch target, as does the heightIn on the
                // action button.
                if (onRemove != null) IconButton(onClick = onRemove, modifier = Modifier.size(48.dp)) { Icon(Icons.Default.Close, null) }
            }
            detail?.takeIf { it.isNotBlank() }?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, color = Muted, fontSize = 11.sp) }
            if (tags.isNotEmpty())
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) { tags.forEach { Text(it, color = Color(0xFF526B92), fontSize = 11.sp, maxLines = 1) } }
            if (progress != null)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator({ progress }, Modifier.weight(1f))
                    // toInt truncates toward zero, so 0.996 shows "99%" and only 1.0 shows "100%".
                    // The value is not clamped.
                    Text("${(progress * 100).toInt()}%", color = Muted, fontSize = 12.sp)
                }
        }
    }
