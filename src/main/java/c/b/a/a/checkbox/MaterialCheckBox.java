/*
 * A check box that can tint its button from the theme's activated, surface and on-surface colors
 * instead of a fixed tint. The constructor applies any buttonTint from XML at once but only
 * records the useMaterialThemeColors flag. onAttachedToWindow turns that flag into a tint when
 * none is set yet. The tint list is built once and cached in materialThemeTintList, so it is not
 * rebuilt on later calls.
 */
package c.b.a.a.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import c.b.a.a.color.MaterialColors;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;

public class MaterialCheckBox extends AppCompatCheckBox {
   private static final int defStyleRes;
   /**
    * Four state sets, each paired by index with one of the four colors built below; a negative
    * entry means that state must be absent. ColorStateList picks the first row that matches, so
    * row order decides which color wins.
    */
   private static final int[][] enabledCheckedStates = new int[][]{{android.R.attr.state_enabled, 16842912}, {android.R.attr.state_enabled, -16842912}, {-16842910, 16842912}, {-16842910, -16842912}};
   @Nullable
   private ColorStateList materialThemeTintList;
   private boolean useMaterialThemeColors;

   static {
      defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
   }

   public MaterialCheckBox(Context context, @Nullable AttributeSet attrs) {
      this(context, attrs, R.attr.checkboxStyle);
   }

   public MaterialCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      // The themed context replaces the caller's context before the superclass sees it, and the
      // next line swaps the parameter so the attributes below are read under that theme.
      super(ThemeEnforcement.createThemedContext(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
      context = this.getContext();
      TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);
      if (attributes.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
         CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialCheckBox_buttonTint));
      }

      // Only stored here, so this flag cannot override a tint set from buttonTint just above.
      this.useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
      attributes.recycle();
   }

   private ColorStateList getMaterialThemeColorsTintList() {
      if (this.materialThemeTintList == null) {
         int[][] states = enabledCheckedStates;
         int[] colors = new int[states.length];
         int activatedColor = MaterialColors.resolveColorOrThrow(this, R.attr.colorControlActivated);
         int surfaceColor = MaterialColors.resolveColorOrThrow(this, R.attr.colorSurface);
         int onSurfaceColor = MaterialColors.resolveColorOrThrow(this, R.attr.colorOnSurface);
         colors[0] = MaterialColors.blendColors(surfaceColor, activatedColor, 1.0F);
         // A factor scales the overlay's own alpha: an opaque on-surface color at 0.54 gets alpha
         // round(255 * 0.54) = 138 before compositing over the surface color. At 1.0 an opaque
         // activated color comes out unchanged.
         colors[1] = MaterialColors.blendColors(surfaceColor, onSurfaceColor, 0.54F);
         colors[2] = MaterialColors.blendColors(surfaceColor, onSurfaceColor, 0.38F);
         colors[3] = MaterialColors.blendColors(surfaceColor, onSurfaceColor, 0.38F);
         this.materialThemeTintList = new ColorStateList(states, colors);
      }

      return this.materialThemeTintList;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The XML flag takes effect here, not in the constructor. It is skipped when getButtonTintList(this) is
      // non-null.
      if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
      } else {
         // Passing null removes any button tint, including one from buttonTint in XML; the cached
         // list is kept for the next enable.
         CompoundButtonCompat.setButtonTintList(this, (ColorStateList)null);
      }

   }
}
