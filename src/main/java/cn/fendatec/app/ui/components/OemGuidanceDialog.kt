/*
 * Shows background keep-alive advice only on devices that OemHelper reports as Huawei/Honor or
 * Xiaomi, with the third step worded for each brand. The confirm button opens the
 * battery-optimization screen when some activity resolves it, otherwise falls back to the
 * OEM-specific settings intent, and closes the dialog either way; the other button only closes it.
 */
package cn.fendatec.app.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import cn.fendatec.app.util.OemHelper

@Composable
fun OemGuidanceDialog(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val isHuaweiOrHonor = OemHelper.isHuaweiOrHonor()
    val isXiaomi = OemHelper.isXiaomi()

    // On any other brand nothing is composed, so onDismiss is never called there.
    if (!isHuaweiOrHonor && !isXiaomi) return

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("后台保活建议") },
        text = {
            Text(
                "检测到您使用的是 ${if (isHuaweiOrHonor) "华为/荣耀" else "小米"} 设备。" +
                "为了确保应用在后台或灭屏时连接不中断，请执行以下操作：\n\n" +
                "1. 点击“去设置”\n" +
                "2. 将本应用设为“不优化电池占用”\n" +
                "3. " + if (isHuaweiOrHonor) "在“应用启动管理”中关闭“自动管理”，并开启“允许后台运行”" else "在“自启动”管理中允许本应用自启动"
            )
        },
        confirmButton = {
            Button(onClick = {
                // Try battery optimization first
                val batteryOptimizationIntent = OemHelper.getBatteryOptimizationIntent(context)
                if (OemHelper.isIntentResolvable(context, batteryOptimizationIntent)) {
                    context.startActivity(batteryOptimizationIntent)
                } else {
                    // Try OEM-specific settings
                    val oemIntent = OemHelper.getOemStackSettingsIntent()
                    // A null intent means OemHelper offers no OEM screen; then no screen opens,
                    // but the dialog still closes.
                    if (oemIntent != null && OemHelper.isIntentResolvable(context, oemIntent)) {
                        context.startActivity(oemIntent)
                    }
                }
                onDismiss()
            }) {
                Text("去设置")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("稍后再说")
            }
        }
    )
}
