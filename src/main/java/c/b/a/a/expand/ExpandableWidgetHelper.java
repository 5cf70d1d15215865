/*
 * Holds an expanded flag and an expanded component id for a view, and saves and restores both
 * through a Bundle under fixed keys. The expanded flag changes only through restoreState.
 */
package c.b.a.a.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableWidgetHelper {
   private boolean expanded;
   @IdRes
   private int expandedComponentId;
   @NonNull
   private final View view;

   public ExpandableWidgetHelper(ExpandableWidget widget) {
      this.expanded = false;
      this.expandedComponentId = 0;
      // The widget must itself be a View; any other implementation throws ClassCastException here.
      this.view = (View)widget;
   }

   private void updateCoordinatorLayout() {
      ViewParent parent = this.view.getParent();
      // Only the direct parent is checked; a CoordinatorLayout higher up is not notified.
      if (parent instanceof CoordinatorLayout) {
         ((CoordinatorLayout)parent).dispatchDependentViewsChanged(this.view);
      }

   }

   @IdRes
   public int getExpandedComponentId() {
      return this.expandedComponentId;
   }

   public boolean isExpanded() {
      return this.expanded;
   }

   public void restoreState(@NonNull Bundle state) {
      this.expanded = state.getBoolean("expanded", false);
      this.expandedComponentId = state.getInt("expandedComponentIdHint", 0);
      // Restoring to collapsed does not notify the coordinator layout.
      if (this.expanded) {
         this.updateCoordinatorLayout();
      }

   }

   @NonNull
   public Bundle saveState() {
      Bundle state = new Bundle();
      state.putBoolean("expanded", this.expanded);
      state.putInt("expandedComponentIdHint", this.expandedComponentId);
      return state;
   }

   public void setExpandedComponentId(@IdRes int expandedComponentId) {
      this.expandedComponentId = expandedComponentId;
   }
}
