/*
 * Parses a single `bytes=` range header against a known size, then wraps an input stream so it
 * yields only that slice. parse clamps the range to the size, and slice both skips and limits
 * using the result.
 */
package org.norteno.client.photos

import java.io.FilterInputStream
import java.io.InputStream

/** Single-range `bytes=` request headers. */
object ByteRange {

    /** `bytes=start-end` or `bytes=start-`; null when unsatisfiable or unsupported. */
    fun parse(header: String?, size: Long): LongRange? {
        // Suffix forms such as `bytes=-500` and multi-range lists fail this match and give null.
        val m = Regex("""^bytes=(\d+)-(\d*)$""").matchEntire(header?.trim() ?: return null)
            ?: return null
        val start = m.groupValues[1].toLongOrNull() ?: return null
        // If the end is empty or too large for a Long, it becomes size − 1. For example, with size
        // 1000, `bytes=500-` gives 500..999.
        val end = m.groupValues[2].takeIf { it.isNotEmpty() }?.toLongOrNull() ?: (size - 1)
        // If size is 0, every start is rejected. `bytes=1000-` against size 1000 is also rejected.
        if (start >= size || end < start) return null
        // The end is clamped: `bytes=900-2000` with size 1000 gives 900..999.
        return start..minOf(end, size - 1)
    }

    /** Skip to the range start, then cap the stream so it cannot read past the endpoint. */
    fun slice(stream: InputStream, range: LongRange): InputStream {
        var toSkip = range.first
        // If the source ends early, the loop stops and the slice simply yields fewer bytes.
        while (toSkip > 0) {
            val skipped = stream.skip(toSkip)
            if (skipped <= 0) {
                // skip() may legally return zero without consuming; probe one byte to tell a
                // stalled source from a real end-of-stream before retrying.
                if (stream.read() < 0) break
                toSkip -= 1
            } else {
                toSkip -= skipped
            }
        }
        return object : FilterInputStream(stream) {
            /**
             * This counts the bytes still allowed; for 500..999 it starts at 500.
             */
            private var left = range.last - range.first + 1
            override fun read(): Int {
                if (left <= 0) return -1
                val b = super.read()
                if (b >= 0) left--
                return b
            }
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                // The requested length is capped at the remaining count, so a read can never cross
                // range.last.
                val n = super.read(b, off, minOf(len.toLong(), left).toInt())
                if (n > 0) left -= n
                return n
            }
        }
    }
}
