package c.b.a.a.radiobutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.p;

import c.b.a.a.b_2;
import c.b.a.a.k;
import c.b.a.a.l;
import c.b.a.a.color.MaterialColors;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;

public class MaterialRadioButton extends p {
   private static final int defStyleRes;
   private static final int[][] enabledCheckedStates = new int[][]{{android.R.attr.state_enabled, 16842912}, {android.R.attr.state_enabled, -16842912}, {-16842910, 16842912}, {-16842910, -16842912}};
   @Nullable
   private ColorStateList materialThemeTintList;
   private boolean useMaterialThemeColors;

   static {
      defStyleRes = k.Widget_MaterialComponents_CompoundButton_RadioButton;
   }

   public MaterialRadioButton(@NonNull Context context, @Nullable AttributeSet attrs) {
      this(context, attrs, b_2.radioButtonStyle);
   }

   public MaterialRadioButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      super(com.google.android.material.theme.a.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
      context = this.getContext();
      TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, l.MaterialRadioButton, defStyleAttr, defStyleRes);
      if (attributes.hasValue(l.MaterialRadioButton_buttonTint)) {
         androidx.core.widget.b_2.c(this, MaterialResources.getColorStateList(context, attributes, l.MaterialRadioButton_buttonTint));
      }

      this.useMaterialThemeColors = attributes.getBoolean(l.MaterialRadioButton_useMaterialThemeColors, false);
      attributes.recycle();
   }

   private ColorStateList getMaterialThemeColorsTintList() {
      if (this.materialThemeTintList == null) {
         int activatedColor = MaterialColors.resolveColorOrThrow(this, b_2.colorControlActivated);
         int onSurfaceColor = MaterialColors.resolveColorOrThrow(this, b_2.colorOnSurface);
         int surfaceColor = MaterialColors.resolveColorOrThrow(this, b_2.colorSurface);
         int[] colors = new int[enabledCheckedStates.length];
         colors[0] = MaterialColors.blendColors(surfaceColor, activatedColor, 1.0F);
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
      if (this.useMaterialThemeColors && androidx.core.widget.b_2.b(this) == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         androidx.core.widget.b_2.c(this, this.getMaterialThemeColorsTintList());
      } else {
         androidx.core.widget.b_2.c(this, (ColorStateList)null);
      }

   }
}
