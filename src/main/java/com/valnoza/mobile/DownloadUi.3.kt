package com.valnoza.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Paper = Color.White
private val Muted = Color(0xFF566476)
private val Line = Color(0xFFE7EBF0)
private val Dark = Color(0xFF152A2B)

/**
 * One shape for the panel, banner and card, so all three have the same 8dp corners.
 */
private val ControlShape = RoundedCornerShape(8.dp)

@Composable
fun SectionHeading(title: String, action: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all width the button leaves, so the button stays at the right
        // edge and a long title does not push it out of the row.
        Text(AppText.of(title), modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick) { Text(AppText.of(action)) }
    }
}



@Composable
fun EmptyPanel(mark: Mark, message: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ControlShape,
        color = Paper,
        border = BorderStroke(1.dp, Line)
    ) {
        // The padding is inside the Surface, so the 1dp border stays at the outer edge.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            MarkTile(mark)
            Text(AppText.of(message), color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}



@Composable
fun CoverageBanner() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ControlShape,
        color = Dark,
        contentColor = Paper
    ) {}
}

@Composable
fun MembershipCard(
    account: Account?,
    membership: Membership?,
    busy: Boolean,
    onRefresh: () -> Unit,
    onAccountAction: () -> Unit,
    onPurchase: () -> Unit,
    onLogout: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ControlShape,
        color = Paper,
        border = BorderStroke(1.dp, Line)
    ) {
        // Arguments are passed by name, so their order here need not match the parameter list.
        // Account and membership may be null and are forwarded unchanged.
        membershipCardContent(
            account = account,
            busy = busy,
            onPurchase = onPurchase,
            onAccountAction = onAccountAction,
            onLogout = onLogout,
            onRefresh = onRefresh,
            membership = membership
        )
    }
}
