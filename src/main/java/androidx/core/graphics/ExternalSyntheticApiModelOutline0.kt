/*
 * Static helpers that cast an untyped value to an image-decoder header listener or an outcome
 * receiver, or return the GNSS measurements callback class.
 */
package androidx.core.graphics

import android.graphics.ImageDecoder.OnHeaderDecodedListener
import android.location.GnssMeasurementsEvent.Callback
import android.os.OutcomeReceiver

object `ColorKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(obj: Any?): OnHeaderDecodedListener? {
        // Null passes through as null, while a non-null object of another type throws
        // ClassCastException.
        return obj as OnHeaderDecodedListener?
    }

    @JvmStatic
    fun `m$1`(): Class<*> {
        return Callback::class.java
    }

    @JvmStatic
    fun m_2(obj: Any?): OutcomeReceiver<*, *>? {
        // Type arguments are unchecked at runtime, so any OutcomeReceiver passes this cast.
        return obj as OutcomeReceiver<*, *>?
    }
}
