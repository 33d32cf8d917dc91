/*
 * Shows an in-app dialog for downloading and installing an APK update, and gives descendant
 * composables a way to open it. SoftwareUpdateHost checks that the running package matches the
 * channel, gets a keyed ApkUpdateViewModel and opens the dialog when the controller's state
 * reaches an offerable phase. SoftwareUpdateDialog reads the same controller state flow and maps
 * each phase to a label and a button. Install permission is re-queried after each settings or
 * installer activity returns, because the user can change it outside the app.
 */
package com.selvero.manfen.updates

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The default is a no-op lambda, so calling it under no host does nothing.
 */
val LocalSoftwareUpdate = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
fun SoftwareUpdateHost(channel: ApkUpdateChannel, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Updates are only offered when running as the channel's own package.
    if (context.packageName != channel.packageName) {
        // Descendants still get a callable here, but it opens nothing.
        CompositionLocalProvider(LocalSoftwareUpdate provides {}) { content() }
        return
    }
    // The fixed key makes every host under the same ViewModelStoreOwner reuse one model instance.
    val model = viewModel<ApkUpdateViewModel>(key = "manfen-software-update")
    // Throws IllegalArgumentException during composition if the reused model was built for a
    // channel not equal to this one.
    require(model.channel == channel)
    val state by model.controller.state.collectAsStateWithLifecycle()
    // The effect reruns only when the phase or the release hash changes. A dismissed dialog
    // therefore stays closed for the same release, but reopens when a release with a different
    // sha256 arrives.
    LaunchedEffect(state.phase, state.release?.sha256) {
        if (state.phase == ApkUpdatePhase.AVAILABLE || state.phase == ApkUpdatePhase.READY) model.open()
    }
    CompositionLocalProvider(LocalSoftwareUpdate provides model::open) { content() }
    if (model.dialogOpen) SoftwareUpdateDialog(model)
}

@Composable
private fun SoftwareUpdateDialog(model: ApkUpdateViewModel) {
    val state by model.controller.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // This is only a snapshot from first composition. It is refreshed when a launched activity
    // returns or an install attempt fails.
    var installAllowed by remember { mutableStateOf(model.controller.canInstall()) }
    var preparingInstall by remember { mutableStateOf(false) }
    var actionMessage by remember { mutableStateOf<String?>(null) }
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        installAllowed = model.controller.canInstall()
    }
    val installLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        installAllowed = model.controller.canInstall()
    }
    // Only these three phases count as in progress. They swap the confirm button for cancel and
    // show a progress bar.
    val active = state.phase in setOf(ApkUpdatePhase.CHECKING, ApkUpdatePhase.DOWNLOADING, ApkUpdatePhase.VERIFYING)
    AlertDialog(
        onDismissRequest = model::dismiss,
        confirmButton = {
            when {
                // A READY download without install permission first sends the user to the
                // permission settings screen.
                state.phase == ApkUpdatePhase.READY && !installAllowed -> Button(onClick = {
                    actionMessage = null
                    settingsLauncher.launch(model.controller.installPermissionIntent())
                }, enabled = !preparingInstall) { Text("允许并安装") }
                state.phase == ApkUpdatePhase.READY -> Button(onClick = {
                    if (!preparingInstall) {
                        // Setting this flag before the coroutine starts disables the button, so a
                        // double tap cannot start two installs.
                        preparingInstall = true
                        actionMessage = null
                        scope.launch {
                            try {
                                installLauncher.launch(model.controller.prepareInstallIntent())
                            } catch (cancelled: CancellationException) {
                                // On the JVM this class is the coroutine cancellation type.
                                // Rethrowing it lets scope cancellation end the coroutine instead
                                // of showing the retry message.
                                throw cancelled
                            } catch (_: Exception) {
                                // When the controller has moved to RECHECK_REQUIRED, that phase's
                                // own text already explains the problem, so no extra message is
                                // shown.
                                actionMessage = if (model.controller.state.value.phase == ApkUpdatePhase.RECHECK_REQUIRED) null else "暂时无法开始安装，请重试。"
                                installAllowed = model.controller.canInstall()
                            } finally {
                                // Runs on success, failure and cancellation, so the button always
                                // becomes enabled again.
                                preparingInstall = false
                            }
                        }
                    }
                }, enabled = !preparingInstall) { Text(if (preparingInstall) "正在准备…" else "安装更新") }
                // All phases not matched above fall through to the download button, including
                // IDLE, FAILED and RECHECK_REQUIRED.
                active -> TextButton(onClick = model.controller::cancel) { Text("取消") }
                else -> Button(onClick = {
                    actionMessage = null
                    model.controller.download()
                }) { Text("下载") }
            }
        },
        dismissButton = { TextButton(onClick = model::dismiss) { Text(if (active) "收起" else "关闭") } },
        title = { Text(state.release?.let { "更新满分 ${it.versionName}" } ?: "软件更新") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The when expression has to cover every phase, so adding a phase to the enum will
                // not compile until it gets a label here.
                Text(when (state.phase) {
                    ApkUpdatePhase.CHECKING -> "正在检查新版…"
                    ApkUpdatePhase.AVAILABLE -> "发现新版，可稍后更新；下载与安装均需你确认。"
                    ApkUpdatePhase.DOWNLOADING -> "正在下载安装包…"
                    ApkUpdatePhase.VERIFYING -> "正在确认安装包…"
                    ApkUpdatePhase.READY -> "下载已完成，点击下方按钮按系统提示安装。原有学习记录会保留。"
                    ApkUpdatePhase.NO_UPDATE -> state.message ?: "当前暂无可用更新。"
                    ApkUpdatePhase.INTERRUPTED -> "下载已暂停，可重新下载。"
                    ApkUpdatePhase.CANCELLED -> "下载已取消。"
                    ApkUpdatePhase.RECHECK_REQUIRED -> "新版信息已变化，请重新检查并下载。"
                    ApkUpdatePhase.FAILED -> "未能完成更新，请重试。"
                    ApkUpdatePhase.IDLE -> "安装包会直接在软件内下载，安装前仍需要你确认。"
                })
                if (active) {
                    // A determinate bar needs a known release size; CHECKING and VERIFYING show an
                    // indeterminate bar instead.
                    if (state.release != null && state.phase == ApkUpdatePhase.DOWNLOADING) {
                        // For example, 524288 of 2097152 bytes gives 0.25. coerceIn keeps the
                        // value within 0..1 if the downloaded count goes past the declared size.
                        LinearProgressIndicator(progress = { (state.downloadedBytes.toDouble() / state.release!!.sizeBytes).toFloat().coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                        // Integer division truncates, so 1500 bytes shows as 1 KB.
                        Text("${state.downloadedBytes / 1024} / ${state.release!!.sizeBytes / 1024} KB", style = MaterialTheme.typography.bodySmall)
                    } else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // Holds only errors from this dialog's own actions, and is cleared each time a new
                // action starts.
                actionMessage?.let { Text(it) }
            }
        },
    )
}
