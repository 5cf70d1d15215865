/*
 * Tints surface-colored backgrounds with an overlay color whose strength grows with elevation. The
 * enabled flag, overlay color, surface color and density are read once in the constructor.
 * compositeOverlayIfNeeded applies the overlay only when the feature is on and the color matches
 * the surface color once alpha is ignored.
 */
package c.b.a.a.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import c.b.a.a.color.MaterialColors;

import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayProvider {
   private static final float OVERLAY_ACCENT_ALPHA_FACTOR = 4.5F;
   private static final float OVERLAY_TOP_ALPHA_FACTOR = 2.0F;
   private final boolean enabled;
   private final int overlayColor;
   private final float displayDensity;
   private final int surfaceColor;

   public ElevationOverlayProvider(@NonNull Context context) {
      this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
      this.overlayColor = MaterialColors.resolveColor(context, R.attr.elevationOverlayColor, 0);
      this.surfaceColor = MaterialColors.resolveColor(context, R.attr.colorSurface, 0);
      this.displayDensity = context.getResources().getDisplayMetrics().density;
   }

   private boolean isOpaqueSurfaceColor(@ColorInt int color) {
      // The input's alpha is forced to 255 before comparing, so a translucent surface-colored
      // input still matches; if surfaceColor itself is not opaque, nothing matches.
      return ColorUtils.setAlphaComponent(color, 255) == this.surfaceColor;
   }

   // Overlay alpha grows logarithmically with the elevation in dp, capped at 1
   public float calculateOverlayAlpha(float elevation) {
      float density = this.displayDensity;
      // Elevation in pixels is divided by density to get dp: 8 px at density 2 is 4 dp, giving (2
      // + 4.5 * ln 5) / 100 ≈ 0.092. Zero or negative elevation or density gives 0.
      return density <= 0.0F ? 0.0F : (elevation <= 0.0F ? 0.0F : Math.min((OVERLAY_TOP_ALPHA_FACTOR + OVERLAY_ACCENT_ALPHA_FACTOR * (float)Math.log1p((double)(elevation / density))) / 100.0F, 1.0F));
   }

   @ColorInt
   public int compositeOverlay(@ColorInt int color, float elevation) {
      elevation = this.calculateOverlayAlpha(elevation);
      // The input's alpha is kept aside and passed to the final setAlphaComponent call. Blending starts from
      // setAlphaComponent(color, 255).
      int alpha = Color.alpha(color);
      return ColorUtils.setAlphaComponent(MaterialColors.blendColors(ColorUtils.setAlphaComponent(color, 255), this.overlayColor, elevation), alpha);
   }

   @ColorInt
   public int compositeOverlayIfNeeded(@ColorInt int color, float elevation) {
      return this.enabled && this.isOpaqueSurfaceColor(color) ? this.compositeOverlay(color, elevation) : color;
   }

   public boolean isEnabled() {
      return this.enabled;
   }
}
