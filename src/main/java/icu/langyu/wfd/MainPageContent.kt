/*
 * Picks what the main page shows from activity.model.screen, which is read again on each
 * composition: the login screen, a loading spinner, or one of three tab screens above a switch bar
 * whose clicks go to the tab handlers. Workflow pages and, while an update is known, the update
 * box come after the screen content in the same Box, so they draw over it.
 */
package icu.langyu.wfd

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainPageContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Back is caught only on the Queue and Account tabs; on Home, Login and Loading the press
        // is left to other handlers or the activity.
        BackHandler(
            enabled =  activity.model.screen == Screen.Queue || activity.model.screen == Screen.Account,
            onBack = BackPressHandler(activity)
        )
        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .imePadding()
        ) {
            // Any screen value not listed draws nothing here, though the workflow pages and update
            // box below still render.
            when (activity.model.screen) {
                Screen.Login -> LoginScreen(activity.model)
                Screen.Home, Screen.Queue, Screen.Account -> {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // weight(1f) gives the tab screen all height left over after the switch
                        // bar, keeping the bar at the bottom.
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth()
                        ) {
                            // This repeats the outer branch's three cases, so anything but Home or
                            // Queue here is Account.
                            when (activity.model.screen) {
                                Screen.Home -> HomeScreen(activity.model)
                                Screen.Queue -> WorkflowQueueScreen(activity.model)
                                else -> AccountScreen(activity.model)
                            }
                        }
                        SwitchBar(
                            home = activity.model.screen == Screen.Home,
                            downloads = activity.model.screen == Screen.Queue,
                            onHome = HomeTabClick(activity),
                            onDownloads = QueueTabClick(activity),
                            onAccount = AccountTabClick(activity)
                        )
                    }
                }

                Screen.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color =  MaterialTheme.colorScheme.primary
                )

                else -> {}
            }
            WorkflowPages(activity.model)
            // The update box shows only while model.update is non-null; its confirm and dismiss
            // handlers act on the model, not the activity.
            activity.model.update?.let { info ->
                UpdateBox(
                    info = info,
                    updating = activity.model.updating,
                    progress = activity.model.updateProgress,
                    label = activity.model.updateLabel,
                    onUpdate = UpdateBoxConfirm(activity.model),
                    onLater = UpdateBoxDismiss(activity.model)
                )
            }
        }
    }
}
