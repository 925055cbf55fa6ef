package org.norteno.client.cast

import android.util.Log

/**
 * Minimal fMP4 box accumulator: emits complete moof+mdat groups, skips other top-level boxes and
 * reports the bytes before the first moof via [onPreamble]. Does not interpret box contents.
 */
class BoxAccumulator {
    private var buf = ByteArray(0)
    private var synced = false
    private var preambleSeen = false
    /** Receives the bytes before the first moof (e.g. the init segment). */
    var onPreamble: ((ByteArray) -> Unit)? = null

    fun push(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        buf += data.copyOfRange(offset, offset + length)

        if (!synced) {
            val start = findMoof()
            if (start == -1) return out
            if (!preambleSeen) {
                preambleSeen = true
                onPreamble?.invoke(buf.copyOfRange(0, start))
            }
            // Framing starts at the first moof; the preamble is not kept in the buffer.
            buf = buf.copyOfRange(start, buf.size)
            synced = true
        }

        while (true) {
            if (buf.size < 8) break
            val size = u32(buf, 0)
            val type = u32(buf, 4)
            if (size < 8) {
                // invalid: fall back to sync-hunting instead of dropping the stream
                warn("box sync lost: invalid size $size, rescanning")
                synced = false
                val s = findMoof(); if (s == -1) break
                buf = buf.copyOfRange(s, buf.size); synced = true; continue
            }
            if (type == MOOF) {
                if (buf.size < 8 + size) break
                val mdatSize = u32(buf, size.toInt())
                val groupEnd = size + mdatSize
                if (buf.size < groupEnd) break
                out += buf.copyOfRange(0, groupEnd.toInt())
                buf = buf.copyOfRange(groupEnd.toInt(), buf.size)
            } else {
                if (buf.size < size) break
                buf = buf.copyOfRange(size.toInt(), buf.size)
            }
        }
        return out
    }

    /** Discards buffered bytes and resyncs; the next preamble is reported again. */
    fun reset() { buf = ByteArray(0); synced = false; preambleSeen = false }

    private fun findMoof(): Int {
        var i = 0
        while (i + 8 <= buf.size) {
            if (u32(buf, i + 4) == MOOF) {
                val size = u32(buf, i)
                if (size in 8L..<1_000_000L) return i // sane size + moof → plausible box start
            }
            i++
        }
        return -1
    }

    companion object {
        const val MOOF = 0x6D6F6F66L // 'moof'

        /** Replaceable log sink; falls back to stderr where Android's Log is unavailable. */
        var warn: (String) -> Unit = {
            try { Log.w("NorteNo", "[cast-relay] $it") } catch (_: RuntimeException) { System.err.println(it) }
        }

        fun u32(b: ByteArray, at: Int): Long =
            ((b[at].toLong() and 0xFF) shl 24) or ((b[at + 1].toLong() and 0xFF) shl 16) or
            ((b[at + 2].toLong() and 0xFF) shl 8) or (b[at + 3].toLong() and 0xFF)
    }
}
