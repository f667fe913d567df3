/*
 * An IOException whose message is the kind's label, carrying optional retryAfter text.
 */
package icu.langyu.wfd

import java.io.IOException

class TransferFailure(val kind: FailureKind, val retryAfter: String? = null) : IOException(kind.label)
