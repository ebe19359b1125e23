/*
 * Static helpers that cast untyped objects to platform listener types, create platform builder
 * objects, and return a platform callback class reference.
 */
package androidx.core.graphics

import android.graphics.ImageDecoder
import android.location.GnssMeasurementsEvent
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.WindowInsets

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun asOnHeaderDecodedListener(obj: Any): ImageDecoder.OnHeaderDecodedListener {
        // The cast throws ClassCastException when obj does not implement the listener interface.
        return obj as ImageDecoder.OnHeaderDecodedListener
    }

    @JvmStatic
    fun createPrecomputedTextParamsBuilder(textPaint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(textPaint)
    }

    @JvmStatic
    fun createWindowInsetsBuilder(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }

    @JvmStatic
    fun asOutcomeReceiver(obj: Any): OutcomeReceiver<*, *> {
        // Star projections mean only the interface is checked here; the receiver's result and
        // error type arguments are not verified at runtime.
        return obj as OutcomeReceiver<*, *>
    }

    @JvmStatic
    fun getGnssMeasurementsCallbackClass(): Class<*> {
        return GnssMeasurementsEvent.Callback::class.java
    }
}
