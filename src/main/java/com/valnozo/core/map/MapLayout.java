/*
 * Positions seven typed slot views plus an optional ad banner, player control, help button and
 * full-screen help overlay inside one ViewGroup. Callers register views with addSlot,
 * setPlayerControl and setHelpButton. onMeasure sizes the fixed-height rows first and gives the
 * leftover height to slot 0. onLayout stacks slots 2, 0, 1 and 3 from the top, puts the zoom
 * buttons at the right edge and labels each slot on the help overlay. Both passes look slots up
 * through slotIndexByType, so all seven types must be added before the first pass.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.config.ThemeConfig;
import com.valnozo.core.preferences.ProfileManager;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

/**
 * Lays out the slot views (front view, map, charts and zoom buttons), the ad panel,
 * the player control, the help button and the help overlay.
 */
public class MapLayout extends ViewGroup
{
    /**
     * Pairs a child view with its slot type (0 to 6) and the rectangle onLayout computes for it;
     * the help overlay labels reuse that rectangle.
     */
    private static class LayoutSlot
    {
        public final View view;
        public final Rect rect;
        public final int type;

        public LayoutSlot(View view, int type) {
            this.rect = new Rect();
            this.view = view;
            this.type = type;
        }
    }

	/**
	 * Padding and content size are static, so every MapLayout instance shares them;
	 * updateContentSize recomputes contentWidth and contentHeight from the measured size.
	 */
	private static int paddingTop;
	private static int paddingBottom;
	private static int paddingLeft;
	private static int paddingRight;
	private static int contentWidth;
	private static int contentHeight;

	/**
	 * Sizes taken from the last onMeasure specs; also static and shared across instances.
	 */
	private static int measuredWidth;
	private static int measuredHeight;
	/**
	 * Side length of each square zoom button; the constructor replaces it with sizeUnit times 2.5.
	 */
	private static int minSlotSize = 20;
	
	private final Context context;

    private final ArrayList<LayoutSlot> slots = new ArrayList<LayoutSlot>();
    /**
     * Maps slot type 0 to 6 to its position in slots; an entry that is never set stays 0 and
     * resolves to the first slot added.
     */
    private final int[] slotIndexByType = new int[7];
	private AdBannerBox adPanel = null;
	/**
	 * Scratch rectangle for the ad banner bounds, rewritten on each layout pass.
	 */
	private final Rect chartRect = new Rect();

	/**
	 * Maximum ad banner height in dp; onMeasure multiplies it by density, so 90 at density 2.0
	 * caps the banner at 180 px.
	 */
	protected int chartHeightDp = 90;
	protected float density = 1.0f;

	private boolean firstRun = false;

    private Button helpButton = null;
    private TextLabelView helpOverlay = null;

	private PlayerControl playerControl = null;

    protected final Object lock = new Object();

	public MapLayout(Context context)
    {
		super(context);
		this.context = context;

		// The pixel size of this dimension resource is the scale factor applied to chartHeightDp.
		density = getResources().getDimension(DimenIds.one_pixel_real);

		// For example, a sizeUnit of 40 gives 100 px zoom buttons.
		minSlotSize = (int)(ThemeConfig.getInstance(context).sizeUnit * 2.5f);

        // Must run before the first-run check below, because setHelpOverlay forces the overlay
        // INVISIBLE and the check may then make it visible.
        setHelpOverlay(new TextLabelView(context));

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context.getApplicationContext());
		if(prefs != null) {
			// The flag defaults to true, so the overlay appears once per profile; commit writes
			// false synchronously, before any later MapLayout reads the flag.
			firstRun = prefs.getBoolean("PREF_FIRST_MAP_RUN", true);
			if(firstRun) {
				// drop first run flag into false
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("PREF_FIRST_MAP_RUN", false);
				editor.commit();
				// make help overlay visible
				helpOverlay.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Builds the ad banner only when the current process is not the one named appPackage and
	 * returns null otherwise; onMeasure calls it while adPanel is still null.
	 */
	private AdBannerBox createAdPanel() {
		AdBannerBox abb = null;
		if(!UtilityHelpers.isProcessNamed(context, UtilityHelpers.appPackage)) {
			// got to create new one
			SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
			// Adult ads default to allowed when there are no preferences or the key is unset.
			boolean adultAds = prefs != null ? prefs.getBoolean("PREF_ADULT_ADS", true) : true;
			// construct AdView depending on ads type and adult ad policy
			abb = new AdBannerBox(context, 0, adultAds);
			// Only type 0 banners get an ad request loaded here; other types are added as children
			// without one.
			if(abb.type == 0) {
				// there is AdMob like ad creation
				if(abb.adView != null) {
					abb.adView.setFocusable(false);
					AdRequest adReq = (new AdRequest.Builder()).build();

					// Load ads.
					abb.adView.loadAd(adReq);
				}
			}
			// put created ad view to the panel
			abb.applyNightMode();
            // The ad view and its night overlay both become direct children, so onLayout can bring
            // them in front of the slots.
            addView(abb.adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(abb.nightOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		return abb;
	}

    /**
     * Content size is the measured size minus padding on both sides; 1080 wide with 16 px left and
     * right gives 1048.
     */
    private static void updateContentSize() {
        contentWidth = measuredWidth - (paddingLeft + paddingRight);
        contentHeight = measuredHeight - (paddingTop + paddingBottom);
    }

    /**
     * Forces the slot of the given type to an exact square of size by size pixels.
     */
    private void measureSlot(int type, int size) {
        slots.get(slotIndexByType[type]).view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    /**
     * Rewrites every index from list order; because addSlot only appends, the new slot keeps the
     * index it was just given.
     */
    private void rebuildSlotIndex() {
        int i = 0;
        for (LayoutSlot slot : slots) {
            slotIndexByType[slot.type] = i++;
        }
    }

    /**
     * Applies the rectangle computed in onLayout to the view, in parent coordinates.
     */
    private static void setViewLayoutFromRect(LayoutSlot slot) {
        slot.view.layout(slot.rect.left, slot.rect.top, slot.rect.right, slot.rect.bottom);
    }

    /**
     * Registers a view for type 0 to 6 and returns false if the type is higher or already taken; a
     * negative type fails on the index array. The view's id becomes its type number.
     */
    public boolean addSlot(View view, int viewType) {
        if (viewType <= 6) {
            for (LayoutSlot slot : slots) {
                if (slot.type == viewType)
                    return false;
            }
            LayoutSlot slot = new LayoutSlot(view, viewType);
            slots.add(slot);
            slotIndexByType[viewType] = slots.size() - 1;
            rebuildSlotIndex();

            slot.view.setId(viewType);
            addView(slot.view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return true;
        }
        return false;
    }

    /**
     * Adds the overlay as a full-size child and hides it; the constructor depends on this to show
     * the overlay on first run.
     */
    public void setHelpOverlay(TextLabelView helpOverlay) {
        this.helpOverlay = helpOverlay;
        addView(this.helpOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.helpOverlay.setVisibility(View.INVISIBLE);
    }

    /**
     * The control is added whether or not it is enabled; GONE leaves it out of the measured height
     * and out of layout. It must be set before onMeasure runs with both sizes above 10, because it
     * is measured there without a null check.
     */
    public void setPlayerControl(PlayerControl pc, boolean playerEnabled) {
        playerControl = pc;
        addView(this.playerControl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if(playerEnabled)
            this.playerControl.setVisibility(View.VISIBLE);
        else
            this.playerControl.setVisibility(View.GONE);
    }

    /**
     * The button is always made visible; onLayout centres it vertically on slot 1 at the right
     * edge.
     */
    public void setHelpButton(Button button) {
        helpButton = button;
        addView(this.helpButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.helpButton.setVisibility(View.VISIBLE);
    }

	/**
	 * These forward lifecycle calls to the banner and do nothing before onMeasure has created it,
	 * or in an ad-free process.
	 */
	public void destroyAd() {
		if(adPanel != null)
			adPanel.destroy();
	}
	
	public void pauseAd() {
		if(adPanel != null)
			adPanel.pause();
	}
	
	public void resumeAd() {
		if(adPanel != null)
			adPanel.resume();
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Slots stack from the top in the order 2, 0, 1, 3, each starting at the previous slot's
        // bottom; with paddingTop 0 and heights 250, 300, 150 and 200, the tops are 0, 250, 550
        // and 700.
        LayoutSlot frontSlot = slots.get(slotIndexByType[2]);
        frontSlot.rect.set(paddingLeft, paddingTop, paddingLeft + frontSlot.view.getMeasuredWidth(), paddingTop + frontSlot.view.getMeasuredHeight());

        LayoutSlot chartSlot = slots.get(slotIndexByType[0]);
        chartSlot.rect.set(paddingLeft, frontSlot.rect.bottom, paddingLeft + chartSlot.view.getMeasuredWidth(), frontSlot.rect.bottom + chartSlot.view.getMeasuredHeight());

        LayoutSlot bpSlot = slots.get(slotIndexByType[1]);
        bpSlot.rect.set(paddingLeft, chartSlot.rect.bottom, paddingLeft + bpSlot.view.getMeasuredWidth(), chartSlot.rect.bottom + bpSlot.view.getMeasuredHeight());

        LayoutSlot mapSlot = slots.get(slotIndexByType[3]);
        // A GONE slot 3 keeps its previous rectangle, which is still applied and labelled below.
        if(mapSlot.view.getVisibility() != View.GONE) {
            mapSlot.rect.set(paddingLeft, bpSlot.rect.bottom, paddingLeft + mapSlot.view.getMeasuredWidth(), bpSlot.rect.bottom + mapSlot.view.getMeasuredHeight());
        }

        int dispWidth = right - left;
        int dispHeight = bottom - top;
        // Orientation comes from the bounds passed to this pass, not from the measured size.
        boolean portraitView = dispWidth < dispHeight;

        // Holds the player control bounds and is later reused for its help label; it stays empty
        // when the control is GONE.
        final Rect spareRect = new Rect();

        // set up player control layout
        if (playerControl != null)
        {
            if(playerControl.getVisibility() != GONE) {
                // The control sits below slot 1, or below slot 3 when that slot is visible,
                // centred horizontally; a 400 px control in a 1080 px width gets left 340.
                int controlTop = bpSlot.rect.bottom;
                if(mapSlot.view.getVisibility() != GONE)
                    controlTop = mapSlot.rect.bottom;
                spareRect.set(0, 0, playerControl.getMeasuredWidth(), playerControl.getMeasuredHeight());
                spareRect.offsetTo(dispWidth/2 - spareRect.width() / 2, controlTop);
                playerControl.layout(spareRect.left, spareRect.top, spareRect.right, spareRect.bottom);
            }
        }

        // set up ad banner layout
        if(adPanel != null) {
            chartRect.set(0, 0, adPanel.getAdWidth(), adPanel.getAdHeight());
            // In portrait the banner is centred just below slot 1; in landscape it is
            // right-aligned at the top of slot 0 and overlaps that slot.
            if (portraitView) {
                chartRect.offsetTo(dispWidth / 2 - chartRect.width() / 2, bpSlot.rect.bottom);
            } else {
                chartRect.offsetTo(dispWidth - adPanel.getAdWidth() - paddingRight, chartSlot.rect.top);
            }
            adPanel.layout(chartRect.left, chartRect.top, chartRect.right, chartRect.bottom);
            // Visibility is set on each pass, so the banner shows only once it has been laid out.
            adPanel.setVisibility(View.VISIBLE);
        }

        // zoom buttons: smart zoom in the corner, zoom in above it, zoom out left of it
        LayoutSlot zoomSmartSlot = slots.get(slotIndexByType[6]);
        zoomSmartSlot.rect.set(0, 0, zoomSmartSlot.view.getMeasuredWidth(), zoomSmartSlot.view.getMeasuredHeight());
        // The smart-zoom button's bottom lines up with slot 0's bottom at the right edge. With
        // dispWidth 1080, 100 px buttons, paddingRight 0 and slot 0 ending at 550, it spans
        // 980–1080 by 450–550; zoom in sits above it at top 350 and zoom out to its left at left
        // 880.
        int zoomLeft = dispWidth - zoomSmartSlot.rect.width() - paddingRight;
        int zoomTop = chartSlot.rect.bottom - zoomSmartSlot.rect.height();
        zoomSmartSlot.rect.offsetTo(zoomLeft, zoomTop);

        LayoutSlot zoomInSlot = slots.get(slotIndexByType[4]);
        zoomInSlot.rect.set(0, 0, zoomInSlot.view.getMeasuredWidth(), zoomInSlot.view.getMeasuredHeight());
        zoomInSlot.rect.offsetTo(zoomLeft,
                zoomSmartSlot.rect.top - zoomInSlot.rect.height());

        LayoutSlot zoomOutSlot = slots.get(slotIndexByType[5]);
        zoomOutSlot.rect.set(0, 0, zoomOutSlot.view.getMeasuredWidth(), zoomOutSlot.view.getMeasuredHeight());
        zoomOutSlot.rect.offsetTo(zoomSmartSlot.rect.left - zoomOutSlot.rect.width(),
                zoomTop);

        // Rectangles are applied only after all of them are computed, because later positions are
        // taken from earlier slots' edges.
        setViewLayoutFromRect(chartSlot);
        setViewLayoutFromRect(frontSlot);
        setViewLayoutFromRect(bpSlot);
        setViewLayoutFromRect(mapSlot);
        setViewLayoutFromRect(zoomSmartSlot);
        setViewLayoutFromRect(zoomInSlot);
        setViewLayoutFromRect(zoomOutSlot);

        // set up help button layout
        if (helpButton != null) {
            final Rect helpRect = new Rect();

            helpRect.set(0, 0, helpButton.getMeasuredWidth(), helpButton.getMeasuredHeight());
            final int hbLeft = dispWidth - paddingRight - helpRect.width();
            // Centres the button on slot 1; a slot spanning 550 to 700 and a 60 px button give top
            // 595.
            helpRect.offsetTo(hbLeft, bpSlot.rect.top + bpSlot.rect.height()/2 - helpRect.height()/2);
            helpButton.layout(helpRect.left, helpRect.top, helpRect.right, helpRect.bottom);
        }

        // bring slots to front
        bringChildToFront(chartSlot.view);
        bringChildToFront(frontSlot.view);
        bringChildToFront(bpSlot.view);
        bringChildToFront(mapSlot.view);
        if (playerControl != null)
            bringChildToFront(playerControl);

        bringChildToFront(zoomSmartSlot.view);
        bringChildToFront(zoomInSlot.view);
        bringChildToFront(zoomOutSlot.view);

        if (adPanel != null) {
            bringChildToFront(adPanel.adView);
            bringChildToFront(adPanel.nightOverlay);
        }
        if(helpButton != null)
            bringChildToFront(helpButton);

        if(helpOverlay != null)
        {
            // The overlay always covers the whole view, whatever its measured size.
            helpOverlay.layout(0, 0, dispWidth, dispHeight);
            bringChildToFront(helpOverlay);
        }

        // Labels are rebuilt from the fresh rectangles on each layout larger than 100 px in both
        // directions; smaller passes keep the earlier labels.
        if(dispHeight > 100 && dispWidth > 100)
        {
            helpOverlay.clearLabels();
            Resources res = context.getResources();

            helpOverlay.addLabel(bpSlot.rect, res.getString(ResourceIds.map_speed_chart_help));

            helpOverlay.addLabel(zoomInSlot.rect, res.getString(ResourceIds.map_zoom_in_help));
            helpOverlay.addLabel(zoomOutSlot.rect, res.getString(ResourceIds.map_zoom_out_help));
            helpOverlay.addLabel(zoomSmartSlot.rect, res.getString(ResourceIds.map_zoom_all_help));

            helpOverlay.addLabel(mapSlot.rect, res.getString(ResourceIds.map_elevation_chart_help));
            helpOverlay.addLabel(chartSlot.rect, res.getString(ResourceIds.map_map_help));
            if(playerControl != null) {
                // Uses spareRect, which is empty when the control is GONE.
                helpOverlay.addLabel(spareRect, "Player Control");
            }
        }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only the spec sizes are read and their modes are ignored, so the view always takes the
        // full size it is offered.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        boolean portraitView = (measuredWidth < measuredHeight);

        // At 10 px or less in either direction no children are measured, but the dimension is
        // still set.
        if (measuredWidth > 10 && measuredHeight > 10)
        {
            updateContentSize();

            // The smaller content side caps the player control width.
            int contentBoth = Math.min(contentWidth, contentHeight);

            // set up chart view
            LayoutSlot bpSlot = slots.get(slotIndexByType[1]);
            // Fixed-height rows are measured first and their heights summed in usedContentHeight,
            // so slot 0 gets whatever remains.
            bpSlot.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                                 MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
            int bpHeight = bpSlot.view.getMeasuredHeight();
            int usedContentHeight = bpHeight;

            // set up second chart or ad panel together with player control
            boolean adFree = UtilityHelpers.isProcessNamed(context, UtilityHelpers.appPackage);
            // An ad-free process measures slot 3 instead of the banner; otherwise slot 3 is not
            // measured here.
            if(adFree) {
                LayoutSlot mapSlot = slots.get(slotIndexByType[3]);
                mapSlot.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
                if(mapSlot.view.getVisibility() != GONE)
                    usedContentHeight += mapSlot.view.getMeasuredHeight();

                playerControl.measure(MeasureSpec.makeMeasureSpec(contentBoth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(bpHeight, MeasureSpec.UNSPECIFIED));
                if(playerControl.getVisibility() != GONE) {
                    usedContentHeight += playerControl.getMeasuredHeight();
                }
            }
            else {
                playerControl.measure(MeasureSpec.makeMeasureSpec(contentBoth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(bpHeight, MeasureSpec.UNSPECIFIED));
                if(playerControl.getVisibility() != GONE) {
                    usedContentHeight += playerControl.getMeasuredHeight();
                }

                // set up ad panel
                if (adPanel == null)
                    adPanel = createAdPanel();

                // Holds the protected lock monitor while the banner is measured.
                synchronized (lock)
                {
                    if (adPanel != null) {
                        int wSize = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST);
                        int hSize = MeasureSpec.makeMeasureSpec((int) (chartHeightDp * density), MeasureSpec.AT_MOST);
                        adPanel.measure(wSize, hSize);
                        // in portrait mode consider it's height
                        if (portraitView) {
                            hSize = adPanel.adView.getMeasuredHeight();
                            usedContentHeight += hSize;
                        }
                    }
                }
            }

            // set up front view
            LayoutSlot frontSlot = slots.get(slotIndexByType[2]);
            frontSlot.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                                 MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));
            usedContentHeight += frontSlot.view.getMeasuredHeight();

            // With contentHeight 1000, slot 1 at 150, slot 3 at 200, a 100 px control and slot 2
            // at 250, slot 0 gets exactly 300 px.
            int remainingHeight = contentHeight - usedContentHeight;

            LayoutSlot chartSlot = slots.get(slotIndexByType[0]);
            chartSlot.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY));

            // set up zoom buttons
            measureSlot(4, minSlotSize);
            measureSlot(5, minSlotSize);
            measureSlot(6, minSlotSize);

            // measure help button
            if(helpButton != null)
                helpButton.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(bpHeight, MeasureSpec.AT_MOST));

            // measure help view
            if(helpOverlay != null)
                helpOverlay.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));

        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
