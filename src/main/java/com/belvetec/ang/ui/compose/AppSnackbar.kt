/*
 * Routes text messages from anywhere in the app to a Material3 snackbar. AppMessages.post pushes
 * into a shared flow. AppSnackbarBridge collects that flow while it is composed and calls
 * AppSnackbarController.show, which dismisses the current snackbar and shows the new one.
 * AppSnackbarVisuals carries the error flag through the host so that AppSnackbarHost can pick the
 * colour and icon. Screens reach the controller through LocalAppSnackbar, which has no default.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * One message for the app's snackbar; errors are shown on the error colour.
 */
data class AppMessage(val text: String, val isError: Boolean = false)

/**
 * The app-wide message bus behind Context.toast()/toastError(). Every AppTheme on screen shows what
 * is posted while it collects; a message posted with no screen collecting is dropped.
 */
object AppMessages {
    /**
     * The flow has no replay; the 16 extra slots let tryEmit succeed without suspending while
     * collectors catch up, and once they are full a further message is lost.
     */
    private val _messages = MutableSharedFlow<AppMessage>(extraBufferCapacity = 16)
    val messages: SharedFlow<AppMessage> = _messages.asSharedFlow()

    /** Safe from any thread. */
    fun post(text: String, isError: Boolean = false) {
        // tryEmit never suspends, and its result is ignored.
        _messages.tryEmit(AppMessage(text, isError))
    }
}

private class AppSnackbarVisuals(
    override val message: String,
    val isError: Boolean,
) : SnackbarVisuals {
    /**
     * No action button and no dismiss button; the snackbar closes itself after the short duration.
     */
    override val actionLabel: String? = null
    override val withDismissAction: Boolean = false
    override val duration: SnackbarDuration = SnackbarDuration.Short
}

/**
 * Shows messages in [hostState]; a new message replaces the one on screen.
 */
class AppSnackbarController(val hostState: SnackbarHostState, private val scope: CoroutineScope) {
    fun show(text: String, isError: Boolean = false) {
        // Each message gets its own coroutine. showSnackbar suspends until the snackbar it shows
        // is gone, so dismissing the current one first makes a new message replace it rather than
        // wait behind it.
        scope.launch {
            hostState.currentSnackbarData?.dismiss()
            hostState.showSnackbar(AppSnackbarVisuals(text, isError))
        }
    }
}

val LocalAppSnackbar = staticCompositionLocalOf<AppSnackbarController> {
    // Reading the local outside a provider throws IllegalStateException from error().
    error("LocalAppSnackbar is provided by AppTheme")
}

@Composable
fun rememberAppSnackbarController(): AppSnackbarController {
    // The host state survives recomposition, and the scope belongs to this composition, so shows
    // that have not finished are cancelled when it leaves.
    val hostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The controller is rebuilt only when the host state or the scope changes.
    return remember(hostState, scope) { AppSnackbarController(hostState, scope) }
}

/**
 * Collects AppMessages while in composition and hands each to [controller].
 */
@Composable
fun AppSnackbarBridge(controller: AppSnackbarController) {
    // collect never completes, so the collection runs until the bridge leaves composition, and it
    // restarts if the controller changes.
    LaunchedEffect(controller) {
        AppMessages.messages.collect { controller.show(it.text, it.isError) }
    }
}

/**
 * Bottom-centred host drawn in the toast colours of Theme.kt.
 */
@Composable
fun AppSnackbarHost(hostState: SnackbarHostState) {
    val isDark = LocalDarkTheme.current
    // A full-size Box pins the host to the bottom centre, and the padding keeps it clear of the
    // navigation bar.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        SnackbarHost(
            hostState = hostState,
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 24.dp)
        ) { data ->
            val isError = (data.visuals as? AppSnackbarVisuals)?.isError == true
            // isError is false for any visuals not built by AppSnackbarController, so those get
            // the normal colours; the error colour takes precedence over the dark and light
            // choice.
            Snackbar(
                shape = RoundedCornerShape(14.dp),
                containerColor = when {
                    isError -> toastErrorBg
                    isDark -> toastNormalBgDark
                    else -> toastNormalBgLight
                },
                contentColor = toastTextColor,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The icon sits centred in a 28dp filled circle.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .background(toastIconCircleBg, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isError) Icons.Filled.ErrorOutline else Icons.Filled.Info,
                            contentDescription = null,
                            tint = toastTextColor,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                    Text(data.visuals.message, color = toastTextColor)
                }
            }
        }
    }
}
