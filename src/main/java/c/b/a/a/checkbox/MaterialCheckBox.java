package c.b.a.a.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.f;

import c.b.a.a.b_2;
import c.b.a.a.k;
import c.b.a.a.l;
import c.b.a.a.color.MaterialColors;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;

public class MaterialCheckBox extends f {
   private static final int defStyleRes;
   /**
    * Rows are matched in order and the first match wins. A negative id means that state must be
    * absent. Row i pairs with colors[i] in getMaterialThemeColorsTintList.
    */
   private static final int[][] enabledCheckedStates = new int[][]{{android.R.attr.state_enabled, 16842912}, {android.R.attr.state_enabled, -16842912}, {-16842910, 16842912}, {-16842910, -16842912}};
   @Nullable
   private ColorStateList materialThemeTintList;
   private boolean useMaterialThemeColors;

   static {
      defStyleRes = k.Widget_MaterialComponents_CompoundButton_CheckBox;
   }

   public MaterialCheckBox(Context context, @Nullable AttributeSet attrs) {
      this(context, attrs, b_2.checkboxStyle);
   }

   public MaterialCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
      super(com.google.android.material.theme.a.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
      // Attributes are read through the context given to super, which can differ from the
      // caller's.
      context = this.getContext();
      TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, l.MaterialCheckBox, defStyleAttr, defStyleRes);
      if (attributes.hasValue(l.MaterialCheckBox_buttonTint)) {
         androidx.core.widget.b_2.c(this, MaterialResources.getColorStateList(context, attributes, l.MaterialCheckBox_buttonTint));
      }

      this.useMaterialThemeColors = attributes.getBoolean(l.MaterialCheckBox_useMaterialThemeColors, false);
      // The TypedArray must not be read after recycle, so the flag is copied out first.
      attributes.recycle();
   }

   private ColorStateList getMaterialThemeColorsTintList() {
      // Built once and cached, so later theme changes do not rebuild it.
      if (this.materialThemeTintList == null) {
         int[][] states = enabledCheckedStates;
         int[] colors = new int[states.length];
         int activatedColor = MaterialColors.resolveColorOrThrow(this, b_2.colorControlActivated);
         int surfaceColor = MaterialColors.resolveColorOrThrow(this, b_2.colorSurface);
         int onSurfaceColor = MaterialColors.resolveColorOrThrow(this, b_2.colorOnSurface);
         // Every color is composited over colorSurface. Row 0 uses colorControlActivated at full
         // strength, row 1 uses colorOnSurface at 0.54, and rows 2 and 3 use it at 0.38.
         colors[0] = MaterialColors.blendColors(surfaceColor, activatedColor, 1.0F);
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
      // The XML flag takes effect here, not in the constructor. It is skipped when b_2.b(this) is
      // non-null.
      if (this.useMaterialThemeColors && androidx.core.widget.b_2.b(this) == null) {
         this.setUseMaterialThemeColors(true);
      }

   }

   public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
      this.useMaterialThemeColors = useMaterialThemeColors;
      if (useMaterialThemeColors) {
         androidx.core.widget.b_2.c(this, this.getMaterialThemeColorsTintList());
      } else {
         // Passes null; the buttonTint read from XML is not restored.
         androidx.core.widget.b_2.c(this, (ColorStateList)null);
      }

   }
}
