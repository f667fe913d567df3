package icu.langyu.wfd

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file shows part 6 of 9 of the class AppModel. This part holds the parse
// re-run, download queueing, and pause/resume logic that works on the download task list.
// Members declared in other parts that this code uses:
//   private val generation: Int
//   var busy: Boolean
//   val email: String
//   var toast: String
//   val result: ParseResult?
//   val selected: Set<String>
//   var pendingConfirmation: String
//   var reparseTask: DownloadTask
//   var pendingParseCount: Int
//   var pendingDownloadMessage: String
//   var pendingDownloads: List<DownloadTask>
//   var downloadTasks: List<DownloadTask>
//   var queueReadOnly: Boolean
//   var downloading: Boolean
//   var activeUrl: String
//   var progress: Float
//   var progressLabel: String
//   fun piecesOf(item: MediaItem): List<MediaItem>
//   fun pieceKey(group: Int, part: Int): String
//   fun cancelParseConfirmation()
//   fun confirmBatch()
//   private fun mb(bytes: Long): String
class AppModel(application: Application, private val queueStore: DownloadQueueStore) :
	AndroidViewModel(application) {
	private var parseJob: Job? = null
	private var pendingExistingIds: Set<String> = emptySet()
	private var duplicateDownloads: Boolean = false

	fun resumePendingParses() {
		if (busy || email.isBlank()) return
		val account = email
		// Captured so results that land after the generation changes are dropped instead of
		// overwriting the newer state.
		val epoch = generation
		val recoveryStore = ParseRecoveryStore(getApplication(), account)
		val requests = recoveryStore.list()
		pendingParseCount = requests.size
		if (requests.isEmpty()) {
			toast = "没有未完成的解析请求"
			return
		}
		busy = true
		parseJob = viewModelScope.launch {
			runCatching {
				requests.firstNotNullOfOrNull { request ->
					try {
						ParseApi.recover(getApplication(), request)
					} finally {
						// The request is removed even when recovery throws or returns null, so
						// each stored request is tried at most once. Requests after the first
						// success stay stored for a later run.
						recoveryStore.remove(request)
					}
				}
			}.onSuccess { parsed ->
				if (epoch != generation) return@onSuccess
				if (parsed == null) {
					// Counted after removals, so this shows only the requests still stored.
					pendingParseCount = recoveryStore.count()
					toast = "未完成解析的服务端任务已失效"
					return@onSuccess
				}
				ParseHistoryStore(getApplication(), account).upsert(ParseRecord(
					title = parsed.title,
					author = parsed.author,
					platform = parsed.platform,
					pageUrl = parsed.pageUrl,
				))
				result = parsed
				selected = emptySet()
				expanded = emptySet()
				pendingParseCount = recoveryStore.count()
				toast = "已恢复 ${parsed.items.size} 条未完成解析"
			}.onFailure { error ->
				pendingParseCount = recoveryStore.count()
				toast = error.message.orEmpty()
			}
			// When the generation has moved on, busy and parseJob belong to newer work and are
			// left untouched.
			if (epoch == generation) {
				busy = false
				parseJob = null
			}
		}
	}

	fun requestReparse(task: DownloadTask) {
		if (AccountKeys.normalize(task.account) != AccountKeys.normalize(email) || task.originalSource.isBlank()) {
			toast = "旧记录缺少原始链接，请手动粘贴作品链接"
			return
		}
		// 下载/排队中的任务必须先暂停
		if (task.state in setOf("downloading", "queued")) {
			toast = "请先暂停任务后重新解析"
			return
		}
		reparseTask = task
		pendingConfirmation = "重新解析该作品将新建请求并消耗 5 积分。将按原媒体位置 ${task.selector} 更新旧任务；媒体地址变化时清除旧临时字节。确认继续？"
	}

	fun confirmReparse() {
		confirmBatch()
	}

	fun cancelReparse() {
		cancelParseConfirmation()
	}

	fun refreshDownloadTasks() {
		if (email.isBlank()) return
		downloadTasks = queueStore.list(email)
		queueReadOnly = queueStore.isReadOnly(email)
		val active = downloadTasks.firstOrNull { it.state == "downloading" }
		downloading = active != null
		activeUrl = active?.url.orEmpty()
		// -1 marks an unknown total. For example, done 5 MB of total 20 MB gives 0.25. The result
		// is clamped to 0..1 in case done exceeds total.
		progress = if (active == null || active.total <= 0) -1f else (active.done.toFloat() / active.total).coerceIn(0f, 1f)
		progressLabel = active?.let { "${mb(it.done)} / ${if (it.total > 0) mb(it.total) else "?"} MB" }.orEmpty()
	}

	private fun taskFor(current: ParseResult, item: MediaItem, selector: String): DownloadTask =
		DownloadTask(
			account = AccountKeys.normalize(email),
			url = item.url,
			title = item.title.ifBlank { current.title },
			type = item.type,
			referer = Parser.referer(current.platform, current.pageUrl),
			state = "paused",
			author = current.author,
			platform = current.platform,
			workKey = Parser.canonical(current.pageUrl),
			originalSource = current.pageUrl,
			selector = selector,
		)

	private fun proposeDownloads(tasks: List<DownloadTask>) {
		// Tasks from another account are ignored silently, before the empty-selection message.
		if (tasks.any { AccountKeys.normalize(it.account) != AccountKeys.normalize(email) } || email.isBlank()) return
		if (tasks.isEmpty()) {
			toast = "请先选择媒体"
			return
		}
		if (queueReadOnly) {
			toast = "任务记录只读保护中，请先恢复备份"
			return
		}
		pendingDownloads = tasks
		// Ids already in the store are captured now, while the confirmation is pending, and handed
		// to enqueue on confirm.
		pendingExistingIds = tasks.mapNotNull { queueStore.find(email, it.id)?.id }.toSet()
		duplicateDownloads = tasks.any { candidate ->
			downloadTasks.any {
				// The same id is a re-queue of that task, not a duplicate. Only a different record
				// with the same workKey and selector counts.
				it.id != candidate.id &&
					it.workKey == candidate.workKey &&
					it.selector == candidate.selector
			}
		}
		pendingDownloadMessage = (if (duplicateDownloads) {
			"检测到相同作品与媒体位置的下载记录，确认再次下载？"
		} else {
			"确认下载 ${tasks.size} 个文件？"
		}) + (if (!NetworkPolicy.unmetered(getApplication())) "当前为计量网络，下载将消耗流量。" else "") + "下载本身不额外扣解析积分。"
	}

	fun downloadSelected() {
		val current = result ?: return
		val tasks = current.items.flatMapIndexed { index, item ->
			piecesOf(item).mapIndexedNotNull { part, media ->
				if (pieceKey(index, part) in selected) taskFor(current, media, pieceKey(index, part)) else null
			}
		}
		proposeDownloads(tasks)
	}

	fun downloadAll() {
		val current = result ?: return
		val tasks = current.items.flatMapIndexed { index, item ->
			piecesOf(item).mapIndexed { part, media -> taskFor(current, media, pieceKey(index, part)) }
		}
		proposeDownloads(tasks)
	}

	fun downloadPost(item: MediaItem) {
		val current = result ?: return
		val index = current.items.indexOf(item)
		val tasks = piecesOf(item).mapIndexed { part, media -> taskFor(current, media, pieceKey(index, part)) }
		proposeDownloads(tasks)
	}

	fun download(item: MediaItem) {
		val current = result ?: return
		val keyed = current.items.flatMapIndexed { i, post -> piecesOf(post).mapIndexed { p, media -> media to pieceKey(i, p) } }
		// The destructured media is compared to item, and the piece key paired with it becomes the
		// task selector.
		val (_, key) = keyed.find { (media) -> media == item } ?: return
		proposeDownloads(listOf(taskFor(current, item, key)))
	}

	fun cancelDownloadConfirmation() {
		pendingDownloads = emptyList()
		pendingExistingIds = emptySet()
		pendingDownloadMessage = ""
	}

	fun confirmDownloads(scheduledAt: Long = 0) {
		// Copied before cancelDownloadConfirmation clears pendingDownloads. The pending state is
		// cleared even when the network check then refuses.
		val tasks = pendingDownloads.map { it.copy(scheduledAt = scheduledAt) }
		val existingIds = pendingExistingIds
		if (tasks.isEmpty() || email.isBlank()) return
		cancelDownloadConfirmation()
		if (!NetworkPolicy.allowed(getApplication(), email)) {
			toast = "仅限不计量网络下载，请连接后重试"
			return
		}
		runCatching {
			val added = queueStore.enqueue(email, tasks, existingIds)
			DownloadService.run(getApplication(), email, added)
			toast = "已加入下载队列"
		}.onFailure { toast = it.message.orEmpty() }
		refreshDownloadTasks()
	}

	fun pauseTask(task: DownloadTask) {
		if (task.account != AccountKeys.normalize(email)) return
		runCatching { DownloadService.pauseOne(getApplication(), email, task.id) }
			.onFailure { toast = it.message.orEmpty() }
		refreshDownloadTasks()
	}

	fun pauseAll() {
		runCatching { DownloadService.pauseAccount(getApplication(), email) }
			.onFailure { toast = it.message.orEmpty() }
		refreshDownloadTasks()
	}

	fun resumeTask(task: DownloadTask) {
		// A task with no url cannot be resumed directly and goes through reparse confirmation
		// instead.
		if (task.url.isBlank()) requestReparse(task) else proposeDownloads(listOf(task))
	}

	fun resumeAll() {
		// Only paused tasks that still have a url are proposed. Those without one need reparse one
		// by one.
		proposeDownloads(downloadTasks.filter { it.state == "paused" && it.url.isNotBlank() })
	}

}
