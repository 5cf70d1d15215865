/*
 * Keeps one TouchButton that owns an overlay ButtonView and maps up to ten caller slots to item
 * indices in that view. createView must come first: it builds the view and clears every slot, and
 * the slot calls do nothing while no view exists. Items are reused, not deleted. removeItem starts
 * a fade-out, and a handler-driven task advances every animating item each 50 ms, marking finished
 * fade-outs removed so addItem can refill them. onDraw reads the same items list under its lock,
 * and the view hides itself once no live item remains.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.widget.TouchMulticontrol;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton managing up to 10 touch buttons drawn on a standalone overlay view
 */

public class TouchButton {
	/**
	 * Null until createView; every slot method returns without effect while it is null.
	 */
	private ButtonView buttonView = null;
	
	/**
	 * This maps caller slots 0-9 to item indices in ButtonView. -1 means the slot is empty.
	 */
	private int[] slotIds = { -1, -1, -1, -1, -1,
			                  -1, -1, -1, -1, -1 };

	
	private static TouchButton instance = null;

	/**
	 * Shape codes are passed through to AnimatedItem, and any value other than shapeCircle gets an
	 * outline path built in buildPath.
	 */
	public static int shapeCircle = 0;
	public static int shapeTriangle = 1;
	
	/**
	 * Static and set by each ButtonView constructor to 5 density units; it is the horizontal gap
	 * between an item's centre and its labels.
	 */
	private static float labelOffset;

	/**
	 * ADD fades an item in, DELETE fades it out, and NONE marks an item at rest.
	 */
	public enum AnimationType {
		NONE,
		ADD,
		DELETE
	};
	
	
	private TouchButton() {
		new Path();
	}
	
	
	/**
	 * Halves the HSV saturation and keeps hue and value; HSVToColor returns an opaque color, so
	 * the input alpha is dropped.
	 */
	private int dimSaturation(int argb) {
		float[] hsv = new float[3];
		
		Color.colorToHSV(argb, hsv);
		hsv[1] *= 0.5f;
		return Color.HSVToColor(hsv); 
	}
	
	
	/**
	 * Singleton provider
	 */
	public static TouchButton getInstance() {
		// A class-level lock, so concurrent first calls create a single instance.
		synchronized (TouchButton.class) {
			if (instance == null) {
				instance = new TouchButton();
			}

			return instance;
		}
	}
	

	/**
	 * Prevents from cloning
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}	  
	
	public void clearState() {
	}

	/**
	 * Labels reach only slots that received an item since the last createView; other slots are
	 * ignored.
	 */
	public void addLabel(int slot, TouchMulticontrol.Icon icon, String label) {
		if (slot >= this.slotIds.length) return;
		
		if(buttonView != null && this.slotIds[slot] != -1) {
			this.buttonView.addItemLabel(this.slotIds[slot], icon, label);
		}
	}
	
	/**
	 * Add button to the button's list, replacing the one in the same slot
	 * @return true if the view exists
	 */
	public boolean addButton(int slot, int x, int y, float size, String item1, String item2, int shape, int color, boolean animated) {
		// Slots 10 and above are rejected.
		if (slot >= this.slotIds.length) return false;
		
		if (buttonView != null) {
			// The old item only starts fading out and stays occupied until its DELETE finishes, so
			// the new item gets a different index.
			if (this.slotIds[slot] != -1)
				buttonView.removeItem(this.slotIds[slot]);
			// Later calls for this slot address the item through the index that addItem returns.
			this.slotIds[slot] = buttonView.addItem(item1, item2, x, y, size, shape, dimSaturation(color), animated);
			return true;
		}
		
		return false;
	}
	
	public boolean addAnimatedButton(int slot, int x, int y, float size, String item1, String item2, int shape, int color, boolean animated, float progress) {
		if (slot >= this.slotIds.length) return false;
		
		if (buttonView != null) {
			if (this.slotIds[slot] != -1)
				buttonView.removeItem(this.slotIds[slot]);
			// Works like addButton, but progress sets the background fill: below 0.99, onDraw
			// fills the shape in black at that fraction of full opacity.
			this.slotIds[slot] = buttonView.addItemWithScale(item1, item2, x, y, size, shape, dimSaturation(color), animated, progress);
			return true;
		}
		
		return false;
	}
	
	
	public View createView(Context context) {
		View view;
		// Replaces any earlier view, and every slot index pointed into the old view's items, so
		// all are cleared.
		synchronized (this) {
			buttonView = new ButtonView(context);
			for (int i = 0; i < this.slotIds.length; i++)
				this.slotIds[i] = -1;
			if (buttonView != null)
				buttonView.setVisibility(View.INVISIBLE);
			view = buttonView;
		}
		
		return view;
	}
	
	public void removeButton(int slot) {
		if (slot >= this.slotIds.length) return;
		
		if (buttonView != null) {
			if (this.slotIds[slot] != -1) {
				// The slot is freed at once, while the item keeps drawing until its fade-out ends.
				buttonView.removeItem(this.slotIds[slot]);
				this.slotIds[slot] = -1;
			}
		}
	}
	
	public void moveButton(int slot, int x, int y, int size) {
		if (slot >= this.slotIds.length) return;
		
		if (buttonView != null) {
			if (this.slotIds[slot] != -1)
				buttonView.updateItem(this.slotIds[slot], x, y, size);
		}
	}
	
	
	
	
	/**
	 * View for touch menu
	 *  
	 */
	private class ButtonView extends View {

		/**
		 * Real pixels per design pixel, read from a dimension resource; text sizes and stroke
		 * widths are multiples of it.
		 */
		private float density = 1.0f;
		private int textColor;
		/**
		 * Height of one text row, rescaled in the constructor (18 at density 2 becomes 36).
		 */
		private float rowHeight = 18.0f;
		
		// Animation parameters for almost any item
		private class AnimatedItem {
			String label = "";			// primary label
			String subLabel = "";			// secondary label
			int color = 0;
			float x = 0;
			float y = 0;
			float radius = 10.0f;
			/**
			 * Fade factor from 0 to 1; onDraw multiplies it into the background fill alpha.
			 */
			float alpha = 1.0f;
			int fillAlpha = 255;	// drawn item opacity
			float fade;
			float progress = 1.0f;	// background fill opacity factor
			/**
			 * Clock time in milliseconds at which the current animation phase began; 0 when at
			 * rest.
			 */
			long startTime = 0;
			boolean animating = false;
			AnimationType animation = AnimationType.NONE;
			/**
			 * Set only by the animation task when a DELETE finishes; removed items are skipped
			 * when drawing and refilled by addItem.
			 */
			boolean removed = false;
			
			int shape = TouchButton.shapeCircle;
			Path path = null;
			
			/**
			 * Set when the first ADD phase ends with extra lines present; secondAlpha then ramps
			 * those lines from 0 to 255 over a second phase.
			 */
			boolean secondPhase = false;
			int secondAlpha = 0;
			/**
			 * Extra text lines stacked above the label; cleared when the item is reused.
			 */
			ArrayList<String> extraLines = new ArrayList<String>();
			
			public AnimatedItem(String label, String subLabel, int x, int y, float radius, int shape, int color, boolean animated) {
				init(label, subLabel, x, y, radius, shape, color, animated);
			}

			public AnimatedItem(String label, String subLabel,
					int x, int y, float radius, int shape,
					int color, boolean animated, float progress) {
				this.progress = progress;
				init(label, subLabel, x, y, radius, shape, color, animated);
			}
			
			
			private void init(String label, String subLabel, int x, int y,
					float radius, int shape, int color, boolean animated) {
				this.label = label;
				this.subLabel = subLabel;
				this.x = x;
				this.y = y;
				this.shape = shape;
				this.radius = radius;
				this.color = color;
				// An animated item starts transparent and only advances once the caller starts the
				// animation task; init does not start it.
				if (animated) {
					this.animation = AnimationType.ADD;
					this.startTime = System.currentTimeMillis();
					this.fillAlpha = 0;
				} else {
					this.animation = AnimationType.NONE;
					this.fillAlpha = 255;
				}
				
				this.animating = animated;
				
				// Circles are drawn directly with drawCircle, so only other shapes need a path.
				if (this.shape != TouchButton.shapeCircle) {
					buildPath(x, y, radius, shape);
				}
			}
			
			
			public void buildPath(int x, int y, float radius, int shape) {
				if (shape != TouchButton.shapeCircle) {
					// The path object is kept across rebuilds and rewound instead of reallocated.
					if (this.path == null)
						this.path = new Path();
					else 
						this.path.rewind();
					if (this.path == null) return;

					// Six vertices at distance radius around (x, y), starting straight below the
					// centre; sin 60 and cos 60 place the side points.
					if (shape == TouchButton.shapeTriangle) {
						float triangleAngle = 60.0f; 	
						float temp = (float)(Math.sin(Math.toRadians(triangleAngle)) * radius);
						float temp1 = (float)(Math.cos(Math.toRadians(triangleAngle)) * radius);

						this.path.moveTo(x, y+radius);
			            this.path.lineTo(x + temp, y + temp1);
			            this.path.lineTo(x + temp,y - temp1);
			            this.path.lineTo(x, y - radius);
			            this.path.lineTo(x - temp,y - temp1);
			            this.path.lineTo(x - temp, y + temp1);
					} else {
						// Any other shape code traces six points at distance radius around (x +
						// radius, y + radius), so the figure sits below and to the right of the
						// given point.
						float triangleAngle = 30.0f; 	
						float temp = (float)(Math.sin(Math.toRadians(triangleAngle)) * radius);
						float temp1 = (float)(Math.cos(Math.toRadians(triangleAngle)) * radius);
						
						this.path.moveTo(x + 2*radius, y+radius);
			            this.path.lineTo(x + radius + temp, y + radius -temp1);
			            this.path.lineTo(x + radius - temp,y+radius-temp1);
			            this.path.lineTo(x, y + radius);
			            this.path.lineTo(x + radius - temp,y + radius + temp1);
			            this.path.lineTo(x + radius + temp, y + radius + temp1);
					}
		            this.path.close();					
				}
			}
		}

		private ArrayList<AnimatedItem> items = new ArrayList<AnimatedItem>();
		
		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
		
		/**
		 * Creates ButtonView and sets up its paints
		 * @param context
		 */
		public ButtonView(Context context) {
			super(context);
			Resources res = getResources();
			
			// The real-pixel size of one pixel serves as density; labelOffset and rowHeight derive
			// from it, becoming 10 and 36 at 2.0.
			this.density = res.getDimension(DimenIds.one_pixel_real);

			labelOffset = 5 * density;
			rowHeight = 18.0f * this.density;
			
			Typeface tf = Typeface.create("sans", Typeface.NORMAL);
			this.textColor = res.getColor(ColorRes.text_color);
			
			textPaint.setTypeface(tf);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(rowHeight);
			textPaint.setColor(textColor);
			textPaint.setTextAlign(Paint.Align.CENTER);
			// Narrows glyphs to 85 % width so labels take less room beside the item.
			textPaint.setTextScaleX(0.85f);
			// Used only in FILL_AND_STROKE mode, where the text helpers draw the black outline
			// behind the text.
			textPaint.setStrokeWidth(5 * this.density);
			
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(6 * this.density);
		}
		

		/**
		 * Each phase lasts 500 ms and a frame runs every 50 ms, so a phase spans about ten frames.
		 */
		private float animationDuration = 500.0f;
		private long frameDelay = 50;
		private Handler handler = new Handler();
		/**
		 * True while the animation task is scheduled, so startAnimation does not queue it twice.
		 */
		private AtomicBoolean animating = new AtomicBoolean(false);
		
		private Runnable animationTask = new Runnable() {
			@Override
			public void run() {
				long time = System.currentTimeMillis();
				boolean animationFinished = true;
				// Counts items still visible after this pass; a DELETE that completes in the pass
				// is subtracted.
				int itemsCount = 0;
				synchronized (items) {
					for (AnimatedItem it : items) {
						if (it.removed == false)
							itemsCount++;
						if (it.animating) {
							float delta = time - it.startTime;
							// deltaN falls from 1 to 0 over a phase; 250 ms in, it is 0.5.
							float deltaN = 1.0f - (delta / animationDuration);
							
							if (it.animation == AnimationType.DELETE) {
								// A finished DELETE marks the item removed, which makes it
								// reusable.
								if (delta >= animationDuration || deltaN <= 0.0f) {
									it.removed = true;
									it.startTime = 0;
									itemsCount--;
									it.animation = AnimationType.NONE;
									it.animating = false;
								} else {
									// Fade-out: 250 ms in, deltaN is 0.5 and fillAlpha is 127.
									it.fillAlpha = (int) ((deltaN * 255.0f));
									it.alpha = deltaN;
								}
							} else if (it.animation == AnimationType.ADD) {
								if (delta >= animationDuration || deltaN <= 0.0f) {
									// An ADD with extra lines runs a second phase of the same
									// length that fades in secondAlpha. fillAlpha ends the first
									// phase at full opacity.
									if (it.extraLines.size() != 0 && !it.secondPhase) {
										it.secondPhase = true;
										it.startTime = time;
										it.fillAlpha = 255;
										it.alpha = 1.0f;
									} else {
										it.animation = AnimationType.NONE;
										it.startTime = 0;
										it.animating = false;
										it.fillAlpha = 255;
										it.alpha = 1.0f;
										it.secondAlpha = 255;
									}

								} else {
									// Fade-in mirrors the fade-out: 250 ms in, alpha is 127, for
									// the outline and labels in the first phase or for the extra
									// lines in the second.
									if (!it.secondPhase)
										it.fillAlpha = (int) (255.0f * (1.0f - deltaN));
									else
										it.secondAlpha = (int) (255.0f * (1.0f - deltaN));
									if (!it.secondPhase)
										it.alpha = 1.0f - deltaN;
								}
							}
							// one more frame is needed for any item animated in this pass
							animationFinished = false;
						}						
					}
				}
				
				// The running flag is cleared only after a pass with no animating item, so a later
				// startAnimation can post the task again.
				if (animationFinished) {
					synchronized (animating) {
						handler.removeCallbacks(this);
						animating.set(false);
					}
				} else {
					handler.postDelayed(this, frameDelay);
				}
				// Redraws on every pass, the last one included, so the final state is shown.
				invalidate();
				
				// Hidden once nothing visible remains; addItem shows it again.
				if (itemsCount <= 0) {
					setVisibility(View.INVISIBLE);
				}
			}
		};

		
		/**
		 * Adds first task execution immediately and wait for next animation task executions  
		 */
		private void startAnimation() {
			// getAndSet lets only the caller that flips the flag from false post the task; other
			// items are picked up on the running loop's next pass.
			if (!animating.getAndSet(true)) {
				handler.removeCallbacks(animationTask);
				handler.postDelayed(animationTask, 0);
			}
		}
		
		
		/**
		 * Reuses a removed item or creates a new one
		 * with the given label and subLabel
		 * @return item index
		 */
		public int addItem(String label, String subLabel,  int x, int y, float size, 
				int circleShape, int color, boolean animated) {
			boolean added = false;
			int index = 0;

			// Made visible before the item exists, which undoes a hide done by the animation task.
			setVisibility(View.VISIBLE);
			
			synchronized (items) {
				// index counts the items before the first removed one, so it equals that item's
				// position; with [live, removed, live] the item at 1 is refilled.
				for (AnimatedItem it : items) {
					if (it.removed) {
						it.label = label;
						it.subLabel = subLabel;
						it.color = color;
						it.x = x;
						it.y = y;
						it.radius = size;
						it.alpha = 1.0f;
						it.fade = 1.0f;
						it.animating = animated;
						it.progress = 1.0f;
						if (animated) {
							it.fillAlpha = 0;
							it.animation = AnimationType.ADD;
							it.startTime = System.currentTimeMillis();
						} else {
							it.fillAlpha = 255;
							it.animation = AnimationType.NONE;
							it.startTime = 0;
						}
						it.secondPhase = false;
						it.secondAlpha = 0;
						it.removed = false;
						it.extraLines.clear();
						it.shape = circleShape;
						// Rewinds and retraces the path for a non-circle shape; for a circle any
						// old path is left, and onDraw ignores it.
						it.buildPath(x, y, size, circleShape);
						added = true;
						break;
					}
					index++;
				}
				
				// With nothing to reuse, the item is appended, so the indices of existing items
				// never shift.
				if (!added) {
					AnimatedItem item = new AnimatedItem(label, subLabel, x, y, size, circleShape, color, animated);
					items.add(item);
					index = items.size()-1;
				}
			}

			if (animated)
				startAnimation();
			invalidate();
			
			return index;
		}
		

		/**
		 * Adds item to active items list with the given background scale
		 * @return item index
		 */
		public int addItemWithScale(String label, String subLabel,  int x, int y, float size, 
				int circleShape, int color, boolean animated, float scale) {
			// Follows the same reuse rules as addItem, but progress takes the given scale instead
			// of 1.
			boolean added = false;
			int index = 0;
			
			setVisibility(View.VISIBLE);

			synchronized (items) {
				for (AnimatedItem it : items) {
					if (it.removed) {
						it.label = label;
						it.subLabel = subLabel;
						it.color = color;
						it.x = x;
						it.y = y;
						it.radius = size;
						it.alpha = 1.0f;
						it.fade = 1.0f;
						it.animating = animated;
						it.progress = scale;
						if (animated) {
							it.fillAlpha = 0;
							it.animation = AnimationType.ADD;
							it.startTime = System.currentTimeMillis();
						} else {
							it.fillAlpha = 255;
							it.animation = AnimationType.NONE;
							it.startTime = 0;
						}
						it.secondPhase = false;
						it.secondAlpha = 0;
						it.removed = false;
						it.extraLines.clear();
						it.shape = circleShape;
						it.buildPath(x, y, size, circleShape);
						added = true;
						break;
					}
					index++;
				}
				
				if (!added) {
					AnimatedItem item = new AnimatedItem(label, subLabel, x, y, size, circleShape, color, animated, scale);
					items.add(item);
					index = items.size()-1;
				}
				
			}
			
			if (animated)
				startAnimation();
            invalidate();

			return index;
			
            
		}

		
		/**
		 *  Add label to item
		 *  
		 */
		public void addItemLabel(int index, TouchMulticontrol.Icon icon, String label) {
			synchronized (items) {
				// Out-of-range and removed items ignore the label; an animated item gets a second
				// phase only if its labels arrive before its first 500 ms phase ends.
				if (items.size() > index) {
					AnimatedItem item = items.get(index);
					if (item != null && !item.removed) {
						item.extraLines.add(label);
					}
				}
			}
		}
		
		/**
		 * Starts the delete animation of the item
		 * @param index
		 */
		public void removeItem(int index) {
			synchronized (items) {
				if (items.size() > index) {
					AnimatedItem item = items.get(index);
					if (item != null && !item.removed) {
						// The item stays live during its fade-out and is marked removed only when
						// the animation task finishes the DELETE.
						item.removed = false;
						item.fade = 0.0f;
						
						long time = System.currentTimeMillis();
						
						// This interrupts a first-phase ADD so the fade-out starts at the opacity
						// reached so far. At 300 ms into ADD, startTime becomes now - 200, so
						// deltaN starts at 0.6, which is about 153 alpha.
						if (item.animating && item.animation != AnimationType.DELETE && !item.secondPhase) {
							long delta = time - item.startTime;
							item.startTime = time-((long)animationDuration - delta);
						} else {
							// Items at rest, in the ADD second phase or already fading out restart
							// a full 500 ms fade-out from full opacity.
							item.startTime = time;
						}
						item.animation = AnimationType.DELETE;
						item.animating = true;

						startAnimation();
					}
				}
			}

			
			
		}
		
		/**
		 * Draw text with shadow
		 * @param alpha - text opacity
		 */
		protected void drawShadowedText(Canvas canvas, float x, float y, String line, 
										int alpha, Paint paint) {

			// Two passes: a black fill-and-stroke with a shadow, then a plain fill in the text
			// color on top; the shadow takes the text alpha, so it fades with the text.
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(0xFF000000);
			paint.setAlpha(alpha);
			paint.setShadowLayer(3.0f * this.density, 0, 0, Color.argb(alpha, 0, 0, 0));		
			canvas.drawText(line, x, y, paint);
			
			// The shadow and style are reset because the same paint is used for later draws.
			paint.setShadowLayer(0.0f, 0, 0, 0xFF000000);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(this.textColor);
			paint.setAlpha(alpha);
			canvas.drawText(line, x, y, paint);
		}
		

		
		/**
		 * Draw text with shadows, split into two lines at the first line break or space
		 * @param alpha - text opacity
		 */
		protected void drawMultilineText(Canvas canvas, float x, float y, String line, 
				int alpha, Paint paint) {
		
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(0xFF000000);
			paint.setAlpha(alpha);
			paint.setShadowLayer(3.0f * this.density, 0, 0, Color.argb(alpha, 0, 0, 0));		
			
			// The search starts at index 1, so a leading newline does not split; without a newline
			// the first space is used (searched from 0, since -1+1 is 0), so "Zoom in" draws
			// "Zoom" at y and "in" one row lower.
			int secondLineStart = line.indexOf('\n', 1);
			
			if (secondLineStart == -1) {
				secondLineStart = line.indexOf(' ', secondLineStart+1); 
			}
			if (secondLineStart == -1) {
				canvas.drawText(line, x, y, paint);
				paint.setShadowLayer(0.0f, 0, 0, 0xFF000000);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(this.textColor);
				paint.setAlpha(alpha);
				canvas.drawText(line, x, y, paint);
			} else {
				canvas.drawText(line, 0, secondLineStart, x, y, paint);
				// The break character itself is not drawn.
				canvas.drawText(line, secondLineStart+1, line.length(), x, y+this.rowHeight, paint);
				
				paint.setShadowLayer(0.0f, 0, 0, 0xFF000000);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(this.textColor);
				paint.setAlpha(alpha);
				canvas.drawText(line, 0, secondLineStart, x, y, paint);
				canvas.drawText(line, secondLineStart+1, line.length(), x, y+this.rowHeight, paint);
			}
		}

		
		/**
		 * Only live items move; the path is rebuilt so non-circle outlines follow the new centre
		 * and radius.
		 */
		public void updateItem(int index, int x, int y, int size) {
			synchronized (items) {
				if (items.size() > index) {
					AnimatedItem item = items.get(index);
					if (item != null && !item.removed) {
						item.x = x;
						item.y = y;
						item.radius = size;
						item.buildPath(x, y, size, item.shape);
					}
				}
			}
		}
		
		
		/**
		 * Do the main drawing stuff
		 * Draw circle for CircleShape
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// Holding the items lock keeps the animation task and add or remove calls from
			// changing items mid-draw.
			synchronized (items) {
				for (AnimatedItem it : items) {
					if (!it.removed) {
						// draw transparent background
						if (it.progress < 0.99f) {
							// Only items with progress below 0.99 get a black background; progress
							// 0.4 at alpha 1 gives a fill alpha of 102.
							strokePaint.setColor(0xFF000000);
							strokePaint.setAlpha((int) (it.progress*it.alpha*255));
							strokePaint.setStyle(Paint.Style.FILL);
							
							if (it.shape == shapeCircle) {
								canvas.drawCircle(it.x, it.y, it.radius, strokePaint);
							} else if (it.path != null) {
								canvas.drawPath(it.path, strokePaint);
							}
							// Set back to stroke so the outline below is stroked, 6 density units
							// wide.
							strokePaint.setStyle(Paint.Style.STROKE);
						}
						
						// draw outline
						strokePaint.setColor(it.color);
						// The outline uses the item's animated opacity.
						strokePaint.setAlpha(it.fillAlpha);
						if (it.shape == shapeCircle) {
							canvas.drawCircle(it.x, it.y, it.radius, strokePaint);
						} else if (it.path != null) {
			                canvas.drawPath(it.path, strokePaint);							
						}
		                
		                // With a label, the sub-label starts labelOffset right of centre; without
		                // one it is centred on x.
		                float labelX = labelOffset;
		                
						// draw label left of center
						if (it.label != null) {
							// The label ends labelOffset left of centre, and both labels sit half
							// a row below the item's top edge.
							textPaint.setTextAlign(Paint.Align.RIGHT);
  	 		                drawMultilineText(canvas, it.x - labelOffset, it.y-it.radius+this.rowHeight/2, it.label, it.fillAlpha, textPaint);
  			                // Left alignment carries over to the sub-label draw below.
  			                textPaint.setTextAlign(Paint.Align.LEFT);
						} else {
							labelX = 0.0f;
							textPaint.setTextAlign(Paint.Align.CENTER);
						}
		                
						// draw sub-label right of center
						if (it.subLabel != null) {
							drawMultilineText(canvas, it.x+labelX, it.y-it.radius+this.rowHeight/2, it.subLabel, it.fillAlpha, textPaint);
						}
						
						// draw additional inscriptions 
						
						if ((it.secondPhase || it.animation != AnimationType.ADD) && it.extraLines.size() != 0) {
							// Extra lines wait until the first ADD phase ends, then draw during
							// the second phase, at rest or while fading out.
							textPaint.setTextAlign(Paint.Align.CENTER);
							// Three quarters of a row high; the full row height is restored after
							// the loop.
							textPaint.setTextSize(this.rowHeight / 2 + this.rowHeight / 4);
							// Holds the upward offset: each extra line is drawn one row above the
							// previous one, so the third sits two rows above the first.
							float alpha = 0;
							float lineY = it.y-it.radius+this.rowHeight/2;
							for (String extra : it.extraLines) {
									// In the second phase of ADD, extra lines use the second-phase
									// alpha; otherwise they use fillAlpha.
									drawShadowedText(canvas, it.x, lineY - alpha, extra, (it.secondPhase && it.animation != AnimationType.DELETE) ? it.secondAlpha : it.fillAlpha, textPaint);
								alpha += this.rowHeight;
							}
							textPaint.setTextSize(this.rowHeight);
						}
					}
				}
			}
		}
	}
}
