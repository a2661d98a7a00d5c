/*
 * Resolves each pasted candidate into a ParsedLink concurrently on the IO dispatcher, with the
 * shared Semaphore capping how many run at once. awaitAll returns the results in input order. Each
 * item first passes a server access check, then is sorted into a direct download, a rejection or a
 * full parse. Every item that passes the access check reports success or failure back through
 * parseComplete. Cancellation is always rethrown; any other exception becomes an error ParsedLink,
 * so one bad item never fails the batch.
 */
package com.valnoza.mobile

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.resolveCandidates(
    candidates: List<String>,
    gate: Semaphore,
    context: Context,
    api: ApiClient,
    batchMode: Boolean
): List<ParsedLink> = candidates.mapIndexed { itemIndex, candidate ->
    async(Dispatchers.IO) {
        // The permit covers the whole item, including both API calls, so the gate limits network
        // work as well as parsing.
        gate.withPermit {
            val taskId = UUID.randomUUID().toString()
            val parseStartedAt = System.currentTimeMillis()
            val itemSource = MediaPageLink.fromText(candidate)
            // The index is logged 1-based, so the third of five candidates shows as "3/5"; the
            // source falls back to the raw text when it is not recognised.
            DiagnosticLogger.record(context, "parse_item_started", "task=$taskId item=${itemIndex + 1}/${candidates.size}, source=${itemSource ?: candidate}", taskId)
            try {
                api.parseAccess(taskId = taskId, batch = batchMode)
                DiagnosticLogger.record(context, "parse_access_granted", "task=$taskId batch=$batchMode", taskId)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the scope stops the batch instead of being reported
                // as a failed item.
                throw cancelled
            } catch (error: Exception) {
                // Failures that are not ApiFailure are logged with status 0.
                val status = (error as? ApiFailure)?.status ?: 0
                DiagnosticLogger.record(context, "parse_access_failed", "task=$taskId item=${itemIndex + 1}, status=$status, error=${error.javaClass.simpleName}: ${error.message.orEmpty()}", taskId)
                // Returning early skips parseComplete, so a denied item never reports completion.
                return@withPermit ParsedLink(candidate, error = error.message ?: AppText.of("解析权限校验失败"), taskId = taskId)
            }
            // Branch order matters: a public media URL becomes a download directly, and the parser
            // runs only when the earlier branches miss and itemSource is non-null.
            val parsed = when {
                candidate.isPublicMediaUrl() -> {
                    ParsedLink(candidate, download = DownloadSource(candidate))
                }
                candidate.isPrivateCollectionPage() -> {
                    ParsedLink(
                        candidate,
                        error = AppText.of("这是个人收藏页面，不是单个公开视频；请粘贴具体视频链接")
                    )
                }
                itemSource == null -> {
                    ParsedLink(candidate, error = AppText.of("暂不支持"))
                }
                else -> try {
                    ParsedLink(itemSource, AndroidMediaParser.parse(context, itemSource, taskId))
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    DiagnosticLogger.record(context, "parse_item_exception", "task=$taskId item=${itemIndex + 1}, error=${error.javaClass.simpleName}: ${error.message.orEmpty()}", taskId)
                    ParsedLink(itemSource, error = error.message ?: AppText.of("解析失败"), taskId = taskId)
                }
            }
            // Success is judged only by a download being present, not by the error text.
            val parseSuccess = parsed.download != null
            // A failing completion call never changes the parsed result. It only appears in the
            // log as "status:ClassName", or "ok" when it succeeds.
            val completionResult = runCatching {
                api.parseComplete(taskId = taskId, success = parseSuccess)
            }.onFailure { if (it is CancellationException) throw it }
            val completionApiState = completionResult.exceptionOrNull()?.let { error ->
                "${(error as? ApiFailure)?.status ?: 0}:${error.javaClass.simpleName}"
            } ?: "ok"
            DiagnosticLogger.record(
                context,
                "parse_item_completed",
                "task=$taskId item=${itemIndex + 1}/${candidates.size}, success=$parseSuccess, variants=${parsed.download?.variants?.size ?: 0}, elapsed_ms=${System.currentTimeMillis() - parseStartedAt}, error=${parsed.error.orEmpty()}, completion_api=$completionApiState",
                taskId
            )
            parsed
        }
    }
}.awaitAll()
