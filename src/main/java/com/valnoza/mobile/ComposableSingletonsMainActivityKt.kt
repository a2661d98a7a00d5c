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
object `ComposableSingletons$MainActivityKt` {
  private var `lambda$1507979439`: @Composable (() -> Unit) = @Composable {
    OutlineMark(Mark.More, Muted, AppText.of("\u66f4\u591a\u64cd\u4f5c"))
  }

  private var `lambda$1326842520`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u6279\u91cf\u4e0b\u8f7d")) }

  private var `lambda$663759503`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u610f\u89c1\u53cd\u9988")) }

  private var `lambda$720572944`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u65e5\u5fd7\u4e0a\u62a5")) }

  /**
   * Lambdas typed with a LazyItemScope receiver are meant to be passed as item content of a lazy
   * list. They cannot be called as plain composables without that receiver.
   */
  private var `_lambda$_441048274`: @Composable (LazyItemScope.() -> Unit) = @Composable { CoverageBanner() }

  private var `_lambda$_862557389`: @Composable (LazyItemScope.() -> Unit) = @Composable { EmptyPanel(Mark.Tasks, "\u8fd8\u6ca1\u6709\u4e0b\u8f7d\u4efb\u52a1") }

  private var `_lambda$_1441295379`: @Composable (() -> Unit) = @Composable { OutlineMark(Mark.Download, Blue, AppText.of("\u65b0\u5efa\u4e0b\u8f7d")) }

  private var `lambda$1331989546`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyPanel(Mark.Tasks, "\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u4efb\u52a1")
  }

  private var `_lambda$_1042448346`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    // spacedBy(3.dp) puts a fixed 3dp gap between the heading and the subtitle, with no extra
    // space at the top or bottom.
    Column(
      verticalArrangement = Arrangement.spacedBy(3.dp)
    ) { PageHeading("\u5df2\u4e0b\u8f7d"); Text(text = AppText.of("\u4e0b\u8f7d\u7edf\u8ba1"), color = Muted, fontSize = 13.sp) }
  }

  private var `_lambda$_1867312796`: @Composable (() -> Unit) = @Composable {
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

  private var `lambda$1909185259`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyPanel(Mark.Files, "\u8fd8\u6ca1\u6709\u5df2\u4e0b\u8f7d\u7684\u6587\u4ef6")
  }

  private var `lambda$1347333366`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u90ae\u7bb1")) }

  /**
   * This property and the next one hold identical content but are separate instances. Editing one
   * leaves the other, and every screen reading it, unchanged.
   */
  private var `lambda$627924283`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("6 \u4f4d\u9a8c\u8bc1\u7801")) }

  private var `lambda$1067006180`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("6 \u4f4d\u9a8c\u8bc1\u7801")) }

  private var `lambda$808340955`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u5bc6\u7801")) }

  private var `_lambda$_1575220805`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u65b0\u5bc6\u7801")) }

  private var `lambda$106327630`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("8\u201316 \u4f4d\uff0c\u987b\u5305\u542b\u5b57\u6bcd\u548c\u6570\u5b57")) }

  private var `lambda$1118049795`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u786e\u8ba4\u5bc6\u7801")) }

  private var `lambda$1496292943`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801")) }

  private var `_lambda$_1910082234`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u53d1\u9001\u91cd\u7f6e\u9a8c\u8bc1\u7801")) }

  private var `lambda$548572820`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u6ce8\u518c\u8d26\u53f7")) }

  private var `_lambda$_1354887875`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u5fd8\u8bb0\u5bc6\u7801")) }

  private var `_lambda$_1032328977`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u8fd4\u56de\u767b\u5f55")) }

  private var `_lambda$_1145800985`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u53cd\u9988\u5386\u53f2")) }

  private var `_lambda$_1610303978`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u8bf7\u63cf\u8ff0\u9047\u5230\u7684\u95ee\u9898")) }

  private var `_lambda$_850169739`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("\u8054\u7cfb\u90ae\u7bb1\uff08\u9009\u586b\uff09")) }

  private var `lambda$147323862`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u767b\u5f55 / \u6ce8\u518c")) }

  private var `_lambda$_1439057294`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u5237\u65b0")) }

  private var `lambda$1437349840`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("\u767b\u5f55 / \u6ce8\u518c")) }

  private var `lambda$1707088744`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyPanel(Mark.Files, "\u8fd8\u6ca1\u6709\u53cd\u9988\u8bb0\u5f55")
  }

  private var `lambda$1266334506`: @Composable (LazyItemScope.() -> Unit) = @Composable { PageHeading("\u65e5\u5fd7\u4e0a\u62a5") }

  private var `lambda$1906068115`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    // The 19sp line height on 13sp text gives about 1.46 times line spacing, which keeps this
    // multi-line paragraph readable when it wraps.
    Text(
      text = AppText.of("一键收集近期应用诊断信息并安全上传；链接中的敏感参数会脱敏，不包含 Cookie 或密码。"),
      color = Muted, fontSize = 13.sp, lineHeight = 19.sp)
  }

  private var `_lambda$_455912552`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("请描述问题现象，勿填写密码或验证码")) }

  private var `lambda$541581049`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("登录 / 注册")) }

  /**
   * Only the label goes through AppText.of. The arrow prefix and its two spaces are joined
   * afterwards, so the lookup key stays the bare label.
   */
  private var `lambda$585786154`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = "‹  " + AppText.of("返回我的")) }

  private var `lambda$536629609`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("邮箱")) }

  private var `lambda$1243837728`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("昵称")) }

  private var `_lambda$_1337506241`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("保存资料")) }

  private var `_lambda$_952613469`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("6 位验证码")) }

  private var `lambda$678465247`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("发送验证码")) }

  private var `_lambda$_1036650403`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("确认验证")) }

  private var `lambda$2056898087`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("当前密码")) }

  private var `_lambda$_1530861090`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("新密码")) }

  private var `_lambda$_1697813217`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("确认新密码")) }

  private var `lambda$182762237`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("修改密码")) }

  private var `_lambda$_1542319675`: @Composable (LazyItemScope.() -> Unit) = @Composable { PageHeading("我的") }

  private var `_lambda$_738289910`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(text = AppText.of("账号"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
  }

  private var `_lambda$_1503280696`: @Composable (() -> Unit) = @Composable {
    // Same minimum-height rule as the save-location row, but with 62dp and a 12dp gap. The
    // weighted label keeps the chevron pinned to the end.
    Row(
      modifier = Modifier.heightIn(min = 62.dp).padding(horizontal = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) { MarkTile(Mark.Profile, BlueSoft, Blue, 34); Text(text = AppText.of("账号与安全"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium); Text(text = "›", color = Muted, fontSize = 24.sp) }
  }

  private var `lambda$41844621`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(text = AppText.of("下载设置"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
  }

  private var `lambda$319780289`: @Composable (() -> Unit) = @Composable {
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

  private var `lambda$1428161355`: @Composable (LazyItemScope.() -> Unit) = @Composable { Text(text = AppText.of("应用"), fontSize = 17.sp, fontWeight = FontWeight.Bold) }

  /**
   * These row-content lambdas need a RowScope receiver because they call weight(1f). The caller
   * must invoke them inside a Row or a slot that provides RowScope, such as Button content.
   */
  private var `lambda$735176034`: @Composable (RowScope.() -> Unit) = @Composable {
    MarkTile(Mark.Error, BlueSoft, Blue, 34)
    // weight(1f) lets the label take all the free width, which pushes the trailing chevron to the
    // end edge whatever the label length.
    Text(text = AppText.of("意见反馈"), modifier = Modifier.weight(1f))
    Text(text = "›")
  }

  private var `_lambda$_685334567`: @Composable (RowScope.() -> Unit) = @Composable {
    MarkTile(Mark.Tasks, BlueSoft, Blue, 34)
    Text(text = AppText.of("反馈历史"), modifier = Modifier.weight(1f))
    Text(text = "›")
  }

  private var `lambda$1991306138`: @Composable (RowScope.() -> Unit) = @Composable {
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
  private var `_lambda$_1017845722`: @Composable (LazyItemScope.() -> Unit) = @Composable { Spacer(Modifier.height(16.dp)) }

  private var `lambda$695407597`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("愿意协助")) }

  private var `_lambda$_712318353`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("暂不")) }

  private var `_lambda$_1822395596`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("是否帮助改进解析体验？")) }

  /**
   * The two lines are spaced 8dp apart. The second line is smaller and muted so it reads as a
   * secondary hint under the main message.
   */
  private var `lambda$1768708725`: @Composable (() -> Unit) = @Composable {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Text(text = AppText.of("您的反馈能帮助我们优化解析体验，提升解析成功率。"))
      Text(text = AppText.of("可在“我的”页面关闭此提醒"),
          color = Muted, fontSize = 12.sp)
    }
  }

  private var `lambda$1296174190`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("关闭")) }

  private var `_lambda$_1365285184`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("协助改进：上传本次失败日志")) }

  private var `_lambda$_124090075`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("移除失败项")) }

  private var `lambda$1390797945`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("删除")) }

  private var `lambda$1996572727`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("取消")) }

  private var `_lambda$_990788334`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("删除下载任务")) }

  private var `lambda$22128609`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("稍后")) }

  private var `_lambda$_472036523`: @Composable (RowScope.() -> Unit) = @Composable { Text(text = AppText.of("下载最新版")) }

  private var `_lambda$_1286767140`: @Composable (() -> Unit) = @Composable { Text(text = AppText.of("发现新版本")) }

  /**
   * Every getter simply returns its field. The property order above follows no particular scheme,
   * so look a lambda up by its getter name, not by its position.
   */
  fun `getLambda$_1017845722$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `_lambda$_1017845722`
  }

  fun `getLambda$_1032328977$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_1032328977`
  }

  fun `getLambda$_1036650403$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_1036650403`
  }

  fun `getLambda$_1042448346$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `_lambda$_1042448346`
  }

  fun `getLambda$_1145800985$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_1145800985`
  }

  fun `getLambda$_124090075$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_124090075`
  }

  fun `getLambda$_1286767140$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1286767140`
  }

  fun `getLambda$_1337506241$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_1337506241`
  }

  fun `getLambda$_1354887875$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_1354887875`
  }

  fun `getLambda$_1365285184$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_1365285184`
  }

  fun `getLambda$_1439057294$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_1439057294`
  }

  fun `getLambda$_1441295379$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1441295379`
  }

  fun `getLambda$_1503280696$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1503280696`
  }

  fun `getLambda$_1530861090$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1530861090`
  }

  fun `getLambda$_1542319675$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `_lambda$_1542319675`
  }

  fun `getLambda$_1575220805$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1575220805`
  }

  fun `getLambda$_1610303978$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1610303978`
  }

  fun `getLambda$_1697813217$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1697813217`
  }

  fun `getLambda$_1822395596$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1822395596`
  }

  fun `getLambda$_1867312796$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_1867312796`
  }

  fun `getLambda$_1910082234$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_1910082234`
  }

  fun `getLambda$_441048274$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `_lambda$_441048274`
  }

  fun `getLambda$_455912552$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_455912552`
  }

  fun `getLambda$_472036523$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_472036523`
  }

  fun `getLambda$_685334567$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_685334567`
  }

  fun `getLambda$_712318353$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `_lambda$_712318353`
  }

  fun `getLambda$_738289910$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `_lambda$_738289910`
  }

  fun `getLambda$_850169739$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_850169739`
  }

  fun `getLambda$_862557389$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `_lambda$_862557389`
  }

  fun `getLambda$_952613469$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_952613469`
  }

  fun `getLambda$_990788334$app_release`(): (@Composable (() -> Unit)) {
    return `_lambda$_990788334`
  }

  fun `getLambda$106327630$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$106327630`
  }

  fun `getLambda$1067006180$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$1067006180`
  }

  fun `getLambda$1118049795$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$1118049795`
  }

  fun `getLambda$1243837728$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$1243837728`
  }

  fun `getLambda$1266334506$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `lambda$1266334506`
  }

  fun `getLambda$1296174190$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$1296174190`
  }

  fun `getLambda$1326842520$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$1326842520`
  }

  fun `getLambda$1331989546$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `lambda$1331989546`
  }

  fun `getLambda$1347333366$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$1347333366`
  }

  fun `getLambda$1390797945$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$1390797945`
  }

  fun `getLambda$1428161355$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `lambda$1428161355`
  }

  fun `getLambda$1437349840$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$1437349840`
  }

  fun `getLambda$147323862$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$147323862`
  }

  fun `getLambda$1496292943$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$1496292943`
  }

  fun `getLambda$1507979439$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$1507979439`
  }

  fun `getLambda$1707088744$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `lambda$1707088744`
  }

  fun `getLambda$1768708725$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$1768708725`
  }

  fun `getLambda$182762237$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$182762237`
  }

  fun `getLambda$1906068115$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `lambda$1906068115`
  }

  fun `getLambda$1909185259$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `lambda$1909185259`
  }

  fun `getLambda$1991306138$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$1991306138`
  }

  fun `getLambda$1996572727$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$1996572727`
  }

  fun `getLambda$2056898087$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$2056898087`
  }

  fun `getLambda$22128609$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$22128609`
  }

  fun `getLambda$319780289$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$319780289`
  }

  fun `getLambda$41844621$app_release`(): (@Composable (LazyItemScope.() -> Unit)) {
    return `lambda$41844621`
  }

  fun `getLambda$536629609$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$536629609`
  }

  fun `getLambda$541581049$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$541581049`
  }

  fun `getLambda$548572820$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$548572820`
  }

  fun `getLambda$585786154$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$585786154`
  }

  fun `getLambda$627924283$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$627924283`
  }

  fun `getLambda$663759503$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$663759503`
  }

  fun `getLambda$678465247$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$678465247`
  }

  fun `getLambda$695407597$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$695407597`
  }

  fun `getLambda$720572944$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$720572944`
  }

  fun `getLambda$735176034$app_release`(): (@Composable (RowScope.() -> Unit)) {
    return `lambda$735176034`
  }

  fun `getLambda$808340955$app_release`(): (@Composable (() -> Unit)) {
    return `lambda$808340955`
  }
}
