/*
 * Static factories that each pass their arguments unchanged to one platform constructor and return
 * the new object, keeping no state between calls.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.location.LocationRequest
import android.os.LocaleList
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import java.util.Locale

object PlatformConstructors {
    @JvmStatic
    fun newAdaptiveIconDrawable(background: Drawable?, foreground: Drawable?): AdaptiveIconDrawable {
        return AdaptiveIconDrawable(background, foreground)
    }

    @JvmStatic
    fun newLocationRequestBuilder(intervalMillis: Long): LocationRequest.Builder {
        return LocationRequest.Builder(intervalMillis)
    }

    @JvmStatic
    fun newLocaleList(locales: Array<Locale?>): LocaleList {
        // The spread operator passes every array element, null entries included, as a separate
        // vararg argument.
        return LocaleList(*locales)
    }

    @JvmStatic
    fun newPrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    fun newContentInfoBuilder(clip: ClipData, source: Int): ContentInfo.Builder {
        return ContentInfo.Builder(clip, source)
    }

    @JvmStatic
    fun copyContentInfoBuilder(info: ContentInfo): ContentInfo.Builder {
        // Starts the builder from an existing ContentInfo instead of from a clip and source as
        // newContentInfoBuilder does.
        return ContentInfo.Builder(info)
    }

    // Intentionally empty.
    @JvmStatic
    fun noOp() {}

    // Intentionally empty.
    @JvmStatic
    fun stub() {}

    // Intentionally empty.
    @JvmStatic
    fun placeholder() {}
}
