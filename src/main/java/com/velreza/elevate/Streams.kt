package com.velreza.elevate

import java.io.IOException
import java.io.InputStream

/**
 * Chunked read loop, with a 64 KB buffer by default. Stops early and returns
 * false when [block] does; returns true at end-of-stream.
 */
@Throws(IOException::class)
internal inline fun InputStream.forEachChunk(
    bufferSize: Int = 64 * 1024,
    block: (buf: ByteArray, len: Int) -> Boolean,
): Boolean {
    // One buffer is reused for every chunk, so block must copy any bytes it keeps.
    val buf = ByteArray(bufferSize)
    while (true) {
        val n = read(buf)
        if (n < 0) return true
        if (n == 0) continue
        if (!block(buf, n)) return false
    }
}
