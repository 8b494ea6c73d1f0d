/*
 * Reads a whole GIF stream into memory and decodes it in one pass. It parses the header and
 * logical screen, then walks extension and image blocks, turning each image's LZW codes into
 * palette indices painted onto one shared ARGB canvas. A copy of the canvas is stored after each
 * image, so every frame is a full composited picture rather than a patch. A graphic control
 * extension sets transparency and disposal for the next image only. After read, advance() moves a
 * cyclic pointer over the stored frames and nextFrame wraps the current one in a Bitmap.
 */
package com.oblazo.android.push.utils

import android.graphics.Bitmap

import java.io.InputStream

/**
 * Decodes every frame of a GIF (LZW, interlacing, transparency, disposal) when it is read; the
 * frames are then walked with advance() and nextFrame.
 */
class GifDecoder {
    /**
     * Each entry holds width*height ARGB ints in row-major order, one per image descriptor
     * decoded.
     */
    private val frames = ArrayList<IntArray>()
    /**
     * A value of -1 means there has been no advance since the last read; nextFrame then shows
     * frame 0 through maxOf.
     */
    private var framePointer = -1
    /**
     * The whole stream and the read cursor are shared by u8, u16, colorTable and blocks, and each
     * of these moves position forward.
     */
    private var data = ByteArray(0)
    private var position = 0
    var width = 0
        private set
    var height = 0
        private set

    val frameCount: Int
        get() = frames.size

    /**
     * The frame advance() moved to (the first one before any advance).
     */
    val nextFrame: Bitmap
        get() = Bitmap.createBitmap(frames[maxOf(framePointer, 0)], width, height, Bitmap.Config.ARGB_8888)

    /**
     * The pointer wraps round: with 3 frames it goes -1, 0, 1, 2, 0, so the first call lands on
     * frame 0.
     */
    fun advance(): Boolean {
        if (frames.isEmpty()) return false
        framePointer = (framePointer + 1) % frames.size
        return true
    }

    /**
     * @param contentLength a size hint, unused: the stream is read to its end
     * @return STATUS_OK when at least one frame was decoded
     */
    fun read(input: InputStream, contentLength: Int): Int {
        frames.clear()
        framePointer = -1
        try {
            data = input.readBytes()
            // Thirteen bytes is the 6-byte signature and version plus the 7-byte screen
            // descriptor. Only the "GIF" part is checked, so any version is accepted.
            if (data.size < 13 || String(data, 0, 3, Charsets.US_ASCII) != "GIF") return STATUS_FORMAT_ERROR
            position = 6
            width = u16()
            height = u16()
            val packed = u8()
            // This skips the background colour index and the aspect ratio byte.
            position += 2
            // Bit 7 flags a global table, and the low 3 bits n give 2 shl n = 2^(n+1) entries, so
            // n = 7 reads 256 RGB triplets.
            val globalTable = if (packed and 0x80 != 0) colorTable(2 shl (packed and 7)) else null
            val canvas = IntArray(width * height)
            var dispose = 0
            var transparent = -1
            // The loop ends at the end of the data, or at any byte that is neither 0x21 nor 0x2C,
            // which includes the trailer.
            loop@ while (position < data.size) {
                when (u8()) {
                    0x21 -> if (u8() == 0xF9) {
                        u8()
                        val flags = u8()
                        // The disposal mode is in bits 2 to 4 of the flags. For example, flags
                        // 0x09 gives dispose 2 and sets the transparency flag.
                        dispose = (flags shr 2) and 7
                        u16()
                        val index = u8()
                        transparent = if (flags and 1 != 0) index else -1
                        u8()
                    } else {
                        // Comment, application and plain-text extensions are consumed as
                        // sub-blocks and dropped.
                        blocks()
                    }
                    0x2C -> {
                        val x0 = u16(); val y0 = u16(); val w = u16(); val h = u16()
                        val flags = u8()
                        // A local table wins over the global one. With neither, 256 zero entries
                        // make every index transparent black.
                        val table = (if (flags and 0x80 != 0) colorTable(2 shl (flags and 7)) else globalTable) ?: IntArray(256)
                        val pixels = lzw(u8(), blocks(), w * h)
                        // Disposal 3 restores the canvas to its state before this image, so a
                        // snapshot is taken before painting.
                        val previous = if (dispose == 3) canvas.copyOf() else null
                        val rows = rowOrder(h, flags and 0x40 != 0)
                        for (row in 0 until h) {
                            val y = y0 + rows[row]
                            for (col in 0 until w) {
                                val index = pixels[row * w + col].toInt() and 0xff
                                val x = x0 + col
                                // A transparent index leaves the canvas pixel as it was. Indices
                                // past the table and pixels outside the logical screen are
                                // skipped.
                                if (index != transparent && index < table.size && x < width && y < height) {
                                    canvas[y * width + x] = table[index]
                                }
                            }
                        }
                        // The snapshot is taken before disposal, so the stored frame shows this
                        // image and disposal only affects the next one.
                        frames.add(canvas.copyOf())
                        if (dispose == 2) {
                            for (y in y0 until minOf(y0 + h, height)) for (x in x0 until minOf(x0 + w, width)) canvas[y * width + x] = 0
                        } else if (previous != null) {
                            previous.copyInto(canvas)
                        }
                        // This reset makes a graphic control extension apply to a single image.
                        dispose = 0
                        transparent = -1
                    }
                    else -> break@loop
                }
            }
        } catch (e: Exception) {
            // Any exception, such as u8 running past the end of the data, stops decoding, but the
            // frames decoded so far are kept.
            e.printStackTrace()
        }
        return if (frames.isEmpty()) STATUS_FORMAT_ERROR else STATUS_OK
    }

    private fun u8(): Int = data[position++].toInt() and 0xff

    /**
     * The value is little-endian: bytes 0x40 0x01 give 320.
     */
    private fun u16(): Int = u8() or (u8() shl 8)

    private fun colorTable(size: Int): IntArray =
        IntArray(size) { (0xff shl 24) or (u8() shl 16) or (u8() shl 8) or u8() }

    /**
     * The data sub-blocks that follow, joined.
     */
    private fun blocks(): ByteArray {
        // Each sub-block is length-prefixed, and a zero length ends the run.
        val out = java.io.ByteArrayOutputStream()
        var size = u8()
        while (size > 0) {
            out.write(data, position, size)
            position += size
            size = u8()
        }
        return out.toByteArray()
    }

    /**
     * For interlaced images the passes are rows 0,8,.. then 4,12,.. then 2,6,.. then 1,3,... For
     * example, height 5 gives [0,4,2,1,3].
     */
    private fun rowOrder(height: Int, interlaced: Boolean): IntArray {
        if (!interlaced) return IntArray(height) { it }
        val rows = IntArray(height)
        var i = 0
        for ((start, step) in arrayOf(0 to 8, 4 to 8, 2 to 4, 1 to 2)) {
            var y = start
            while (y < height) { rows[i++] = y; y += step }
        }
        return rows
    }

    private fun lzw(minCodeSize: Int, input: ByteArray, count: Int): ByteArray {
        val out = ByteArray(count)
        // The clear code is 2^minCodeSize, the end code is clear+1, and the first free entry is
        // clear+2. For example, min 2 gives clear 4, end 5, and 3-bit codes with mask 7.
        val clear = 1 shl minCodeSize
        val prefix = IntArray(4096)
        val suffix = ByteArray(4096)
        val stack = ByteArray(4097)
        for (c in 0 until clear) suffix[c] = c.toByte()
        var codeSize = minCodeSize + 1
        var mask = (1 shl codeSize) - 1
        var available = clear + 2
        var old = -1
        var first = 0
        var datum = 0
        var bits = 0
        var read = 0
        var written = 0
        while (written < count) {
            // Codes are packed least significant bit first, so each new byte goes above the bits
            // already held.
            while (bits < codeSize && read < input.size) {
                datum = datum or ((input[read++].toInt() and 0xff) shl bits)
                bits += 8
            }
            // If the input runs out in the middle of a code, decoding stops and the rest of out
            // stays 0.
            if (bits < codeSize) break
            val code = datum and mask
            datum = datum ushr codeSize
            bits -= codeSize
            if (code == clear) {
                codeSize = minCodeSize + 1
                mask = (1 shl codeSize) - 1
                available = clear + 2
                old = -1
                continue
            }
            if (code == clear + 1 || code > available) break
            // The first code after a clear is emitted directly and adds no dictionary entry.
            if (old == -1) {
                out[written++] = suffix[code]
                old = code
                first = code
                continue
            }
            var c = code
            var top = 0
            // This is the case where the code is not defined yet: its string is old's string plus
            // old's first byte. That byte is pushed at the bottom so it comes out last.
            if (code == available) {
                stack[top++] = first.toByte()
                c = old
            }
            while (c >= clear) {
                stack[top++] = suffix[c]
                c = prefix[c]
            }
            first = suffix[c].toInt() and 0xff
            stack[top++] = first.toByte()
            // Each new entry is old's string plus the first byte of the current one. Entries stop
            // being added at 4096, which is the 12-bit limit.
            if (available < 4096) {
                prefix[available] = old
                suffix[available] = first.toByte()
                available++
                if (available and mask == 0 && available < 4096) {
                    codeSize++
                    mask = (1 shl codeSize) - 1
                }
            }
            old = code
            // Popping the stack restores the byte order, and bytes beyond count are dropped.
            while (top > 0 && written < count) out[written++] = stack[--top]
        }
        return out
    }

    companion object {
        /**
         * These are the values read returns.
         */
        const val STATUS_OK = 0
        const val STATUS_FORMAT_ERROR = 1
    }
}
