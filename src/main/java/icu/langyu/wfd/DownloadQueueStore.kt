/*
 * Keeps each account's download task list as an encoded string in SharedPreferences, alongside a
 * backup store and a quarantine store for unreadable records. The first instance in a process
 * scans every stored list, runs each task through DownloadState.recover, and rewrites changed
 * lists after backing them up; lists that fail to decode are quarantined and their account becomes
 * read-only. Public reads and mutations go through list and write under one shared lock, and write
 * backs up before committing or throws ApiException. restoreBackup is the only path that clears an
 * account's read-only status.
 */
package icu.langyu.wfd

import android.content.Context
import android.content.SharedPreferences

class DownloadQueueStore(context: Context) {
    /**
     * Live lists, keyed "account_" plus the account's storage key.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("wfd_download_queue", Context.MODE_PRIVATE)
    /**
     * Per key: "_latest" and "_previous" snapshots and a "stamp_" write time.
     */
    private val backups = context.applicationContext
        .getSharedPreferences("wfd_queue_backups", Context.MODE_PRIVATE)
    /**
     * Quarantined raw values keyed by storage key, plus "preserved_" copies written by
     * restoreBackup.
     */
    private val corrupt = context.applicationContext
        .getSharedPreferences("wfd_queue_recovery", Context.MODE_PRIVATE)

    init {
        synchronized(lock) {
            if (!recovered) {
                prefs.all.filterKeys { it.startsWith("account_") }.forEach { (key, value) ->
                    val tasks = decodeOwned(key, value)
                    if (tasks == null) {
                        protect(key, value)
                        return@forEach
                    }
                    val recovered = tasks.map(DownloadState::recover)
                    if (recovered != tasks) {
                        val raw = DownloadTaskCodec.encode(recovered)
                        // The backup must commit before the live list is rewritten; if it fails,
                        // the account is quarantined instead.
                        if (snapshot(key, raw, value as String, true)) prefs.edit().putString(key, raw).commit()
                        else protect(key, value)
                    }
                }
                // The flag is static, so later instances skip this scan.
                recovered = true
                Downloader.recoverPending(context.applicationContext)
            }
        }
    }

    /**
     * Null for non-strings, for values decodeStrict rejects, or when any task's account maps to a
     * different key; an empty list passes.
     */
    private fun decodeOwned(key: String, value: Any?) = (value as? String)
        ?.let(DownloadTaskCodec::decodeStrict)
        ?.takeIf { tasks -> tasks.all { key(it.account) == key } }

    /**
     * A missing key reads as "[]", so a new account decodes as empty and is writable.
     */
    private fun raw(key: String): Any? = if (prefs.contains(key)) prefs.all[key] else "[]"

    /**
     * Only the first bad value per key is kept. A non-string value is stored as a text
     * placeholder.
     */
    private fun protect(key: String, value: Any?) {
        blocked += key
        if (!corrupt.contains(key)) {
            corrupt.edit()
                .putString(key, value as? String ?: "[invalid ${value?.javaClass?.simpleName}: $value]")
                .commit()
        }
    }

    /**
     * Also true while "preserved_" entries remain, so the warning persists after a successful
     * restore.
     */
    val recoveryWarning get() = synchronized(lock) { blocked.isNotEmpty() || corrupt.all.isNotEmpty() }

    /**
     * Non-string entries are dropped.
     */
    fun preservedRecords() =
        corrupt.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()

    fun isReadOnly(account: String) = synchronized(lock) {
        val key = key(account)
        // The live value is re-checked on every call, so damage found after startup also makes the
        // account read-only.
        if (decodeOwned(key, raw(key)) == null) protect(key, raw(key))
        key in blocked || corrupt.contains(key)
    }

    fun restoreBackup(account: String) = synchronized(lock) {
        val key = key(account)
        // Returns false for accounts that are still readable.
        if (!isReadOnly(account)) return@synchronized false
        val values = backups.all
        // Candidate order is latest, previous, then numeric-suffixed keys newest first, e.g.
        // "_200" before "_100"; "_latest" is excluded from the numeric group because its suffix is
        // not a number.
        val rank = sequence {
            yield(values["${key}_latest"])
            yield(values["${key}_previous"])
            yieldAll(values.keys
                .filter { it.startsWith("${key}_") && it.substringAfterLast('_').toLongOrNull() != null }
                .sortedByDescending { it.substringAfterLast('_').toLongOrNull() ?: 0L }
                .map { values[it] })
        }
        val tasks = rank.firstNotNullOfOrNull { decodeOwned(key, it) } ?: return@synchronized false
        val preserved = raw(key)
        // The && chain stops at the first failed commit, and blocked status is cleared only after
        // all three commits succeed. The result is true only on full success.
        corrupt.edit()
            .putString("preserved_${key}_${System.currentTimeMillis()}", preserved as? String ?: "[invalid value: $preserved]")
            .commit()
            && prefs.edit()
                .putString(key, DownloadTaskCodec.encode(tasks.map(DownloadState::recover)))
                .commit()
            && corrupt.edit().remove(key).commit()
            && run {
                blocked.remove(key)
                true
            }
    }

    fun list(account: String) = synchronized(lock) {
        val key = key(account)
        // Read-only accounts look empty to callers.
        if (isReadOnly(account)) return@synchronized emptyList<DownloadTask>()
        val recovered = decodeOwned(key, raw(key)) ?: emptyList()
        recovered.sortedBy { it.createdAt }
    }

    @Throws(ApiException::class)
    fun upsert(task: DownloadTask) = synchronized(lock) {
        // Any task with the same id is replaced, and the new task goes to the end; list re-sorts
        // by createdAt.
        write(task.account, list(task.account).filterNot { it.id == task.id } + task)
    }

    @Throws(ApiException::class)
    fun update(account: String, id: String, change: (DownloadTask) -> DownloadTask) = synchronized(lock) {
        val current = list(account)
        val updated = current.map { if (it.id == id) change(it) else it }
        // A read-only account still reaches write, so the call throws instead of silently doing
        // nothing.
        if (current != updated || isReadOnly(account)) write(account, updated)
    }

    @Throws(ApiException::class)
    fun enqueue(account: String, proposed: List<DownloadTask>, existingIds: Set<String>) = synchronized(lock) {
        val current = list(account)
        val tasks = proposed.mapNotNull { task ->
            val latest = current.firstOrNull { it.id == task.id }
            // A task the caller saw as existing but that has since vanished is dropped;
            // QueueTransitions.confirm may reject others by returning null.
            if (task.id in existingIds && latest == null) null else QueueTransitions.confirm(task, latest, account)
        }
        if (tasks.isEmpty()) throw ApiException("任务状态已改变，请刷新后重新选择")
        val ids = tasks.map { it.id }.toSet()
        // Confirmed tasks replace same-id entries, and their ids are returned in proposal order.
        write(account, current.filterNot { it.id in ids } + tasks)
        tasks.map { it.id }
    }

    @Throws(ApiException::class)
    fun importRecords(account: String, proposed: List<DownloadTask>) = synchronized(lock) {
        val current = list(account)
        val existing = current.mapTo(mutableSetOf()) { it.workKey to it.selector }
        // Deduplicates by workKey/selector against both the proposals and the stored tasks: two
        // identical proposals whose pair is already stored import 0.
        val imported = proposed.distinctBy { it.workKey to it.selector }
            .filter { it.workKey to it.selector !in existing }
        write(account, current + imported)
        imported.size
    }

    fun find(account: String, id: String) = list(account).firstOrNull { it.id == id }

    @Throws(ApiException::class)
    fun clearHistory(account: String) = synchronized(lock) {
        val current = list(account)
        write(account, current.filterNot { DownloadState.isHistory(it.state) })
        // The removed history tasks are returned only after the write succeeded.
        current.filter { DownloadState.isHistory(it.state) }
    }

    fun recoverAfterRestart(account: String) {
        // Reading runs the read-only check; the list itself is discarded.
        list(account)
    }

    private fun key(account: String) = "account_${AccountKeys.storageKey(account)}"

    private fun snapshot(key: String, next: String, prior: String, structural: Boolean): Boolean {
        val values = backups.all
        val now = System.currentTimeMillis()
        val last = values["stamp_$key"] as? Long ?: 0L
        // A non-structural write within 60 s of the last stamp skips the backup when latest
        // decodes, e.g. last 100000 and now 130000 gives a difference of 30000 < 60000.
        if (!structural && now - last < 60_000 && decodeOwned(key, values["${key}_latest"]) != null) return true
        val edit = backups.edit()
        val latest = values["${key}_latest"] as? String
        // The previous generation only moves on structural state changes;
        // progress-only writes within a minute keep the latest valid snapshot.
        if (structural && latest != next) {
            val valid = latest?.takeIf { decodeOwned(key, latest) != null }
            edit.putString("${key}_previous", valid ?: prior)
        }
        edit.putString("${key}_latest", next).putLong("stamp_$key", now)
        // Prunes every other "key_" entry, so only latest and previous remain.
        values.keys.filter {
            it.startsWith("${key}_") && it != "${key}_latest" && it != "${key}_previous"
        }.forEach(edit::remove)
        return edit.commit()
    }

    @Throws(ApiException::class)
    private fun write(account: String, tasks: List<DownloadTask>) {
        // A damaged account stays read-only until a backup is restored.
        val key = key(account)
        if (isReadOnly(account)) {
            throw ApiException("任务记录已损坏，当前只读保留；请先恢复备份")
        }
        require(tasks.all { AccountKeys.normalize(it.account) == AccountKeys.normalize(account) }) {
            "任务账户不一致"
        }
        // The cast holds because isReadOnly just confirmed the stored value decodes, which
        // requires a String.
        val prior = raw(key) as String
        val old = decodeOwned(key, prior)
            ?: throw ApiException("任务记录只读保护中")
        val next = DownloadTaskCodec.encode(tasks)
        // A round-trip decode rejects lists that would not read back or that belong to another
        // key.
        require(decodeOwned(key, next) != null) { "任务格式无效" }
        // An identical encoding skips both the backup and the write.
        if (prior == next) return
        val structural = QueueTransitions.structural(old) != QueueTransitions.structural(tasks)
        if (!snapshot(key, next, prior, structural)) {
            throw ApiException("无法保存任务备份，请检查手机存储空间")
        }
        if (!prefs.edit().putString(key, next).commit()) {
            throw ApiException("无法保存任务记录，请检查手机存储空间")
        }
    }

    companion object {
        // One process-wide lock serializes all queue reads and writes.
        private val lock = Any()
        // Storage keys found unreadable in this process.
        private val blocked = mutableSetOf<String>()
        // Startup recovery runs once per process.
        private var recovered = false
    }
}
