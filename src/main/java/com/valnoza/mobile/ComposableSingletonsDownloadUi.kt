/*
 * Fixed composable pieces for the download screen: a stats banner, two button labels and two
 * marks. Each lambda is built once as a private value and handed out through an internal getter,
 * so every caller gets the same instance.
 */
package com.valnoza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsDownloadUi {
/**
 * Stored rather than built per call, so the getter below returns one shared instance; the 112dp
 * minimum height keeps the banner from shrinking when its texts are short.
 */
private val statsRowLambda: @Composable () -> Unit = {
	Row(
modifier = Modifier
    .heightIn(min = 112.dp)
    .padding(16.dp),
horizontalArrangement = Arrangement.spacedBy(14.dp),
verticalAlignment = Alignment.CenterVertically
) {
	// The figure is a fixed literal, sized well above the texts beside it.
	Text(text = "100+", color = Color(0xFF82F0CF), fontSize = 42.sp, fontWeight = FontWeight.Bold, lineHeight = 48.sp) 
	// weight(1f) gives this column the width left after the figure, so long labels wrap instead of
	// pushing the figure aside.
	Column(
modifier = Modifier.weight(1f),
verticalArrangement = Arrangement.spacedBy(4.dp)
)
{
	Text(text = AppText.of("支持100+平台视频"), fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 21.sp) 
	Text(text = AppText.of("粘贴链接，快速创建下载任务"), color = Color(0xFFC1D3CF), fontSize = 12.sp, lineHeight = 17.sp) 
}
}
}
internal val statsRow: @Composable () -> Unit
		get() = statsRowLambda
/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this label can be passed
 * straight into one.
 */
private val exitButtonLambda: @Composable RowScope.() -> Unit = {
	Text(text = AppText.of("退出登录")) 
}
internal val exitButton: @Composable RowScope.() -> Unit
		get() = exitButtonLambda
private val purchaseButtonLambda: @Composable RowScope.() -> Unit = {
	Text(text = AppText.of("购买 / 续费套餐")) 
}
internal val purchaseButton: @Composable RowScope.() -> Unit
		get() = purchaseButtonLambda
private val pasteMarkLambda: @Composable () -> Unit = {
	OutlineMark(Mark.Paste, Muted, AppText.of("从剪贴板粘贴"))
}
internal val pasteMark: @Composable () -> Unit
		get() = pasteMarkLambda
/**
 * Same mark call as the paste one, but with a fixed red tint in place of Muted.
 */
private val deleteMarkLambda: @Composable () -> Unit = {
	OutlineMark(Mark.Delete, Color(0xFFC64D45), AppText.of("删除下载任务"))
}
internal val deleteMark: @Composable () -> Unit
		get() = deleteMarkLambda
}
