/*
 * Parses a binary message with a fixed 16-byte big-endian header into a frame that points at its
 * payload inside the same array. parse checks the magic bytes and returns null for short or
 * unrecognized input. The frame keeps the whole array plus an offset instead of copying the
 * payload.
 */
package org.norteno.client.save

class BinaryFrame(
    val id: Long,
    val channel: Int,
    val handle: Long,
    val bytes: ByteArray,
    val offset: Int,
) {
    /**
     * Payload size only; a 20-byte array with offset 16 gives 4.
     */
    val length get() = bytes.size - offset

    companion object {
        const val SAVE_WRITE = 1
        const val CAST_PUSH = 2
        const val CAST_FILE = 3
        const val HEADER = 16
        private val MAGIC = byteArrayOf('M'.code.toByte(), 'B'.code.toByte(), 'B'.code.toByte(), '1'.code.toByte())

        /**
         * Each byte is masked with 0xff so negative bytes don't sign-extend, and the result is a
         * Long so values up to 2^32-1 stay positive.
         */
        private fun u32(b: ByteArray, at: Int): Long =
            ((b[at].toLong() and 0xff) shl 24) or
                ((b[at + 1].toLong() and 0xff) shl 16) or
                ((b[at + 2].toLong() and 0xff) shl 8) or
                (b[at + 3].toLong() and 0xff)

        // Header: magic (4), id (u32), channel (u16), 2 unused bytes, handle (u32); payload follows.
        fun parse(b: ByteArray): BinaryFrame? {
            if (b.size < HEADER) return null
            for (i in 0 until 4) if (b[i] != MAGIC[i]) return null
            // Channel comes from bytes 8–9, and the handle from byte 12.
            return BinaryFrame(
                u32(b, 4),
                ((b[8].toInt() and 0xff) shl 8) or (b[9].toInt() and 0xff),
                u32(b, 12),
                b,
                HEADER,
            )
        }
    }
}
