package cloud.renvira.captivate.extensions

import com.google.common.hash.Hashing
import java.nio.charset.Charset
import kotlin.text.Charsets

/**
 * Takes a [String] and Hashes it with HMAC-SHA256,
 * using `UTF-8` encoding.
 *
 * Returns the newly hashed [String]
 * @param privateKey the private key for signing the hash
 */
fun String.toSHA256(privateKey: String): String =
    Hashing.hmacSha256(privateKey.toByteArray(Charsets.UTF_8))
        .hashString(this, Charsets.UTF_8).toString()

/**
 * Takes a [String] and hashes it with MD5 from the [Hashing] API,
 * using the default charset.
 * Returns the newly hashed [String]
 */
fun String.toMD5(): String =
    Hashing.md5().hashString(this, Charset.defaultCharset()).toString()
