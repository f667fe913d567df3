/*
 * Shows a form for subdirectory mode, completion notice and speed limit, filled from AppSettings
 * built for model.email. Edits stay in local Compose state until the apply button passes all three
 * values to the model, with the limit still as raw text.
 */
package icu.langyu.wfd

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun AdvancedDownloadSettings(model: AppModel) {
    val context = LocalContext.current
    // A new AppSettings is created only when the email or makeFolders changes.
    val settings = remember(model.email, model.makeFolders) { AppSettings(context, model.email) }
    // Keyed like settings, so a makeFolders change resets this choice, while the two fields below
    // reset only when the email changes.
    var folderMode by remember(model.email, model.makeFolders) {
        mutableStateOf(settings.folderMode)
    }
    var notifyComplete by remember(model.email) {
        mutableStateOf(settings.notifyComplete)
    }
    var speedLimit by remember(model.email) {
        // Held as text so partial input stays editable; it is not parsed in this composable.
        mutableStateOf(settings.speedLimitKib.toString())
    }
    ChoiceField(
        "子目录模式",
        folderMode,
        listOf(
            "none" to "不分目录",
            "platform" to "按平台",
            "author" to "按作者",
        ),
        { folderMode = it },
    )
    SettingToggle(
        "下载完成时提醒（不自动打开文件）",
        notifyComplete,
        { notifyComplete = it },
    )
    OutlinedTextField(
        speedLimit,
        onValueChange = { speedLimit = it },
        label = { Text("速度限制（KiB/秒，0 不限速）") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    TextButton({
        model.savePortableSettings(folderMode, notifyComplete, speedLimit)
    }) { Text("应用高级设置") }
    Text(
        "通用备份支持全部设置；旧安卓 v1 的平台/作者组合目录明确映射为按作者目录。导入不启用任何后台下载。",
    )
}
