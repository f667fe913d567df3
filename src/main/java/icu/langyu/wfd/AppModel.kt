package icu.langyu.wfd

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppModel(app: Application) : AndroidViewModel(app) {
    val api = AccountApi(app)
    private val queueStore = DownloadQueueStore(app)

    private companion object {
        const val BUILT_IN_APP_VERSION = "1.0.32"
    }

    /**
     * Held in Compose state so readers of `sessionGeneration` recompose when it changes. Only this
     * class can write it.
     */
    private var generation by mutableStateOf(0)
    val sessionGeneration: Int get() = generation
    var screen by mutableStateOf(Screen.Loading)
    var notice by mutableStateOf("")
    var message by mutableStateOf("")
    var busy by mutableStateOf(false)
    private var checkingUpdate = false
    private var updateTick = 0L
    private var watchJob: Job? = null

    // account state
    var email by mutableStateOf("")
    var points by mutableStateOf(0)
    /** Account creation date. */
    var created by mutableStateOf("")
    /** Most recent account login time. */
    var lastLogin by mutableStateOf("")
    var codeLeft by mutableStateOf(0)

    // Parse input state
    var draft by mutableStateOf("")
    var status by mutableStateOf("就绪。每次解析 5 积分，确认后开始。")
    var toast by mutableStateOf("")
    private var codeJob: Job? = null
    private var parseJob: Job? = null

    // Current photo parsing
    var result by mutableStateOf<ParseResult?>(null)
    var selected by mutableStateOf(setOf<String>())
    var expanded by mutableStateOf(-1)

    // Batch parsing
    var batchResults by mutableStateOf(listOf<ParseResult>())
    var batchCancelled by mutableStateOf(false)

    // Confirmation
    var pendingConfirmation by mutableStateOf("")
    var pendingBatch by mutableStateOf(listOf<String>())
    /** Task being re-parsed, if any. */
    var reparseTask by mutableStateOf<DownloadTask?>(null)
    internal var reparseExecutionTask: DownloadTask? = null

    // Local recovery
    var pendingParseCount by mutableStateOf(0)

    // Post-parse download choice
    var pendingDownloadMessage by mutableStateOf("")
    var pendingDownloads by mutableStateOf(listOf<DownloadTask>())
    private var pendingExistingIds: Set<String> = emptySet()
    private var duplicateDownloads = false

    // Download queue
    var downloadTasks by mutableStateOf(listOf<DownloadTask>())
    var queueReadOnly by mutableStateOf(false)
    var downloading by mutableStateOf(false)
    var activeUrl by mutableStateOf("")
    var progress by mutableStateOf(0f)
    var progressLabel by mutableStateOf("")

    var wifiOnly by mutableStateOf(false)
    var namingTemplate by mutableStateOf("{title}_{id}_{index}")
    var makeFolders by mutableStateOf(false)
    var transactions by mutableStateOf(listOf<Any>())
    var transactionTotal by mutableStateOf(0)
    var transactionsLoading by mutableStateOf(false)
    var transactionError by mutableStateOf("")
    internal var transactionFrom: Long? = null
    internal var transactionTo: Long? = null
    internal var transactionReason = ""
    internal var transactionRequest = ""

    /** Installed version name, falling back to the built-in one. */
    var appVersion by mutableStateOf(BUILT_IN_APP_VERSION)

    /**
     * Only this model writes the announcement and the service block. The UI reads them.
     */
    var announcement by mutableStateOf("")
        private set

    var serviceBlock by mutableStateOf("")
        private set

    // Favorites
    var favorites by mutableStateOf(listOf<Any>())
        private set
    var favoriteTags by mutableStateOf(listOf<String>())
        private set
    var favoritesLoading by mutableStateOf(false)
        private set

    /** The build found by the update check; `null` when there is none. */
    var update by mutableStateOf<UpdateInfo?>(null)
        private set
    var updating by mutableStateOf(false)
        private set
    var updateProgress by mutableStateOf(0f)
        private set
    var updateLabel by mutableStateOf("")
        private set
    var updateCheckLabel by mutableStateOf("")
        private set

    init {
        // Read the installed version name, falling back to the built-in one.
        val fallbackVersion = BUILT_IN_APP_VERSION
        // `getPackageInfo` can throw and `versionName` can be null, so either case falls back to
        // the built-in version instead of failing model creation.
        val versionName = runCatching {
            @Suppress("DEPRECATION")
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        }.getOrNull()
        appVersion = versionName ?: fallbackVersion

        // Startup: restore a remembered account, or show the login screen.
        viewModelScope.launch {
            // The stored account is read on the IO dispatcher. A blank value means no remembered
            // account, so startup stops at the login screen.
            val account = withContext(Dispatchers.IO) { api.store.load() }
            if (account.isBlank()) {
                screen = Screen.Login
                return@launch
            }
            email = account
            loadSettings()
            refreshDownloadTasks()
            refreshProfile()
            // Home is shown only if `email` is still non-blank after the settings, queue and
            // profile refreshes; otherwise the screen is left as it is here.
            if (email.isNotBlank()) {
                screen = Screen.Home
                watch()
                // Counts the recovery entries for this account's email. It is only read once the
                // session is signed in.
                pendingParseCount = ParseRecoveryStore(app, email).list().size
            }
        }

        // Check for updates and refresh the configuration every minute.
        viewModelScope.launch {
            // The first check runs at once, then every 60,000 ms (one minute). The loop ends when
            // `viewModelScope` is cancelled as the model is cleared.
            while (isActive) {
                checkUpdate()
                refreshConfig()
                delay(60_000)
            }
        }
    }

}
