package com.valnoza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each property holds one composable lambda that captures no state, so a single shared instance
 * serves every caller. The getters below are the only way in, since the fields are private. Each
 * getter returns the same object on every call, which lets Compose treat the argument as unchanged
 * between recompositions and skip that content.
 */
object ComposableSingletonsMainActivity {
  private var moreActionsIcon: @Composable (() -> Unit) = @Composable {
    OutlineMark(Mark.More, Muted, AppText.of("\u66f4\u591a\u64cd\u4f5c"))
  }

  private var batchDownloadText: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u6279\u91cf\u4e0b\u8f7d")) }

  private var feedbackText: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u610f\u89c1\u53cd\u9988")) }

  private var logReportText: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u65e5\u5fd7\u4e0a\u62a5")) }

  /**
   * Lambdas typed with a LazyItemScope receiver are meant to be passed as item content of a lazy
   * list. They cannot be called as plain composables without that receiver.
   */
  private var coverageBannerItem: @Composable (LazyItemScope.() -> Unit) = @Composable { CoverageBanner() }

  private var noTasksItem: @Composable (LazyItemScope.() -> Unit) = @Composable { EmptyPanel(Mark.Tasks, "\u8fd8\u6ca1\u6709\u4e0b\u8f7d\u4efb\u52a1") }

  private var newDownloadIcon: @Composable (() -> Unit) = @Composable { OutlineMark(Mark.Download, Blue, AppText.of("\u65b0\u5efa\u4e0b\u8f7d")) }

  private var noMatchingTasksItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyPanel(Mark.Tasks, "\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u4efb\u52a1")
  }

  private var filesHeadingItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    // spacedBy(3.dp) puts a fixed 3dp gap between the heading and the subtitle, with no extra
    // space at the top or bottom.
    Column(
      verticalArrangement = Arrangement.spacedBy(3.dp)
    ) { PageHeading("\u5df2\u4e0b\u8f7d"); Text(text = AppText.of("\u4e0b\u8f7d\u7edf\u8ba1"), color = Muted, fontSize = 13.sp) }
  }

  private var filesSaveLocationRow: @Composable (() -> Unit) = @Composable {
    // heightIn sets only a minimum, so the row stays at least 58dp tall but can grow if the two
    // text lines wrap. Replacing it with a fixed height would clip wrapped text.
    Row(
      modifier = Modifier.heightIn(min = 58.dp).padding(horizontal = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Only the size is given here, so MarkTile falls back to its own default colors. The rows
      // further down pass blueSoft and blue explicitly.
      MarkTile(Mark.Files, size = 34)
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp)
      ) {
        Text(text = AppText.of("\u4fdd\u5b58\u4f4d\u7f6e"),
            fontWeight = FontWeight.SemiBold)
        // The label is picked by API level at every composition, but SDK_INT is fixed for the
        // device, so a given install always shows the same text. Q is API 29: devices on 29 or
        // later get the first string, older ones the second. The same check appears again further
        // down and must be kept in step with this one.
        Text(
            text = AppText.of(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                "ValnoZa 下载目录" else "应用下载目录"),
            color = Muted, fontSize = 12.sp)
      }
      // The chevron is passed as a raw string and not through AppText.of, so it is never looked up
      // as translatable text.
      Text(text = "›", color = Muted, fontSize = 24.sp)
    }
  }

  private var noFilesItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyPanel(Mark.Files, "\u8fd8\u6ca1\u6709\u5df2\u4e0b\u8f7d\u7684\u6587\u4ef6")
  }

  private var emailLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u90ae\u7bb1")) }

  /**
   * This property and the next one hold identical content but are separate instances. Editing one
   * leaves the other, and every screen reading it, unchanged.
   */
  private var verifyCodeLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("6 \u4f4d\u9a8c\u8bc1\u7801")) }

  private var resetCodeLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("6 \u4f4d\u9a8c\u8bc1\u7801")) }

  private var passwordLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u5bc6\u7801")) }

  private var resetPasswordLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u65b0\u5bc6\u7801")) }

  private var passwordRuleText: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("8\u201316 \u4f4d\uff0c\u987b\u5305\u542b\u5b57\u6bcd\u548c\u6570\u5b57")) }

  private var confirmPasswordLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u786e\u8ba4\u5bc6\u7801")) }

  private var resendCodeText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801")) }

  private var sendResetCodeText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u53d1\u9001\u91cd\u7f6e\u9a8c\u8bc1\u7801")) }

  private var registerText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u6ce8\u518c\u8d26\u53f7")) }

  private var forgotPasswordText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u5fd8\u8bb0\u5bc6\u7801")) }

  private var backToLoginText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u8fd4\u56de\u767b\u5f55")) }

  private var feedbackHistoryText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u53cd\u9988\u5386\u53f2")) }

  private var feedbackContentLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u8bf7\u63cf\u8ff0\u9047\u5230\u7684\u95ee\u9898")) }

  private var feedbackEmailLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u8054\u7cfb\u90ae\u7bb1\uff08\u9009\u586b\uff09")) }

  private var feedbackSignInText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u767b\u5f55 / \u6ce8\u518c")) }

  private var refreshText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u5237\u65b0")) }

  private var feedbackHistorySignInText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u767b\u5f55 / \u6ce8\u518c")) }

  private var noFeedbackItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyPanel(Mark.Files, "\u8fd8\u6ca1\u6709\u53cd\u9988\u8bb0\u5f55")
  }

  private var logReportHeadingItem: @Composable (LazyItemScope.() -> Unit) = @Composable { PageHeading("\u65e5\u5fd7\u4e0a\u62a5") }

  private var logReportIntroItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    // The 19sp line height on 13sp text gives about 1.46 times line spacing, which keeps this
    // multi-line paragraph readable when it wraps.
    Text(
      text = AppText.of("一键收集近期应用诊断信息并安全上传；链接中的敏感参数会脱敏，不包含 Cookie 或密码。"),
      color = Muted, fontSize = 13.sp, lineHeight = 19.sp)
  }

  private var logDescriptionLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("请描述问题现象，勿填写密码或验证码")) }

  private var logReportSignInText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("登录 / 注册")) }

  /**
   * Only the label goes through AppText.of. The arrow prefix and its two spaces are joined
   * afterwards, so the lookup key stays the bare label.
   */
  private var backToProfileText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "‹  " + AppText.of("返回我的")) }

  private var profileEmailLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("邮箱")) }

  private var nicknameLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("昵称")) }

  private var saveProfileText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("保存资料")) }

  private var profileCodeLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("6 位验证码")) }

  private var sendCodeText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("发送验证码")) }

  private var confirmVerifyText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("确认验证")) }

  private var currentPasswordLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("当前密码")) }

  private var newPasswordLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("新密码")) }

  private var confirmNewPasswordLabel: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("确认新密码")) }

  private var changePasswordText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("修改密码")) }

  private var profileHeadingItem: @Composable (LazyItemScope.() -> Unit) = @Composable { PageHeading("我的") }

  private var accountSectionItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(text = AppText.of("账号"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
  }

  private var accountSecurityRow: @Composable (() -> Unit) = @Composable {
    // Same minimum-height rule as the save-location row, but with 62dp and a 12dp gap. The
    // weighted label keeps the chevron pinned to the end.
    Row(
      modifier = Modifier.heightIn(min = 62.dp).padding(horizontal = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) { MarkTile(Mark.Profile, BlueSoft, Blue, 34); Text(text = AppText.of("账号与安全"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium); Text(text = "›", color = Muted, fontSize = 24.sp) }
  }

  private var downloadSettingsSectionItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(text = AppText.of("下载设置"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
  }

  private var saveLocationRow: @Composable (() -> Unit) = @Composable {
    Row(
      modifier = Modifier.heightIn(min = 62.dp).padding(horizontal = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      MarkTile(Mark.Files, size = 34)
      // The label takes the leftover width, so the value text and chevron that follow keep their
      // natural width at the end of the row.
      Text(text = AppText.of("保存位置"), modifier = Modifier.weight(1f))
      Text(
        text = AppText.of(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            "ValnoZa 下载目录" else "应用下载目录"),
        color = Muted, fontSize = 13.sp)
      Text(text = "›", color = Muted, fontSize = 24.sp)
    }
  }

  private var appSectionItem: @Composable (LazyItemScope.() -> Unit) = @Composable { Text(text = AppText.of("应用"), fontSize = 17.sp, fontWeight = FontWeight.Bold) }

  /**
   * These row-content lambdas need a RowScope receiver because they call weight(1f). The caller
   * must invoke them inside a Row or a slot that provides RowScope, such as Button content.
   */
  private var feedbackRow: @Composable (RowScope.() -> Unit) = @Composable {
    MarkTile(Mark.Error, BlueSoft, Blue, 34)
    // weight(1f) lets the label take all the free width, which pushes the trailing chevron to the
    // end edge whatever the label length.
    Text(text = AppText.of("意见反馈"), modifier = Modifier.weight(1f))
    Text(text = "›")
  }

  private var feedbackHistoryRow: @Composable (RowScope.() -> Unit) = @Composable {
    MarkTile(Mark.Tasks, BlueSoft, Blue, 34)
    Text(text = AppText.of("反馈历史"), modifier = Modifier.weight(1f))
    Text(text = "›")
  }

  private var logReportRow: @Composable (RowScope.() -> Unit) = @Composable {
    // Both colors are literal ARGB values with alpha 0xFF, so they are fully opaque. They override
    // the blueSoft and blue pair used by the neighbouring rows, which sets this entry apart.
    MarkTile(Mark.Error, Color(0xFFFFF1E9), Color(0xFFC64D45), 34)
    Text(text = AppText.of("日志上报"), modifier = Modifier.weight(1f))
    Text(text = "›")
  }

  /**
   * This is a list item with nothing but a 16dp spacer, so the last real item does not sit flush
   * against the bottom of the list.
   */
  private var bottomSpacerItem: @Composable (LazyItemScope.() -> Unit) = @Composable { Spacer(Modifier.height(16.dp)) }

  private var agreeToHelpText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("愿意协助")) }

  private var notNowText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("暂不")) }

  private var improveParsingTitle: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("是否帮助改进解析体验？")) }

  /**
   * The two lines are spaced 8dp apart. The second line is smaller and muted so it reads as a
   * secondary hint under the main message.
   */
  private var improveParsingText: @Composable (() -> Unit) = @Composable {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Text(text = AppText.of("您的反馈能帮助我们优化解析体验，提升解析成功率。"))
      Text(text = AppText.of("可在“我的”页面关闭此提醒"),
          color = Muted, fontSize = 12.sp)
    }
  }

  private var closeText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("关闭")) }

  private var uploadFailureLogsText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("协助改进：上传本次失败日志")) }

  private var removeFailedText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("移除失败项")) }

  private var deleteText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("删除")) }

  private var cancelText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("取消")) }

  private var deleteTaskTitle: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("删除下载任务")) }

  private var laterText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("稍后")) }

  private var downloadLatestText: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("下载最新版")) }

  private var updateFoundTitle: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("发现新版本")) }

  /**
   * Every getter simply returns its field. The property order above follows no particular scheme,
   * so look a lambda up by its getter name, not by its position.
   */
  fun getBottomSpacerItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return bottomSpacerItem
  }

  fun getBackToLoginText(): (@Composable (RowScope.() -> Unit)) {
    return backToLoginText
  }

  fun getConfirmVerifyText(): (@Composable (RowScope.() -> Unit)) {
    return confirmVerifyText
  }

  fun getFilesHeadingItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return filesHeadingItem
  }

  fun getFeedbackHistoryText(): (@Composable (RowScope.() -> Unit)) {
    return feedbackHistoryText
  }

  fun getRemoveFailedText(): (@Composable (RowScope.() -> Unit)) {
    return removeFailedText
  }

  fun getUpdateFoundTitle(): (@Composable (() -> Unit)) {
    return updateFoundTitle
  }

  fun getSaveProfileText(): (@Composable (RowScope.() -> Unit)) {
    return saveProfileText
  }

  fun getForgotPasswordText(): (@Composable (RowScope.() -> Unit)) {
    return forgotPasswordText
  }

  fun getUploadFailureLogsText(): (@Composable (RowScope.() -> Unit)) {
    return uploadFailureLogsText
  }

  fun getRefreshText(): (@Composable (RowScope.() -> Unit)) {
    return refreshText
  }

  fun getNewDownloadIcon(): (@Composable (() -> Unit)) {
    return newDownloadIcon
  }

  fun getAccountSecurityRow(): (@Composable (() -> Unit)) {
    return accountSecurityRow
  }

  fun getNewPasswordLabel(): (@Composable (() -> Unit)) {
    return newPasswordLabel
  }

  fun getProfileHeadingItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return profileHeadingItem
  }

  fun getResetPasswordLabel(): (@Composable (() -> Unit)) {
    return resetPasswordLabel
  }

  fun getFeedbackContentLabel(): (@Composable (() -> Unit)) {
    return feedbackContentLabel
  }

  fun getConfirmNewPasswordLabel(): (@Composable (() -> Unit)) {
    return confirmNewPasswordLabel
  }

  fun getImproveParsingTitle(): (@Composable (() -> Unit)) {
    return improveParsingTitle
  }

  fun getFilesSaveLocationRow(): (@Composable (() -> Unit)) {
    return filesSaveLocationRow
  }

  fun getSendResetCodeText(): (@Composable (RowScope.() -> Unit)) {
    return sendResetCodeText
  }

  fun getCoverageBannerItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return coverageBannerItem
  }

  fun getLogDescriptionLabel(): (@Composable (() -> Unit)) {
    return logDescriptionLabel
  }

  fun getDownloadLatestText(): (@Composable (RowScope.() -> Unit)) {
    return downloadLatestText
  }

  fun getFeedbackHistoryRow(): (@Composable (RowScope.() -> Unit)) {
    return feedbackHistoryRow
  }

  fun getNotNowText(): (@Composable (RowScope.() -> Unit)) {
    return notNowText
  }

  fun getAccountSectionItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return accountSectionItem
  }

  fun getFeedbackEmailLabel(): (@Composable (() -> Unit)) {
    return feedbackEmailLabel
  }

  fun getNoTasksItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return noTasksItem
  }

  fun getProfileCodeLabel(): (@Composable (() -> Unit)) {
    return profileCodeLabel
  }

  fun getDeleteTaskTitle(): (@Composable (() -> Unit)) {
    return deleteTaskTitle
  }

  fun getPasswordRuleText(): (@Composable (() -> Unit)) {
    return passwordRuleText
  }

  fun getResetCodeLabel(): (@Composable (() -> Unit)) {
    return resetCodeLabel
  }

  fun getConfirmPasswordLabel(): (@Composable (() -> Unit)) {
    return confirmPasswordLabel
  }

  fun getNicknameLabel(): (@Composable (() -> Unit)) {
    return nicknameLabel
  }

  fun getLogReportHeadingItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return logReportHeadingItem
  }

  fun getCloseText(): (@Composable (RowScope.() -> Unit)) {
    return closeText
  }

  fun getBatchDownloadText(): (@Composable (() -> Unit)) {
    return batchDownloadText
  }

  fun getNoMatchingTasksItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return noMatchingTasksItem
  }

  fun getEmailLabel(): (@Composable (() -> Unit)) {
    return emailLabel
  }

  fun getDeleteText(): (@Composable (RowScope.() -> Unit)) {
    return deleteText
  }

  fun getAppSectionItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return appSectionItem
  }

  fun getFeedbackHistorySignInText(): (@Composable (RowScope.() -> Unit)) {
    return feedbackHistorySignInText
  }

  fun getFeedbackSignInText(): (@Composable (RowScope.() -> Unit)) {
    return feedbackSignInText
  }

  fun getResendCodeText(): (@Composable (RowScope.() -> Unit)) {
    return resendCodeText
  }

  fun getMoreActionsIcon(): (@Composable (() -> Unit)) {
    return moreActionsIcon
  }

  fun getNoFeedbackItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return noFeedbackItem
  }

  fun getImproveParsingText(): (@Composable (() -> Unit)) {
    return improveParsingText
  }

  fun getChangePasswordText(): (@Composable (RowScope.() -> Unit)) {
    return changePasswordText
  }

  fun getLogReportIntroItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return logReportIntroItem
  }

  fun getNoFilesItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return noFilesItem
  }

  fun getLogReportRow(): (@Composable (RowScope.() -> Unit)) {
    return logReportRow
  }

  fun getCancelText(): (@Composable (RowScope.() -> Unit)) {
    return cancelText
  }

  fun getCurrentPasswordLabel(): (@Composable (() -> Unit)) {
    return currentPasswordLabel
  }

  fun getLaterText(): (@Composable (RowScope.() -> Unit)) {
    return laterText
  }

  fun getSaveLocationRow(): (@Composable (() -> Unit)) {
    return saveLocationRow
  }

  fun getDownloadSettingsSectionItem(): (@Composable (LazyItemScope.() -> Unit)) {
    return downloadSettingsSectionItem
  }

  fun getProfileEmailLabel(): (@Composable (() -> Unit)) {
    return profileEmailLabel
  }

  fun getLogReportSignInText(): (@Composable (RowScope.() -> Unit)) {
    return logReportSignInText
  }

  fun getRegisterText(): (@Composable (RowScope.() -> Unit)) {
    return registerText
  }

  fun getBackToProfileText(): (@Composable (RowScope.() -> Unit)) {
    return backToProfileText
  }

  fun getVerifyCodeLabel(): (@Composable (() -> Unit)) {
    return verifyCodeLabel
  }

  fun getFeedbackText(): (@Composable (() -> Unit)) {
    return feedbackText
  }

  fun getSendCodeText(): (@Composable (RowScope.() -> Unit)) {
    return sendCodeText
  }

  fun getAgreeToHelpText(): (@Composable (RowScope.() -> Unit)) {
    return agreeToHelpText
  }

  fun getLogReportText(): (@Composable (() -> Unit)) {
    return logReportText
  }

  fun getFeedbackRow(): (@Composable (RowScope.() -> Unit)) {
    return feedbackRow
  }

  fun getPasswordLabel(): (@Composable (() -> Unit)) {
    return passwordLabel
  }
}
