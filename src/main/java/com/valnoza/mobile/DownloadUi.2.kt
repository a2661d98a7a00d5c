package com.valnoza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Blue = Color(0xFF245FC7)
private val Paper = Color(0xFFFFFFFF)
private val Muted = Color(0xFF566476)
private val Line = Color(0xFFE7EBF0)

// Bottom tab bar; the tab at index `page` is highlighted and tapping a tab reports its index.
@Composable
fun PrototypeNavigation(page: Int, onSelect: (Int) -> Unit) {
    // List order defines tab indices 0 to 3, so it must match the page numbers callers pass and
    // receive; a page outside 0..3 highlights no tab.
    val labels = listOf("首页" to Mark.Home, "任务" to Mark.Tasks, "文件" to Mark.Files, "我的" to Mark.Profile)
    Surface(Modifier.fillMaxWidth(), color = Paper) {
        // The padding sits inside the Surface so its background extends behind the system
        // navigation bar while the tabs stay clear of it.
        Column(Modifier.navigationBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Capping the width at 540dp keeps the tabs centred rather than spread across wide
            // screens.
            HorizontalDivider(color = Line); Row(Modifier.widthIn(max = 540.dp).fillMaxWidth().selectableGroup(), verticalAlignment = Alignment.Top) {
                labels.forEachIndexed { index, (label, iconMark) ->
                    val selected = page == index
                    val color = if (selected) Blue else Muted
                    // Equal weights give each tab the same width.
                    Column(
                        Modifier.weight(1f).heightIn(min = 66.dp)
                            .selectable(selected, role = Role.Tab) { onSelect(index) }.padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        OutlineMark(iconMark, color); Text(AppText.of(label), color = color, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
