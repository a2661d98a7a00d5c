package com.valnoza.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = Color(0xFF182230)
private val Blue = Color(0xFF245FC7)
private val BlueSoft = Color(0xFFEDF3FC)
private val Muted = Color(0xFF566476)
private val Line = Color(0xFFE7EBF0)
private val ControlShape = RoundedCornerShape(8.dp)

/**
 * Holds no state of its own. Every change goes through the callbacks, and busy disables every
 * action button in the membership card.
 */
@Composable
fun DownloadScreen(
    state: DownloadState,
    account: Account?,
    membership: Membership?,
    busy: Boolean,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onRefreshMembership: () -> Unit,
    onRenew: () -> Unit,
    onQualityChange: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MembershipCard(
            account = account,
            busy = busy,
            onLogin = onLogin,
            onLogout = onLogout,
            onRefresh = onRefreshMembership,
            onRenew = onRenew,
            membership = membership,
        )

        SectionCard {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(AppText.of("画质选择"), color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The highlighted button is the one whose height equals state.selectedHeight
                    // exactly; any other stored value leaves all three unhighlighted. Every option
                    // other than 720 and 1080 takes the 原画质 label, so an added value needs its own
                    // branch to get a different label.
                    listOf(720, 1080, 4096).forEach { option ->
                        val selected = state.selectedHeight == option
                        val qualityLabel = when (option) {
                            720 -> "720P"
                            1080 -> "1080P"
                            else -> "原画质"
                        }
                        // weight(1f) splits the row evenly among the three options, whatever their
                        // label lengths.
                        OutlinedButton(
                            onClick = { onQualityChange(option) },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 38.dp),
                            shape = ControlShape,
                            colors = if (selected) {
                                ButtonDefaults.outlinedButtonColors(
                                    containerColor = BlueSoft,
                                    contentColor = Blue,
                                )
                            } else {
                                ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Transparent,
                                    contentColor = Ink,
                                )
                            },
                            border = BorderStroke(1.dp, if (selected) Blue else Line),
                        ) {
                            // The label is held to one unwrapped line, so a narrow button cannot
                            // grow taller than its neighbours.
                            Text(qualityLabel, maxLines = 1, softWrap = false, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MembershipCard(
    account: Account?,
    busy: Boolean,
    onLogin: () -> Unit,
    onLogout: () -> Unit,
    onRefresh: () -> Unit,
    onRenew: () -> Unit,
    membership: Membership?,
) {
    SectionCard {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MarkTile(Mark.Profile, BlueSoft, Blue, 40)
                Column(Modifier.weight(1f).padding(start = 11.dp)) {
                    // A blank nickname falls back to the email.
                    Text(
                        text = account?.nickname?.ifBlank { account.email } ?: AppText.of("未登录"),
                        color = Ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = account?.email ?: AppText.of("无需登录即可下载"),
                        color = Muted,
                        fontSize = 12.sp,
                    )
                    account?.let {
                        // Any status other than "active" reads 待处理 here, even one that still shows
                        // the logout button.
                        Text(
                            text = if (it.status == "active") AppText.of("已登录") else AppText.of("待处理"),
                            color = if (it.status == "active") Color(0xFF16845B) else Blue,
                            fontSize = 12.sp,
                        )
                    }
                }
                // A null account or a "pending" status gets the login button. Every other status,
                // including ones that are neither "active" nor "pending", gets the logout button.
                if (account == null || account.status == "pending") {
                    OutlinedButton(
                        onClick = onLogin,
                        modifier = Modifier.heightIn(min = 44.dp),
                        enabled = !busy,
                        shape = ControlShape,
                    ) {
                        // A null account reaches the else branch, so signed-out users see 登录 / 注册.
                        Text(
                            when (account?.status) {
                                "pending" -> AppText.of("验证邮箱")
                                else -> AppText.of("登录 / 注册")
                            },
                        )
                    }
                } else {
                    TextButton(
                        onClick = onLogout,
                        enabled = !busy,
                    ) { Text(AppText.of("退出登录")) }
                }
            }

            // The membership section appears only for a signed-in account. A null membership there
            // reads as 免费版 rather than hiding the section.
            if (account != null) {
                HorizontalDivider(color = Line)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(AppText.of("会员权益"), color = Muted, fontSize = 12.sp)
                        Text(
                            membership?.name ?: AppText.of("免费版"),
                            color = Ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    OutlinedButton(
                        onClick = onRefresh,
                        modifier = Modifier.heightIn(min = 40.dp),
                        enabled = !busy,
                        shape = ControlShape,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        // While busy, the spinner replaces the icon and the button is disabled, so
                        // a refresh cannot be started twice. The text and spacer stay in place
                        // either way.
                        if (busy) {
                            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Blue)
                        } else {
                            OutlineMark(Mark.Refresh, Blue)
                        }
                        Spacer(Modifier.width(6.dp))
                        Text(AppText.of("刷新套餐信息"), fontSize = 12.sp)
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(AppText.of("有效期"), color = Muted, fontSize = 11.sp)
                        // take(10) keeps the first ten characters, so a 24-character value shows
                        // 10 and a shorter one passes whole. A null expiry reads 长期有效.
                        Text(
                            membership?.expiresAt?.take(10) ?: AppText.of("长期有效"),
                            color = Ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Shown to every signed-in account, whatever its membership or status.
                OutlinedButton(
                    onClick = onRenew,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    enabled = !busy,
                    shape = ControlShape,
                ) { Text(AppText.of("开通支付宝购买")) }
            }
        }
    }
}
