/*
 * Turns names from headers and callers into forms usable on disk and in URLs, with no shared
 * state. percentEncode escapes every byte outside the unreserved set. sanitize rewrites a name for
 * file creation. fromContentDisposition walks the header's parameters with a small hand-written
 * scanner and prefers the RFC 5987 form, decoded through URLDecoder.
 */
package app.sync

import java.net.URLDecoder
import java.nio.charset.Charset

/** File-name and path-segment helpers shared by downloads, shares and the device API. */
object FileNames {
    /** Characters no saved or uploaded file name may hold: path separators, reserved and control characters. */
    @JvmField
    val invalidFileNameChars = Regex("[\\\\/:*?\"<>|\\x00-\\x1F\\x7F]")

    /**
     * The limit counts UTF-16 chars, not bytes.
     */
    private const val MAX_LENGTH = 120

    /** RFC 3986 percent-encoding of the UTF-8 bytes of [s]; only unreserved characters stay as they are. */
    @JvmStatic
    fun percentEncode(s: String): String {
        val out = StringBuilder(s.length)
        // Works byte by byte over UTF-8, so a space becomes %20 and a character needing two bytes
        // becomes two escapes.
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so bytes above 127 index the
            // hex table correctly.
            val c = b.toInt() and 0xFF
            if (c in 'A'.code..'Z'.code || c in 'a'.code..'z'.code || c in '0'.code..'9'.code || c.toChar() in "-._~") {
                out.append(c.toChar())
            } else {
                // Writes the high nibble, then the low nibble, as uppercase hex.
                out.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 15])
            }
        }
        return out.toString()
    }

    /**
     * A name safe to create in a folder: invalid characters become '_', surrounding blanks and dots go
     * (so "." and ".." cannot name a parent), and a long name is cut to [MAX_LENGTH] keeping its
     * extension. A null or empty result gives [fallback].
     */
    @JvmStatic
    fun sanitize(name: String?, fallback: String): String {
        if (name == null) return fallback
        // Trimming runs after replacement, so " ..a:b.. " becomes "a_b".
        var s = name.replace(invalidFileNameChars, "_").trim { it.isWhitespace() || it == '.' }
        if (s.length > MAX_LENGTH) {
            val dot = s.lastIndexOf('.')
            // For example, a 130-character name ending in ".pdf" has its dot at 126, so the
            // 4-character extension is kept. The first 116 characters are joined to it, giving
            // 120. A final part longer than 16 characters counts as no extension, and the name is
            // simply cut.
            val ext = if (dot > 0 && s.length - dot <= 16) s.substring(dot) else ""
            s = s.substring(0, MAX_LENGTH - ext.length).trimEnd() + ext
        }
        return s.ifEmpty { fallback }
    }

    /**
     * The file name a Content-Disposition header gives: `filename*` (RFC 5987, `charset'lang'value`)
     * first, else `filename` (quoted or a token); null when there is none.
     */
    @JvmStatic
    fun fromContentDisposition(header: String?): String? {
        if (header == null) return null
        // The first occurrence of each parameter wins. A filename* that fails to decode stays
        // null, so a later filename* is still tried.
        var plain: String? = null
        var extended: String? = null
        for ((key, value) in parameters(header)) {
            when (key) {
                "filename*" -> if (extended == null) extended = decodeExtended(value)
                "filename" -> if (plain == null) plain = value
            }
        }
        // A blank chosen name gives null, and a blank decoded filename* is chosen over a plain
        // filename.
        return (extended ?: plain)?.takeIf { it.isNotBlank() }
    }

    /** The `key=value` parameters after the disposition type, keys lower-cased, quoted values unescaped. */
    private fun parameters(header: String): List<Pair<String, String>> {
        val result = ArrayList<Pair<String, String>>()
        // Scanning starts at the first ';', so the disposition type is skipped, and a header
        // without ';' yields no parameters.
        var i = header.indexOf(';')
        while (i in 0 until header.length) {
            val eq = header.indexOf('=', i + 1)
            if (eq < 0) break
            val key = header.substring(i + 1, eq).trim().lowercase()
            var j = eq + 1
            // Only spaces after '=' are skipped, not tabs.
            while (j < header.length && header[j] == ' ') j++
            val value = StringBuilder()
            if (j < header.length && header[j] == '"') {
                j++
                while (j < header.length && header[j] != '"') {
                    // A backslash makes the next character literal, so an escaped quote does not
                    // end the value.
                    if (header[j] == '\\' && j + 1 < header.length) j++
                    value.append(header[j++])
                }
                // j sits on the closing quote, or at the end for an unterminated value, and a -1
                // from indexOf ends the loop.
                i = header.indexOf(';', j)
            } else {
                // An unquoted value runs to the next ';' or to the end of the header.
                val end = header.indexOf(';', j).let { if (it < 0) header.length else it }
                value.append(header, j, end)
                i = end
            }
            result.add(key to value.toString().trim())
        }
        return result
    }

    private fun decodeExtended(value: String): String? {
        // Limit 3 keeps any apostrophes inside the value part. For example, UTF-8''a%20b.txt
        // splits into UTF-8, an empty language and a%20b.txt, which decodes to "a b.txt".
        val parts = value.split('\'', limit = 3)
        if (parts.size != 3) return null
        return try {
            // Plus signs are escaped first because URLDecoder reads '+' as a space; an empty
            // charset means UTF-8.
            URLDecoder.decode(parts[2].replace("+", "%2B"), Charset.forName(parts[0].ifEmpty { "UTF-8" }).name())
        } catch (e: Exception) {
            null
        }
    }
}
