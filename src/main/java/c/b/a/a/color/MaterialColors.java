/*
 * Static helpers that resolve color theme attributes and blend one color over another. blendColors
 * scales the overlay's alpha and then composites it over the background, and blendThemeColors
 * resolves both attributes and then blends them.
 */
package c.b.a.a.color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class MaterialColors {
   @ColorInt
   public static int resolveColor(@NonNull Context context, @AttrRes int attr, @ColorInt int defaultColor) {
      // When the attribute does not resolve, defaultColor is returned unchanged; otherwise the raw
      // data of the resolved value is returned.
      TypedValue value = MaterialAttributes.resolve(context, attr);
      if (value != null) {
         defaultColor = value.data;
      }

      return defaultColor;
   }

   @ColorInt
   public static int resolveColorOrThrow(Context context, @AttrRes int attr, String errorMessage) {
      return MaterialAttributes.resolveOrThrow(context, attr, errorMessage);
   }

   @ColorInt
   public static int resolveColorOrThrow(@NonNull View view, @AttrRes int attr) {
      return MaterialAttributes.resolveOrThrow(view, attr);
   }

   @ColorInt
   public static int resolveColor(@NonNull View view, @AttrRes int attr, @ColorInt int defaultColor) {
      return resolveColor(view.getContext(), attr, defaultColor);
   }

   @ColorInt
   public static int compositeColors(@ColorInt int backgroundColor, @ColorInt int overlayColor) {
      // ColorUtils.compositeColors takes the overlay first and the background second, the reverse of this method's
      // parameters.
      return ColorUtils.compositeColors(overlayColor, backgroundColor);
   }

   @ColorInt
   public static int blendColors(@ColorInt int backgroundColor, @ColorInt int overlayColor, @FloatRange(from = 0.0D,to = 1.0D) float overlayAlpha) {
      // The factor multiplies the overlay's existing alpha rather than replacing it: an overlay
      // with alpha 128 and factor 0.5 gets alpha round(64.0) = 64 before compositing.
      return compositeColors(backgroundColor, ColorUtils.setAlphaComponent(overlayColor, Math.round((float)Color.alpha(overlayColor) * overlayAlpha)));
   }

   @ColorInt
   public static int blendThemeColors(@NonNull View view, @AttrRes int backgroundAttr, @AttrRes int overlayAttr, @FloatRange(from = 0.0D,to = 1.0D) float overlayAlpha) {
      return blendColors(resolveColorOrThrow(view, backgroundAttr), resolveColorOrThrow(view, overlayAttr), overlayAlpha);
   }
}
