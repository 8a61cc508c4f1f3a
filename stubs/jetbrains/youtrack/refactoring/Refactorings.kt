// Stand-in for the host's database migrations: each XdRefactoring runs once, in order, and records that it ran; with the batch helpers they use.
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp
import mu.KLogger
import mu.KotlinLogging

abstract class XdRefactoring {
    protected val logger: KLogger = KotlinLogging.logger(javaClass.name)

    open val name: String get() = javaClass.simpleName

    abstract fun apply()

    /** Records that this refactoring ran, so the host does not run it again. */
    fun markApplied() {
        XdAppliedRefactoring.new {
            refactoring = this@XdRefactoring.javaClass.name
            applied = System.currentTimeMillis()
        }
    }

    val isApplied: Boolean
        get() = XdAppliedRefactoring.query(XdAppliedRefactoring::refactoring eq javaClass.name).isNotEmpty()

    /**
     * Calls the unit with the chunk size and flushes, until it returns 0 (the number it handled);
     * the message gets the running total.
     */
    protected fun doUnit(message: String, chunkSize: Int = 100, unit: (Int) -> Int) {
        var total = 0
        while (true) {
            val handled = transactional { unit(chunkSize).also { flush() } }
            if (handled == 0) break
            total += handled
            logger.info { message.format(total) }
        }
    }
}

/** The record that a refactoring ran. */
class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>()

    var refactoring by xdStringProp()
    var applied by xdLongProp()
}

object RefactoringUtil {
    val logger: KLogger = KotlinLogging.logger("jetbrains.youtrack.refactoring")

    /** Runs, in the given order, each refactoring that has not run, each in its own transaction. */
    fun runRefactorings(refactorings: List<XdRefactoring>) {
        for (refactoring in refactorings) {
            if (transactional { refactoring.isApplied }) continue
            logger.info { "Applying refactoring ${refactoring.name}" }
            try {
                transactional { refactoring.apply() }
            } catch (e: Exception) {
                logger.error(e) { "Refactoring ${refactoring.name} failed" }
            }
        }
    }
}

private fun <T> runBatch(batch: List<T>, action: (T) -> Unit) = transactional {
    batch.forEach(action)
    flush()
}

/**
 * Runs the action on each item, flushing after each batch of `batchSize` items, or sooner once
 * the batch has taken `maxTransactionDuration` seconds; the message gets the processed count.
 */
fun <T> processInBatches(
    items: Iterable<T>,
    message: String = "Processed %d",
    batchSize: Int = 100,
    maxTransactionDuration: Long? = null,
    action: (T) -> Unit
) {
    var processed = 0
    val iterator = items.iterator()
    while (iterator.hasNext()) {
        val started = System.currentTimeMillis()
        transactional {
            var inBatch = 0
            while (iterator.hasNext() && inBatch < batchSize &&
                (maxTransactionDuration == null || System.currentTimeMillis() - started < maxTransactionDuration * 1000)) {
                action(iterator.next())
                inBatch++
            }
            flush()
            processed += inBatch
        }
        RefactoringUtil.logger.info { message.format(processed) }
    }
}

fun <T> Iterable<T>.processInBatches(message: String = "Processed %d", batchSize: Int = 100, action: (T) -> Unit) =
    processInBatches(this, message, batchSize, action = action)

/** Like processInBatches, each batch in its own transaction; onProcessed gets the processed count. */
fun <T> processInTransactionalBatches(
    items: Iterable<T>,
    batchSize: Int = 100,
    onProcessed: (Int) -> Unit = {},
    action: (T) -> Unit
) {
    var processed = 0
    for (batch in items.chunked(batchSize)) {
        runBatch(batch, action)
        processed += batch.size
        onProcessed(processed)
    }
}

@JvmName("processInTransactionalBatchesOf")
fun <T> Iterable<T>.processInTransactionalBatches(batchSize: Int = 100, onProcessed: (Int) -> Unit = {}, action: (T) -> Unit) =
    processInTransactionalBatches(this, batchSize, onProcessed, action)

/**
 * For a query whose items leave it when processed: takes its first `batchSize` items again and
 * again until none is left that was not processed yet.
 */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(
    message: String = "Processed %d",
    batchSize: Int = 100,
    onProcessed: (Int) -> Unit = { processed -> RefactoringUtil.logger.info { message.format(processed) } },
    action: (T) -> Unit
) {
    val seen = HashSet<T>()
    while (true) {
        val batch = transactional { asSequence().filter { it !in seen }.take(batchSize).toList() }
        if (batch.isEmpty()) break
        seen += batch
        runBatch(batch, action)
        onProcessed(seen.size)
    }
}

fun <T : XdEntity> processInBatchesReducingSequence(query: XdQuery<T>, message: String = "Processed %d", batchSize: Int = 100, action: (T) -> Unit) =
    query.processInBatchesReducingSequence(message, batchSize, action = action)
