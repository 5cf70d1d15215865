/*
 * A radio button that can tint its button with a color state list derived from the theme instead
 * of a fixed tint. An XML buttonTint is applied during construction, while the
 * useMaterialThemeColors flag is only stored and takes effect on attach if no tint exists by then.
 * The derived list is built once and cached in materialThemeTintList.
 */
package c.b.a.a.radiobutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import c.b.a.a.color.MaterialColors;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;

public class MaterialRadioButton extends AppCompatRadioButton {
   private static final int defStyleRes;
   /**
    * Four state sets matched by index to colors[0..3]; a negative entry requires that state to be
    * absent, and the first matching row wins.
    */
   private static final int[][] enabledCheckedStates = new int[][]{{android.R.attr.state_enabled, 16842912}, {android.R.attr.state_enabled, -16842912}, {-16842910, 16842912}, {-16842910, -16842912}};
   @Nullable
   private ColorStateList materialThemeTintList;
   private boolean useMaterialThemeColors;

   static {
      defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;
   }

   public MaterialRadioButton(@NonNull Context context, @Nullable AttributeSet attrs) {
      this(context, attrs, R.attr.radioButtonStyle);
   }

   public MaterialRadioButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      // The superclass gets the themed context, and the parameter is reassigned to it so the
      // styled attributes below resolve under that theme.
      super(ThemeEnforcement.createThemedContext(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
      context = this.getContext();
      TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialRadioButton, defStyleAttr, defStyleRes);
      if (attributes.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
         CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, attributes, R.styleable.MaterialRadioButton_buttonTint));
      }

      // Stored only; applying it waits for onAttachedToWindow.
      this.useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
      attributes.recycle();
   }

   private ColorStateList getMaterialThemeColorsTintList() {
      if (this.materialThemeTintList == null) {
         int activatedColor = MaterialColors.resolveColorOrThrow(this, R.attr.colorControlActivated);
         int onSurfaceColor = MaterialColors.resolveColorOrThrow(this, R.attr.colorOnSurface);
         int surfaceColor = MaterialColors.resolveColorOrThrow(this, R.attr.colorSurface);
         int[] colors = new int[enabledCheckedStates.length];
         colors[0] = MaterialColors.blendColors(surfaceColor, activatedColor, 1.0F);
         // Blends reduce the overlay's alpha before compositing over the surface: opaque
         // on-surface at 0.38 gets alpha round(255 * 0.38) = 97. The last two rows share this
         // color.
         colors[1] = MaterialColors.blendColors(surfaceColor, onSurfaceColor, 0.54F);
         colors[2] = MaterialColors.blendColors(surfaceColor, onSurfaceColor, 0.38F);
         colors[3] = MaterialColors.blendColors(surfaceColor, onSurfaceColor, 0.38F);
         this.materialThemeTintList = new ColorStateList(enabledCheckedStates, colors);
      }

      return this.materialThemeTintList;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Skipped when a tint already exists, for example from buttonTint, so an XML tint is kept.
      if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         CompoundButtonCompat.setButtonTintList(this, this.getMaterialThemeColorsTintList());
      } else {
         // Null clears every button tint, including an XML one; the cached list is kept for the
         // next enable.
         CompoundButtonCompat.setButtonTintList(this, (ColorStateList)null);
      }

   }
}
