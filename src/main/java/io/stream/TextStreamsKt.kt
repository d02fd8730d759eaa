/*
 * Copies a Reader into a Writer in fixed-size chunks, and reads a whole Reader into a String.
 */
package io.stream

@kotlin.jvm.Throws(java.io.IOException::class)
fun java.io.Reader.copyTo(out: java.io.Writer, bufferSize: Int = 8 * 1024): Long {
    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    // read returns -1 at the end. For example, 20,000 chars with the default 8,192 buffer could
    // take reads of 8192, 8192 and 3616. Neither stream is closed.
    var chars = read(buffer)
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    return charsCopied
}

@kotlin.jvm.Throws(java.io.IOException::class)
fun java.io.Reader.readText(): String {
    val buffer = java.io.StringWriter()
    copyTo(buffer)
    return buffer.toString()
}
