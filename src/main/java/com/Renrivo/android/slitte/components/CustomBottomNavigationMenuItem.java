/*
 * Builds one entry of a bottom navigation bar. It inflates an icon-and-label layout, draws the
 * tab's icon as a bitmap, and shows a badge when the tab has suffix text. When selected, it
 * highlights itself with a coloured circle placed near the last touch point. Touches record where
 * the finger went down and open a QR scanner on an upward swipe. Clicks report the index to a
 * callback, then reload the current tab or switch to another one through the main activity. The
 * selected flag survives saved instance state.
 */
package com.Renrivo.android.slitte.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.TabManager;

/**
 * The inflated child, not this frame, gets the click and touch listeners, so only the second
 * constructor makes the item interactive.
 */
public class CustomBottomNavigationMenuItem extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

	private ImageView icon;
	private TextView text;
	private Context context;
	private Tab tab;
	/**
	 * Position in the bar: index 0 can skip the highlight, and index 4 closes the more-tabs view
	 * on click.
	 */
	private int tabIndex;

	private Animation zoomInAnim;
	/**
	 * Separate from the View's own selected state; it stops setSelection from rebuilding the
	 * highlight twice.
	 */
	private boolean selected;
	private Callback<Integer> clickCallback;

	/**
	 * Set on ACTION_DOWN and read by setSelection, so a touch-driven selection puts the circle
	 * near the finger; both start at 0.
	 */
	private int animTopMargin = 0;
	private int animLeftMargin = 0;

	private float mInitialMotionX;
	private float mInitialMotionY;

	/**
	 * Shadows the View's enabled state: setEnabled and isEnabled only touch this flag, which
	 * onClick and onTouch check first.
	 */
	private boolean enabled = true;


	/**
	 * Inflation constructor: it leaves context, tab, callback and the zoom animation unset and
	 * attaches no listeners, while the selection and badge paths use those fields.
	 */
	public CustomBottomNavigationMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_bnv_item, null);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		icon = (ImageView) view.findViewById(R.id.bnvItemIcon);
		text = (TextView) view.findViewById(R.id.bnvItemText);
	}

	public CustomBottomNavigationMenuItem(Context context, Tab tab, boolean isLeftItem, Callback<Integer> clickCallback, int tabIndex) {
		super(context);
		this.context = context;
		this.clickCallback = clickCallback;
		this.tabIndex = tabIndex;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_bnv_item, null);
		view.setClickable(true);
		view.setOnClickListener(this);
		view.setOnTouchListener(this);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		icon = (ImageView) view.findViewById(R.id.bnvItemIcon);
		text = (TextView) view.findViewById(R.id.bnvItemText);
		this.tab = tab;

		if (tab != null) {
			text.setText(tab.getText());

			String iconName = "fa-plus";
			if (tab.getIcon() != null)
				iconName = tab.getIcon();

			// Bitmap rendering goes through the activity singleton, so that instance must exist
			// when items are created.
			Bitmap bm = SlitteActivity.getInstance().iconAsBitmap(iconName, true, false, false);

			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bm);
			icon.setImageDrawable(bitmapDrawable);
		}
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		if (isLeftItem) {
			text.setVisibility(GONE);

			ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Converts 36 dp to pixels; for example, density 3 gives 108 px for both sides.
			layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metrics);
			layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metrics);
			icon.setLayoutParams(layoutParams);
		}
		zoomInAnim = AnimationUtils.loadAnimation(context, R.anim.zoom_in);


		setBadge(tab);
	}

	/**
	 * Hides the badge container unless the tab has non-empty suffix text; otherwise it inflates a
	 * badge layout into the container and shows the text.
	 */
	public void setBadge(Tab tab) {
		this.tab = tab;
		RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rlBadgeContainer);

		if (this.tab == null || this.tab.getSuffix() == null || this.tab.getSuffix().getText() == null || TextUtils.isEmpty(this.tab.getSuffix().getText().getValue())) {
			rootView.removeView((RelativeLayout) rootView.findViewById(R.id.rlBadge));
			rootView.setVisibility(INVISIBLE);
		} else {
			View badgeLayout = new View(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			badgeLayout = inflater.inflate(R.layout.badge_layout_chayns, rootView, false);
			rootView.addView(badgeLayout);
			TextView text = (TextView) badgeLayout.findViewById(R.id.badge);
			text.setText(this.tab.getSuffix().getText().getValue());
			text.setVisibility(VISIBLE);
			rootView.setVisibility(VISIBLE);
		}
	}

	public void setIcon(Drawable d) {
		icon.setImageDrawable(d);
	}

	public void setText(String newText) {
		text.setText(newText);
	}

	public Tab getTab() {
		return tab;
	}

	public void setTab(Tab tab) {
		this.tab = tab;
	}

	/**
	 * Sends View selection changes into the custom highlight: true builds it, false clears it.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			setSelection();
		} else {
			clearSelection();
		}
	}

	/**
	 * The callback gets the index before any navigation, even when the tab is null. With no tab,
	 * the only other action is closing the more-tabs view for index 4.
	 */
	@Override
	public void onClick(View v) {
		if (!enabled) {
			return;
		}
		if (clickCallback != null) {
			clickCallback.callback(tabIndex);
		}
		SlitteActivity activity = SlitteActivity.getInstance();
		if (tab == null) {
			if (tabIndex == 4) {
				activity.hideShowMoreTabsView();
			}
			return;
		}
		// Erneutes Antippen des aktuellen Tabs lädt ihn neu, sofern die Chayns-Seite nicht sichtbar ist
		if (tab.getTappID() == TabManager.getINSTANCE().getCurrentTappId() && tab.getTappID() == activity.getLastSelectedTappId()) {
			if (!activity.isChaynsSiteViewVisible()) {
				activity.forceReloadTapp();
			}
		} else {
			activity.onSelectTabEvent(new OnSelectTapEvent(tab.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false));
		}
		if (tabIndex == 4) {
			activity.hideShowMoreTabsView();
		}
	}

	/**
	 * Does nothing if already highlighted, or for index 0 while the activity reports a site view.
	 * Otherwise it replaces any old background layer with one drawn behind the content (negative
	 * Z), adds a circle sized by bnv_menuitem_bg_width at the touch-derived margins, zooms it in,
	 * and tints icon and label.
	 */
	private void setSelection() {
		if (selected)
			return;
		if (tabIndex == 0 && SlitteActivity.getInstance().isChaynsSiteView()) {
			return;
		}
		RelativeLayout oldBackground = (RelativeLayout) findViewById(R.id.bnv_menuitem_rl);
		if (oldBackground != null) {
			removeView(oldBackground);
		}
		RelativeLayout backgroundLayout = new RelativeLayout(context);
		backgroundLayout.setId(R.id.bnv_menuitem_rl);
		backgroundLayout.setZ(-10f);
		addView(backgroundLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.bnv_menuitem_bg_width), (int) getResources().getDimension(R.dimen.bnv_menuitem_bg_width));
		layoutParams.topMargin = animTopMargin;
		layoutParams.leftMargin = animLeftMargin;

		View bgView = new View(context);
		bgView.setId(R.id.bnv_menuitem_bg);
		bgView.setLayoutParams(layoutParams);
		bgView.setBackground(getResources().getDrawable(R.drawable.circle_color));
		backgroundLayout.addView(bgView);
		bgView.startAnimation(zoomInAnim);
		Drawable icon = this.icon.getDrawable();
		// mutate keeps the tint from spreading to other drawables that share the same state.
		icon.mutate();
		icon.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP);
		this.icon.setImageDrawable(icon);
		text.setTextColor(SlitteApp.getDefaultColorSchemeColor());

		selected = true;
	}

	/**
	 * Hides the circle rather than removing it; the next setSelection removes the whole background
	 * layer. The icon and label turn grey.
	 */
	private void clearSelection() {
		View bgView = findViewById(R.id.bnv_menuitem_bg);
		if (bgView != null) {
			bgView.setAnimation(null);
			bgView.setVisibility(GONE);
		}
		Drawable icon = this.icon.getDrawable();
		int color = getResources().getColor(R.color.account_grey);
		icon.mutate();
		icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		this.icon.setImageDrawable(icon);
		text.setTextColor(color);
		selected = false;
	}


	/**
	 * Always returns false so the click listener still receives the tap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (!enabled) {
			return false;
		}
		final int action = ev.getAction();

		final float x = ev.getX();
		final float y = ev.getY();
		// Measured from the stored down position, so it is only meaningful on ACTION_UP.
		final float diffY = y - mInitialMotionY;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mInitialMotionX = x;
				mInitialMotionY = y;

				// The offset from the icon width is clamped to plus or minus half that width, then
				// shifted by the circle radius. Example: width 48, radius 30, touch x 60 gives
				// xDiff 12, which is within 24, so the left margin is 42.
				float radius = getResources().getDimension(R.dimen.bnv_menuitem_bg_width) / 2f;
				float rectSize = getResources().getDimension(R.dimen.bottom_navigation_icon_width);
				float xDiff = x - rectSize;
				float yDiff = y - rectSize;


				xDiff = Math.max((int) xDiff, -(int) (rectSize / 2f));
				xDiff = Math.min((int) xDiff, (int) (rectSize / 2f));

				yDiff = Math.max((int) yDiff, -(int) (rectSize / 2f));
				yDiff = Math.min((int) yDiff, (int) (rectSize / 2f));

				animLeftMargin = (int) xDiff + (int) radius;
				animTopMargin = (int) yDiff + (int) radius;
				break;

			case MotionEvent.ACTION_UP:
				// An upward drag of more than 100 px between down and up opens the QR scanner.
				if (diffY < -100) {
					SlitteActivity.getInstance().openSlidingQRScanner();
				}
				mInitialMotionX = 0;
				mInitialMotionY = 0;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Redraws the icon from the given icon name the same way the constructor does; the selection
	 * tint is not reapplied.
	 */
	public void setIconText(String iconText) {
		Bitmap bm = SlitteActivity.getInstance().iconAsBitmap(iconText, true, false, false);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
		icon.setImageDrawable(drawable);
	}

	/**
	 * Writes the selected flag as 1 or 0 after the superclass state.
	 */
	private static class SavedState extends BaseSavedState {

		private int selected;

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in, ClassLoader loader) {
				// A read failure is printed, and null is returned instead of a state.
				try {
					return new SavedState(in, loader);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			readState(in);
		}

		private SavedState(Parcel in, ClassLoader classLoader) {
			super(in, classLoader);
			readState(in);
		}

		private void readState(Parcel in) {
			selected = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(selected);
		}

		@Override
		public String toString() {
			return CustomBottomNavigationMenuItem.class.getSimpleName() + "." + SavedState.class.getSimpleName() + "{"
					+ Integer.toHexString(System.identityHashCode(this)) + " selected=" + selected
					+ "}";
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superParcel = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superParcel);
		savedState.selected = selected ? 1 : 0;
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Restores only the flag and requests layout. The highlight views are not rebuilt, and
		// with the flag true a later setSelection skips drawing.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		this.selected = savedState.selected == 1;
		requestLayout();
	}
}
