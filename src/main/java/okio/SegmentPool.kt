package okio

import java.util.concurrent.atomic.AtomicReference

internal object SegmentPool {
  /** The maximum number of bytes to pool per hash bucket. */
  private const val MAX_SIZE = 64 * 1024 // 64 KiB.

  /** A sentinel segment marking a bucket that a [take] call currently holds. */
  private val EMPTY = Segment(ByteArray(0), 0, 0, shared = false, owner = false)

  /**
   * Rounds down to a power of two so hashBucketCount - 1 works as a bit mask; for example, 4
   * processors gives highestOneBit(7) = 4 buckets, and 1 processor gives 1.
   */
  private val hashBucketCount = java.lang.Integer.highestOneBit(
      Runtime.getRuntime().availableProcessors() * 2 - 1)
  private val hashBuckets = Array(hashBucketCount) { AtomicReference<Segment?>() }

  private fun currentBucket(): AtomicReference<Segment?> {
    val thread = Thread.currentThread()
    // Masking maps any thread ID onto a bucket; for example, ID 13 with 4 buckets lands in bucket
    // 1.
    val index = (thread.id and (hashBucketCount - 1L)).toInt()
    return hashBuckets[index]
  }

  /**
   * Puts `segment` on **this** thread's pool of free segments.
   *
   * This method will discard `segment` if this thread's pool is at capacity, if the pool is
   * currently held by [take], or if another thread changed the pool concurrently.
   *
   * @throws IllegalArgumentException if `prev` or `next` isn't null.
   */
  @JvmStatic
  fun recycle(segment: Segment) {
    require(segment.next == null && segment.prev == null)
    if (segment.shared) return // Shared segments aren't pooled.
    val bucket = currentBucket()

    val oldNext = bucket.get()
    if (oldNext === EMPTY) {
      return // A take() holds this bucket.
    }
    // A pooled head segment's limit holds the total bytes in its bucket rather than a data limit.
    val oldSize = oldNext?.limit ?: 0 // if null, pretend size is 0
    if (oldSize >= MAX_SIZE) {
      return // Pool is full.
    }
    segment.next = oldNext
    segment.pos = 0
    // For example, if the bucket already holds 2 * SIZE bytes, the new head records 3 * SIZE.
    segment.limit = oldSize + Segment.SIZE
    // Fails if another thread replaced the head after the get above, including a take() that
    // installed EMPTY.
    if (bucket.compareAndSet(oldNext, segment)) {
      return // We successfully inserted the segment into the pool!
    } else {
      // Failed to insert segment into the pool, so it is dropped.
      segment.next = null
    }
  }

  /** Returns a recycled segment from the current thread's pool. */
  @JvmStatic
  fun take(): Segment {
    val bucket = currentBucket()
    // Swapping in EMPTY claims the bucket, so concurrent recycle() calls drop their segment and
    // concurrent take() calls allocate.
    val result = bucket.getAndSet(EMPTY)
    when {
      result === EMPTY -> {
        // Another take() holds this bucket; allocate a new segment instead.
        return Segment()
      }
      result == null -> {
        // Restores null, or the bucket would stay claimed and never pool again.
        bucket.set(null)
        return Segment() // Pool is empty.
      }
      else -> {
        // We own this segment.
        bucket.set(result.next)
        result.next = null
        // Clears the pooled byte count kept in limit, so the caller gets an empty segment.
        result.limit = 0
        return result
      }
    }
  }
}
