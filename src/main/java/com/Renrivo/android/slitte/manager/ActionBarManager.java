/*
 * Runs the collapsible header bar of the main activity. It sizes the header from the cover image's
 * aspect ratio, moves it with parallax as the web content or the side menu list scrolls, and fills
 * it with a cover video, image and second layer read from cached files. The constructor wires the
 * views, styles the toolbar, adds the menu header to the side list, registers on the event bus and
 * shows the profile picture. Heights live in static fields that the static getters share: zeroing
 * them and then calling resizeActionBar is how a new layout is applied. onTappScroll does the
 * moving, and resizeActionBar calls it with zero deltas to snap the bar open again.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.Renrivo.android.chayns.api.models.Image;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.BlurBuilder;
import com.Renrivo.android.slitte.animation.ActionBarShowAnimation;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.events.OnBackgroundImageUpdate;
import com.Renrivo.android.slitte.fragments.base.OnTappScrollInterface;
import com.Renrivo.android.slitte.network.events.OnChaynsIDAreaUpdateEvent;
import com.Renrivo.android.slitte.network.events.OnUserImageChanged;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FadeView;
import com.Renrivo.android.slitte.widgets.VideoTextureView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.renrivo.utilities.logger.Log;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Implements OnTappScrollInterface, so web-content scrolling reports its deltas to onTappScroll
 * and can query getScrollY or call showActionBar.
 */
public class ActionBarManager implements OnTappScrollInterface {
	private final String TAG = ActionBarManager.class.getName();

	/**
	 * A positive deltaY above this value counts as a fast fling back toward the top; while the bar
	 * is fully hidden it brings the ID strip back in one step.
	 */
	private static final int SCROLL_SPEED_THRESHOLD = 800;
	/**
	 * True once the bar's translation has reached the fully hidden position; openMenu and
	 * prepareHeaderPlaceholder read it.
	 */
	public boolean actionBarScrolledUp;
	/**
	 * Whether the bar is still tall enough for the large app icon; recomputed on each onTappScroll
	 * pass.
	 */
	public boolean actionBarBig;
	/**
	 * Side-list offset from the previous scroll callback, used to turn absolute offsets into
	 * per-callback deltas.
	 */
	private int lastScrollY;
	/**
	 * Set by openMenu and cleared by closeMenu (also through resizeActionBar); gates list-scroll
	 * forwarding, web view syncing and icon resizing.
	 */
	private boolean menuOpened;

	/**
	 * The last bitmaps handed to the fade views; new decodes are compared to them with sameAs so
	 * an unchanged cover is not faded in again.
	 */
	private Bitmap lastCoverImageBitmap;
	private Bitmap lastCoverSecondLayerBitmap;

	/**
	 * Static, so the static height getters can use it; it ends up equal to DisplayMetrics.density.
	 */
	private static float densityFactor;
	/**
	 * chaynsIDVisible records the last seen visibility of the ID area so changes can be detected;
	 * isChaynsIDVisible mirrors the settings flag and is refreshed in the constructor and
	 * onResume.
	 */
	private static boolean chaynsIDVisible, isChaynsIDVisible;
	private static boolean withTitleImage;
	private static int screenWidth;
	/**
	 * Last computed header height in pixels, written by getActionBarHeight2; the layout-changing
	 * paths zero it before calling resizeActionBar.
	 */
	private static int m_actionBarHeight;
	private static int m_actionBarHeightForWebView;
	/**
	 * True while hideTitleImage(true) is in effect; getActionBarHeight2 then returns 0 and
	 * onBackgroundImageUpdate does nothing.
	 */
	private static boolean titleImageToggled;
	private View rlActionBarContent;

	private CircleImageView circleUserImageView;
	private IconTextView chaynsLogo;
	private View vChaynsId;
	private FadeView m_ivTitleImage;
	private FadeView m_ivSecondLayer;
	private VideoTextureView m_vtvVideo;
	private View m_rlActionBar;
	private Activity mActivity;
	private View vMenuHeader;
	private View vMenuHeaderPlaceholder;
	/**
	 * Side-list row heights keyed by adapter position, recorded when a row is first visible;
	 * getListViewScrollY sums them to estimate the pixel offset.
	 */
	private SparseIntArray m_scrollItemsHeight;
	private ListView lvLeftMenu;
	private Toolbar m_toolbar;

	/**
	 * Delay in milliseconds before the restarted cover video fades in, so the new still image
	 * shows first.
	 */
	private final static int COVER_FADE_DURATION = 800;

	/**
	 * Callback contract for a view that can be scrolled to a y offset and told whether the menu is
	 * open.
	 */
	public interface FreakyScrolling{
		void scrollView(int y);
		void setMenuOpened(boolean open);
	}

	/**
	 * Order matters: the static metrics are captured before resizeActionBar reads screenWidth and
	 * densityFactor, and the menu header is inflated before resizeActionBar sizes its placeholder.
	 */
	public ActionBarManager(Activity activity, boolean withTitleImage, boolean withToolbar) {
		mActivity = activity;
		SettingsManager settings = SettingsManager.getINSTANCE();
		ColorManager colorManager = ColorManager.getINSTANCE();

		// The settings flag is read here and again in onResume; hideTitleImage clears it while the
		// title image is hidden.
		isChaynsIDVisible = settings.isChaynsIDEnabled();

		if(withToolbar) {
			m_toolbar = (Toolbar) activity.findViewById(R.id.tbMain);

			// The configured color string is tried first. A malformed value makes Color.parseColor
			// throw, and the ColorManager toolbar color is used instead.
			if (settings.getActionBarColor() != null && !TextUtils.isEmpty(settings.getActionBarColor())) {
				try {
					m_toolbar.setBackgroundColor(Color.parseColor(settings.getActionBarColor()));
				} catch (Exception e) {
					m_toolbar.setBackgroundColor(colorManager.getToolbar());
				}
			} else
				m_toolbar.setBackgroundColor(colorManager.getToolbar());
		}

		// In the isChaynsApp build this fixed light color replaces whatever was set above.
		if (SlitteApp.isChaynsApp() && m_toolbar != null)
			m_toolbar.setBackgroundColor(Color.parseColor("#F9F9F9"));

		Context context = SlitteApp.getAppContext();
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Multiplying by 160 and dividing by 160 again leaves densityFactor equal to density, e.g.
		// 2.75 becomes 440 and then 2.75.
		float densityDpi = displayMetrics.density * 160;
		densityFactor = densityDpi / 160;

		// screenWidth is only updated when the window service is available; otherwise it keeps its
		// earlier static value, which starts at 0.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}

		vChaynsId = activity.findViewById(R.id.vChaynsId);
		// Defaults to true and is replaced by the constructor argument only when the header layout
		// exists.
		ActionBarManager.withTitleImage = true;

		m_rlActionBar = activity.findViewById(R.id.rlActionBar);
		lvLeftMenu = (ListView)activity.findViewById(R.id.tabs_listview);
		TextView userName = (TextView) activity.findViewById(R.id.tvMenuHeaderUserName);

		RelativeLayout chaynsLogin = (RelativeLayout) activity.findViewById(R.id.rlChaynsIDLoggedIn);
		// Color 0 is fully transparent, so the header area behind the logged-in row shows through.
		chaynsLogin.setBackground(new ColorDrawable(0));

		circleUserImageView = (CircleImageView)activity.findViewById(R.id.chaynsProfileImage);
		chaynsLogo = (IconTextView) activity.findViewById(R.id.itvChaynsIDKeyLoggedIn);

		// The key icon shows the font icon glyph in the ID text color.
		chaynsLogo.setText(IconManager.getINSTANCE().getFontAwesomeIcon(Iconify.IconValue.ts_chayns.name()));
		((TextView) activity.findViewById(R.id.itvChaynsIDKeyLoggedIn)).setText(IconManager.getINSTANCE().getFontAwesomeIcon(Iconify.IconValue.ts_chayns.name()));
		((TextView) activity.findViewById(R.id.itvChaynsIDKeyLoggedIn)).setTextColor(colorManager.getChaynsIDText());

		// Inflated with the list as parent only for its layout params (attach is false); it is
		// added below as a non-selectable header.
		vMenuHeader = LayoutInflater.from(context).inflate(R.layout.menu_header, lvLeftMenu, false);
		vMenuHeaderPlaceholder = vMenuHeader.findViewById(R.id.vMenuHeaderPlaceholder);

		if (lvLeftMenu != null) {
			vMenuHeader.setBackgroundColor(colorManager.getTappBackground());
			// Header views sit at list position 0, so their height is part of the offset
			// getListViewScrollY computes.
			lvLeftMenu.addHeaderView(vMenuHeader, null, false);
		}

		if(m_rlActionBar != null){
			rlActionBarContent = m_rlActionBar.findViewById(R.id.rlActionBarContent);
			ActionBarManager.withTitleImage = withTitleImage;
			m_ivTitleImage = (FadeView) m_rlActionBar.findViewById(R.id.ivMainImageView);
			m_ivSecondLayer = (FadeView) m_rlActionBar.findViewById(R.id.ivSecondLayer);
			m_vtvVideo = (VideoTextureView) m_rlActionBar.findViewById(R.id.vtvVideo);
			// Sizes the content and placeholder and, through onTappScroll(0, 0), resets the bar
			// and parallax translations.
			resizeActionBar();
			
			if(!SlitteApp.isChaynsApp())
				onBackgroundImageUpdate(new OnBackgroundImageUpdate(true));
		}

		// onPause unregisters and onResume registers again, so events arrive only while the
		// activity is resumed.
		EventBus.getInstance().register(this);

		m_scrollItemsHeight = new SparseIntArray();
		if(lvLeftMenu != null){
			// Converts list movement into a pixel offset and forwards the change as a web-style
			// scroll while the menu is open.
			lvLeftMenu.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
					int currentY = getListViewScrollY();
					// An unchanged offset is dropped, so no zero delta reaches onTappScroll, where
					// deltaY 0 snaps the bar fully open.
					if(currentY == lastScrollY)
						return;
					// Example: lastScrollY 100 and currentY 160 give calcY 60, passed on as
					// onTappScroll(-60, 160) so the bar moves up with the list content.
					int calcY = currentY - lastScrollY;
					lastScrollY = currentY;
					if(menuOpened)
						onTappScroll(-calcY, currentY);
				}
			});
		}

		// The picture is shown only when both FileManager.existsFile and File.exists hold; it is
		// decoded down to about the user_image_height square, and otherwise the key logo shows.
		if (FileManager.existsFile(FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
			File file = new File(FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));

			if (file.exists()) {
				circleUserImageView.setImageBitmap(decodeSampledBitmap(file.getAbsolutePath(), (int) context.getResources().getDimension(R.dimen.user_image_height), (int) context.getResources().getDimension(R.dimen.user_image_height)));
				circleUserImageView.setVisibility(View.VISIBLE);
				chaynsLogo.setVisibility(View.GONE);
			} else {
				circleUserImageView.setVisibility(View.GONE);
				chaynsLogo.setVisibility(View.VISIBLE);
			}
		} else {
			circleUserImageView.setVisibility(View.GONE);
			chaynsLogo.setVisibility(View.VISIBLE);
		}

		// A null event runs the same UI-thread refresh as a real one: profile picture, ID area
		// reset and tab refresh.
		onChaynsIDAreaUpdateEvent(null);

		userName.setTextColor(colorManager.getChaynsIDTappBackground());
		chaynsLogo.setTextColor(colorManager.getChaynsIDTappBackground());
	}

	public Toolbar getToolbar() {
		return m_toolbar;
	}

	/**
	 * Estimates how far the side list has scrolled in pixels, since ListView exposes only
	 * positions. Example: header height 300 recorded at position 0, first visible row at position
	 * 1 with height 100 and top -40: sum 400, minus -40, minus 100, gives 340.
	 */
	private int getListViewScrollY(){

		if(lvLeftMenu == null) return 0;
		View c = lvLeftMenu.getChildAt(0);
		if(c == null){
			return 0;
		}

		int firstVisiblePosition = lvLeftMenu.getFirstVisiblePosition();
		int top = c.getTop();

		// Re-records the first visible row's height. Rows are measured only when they reach the
		// top, so positions never seen there count as 0 in the sum.
		m_scrollItemsHeight.delete(firstVisiblePosition);
		m_scrollItemsHeight.put(firstVisiblePosition,c.getHeight());

		int headerHeight = 0;
		// Sums positions from the first visible one down to 0 inclusive, which counts the first
		// visible row itself once.
		for(int i = firstVisiblePosition; i >= 0; --i){
			headerHeight += m_scrollItemsHeight.get(i);
		}

		// The first row's own height is taken off again because only the part scrolled past its
		// top counts.
		return headerHeight - top - c.getHeight();
	}

	/**
	 * On scroll of Main Webview. Translate ActionBar.
	 * @param deltaY Distance scrolled since the last call.
	 * @param scrollY Number where WebView is scrolled to.
	 */
	@Override
	public void onTappScroll(int deltaY, int scrollY){
	    // Fully hidden translation is minus the bar height, e.g. a 400 px bar gives -400; the
	    // translation is kept within -400 to 0.
	    final float MOVE_THRESHOLD = -getActionBarHeight2();

		// A zero delta comes from resizeActionBar; with a logged-in user and the area enabled, the
		// ID area is forced visible and opaque.
		if(deltaY == 0 && vChaynsId != null && LoginManager.getInstance().isLoggedIn() && isChaynsIDVisible){
			vChaynsId.setVisibility(View.VISIBLE);
			vChaynsId.setAlpha(1);
		}

		// Without the header layout there is nothing to move; only the small icon state is
		// applied.
		if (m_rlActionBar == null){
            actionBarBig = false;
            if (menuOpened)
                ((SlitteActivity)mActivity).resizeAppIcon(actionBarBig);
            return;
		}

		float moveY;
		float delta;
		SlitteActivity slActi = (SlitteActivity)mActivity;
		Context context = SlitteApp.getAppContext();
		Resources resources = context.getResources();

		// Moves the bar only when it is partly shown, when scrolling back toward the top, or on a
		// fast fling while fully hidden; otherwise the else branch marks the icon small.
		if((m_rlActionBar.getTranslationY() > MOVE_THRESHOLD && m_rlActionBar.getTranslationY() <= 0)
				|| (deltaY > 0 && m_rlActionBar.getTranslationY() <= 0)
				|| (actionBarScrolledUp && deltaY > SCROLL_SPEED_THRESHOLD)){

			// A zero delta snaps the bar fully open before the new position is computed.
			if(deltaY == 0)
				m_rlActionBar.setTranslationY(0);

			// Example: translation -100 and deltaY -60 give moveY -160, and delta = -400 - (-160)
			// = -240.
			moveY = m_rlActionBar.getTranslationY() + deltaY;

			delta = MOVE_THRESHOLD - moveY;
			// The first test means a jump larger than the bar height; the second means the content
			// is scrolled past the header.
			if(-deltaY < MOVE_THRESHOLD || scrollY > -MOVE_THRESHOLD){
				// When the content is past the header: a slow return while fully hidden is
				// ignored, a return while the ID area sits in place is ignored, and an ID area
				// pushed above its own height snaps the bar hidden.
				if(scrollY > -MOVE_THRESHOLD){
					if(actionBarScrolledUp && deltaY > 0 && deltaY < SCROLL_SPEED_THRESHOLD){
						return;
					} else if(deltaY > 0 && vChaynsId.getTranslationY() == 0){
						return;
					} else if(vChaynsId.getTranslationY() < -vChaynsId.getHeight()) {
						moveY = MOVE_THRESHOLD;
					}
				}else{
					// A jump bigger than the bar height near the top of the content opens the bar
					// fully.
					moveY = 0;
				}
			}

			// With the side menu open the web view is kept in step: the full bar height when fully
			// hidden, otherwise the reported scrollY.
			if(menuOpened)
				slActi.scrollWebView(MOVE_THRESHOLD == moveY ? m_rlActionBar.getHeight() : scrollY);

			// Clamps moveY into the range from the hidden position to 0.
			if(moveY > 0)
				moveY = 0;
			if(moveY < MOVE_THRESHOLD)
				moveY = MOVE_THRESHOLD;

			// Fast fling while hidden and far down: only the ID strip is revealed. Example: -400
			// plus a 120 px strip gives translation -280.
			if(actionBarScrolledUp && deltaY > SCROLL_SPEED_THRESHOLD && scrollY > -MOVE_THRESHOLD) {
				vChaynsId.setTranslationY(0);
				m_rlActionBar.setTranslationY(MOVE_THRESHOLD + vChaynsId.getHeight());
				vChaynsId.setAlpha(1);
				return;
			}

			// This first value only chooses the ID area translation and is recomputed below. A
			// negative delta means the bar is above the hidden position, so the ID area stays put;
			// otherwise it shifts up by its height plus delta.
			actionBarBig = (-1 * delta) > 0;
			if (actionBarBig)
				vChaynsId.setTranslationY(0);
			else
				vChaynsId.setTranslationY(-1 * (vChaynsId.getHeight() + delta));
			// Fully hidden exactly when the clamped position equals the threshold.
			actionBarScrolledUp = (moveY == MOVE_THRESHOLD);

			m_rlActionBar.setTranslationY(moveY);

			// Parallax: the cover layers shift down by a tenth of how far the bar moved up, e.g.
			// moveY -200 gives +20.
			final float PARALAX_FACTOR = -1F;
			float parAlaxMoveY = PARALAX_FACTOR * moveY;
			parAlaxMoveY *= 0.1F;
			m_ivTitleImage.setTranslationY(parAlaxMoveY);
			m_ivSecondLayer.setTranslationY(parAlaxMoveY);
			m_vtvVideo.setTranslationY(parAlaxMoveY);

			// The bar counts as big while it stays above the hidden position by more than the
			// icon's top margin. Example: margin 48 and threshold -400: moveY -300 gives -348,
			// big; moveY -360 gives -408, small.
			actionBarBig = (moveY - resources.getDimensionPixelSize(R.dimen.app_icon_top_margin) > MOVE_THRESHOLD);
			if(vChaynsId != null && TabManager.getINSTANCE().isWithTitleImage() && vChaynsId.getVisibility() != View.GONE){
				// Alpha fades with the share of the height scrolled away, e.g. moveY -200 of 400
				// gives 0.5.
				vChaynsId.setAlpha(1 - Math.abs(moveY / getActionBarHeight2()));
				vChaynsId.setVisibility(actionBarBig ? View.VISIBLE : View.INVISIBLE);
			}
			// The icon is resized when the bar is big, or at any state while the menu is open.
			if(actionBarBig || menuOpened)
				slActi.resizeAppIcon(actionBarBig);
		}else{
            actionBarBig = false;
			if(menuOpened)
                slActi.resizeAppIcon(actionBarBig);
		}
	}



	/**
	 * Open ActionBar
	 */
	@Override
	public void showActionBar() {
		if (m_rlActionBar != null){
			// Only a partly or fully hidden bar is animated. The parallax and ID area offsets are
			// zeroed first so they match the opened position.
			if(m_rlActionBar.getTranslationY() < 0){
				ActionBarShowAnimation animation = new ActionBarShowAnimation(m_rlActionBar, null);

				if(m_ivTitleImage != null)
					m_ivTitleImage.setTranslationY(0);
				if(m_ivSecondLayer != null)
					m_ivSecondLayer.setTranslationY(0);
				if(m_vtvVideo != null)
					m_vtvVideo.setTranslationY(0);
				if(vChaynsId != null)
					vChaynsId.setTranslationY(0);

				m_rlActionBar.startAnimation(animation);
				actionBarScrolledUp = false;
			}
		}
	}

	/**
	 * When the bar is hidden and the placeholder is showing, the list jumps to the first item
	 * after the header; the placeholder is then collapsed.
	 */
	public void openMenu(){

		menuOpened = true;

		// A null placeholder leaves only the menuOpened flag set.
		if(vMenuHeaderPlaceholder == null)
			return;

		if(actionBarScrolledUp && vMenuHeaderPlaceholder.getVisibility() == View.VISIBLE)
			lvLeftMenu.setSelectionAfterHeaderView();
		Log.d(TAG, "setVisibility " + actionBarScrolledUp);
		prepareHeaderPlaceholder();
	}

	/**
	 * The placeholder reserves room under the visible header; it is removed while the bar is
	 * scrolled up. It needs the constructor to have inflated the menu header.
	 */
	public void prepareHeaderPlaceholder(){
		vMenuHeaderPlaceholder.setVisibility(actionBarScrolledUp ? View.GONE : View.VISIBLE);
	}

	/**
	 * Also called at the end of each resizeActionBar, so every resize marks the menu closed.
	 */
	public void closeMenu(){
		menuOpened = false;
	}

	/**
	 * Get Y position of Actionbar.
	 * @return Y Position of Actionbar.
	 */
	@Override
	public float getScrollY() {
		// Returns the bar's translation, kept between minus its height and 0 by onTappScroll, or 0
		// without a header layout.
		if(m_rlActionBar != null)
            return m_rlActionBar.getTranslationY();
		return 0;
	}

	/**
	 * OTTO EVENT: update of profile picture
	 * @param onUserImageChanged OTTO EVENT
	 */
	@Subscribe
	public void onUserImageChanged(OnUserImageChanged onUserImageChanged){
		// Null events and events not flagged as an image change are ignored.
		if(onUserImageChanged == null)
			return;

		if (!onUserImageChanged.isUserImageChange())
			return;

		// The bitmap is decoded on the calling thread and only the view changes are posted to the
		// UI thread; when existsFile is false the views are left unchanged.
		final Context context = SlitteApp.getAppContext();
	    if(FileManager.existsFile(FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))){
			File file = new File(FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));

			if (file.exists()) {
				final Bitmap bitmap = decodeSampledBitmap(file.getAbsolutePath(), (int) context.getResources().getDimension(R.dimen.user_image_height), (int) context.getResources().getDimension(R.dimen.user_image_height));
				mActivity.runOnUiThread(() -> {
					circleUserImageView.setImageBitmap(bitmap);
					circleUserImageView.setVisibility(View.VISIBLE);
					chaynsLogo.setVisibility(View.GONE);
				});
			} else {
				mActivity.runOnUiThread(() -> {
					circleUserImageView.setVisibility(View.GONE);
					chaynsLogo.setVisibility(View.VISIBLE);
				});
			}
		}
	}

	/**
	 * Checks the user image first, then, when isFBLoggedIn holds, the facebookProfileImage file;
	 * otherwise the key logo. If the second file's File.exists check fails, the views keep their
	 * state.
	 */
	private void setProfilePicture(){

		Context context = SlitteApp.getAppContext();
		if(FileManager.existsFile(FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"))) {
			File file = new File(FileManager.getImagePath(context, FileManager.eImageTypes.chaynsUserImage, "userimage.jpg"));

			if(file.exists()){
				Bitmap bitmap = decodeSampledBitmap(file.getAbsolutePath(),  (int) context.getResources().getDimension(R.dimen.user_image_height), (int) context.getResources().getDimension(R.dimen.user_image_height));
				circleUserImageView.setImageBitmap(bitmap);
				circleUserImageView.setVisibility(View.VISIBLE);
				chaynsLogo.setVisibility(View.GONE);
			}else{
				circleUserImageView.setVisibility(View.GONE);
				chaynsLogo.setVisibility(View.VISIBLE);
			}
		}else if(LoginManager.getInstance().isFBLoggedIn() && FileManager.existsFile(FileManager.getImagePath(context, FileManager.eImageTypes.facebookProfileImage, "facebookimage.jpg"))){
			File file = new File(FileManager.getImagePath(context, FileManager.eImageTypes.facebookProfileImage, "facebookimage.jpg"));
			if(file.exists()){
				Bitmap bitmap = decodeSampledBitmap(file.getAbsolutePath(), (int) context.getResources().getDimension(R.dimen.user_image_height), (int) context.getResources().getDimension(R.dimen.user_image_height));
				circleUserImageView.setImageBitmap(bitmap);
				circleUserImageView.setVisibility(View.VISIBLE);
				chaynsLogo.setVisibility(View.GONE);
			}
		}else{
			circleUserImageView.setVisibility(View.GONE);
			chaynsLogo.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * OTTO EVENT: event on change of area in which the ChaynsID button is in (name or Login button)
	 * @param onChaynsIDAreaUpdateEvent OTTO EVENT
	 */
	@Subscribe
	public void onChaynsIDAreaUpdateEvent(OnChaynsIDAreaUpdateEvent onChaynsIDAreaUpdateEvent){
		// Without an activity nothing can run on the UI thread, so the event is dropped.
		if(mActivity == null)
			return;

		// The whole refresh runs on the UI thread because it touches views and calls activity
		// methods.
		mActivity.runOnUiThread(() -> {
            setProfilePicture();

            //RESET CHAYNS ID VIEW
            if(vChaynsId != null){
                // The ID area is reset to GONE before the tab refresh, which may show it again.
                vChaynsId.setVisibility(View.GONE);
                chaynsIDVisible = false;
            }

			TabManager tabMgr = TabManager.getINSTANCE();
			tabMgr.refeshTabs();

            // Compares the area's visibility after refeshTabs with the recorded flag; a change in
            // either direction needs a new layout.
            boolean doResize = false;
            if(vChaynsId != null && tabMgr.isWithTitleImage()){
				if(vChaynsId.getVisibility() == View.VISIBLE && !chaynsIDVisible)
					doResize = true;

				if(vChaynsId.getVisibility() == View.GONE && chaynsIDVisible)
					doResize = true;
			}

			if(vChaynsId != null && tabMgr.isWithTitleImage()){
				chaynsIDVisible = vChaynsId.getVisibility() == View.VISIBLE;
			}

            if(doResize){
                // Zeroing both heights, recalculating the activity's views and resizing applies
                // the new header height.
                m_actionBarHeight = m_actionBarHeightForWebView = 0;
				((SlitteActivity)mActivity).recalculateViews();
                resizeActionBar();
            }
        });
	}

	/**
	 * Updates the title image, video and second layer of the action bar.
	 * After that it resizes the action bar (resizeActionBar).
	 *
	 * @param onBackgroundImageUpdate OTTO EVENT
	 */
	@Subscribe
	public void onBackgroundImageUpdate(final OnBackgroundImageUpdate onBackgroundImageUpdate){

		// Skipped in the isChaynsApp build and while hideTitleImage(true) is in effect.
		if(SlitteApp.isChaynsApp())
			return;
		
		if(titleImageToggled)
			return;
		
		final Context context = SlitteApp.getAppContext();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// This local screenWidth shadows the static field and is used as the decode target width
		// below.
		int screenWidth = size.x;
		
		View vShadowLayer1 = mActivity.findViewById(R.id.shadowLayer1);
		View vShadowLayer2 = mActivity.findViewById(R.id.shadowLayer2);

		// Tapp-specific files live under TappCover, keyed by the current tapp id; global fallbacks
		// live under BackgroundImage.
		final String tappId = String.valueOf(SlitteApp.getCurrentTappId());
		File fBackgroundVideoTappSpecific = new File(FileManager.getImagePath(context, FileManager.eImageTypes.TappCover, "background_title_video.mp4", tappId));
		File fBackgroundImageTappSpecific = new File(FileManager.getImagePath(context, FileManager.eImageTypes.TappCover, "background_image.png", tappId));
		File fBackgroundSecondLayerTappSpecific = new File(FileManager.getImagePath(context, FileManager.eImageTypes.TappCover, "background_second_layer.png", tappId));
		File fBackgroundImageGlobal = new File(FileManager.getImagePath(context, FileManager.eImageTypes.BackgroundImage, "background_image.png"));
		File fBackgroundSecondLayerGlobal = new File(FileManager.getImagePath(context, FileManager.eImageTypes.BackgroundImage, "background_second_layer.png"));

		// Without a title image the header shows a blurred copy of the app icon, and only for
		// logged-in users; the second shadow layer is used.
		if(!TabManager.getINSTANCE().isWithTitleImage()){
			if(!LoginManager.getInstance().isLoggedIn())
				return;
			
			ImageView ivMenuIcon = (ImageView) mActivity.findViewById(R.id.tbAppIcon);
			if(ivMenuIcon == null) return;

			vShadowLayer1.setVisibility(View.GONE);
			vShadowLayer2.setVisibility(View.VISIBLE);
			
			final Bitmap bitmap;

			Drawable drawable = ivMenuIcon.getDrawable();
			// The blur runs on the calling thread; only showing the result is posted to the UI
			// thread.
			bitmap = BlurBuilder.blur(mActivity, drawable);
			
			mActivity.runOnUiThread(() -> {
				m_ivTitleImage.showImage(bitmap);
			});
			return;
		}

		vShadowLayer1.setVisibility(View.VISIBLE);
		vShadowLayer2.setVisibility(View.GONE);

		// Video handling needs a non-null event and is skipped on product devices.
		if(onBackgroundImageUpdate != null && !SlitteApp.isProductDevice()){
			
			File fBackgroundVideoGlobal = new File(FileManager.getImagePath(context, FileManager.eImageTypes.BackgroundImage, "background_title_video.mp4"));

			// Video plays when a tapp video exists, or when a global video exists and no tapp
			// image overrides it. Example: global video plus tapp image stops and hides the video.
			if((fBackgroundVideoTappSpecific.exists() || (fBackgroundVideoGlobal.exists() && !fBackgroundImageTappSpecific.exists())) && m_vtvVideo != null){
				long delay = 0L;

				File fBackgroundVideo = fBackgroundVideoTappSpecific.exists() ? fBackgroundVideoTappSpecific : fBackgroundVideoGlobal;
				File fBackgroundImage = fBackgroundImageTappSpecific.exists() ? fBackgroundImageTappSpecific : fBackgroundImageGlobal;
				// With a previous cover shown and a differing new image, the video restarts
				// transparent behind the image and fades in after COVER_FADE_DURATION. On the
				// first load the last cover is null, so the direct start below is used.
				if(fBackgroundImage.exists()) {
					final Bitmap bitmap = decodeSampledBitmap(fBackgroundImage.getAbsolutePath(), screenWidth, (int) context.getResources().getDimension(R.dimen.actionbar_title_image_height));
					// A failed decode returns null, so the global image is tried instead.
					final Bitmap bitmap1 = bitmap != null ? bitmap : decodeSampledBitmap(fBackgroundImageGlobal.getAbsolutePath(), screenWidth, (int) context.getResources().getDimension(R.dimen.actionbar_title_image_height));
					if (getLastCoverImageBitmap() != null && bitmap1 != null && !bitmap1.sameAs(getLastCoverImageBitmap())) {
						m_vtvVideo.post(() -> {
							m_vtvVideo.stop();
							m_vtvVideo.setAlpha(0f);
							m_vtvVideo.setVisibility(View.VISIBLE);

							m_vtvVideo.setVideoPath(fBackgroundVideo.getAbsolutePath(), onBackgroundImageUpdate.isVideoChange());
							m_vtvVideo.start();
						});

						m_ivTitleImage.post(() -> {
							m_ivTitleImage.setVisibility(View.VISIBLE);
							m_ivTitleImage.showImage(bitmap1);
							setLastCoverImageBitmap(bitmap1);
						});
						delay = COVER_FADE_DURATION;
					}
				}

				// No cross-fade pending: the video starts and becomes visible at once.
				if(delay == 0L){
					m_vtvVideo.post(() -> {
						m_vtvVideo.setVideoPath(fBackgroundVideo.getAbsolutePath(), onBackgroundImageUpdate.isVideoChange());
						m_vtvVideo.start();
						m_vtvVideo.setVisibility(View.VISIBLE);
					});
				}else {
					// After the delay the video fades from transparent to opaque over 100 ms.
					m_vtvVideo.postDelayed(() -> {
						m_vtvVideo.animate()
								.alpha(1)
								.setDuration(100)
								.start();
					}, delay);
				}

			}else if(m_vtvVideo != null){
				m_vtvVideo.post(() -> {
					m_vtvVideo.stop();
					m_vtvVideo.setVisibility(View.GONE);
				});
			}
		}


		if(m_ivTitleImage != null) {
			// Neither image exists: the bundled drawable is decoded at half width and half height.
			// Integer division comes first, so a width of 1081 gives 540.
			if(!fBackgroundImageTappSpecific.exists() && !fBackgroundImageGlobal.exists()){
				m_ivTitleImage.post(() -> {
					final Bitmap bitmap = decodeSampledBitmapFromResource(R.drawable.background, (int) Math.ceil(screenWidth / 2), (int) context.getResources().getDimension(R.dimen.actionbar_title_image_height) / 2);
					if(bitmap == null)
						return;

					m_ivTitleImage.setVisibility(View.VISIBLE);

					// sameAs compares pixel data, so an identical cover is not faded in again, but
					// the stored reference is still updated.
					if(getLastCoverImageBitmap() == null || !bitmap.sameAs(getLastCoverImageBitmap())){
						m_ivTitleImage.showImage(bitmap);
					}

					setLastCoverImageBitmap(bitmap);
				});
			}else {
				final File fBackgroundImage = fBackgroundImageTappSpecific.exists() ? fBackgroundImageTappSpecific : fBackgroundImageGlobal;
				m_ivTitleImage.post(() -> {

					// Falls back from the chosen file to the global image, then to the bundled
					// drawable; only if all three fail does nothing change.
					Bitmap bitmap = decodeSampledBitmap(fBackgroundImage.getAbsolutePath(), screenWidth, (int) context.getResources().getDimension(R.dimen.actionbar_title_image_height));
					if(bitmap == null)
						bitmap = decodeSampledBitmap(fBackgroundImageGlobal.getAbsolutePath(), screenWidth, (int) context.getResources().getDimension(R.dimen.actionbar_title_image_height));

					if (bitmap == null)
						bitmap = decodeSampledBitmapFromResource(R.drawable.background, (int) Math.ceil(screenWidth / 2), (int) context.getResources().getDimension(R.dimen.actionbar_title_image_height) / 2);

					if(bitmap == null)
						return;

					m_ivTitleImage.setVisibility(View.VISIBLE);

					if(getLastCoverImageBitmap() == null || !bitmap.sameAs(getLastCoverImageBitmap())){
						m_ivTitleImage.showImage(bitmap);
					}

					setLastCoverImageBitmap(bitmap);
				});
			}
		}


		if(m_ivSecondLayer != null) {
			// The second layer is cleared when no tapp layer exists and either no global layer
			// exists or a tapp image or video is present. Example: global layer plus tapp image
			// clears it.
			if(!fBackgroundSecondLayerTappSpecific.exists() && (!fBackgroundSecondLayerGlobal.exists() || fBackgroundImageTappSpecific.exists() || fBackgroundVideoTappSpecific.exists())) {
				m_ivSecondLayer.post(() -> {
					m_ivSecondLayer.showImage((Bitmap) null);
					setLastCoverSecondLayerBitmap(null);
				});
			}else {
				final File fBackgroundSecondLayer = fBackgroundSecondLayerTappSpecific.exists() ? fBackgroundSecondLayerTappSpecific : fBackgroundSecondLayerGlobal;
				m_ivSecondLayer.post(() -> {

					Bitmap bitmap = decodeSampledBitmap(fBackgroundSecondLayer.getAbsolutePath(), screenWidth, (int) context.getResources().getDimension(R.dimen.actionbar_title_image_height));
					if(bitmap == null)
						bitmap = decodeSampledBitmap(fBackgroundSecondLayerGlobal.getAbsolutePath(), screenWidth, (int) context.getResources().getDimension(R.dimen.actionbar_title_image_height));

					// When both decodes fail, the previous layer and its stored bitmap are left
					// unchanged.
					if(bitmap != null){
						m_ivSecondLayer.setVisibility(View.VISIBLE);
						if(getLastCoverSecondLayerBitmap() == null) {
							m_ivSecondLayer.showImage(bitmap);
						}else{
							if (bitmap.sameAs(getLastCoverSecondLayerBitmap())) {
								m_ivSecondLayer.showImage(bitmap);
							} else {
								m_ivSecondLayer.showImage(bitmap);
							}
						}
						setLastCoverSecondLayerBitmap(bitmap);
					}
				});
			}
		}
		// Resizes on the UI thread, then recalculates the activity's views 500 ms later on the
		// main thread, after the posted image updates have had time to run.
		mActivity.runOnUiThread(this::resizeActionBar);
		Observable.timer(500, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(integer -> {
					((SlitteActivity) mActivity).recalculateViews();
				});
	}

	/**
	 * The activity is resumed.
	 */
	public void onResume(){
		// The video resumes and the bus registration is restored. The constructor already
		// registered once, and a failing register here is only printed.
		Log.d(TAG, "onResume");
		if (m_vtvVideo != null)
			m_vtvVideo.resume();
		
		try{
			EventBus.getInstance().register(this);
		} catch(Exception e){
			e.printStackTrace();
		}

		// The settings flag may have changed while paused, so it is reread before the resize.
		isChaynsIDVisible = SettingsManager.getINSTANCE().isChaynsIDEnabled();
		resizeActionBar();
	}

	/**
	 * The activity is paused.
	 */
	public void onPause(){
		// Pausing the video and unregistering stop playback and events while the activity is not
		// in front.
		if (m_vtvVideo != null)
			m_vtvVideo.pause();
		
		try{
			EventBus.getInstance().unregister(this);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	

	
	/**
	 * The activity will be destroyed.
	 */
	public void onDestroy(){
		// Only the video view holds resources released here.
		if(m_vtvVideo == null)
			return;
		
		m_vtvVideo.destroy();
	}

	public void onConfigurationChanged(){
		// Zeroing both heights before resizing applies the header height for the new
		// configuration.
		m_actionBarHeight = 0;
		m_actionBarHeightForWebView = 0;
		resizeActionBar();
	}

	/**
	 * Resize the ActionBar without animation.
	 */
	public void resizeActionBar() {
		// The layout param changes are posted so they run after the views are laid out; content
		// height is the bar height, and the placeholder adds the user header height.
		if(rlActionBarContent != null){

			rlActionBarContent.post(() -> {

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlActionBarContent.getLayoutParams();
				params.height = getActionBarHeight2();
				rlActionBarContent.setLayoutParams(params);

				ViewGroup.LayoutParams layoutParams = vMenuHeaderPlaceholder.getLayoutParams();
				layoutParams.height = getActionBarHeight2() + SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal);
				vMenuHeaderPlaceholder.setLayoutParams(layoutParams);
			});
		}

		// Resets the bar to fully open and refreshes the ID area.
		onTappScroll(0, 0);
		if(mActivity instanceof SlitteActivity) {
			SlitteActivity activity = (SlitteActivity) mActivity;
			boolean titleImage = TabManager.getINSTANCE().isWithTitleImage();
			boolean login = LoginManager.getInstance().isLoggedIn();
			// The icon is large with a title image, or with a logged-in user and the ID area
			// enabled.
			activity.setAppIconSize(titleImage || (login && isChaynsIDVisible));
		}

		// Each resize scrolls the side list back to the top and marks the menu closed.
		if(lvLeftMenu != null)
			lvLeftMenu.smoothScrollToPosition(0);
		closeMenu();
	}

	/**
	 * Set correct logo in actionbar.
	 * @param actionBar Current ActionBar
	 */
	public void setLogo(ActionBar actionBar){
		// Expects a custom view holding ivToolbarLogo and tvToolbarTitle; a null action bar is
		// ignored.
		if(actionBar == null)
			return;

		final ImageView toolbarLogo = (ImageView)actionBar.getCustomView().findViewById(R.id.ivToolbarLogo);
		final TextView toolbarTitle = (TextView)actionBar.getCustomView().findViewById(R.id.tvToolbarTitle);

		if(SlitteApp.isChaynsApp()) {

            // The isChaynsApp build hides the app icon and title and shows a fixed logo,
            // vertically centered at the left with a start margin, at 75 percent alpha.
            toolbarLogo.post(() -> {
                Resources resources = SlitteApp.getAppContext().getResources();
                final ImageView menuIcon = (ImageView) mActivity.findViewById(R.id.tbAppIcon);
                menuIcon.setVisibility(View.GONE);
                toolbarTitle.setVisibility(View.GONE);
                toolbarLogo.setImageDrawable(resources.getDrawable(R.drawable.schriftzug2x));
                toolbarLogo.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int) resources.getDimension(R.dimen.chayns_blue_logo_height));
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.setMarginStart((int) resources.getDimension(R.dimen.chayns_blue_logo_margin_left));
                toolbarLogo.setLayoutParams(layoutParams);
                toolbarLogo.setAlpha(0.75f);
                toolbarLogo.requestLayout();
                return;
            });

        }else {

			Context context = SlitteApp.getAppContext();

			Image headerBarImage = null;
			// The logo image is stored as JSON in preferences; without it, or with an empty URL,
			// the text title is shown instead.
			String json = Preferences.getPreference(context, "PREF_ACTIONBAR_LOGO_IMAGE_DATA", null);
			if (json != null) {
				headerBarImage = new Gson().fromJson(json, Image.class);
			}
	        if (headerBarImage != null && headerBarImage.getUrl() != null && headerBarImage.getUrl().length() > 0) {
				// Appending the timestamp as a query gives each logo version its own URL, so Glide
				// loads a changed logo instead of a cached one.
				String amnTmpUri_ = headerBarImage.getUrl() + "?" + headerBarImage.getTimestamp();
				toolbarLogo.post(() -> {
					toolbarLogo.setVisibility(View.VISIBLE);
					toolbarTitle.setVisibility(View.GONE);
					Glide.with(mActivity).load(amnTmpUri_).into(toolbarLogo);
				});
			}else {
				toolbarLogo.post(() -> {
					toolbarLogo.setVisibility(View.GONE);
					toolbarTitle.setVisibility(View.VISIBLE);
					String frontColorHex = SettingsManager.getINSTANCE().getHeaderBarFrontColor();
					// An unparsable color string is printed and the title keeps its current color.
					if (frontColorHex != null && !TextUtils.isEmpty(frontColorHex)) {
						try {
							toolbarTitle.setTextColor(Color.parseColor(frontColorHex));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
        }
	}

	/**
	 * Returns Actionbar Height including the menu header user height.
	 * @return Actionbar Height.
	 */
	public static int getActionBarHeight(){
	    // Example: a bar height of 399 plus a 168 px user header gives 567.
	    int heightNormal = getActionBarHeight2();
	    int height = heightNormal + SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal);

		return height;
	}

	private static int getActionBarHeight2() {
        // A hidden title image gives zero height.
        if(titleImageToggled){
            return m_actionBarHeight = 0;
        }

        // Without a title image the height is the user header size for a logged-in user with the
        // area enabled, and 0 otherwise. The value comes from StaticMethods.pxToDp2 applied to the
        // pixel size scaled by densityFactor.
        if(!TabManager.getINSTANCE().isWithTitleImage()){
            if(LoginManager.getInstance().isLoggedIn() && isChaynsIDVisible)
                m_actionBarHeight = StaticMethods.pxToDp2((int)(densityFactor * SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal)));
            else
                return m_actionBarHeight=0;

            return m_actionBarHeight;
        }


        // Starts from a fixed fraction of the screen width, e.g. 1080 px gives 399.
        m_actionBarHeight = (int) (screenWidth * 0.3701527614571093d);

        String amnTmpUri = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.TappCover, "background_image.png", String.valueOf(SlitteApp.getCurrentTappId()));
        File amnPath = new File(amnTmpUri);

        // Falls back to the global image when the tapp image is missing.
        if(!amnPath.exists()) {
            amnTmpUri = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundImage,"background_image.png");
            amnPath = new File(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.BackgroundImage,"background_image.png"));
        }

        if(amnPath.exists()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image bounds; no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(amnTmpUri, options);

            if (options.outWidth > 0 && options.outHeight > 0) {
                float dAspectRatio = (float) options.outHeight / (float) options.outWidth;
                // The image's aspect ratio caps the height. Example: a 1080 x 300 image has ratio
                // 0.2778, so a width of 1080 caps 399 down to 300.
                if(m_actionBarHeight > (screenWidth * dAspectRatio))
                    m_actionBarHeight = (int) (screenWidth * dAspectRatio);
            }
        }

        // Also keeps the web view height, in dp units from pxToDp2, in step as a side effect.
        m_actionBarHeightForWebView = StaticMethods.pxToDp2(m_actionBarHeight) + StaticMethods.pxToDp2(SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_header_user_height_normal));

        return m_actionBarHeight;
    }

    /**
     * Returns Actionbar Height for the WebView in dp.
     * @return Actionbar Height.
     */
    public static int getActionBarHeightForWebView(){

	    // Converts the full height including the user header, so it also refreshes
	    // m_actionBarHeight.
	    m_actionBarHeightForWebView = StaticMethods.pxToDp2(getActionBarHeight());
        return m_actionBarHeightForWebView;
    }

	/**
	 * hide/show title image
	 *
	 * @param hide		hide title image or not
	 *
	 * @return		 	action taken
	 */
	public boolean hideTitleImage(boolean hide){
		// Returns false when the bar was built without a title image or when the state would not
		// change.
		if(!withTitleImage)
			return false;

		if(titleImageToggled == hide)
			return false;

		// Set before the show branch calls onBackgroundImageUpdate, which returns early while this
		// flag is true.
		titleImageToggled = hide;

		if(hide){
			// Hiding stops the video, hides every cover layer and the ID area, and forces the
			// large icon.
			m_vtvVideo.setVisibility(View.GONE);
			m_vtvVideo.stop();
			m_ivTitleImage.setVisibility(View.GONE);
			m_ivSecondLayer.setVisibility(View.GONE);

			if(vChaynsId != null) {
				vChaynsId.setVisibility(View.GONE);
				chaynsIDVisible = false;
				isChaynsIDVisible = false;
			}

			((SlitteActivity)mActivity).setAppIconSize(true);
		}else{
			if(!SlitteApp.isChaynsApp())
				onBackgroundImageUpdate(new OnBackgroundImageUpdate(true));
		}

		// Zeroed heights, a resize and the open animation show the bar at its new height.
		m_actionBarHeightForWebView = 0;
		m_actionBarHeight = 0;
		resizeActionBar();
		showActionBar();
		return true;
	}

	/**
	 * Returns the largest power of two that keeps both halved sides above the requested size.
	 * Example: 4000 x 3000 with request 1080 x 400 gives halves 2000 x 1500; 2 passes, 4 fails
	 * since 1000 is not above 1080; result 2.
	 */
	private int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// When the bounds decode failed, the sizes are not above the request and 1 is returned.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Two passes: one reads bounds to pick the sample size, one decodes pixels. A failed decode
	 * returns null, which the callers use to trigger their fallbacks.
	 */
	private Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);
	}
	/**
	 * Same two-pass decode as decodeSampledBitmap, for a bundled drawable resource.
	 */
	private Bitmap decodeSampledBitmapFromResource(int id, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), id, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(SlitteApp.getAppContext().getResources(), id, options);
	}

	/**
	 * Written from the runnables posted above; read when deciding whether a cover changed.
	 */
	private void setLastCoverImageBitmap(Bitmap lastCoverImageBitmap) {
		this.lastCoverImageBitmap = lastCoverImageBitmap;
	}
	private Bitmap getLastCoverImageBitmap() {
		return lastCoverImageBitmap;
	}

	private void setLastCoverSecondLayerBitmap(Bitmap lastCoverSecondLayerBitmap) {
		this.lastCoverSecondLayerBitmap = lastCoverSecondLayerBitmap;
	}
	private Bitmap getLastCoverSecondLayerBitmap() {
		return lastCoverSecondLayerBitmap;
	}

	/**
	 * Reapplies the tapp background color to the menu header; does nothing before the header
	 * exists.
	 */
	public void updateBackgroundColor() {
		if (vMenuHeader == null)
			return;
		vMenuHeader.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
	}
}
