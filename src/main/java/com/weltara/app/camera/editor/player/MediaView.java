/*
 * Shows a clip in a square frame, with its thumbnail first, then an ExoPlayer PlayerView, and crop
 * editing on top. updateVisibility recomputes every child's visibility from the thumbnail loader
 * and the PlayerWrapper state, and runs after each load, release, crop step and player state
 * change. cropInfo holds the crop rectangle. While cropView also holds it the view is in crop
 * mode, where drags and pinches move and rescale the rectangle; outside that mode,
 * applyCropTransform scales and shifts the player and thumbnail. Crop changes are also written to
 * the WorkInfo kept as the view tag.
 */
package com.weltara.app.camera.editor.player;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.weltara.app.camera.editor.pager.WorkInfo;
import com.weltara.app.camera.editor.player.crop.CropInfo;
import com.weltara.app.camera.editor.player.crop.CropView;
import com.weltara.app.camera.editor.player.util.PlayerWrapper;
import com.weltara.app.camera.editor.player.util.ThumbnailLoader;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.beta.R;

public class MediaView extends FrameLayout {
	private static final String TAG = MediaView.class.getCanonicalName();

	/**
	 * Result codes returned by crop() and passed to OnCropListener.onBegin.
	 */
	public static final int OK = 0;
	public static final int CROP_REJECT_PLAYER_ERROR = -1;
	public static final int CROP_REJECT_PLAYER_LOADING = 1;
	public static final int CROP_REJECT_DISABLED = -10;
	public static final int CROP_REJECT_ALREADY_STARTED = -11;

	/**
	 * When true, a CropInfo built on the first video size is moved to the top-left of this view.
	 */
	public static final boolean CROP_START_LEFT_TOP = true;
	public static final boolean CROP_DISABLED = true;

	private PlayerWrapper playerWrapper;
	private PlayerWrapper.PlayerWrapperEventListener playerEventListener;

	private CropInfo cropInfo;

	// Views: player
	private PlayerView playerView;
	private ImageView thumbnailView;
	private ProgressBar progressView;
	private View errorView;
	private TextView errorMessage;
	private TextView retryButton;
	private View playButton;
	/**
	 * When true, the play button stays hidden whatever the player state.
	 */
	private boolean playButtonHidden;

	// Views: crop
	private CropView cropView;
	private OnCropListener cropListener;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private ThumbnailLoader thumbnailLoader;

	public MediaView(@NonNull Context context) {
		super(context);

		initViews(null);
	}

	public MediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		initViews(attrs);
	}

	public MediaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initViews(attrs);
	}

	public void setPlayerWrapperEventListener(PlayerWrapper.PlayerWrapperEventListener listener) {
		this.playerEventListener = listener;
	}

	public void setOnCropListener(OnCropListener listener) {
		this.cropListener = listener;
	}

	public void setPlayButtonHidden(boolean hidden) {
		this.playButtonHidden = hidden;
		updateVisibility();
	}

	/**
	 * Inflating into this frame lets the findViewById calls find its children. playerWrapper must
	 * exist before updateVisibility, which reads its state.
	 */
	private void initViews(@Nullable AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.media_player_view, this);

		this.playerWrapper = new PlayerWrapper();
		this.playerWrapper.addEventListener(new PlayerListener());

		this.playerView = findViewById(R.id.playerView);
		this.thumbnailView = findViewById(R.id.thumbnailView);
		this.errorView = findViewById(R.id.errorView);
		this.errorMessage = findViewById(R.id.errorMessage);
		this.progressView = findViewById(R.id.progressView);
		this.playButton = findViewById(R.id.playButton);
		this.cropView = findViewById(R.id.cropView);

		this.retryButton = findViewById(R.id.retryButton);
		this.retryButton.setText(TSLocaleString.getRetry());

		this.gestureDetector = new GestureDetector(getContext(), new GestureListener());
		this.scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		updateVisibility();
	}

	public void setOnClickRetryButtonListener(OnClickListener listener) {
		this.retryButton.setOnClickListener(listener);
	}

	/**
	 * Every child starts GONE, and each state turns on only what it needs. For example,
	 * STATE_ERROR with no loader shows the thumbnail and retry button, and STATE_PAUSE shows the
	 * player and play button.
	 */
	private void updateVisibility() {
		int thumbnail = GONE;
		int progress = GONE;
		int player = GONE;
		int playButton = GONE;
		int retryButton = GONE;

		int errorView = GONE;
		int errorMessage = GONE;

		boolean loading = false;

		// A loading thumbnail sets the loading flag; a finished one shows the thumbnail until a
		// player state hides it.
		if (this.thumbnailLoader != null) {
			if (this.thumbnailLoader.isLoading()) {
				loading = true;
			} else if (this.thumbnailLoader.hasThumbnail()) {
				thumbnail = VISIBLE;
			}
		}

		int state = this.playerWrapper.getState();
		switch (state) {
			case PlayerWrapper.STATE_LOADING: // loading
				loading = true;
				player = VISIBLE;
				break;
			// STATE_BUFFERING shows the progress bar, STATE_PAUSE shows the play button and
			// STATE_PLAYING is playing. All three hide the thumbnail.
			case PlayerWrapper.STATE_BUFFERING:
			case PlayerWrapper.STATE_PAUSE:
			case PlayerWrapper.STATE_PLAYING:
				loading = false;
				thumbnail = GONE;
				if (state == PlayerWrapper.STATE_BUFFERING) {
					progress = VISIBLE;
				} else if (state == PlayerWrapper.STATE_PAUSE) { // paused
					playButton = VISIBLE;
				}

				player = VISIBLE;
				break;
			case PlayerWrapper.STATE_ERROR: // load error
				thumbnail = VISIBLE;
				retryButton = VISIBLE;
				break;
			default:
				break;
		}

		String errorMessageText = "";
		// loading is set only while the thumbnail loader or the player (STATE_LOADING) is loading.
		// It then shows errorView with the progress bar, but no message.
		if (loading) {
			errorView = VISIBLE;
			errorMessage = GONE;
			progress = VISIBLE;
		} else if (!errorMessageText.isEmpty()) {
			this.errorMessage.setText(errorMessageText);
			errorView = VISIBLE;
			errorMessage = VISIBLE;
		}

		// The hidden flag and crop mode are applied last, so they override whatever the player
		// state chose.
		if (this.playButtonHidden) {
			playButton = GONE;
		}

		// In crop mode the play button and the error overlay stay off, even while loading. The
		// progress view keeps what was computed above.
		if (isCropping()) {
			playButton = errorView = errorMessage = GONE;
		}

		this.thumbnailView.setVisibility(thumbnail);

		this.playerView.setVisibility(player);
		this.playButton.setVisibility(playButton);
		this.retryButton.setVisibility(retryButton);

		this.errorView.setVisibility(errorView);
		this.errorMessage.setVisibility(errorMessage);
		this.progressView.setVisibility(progress);
	}

	/**
	 * Does nothing while cropInfo is null. Outside crop mode, it scales the player and thumbnail
	 * by getViewScale and moves them by the negated crop origin times that scale; for example,
	 * ratio 2 and crop x 50 give X -100. In crop mode both get scale 1 at 0,0, so the whole frame
	 * shows under cropView.
	 */
	private void applyCropTransform() {
		if (this.cropInfo == null) {
			return;
		}

		float ratio = 1.0f;
		float viewX = 0.0f, viewY = 0.0f;

		if (this.cropView.getCropInfo() == null) {
			ratio = this.cropInfo.getViewScale(getWidth(), getHeight());

			viewX = this.cropInfo.getX() * ratio * -1.0f;
			viewY = this.cropInfo.getY() * ratio * -1.0f;
		}

		this.playerView.setScaleX(ratio);
		this.playerView.setScaleY(ratio);
		this.playerView.setX(viewX);
		this.playerView.setY(viewY);

		this.thumbnailView.setScaleX(ratio);
		this.thumbnailView.setScaleY(ratio);
		this.thumbnailView.setX(viewX);
		this.thumbnailView.setY(viewY);
	}


	/**
	 * Clears the player views and any earlier loader first. The callback reads the current field
	 * rather than its argument, so after releaseThumbnail it sets no bitmap and only refreshes
	 * visibility.
	 */
	public void loadThumbnail(String filePath) {
		releaseAll();

		this.thumbnailLoader = new ThumbnailLoader(filePath, new ThumbnailLoader.OnFinishedListener() {
			@Override
			public void onFinished(ThumbnailLoader thumbnailLoader, int rotation) {
				if (MediaView.this.thumbnailLoader != null && MediaView.this.thumbnailLoader.hasThumbnail()) {
					MediaView.this.thumbnailView.setImageBitmap(MediaView.this.thumbnailLoader.getThumbnail());
					applyCropTransform();
				}

				updateVisibility();
			}
		});
	}

	/**
	 * Takes the path from the WorkInfo tag. A missing or non-WorkInfo tag is logged and nothing
	 * loads.
	 */
	public void loadPlayer() {
		String filePath = "";

		try {
			filePath = ((WorkInfo)getTag()).getFilePath();
		} catch (Exception ex) {
			Log.d(TAG, "error occurred when get path from tag.");
			return;
		}

		loadPlayer(filePath);
	}

	/**
	 * releasePlayer resets the views first. The player view is then shown, bound to the player
	 * returned by playerWrapper.load, and given the current crop transform.
	 */
	public void loadPlayer(String filePath) {
		releasePlayer();
		this.playerView.setVisibility(VISIBLE);

		this.playerView.setPlayer(this.playerWrapper.load(getContext(), filePath));
		applyCropTransform();
	}

	/**
	 * Changes only view visibility and makes no call on playerWrapper here; updateVisibility then
	 * sets the final state from the loader and player.
	 */
	public void releasePlayer() {
		this.thumbnailView.setVisibility(VISIBLE);
		this.playerView.setVisibility(GONE);

		updateVisibility();
	}

	public void releaseThumbnail() {
		this.thumbnailLoader = null;

		updateVisibility();
	}

	public void releaseAll() {
		releasePlayer();
		releaseThumbnail();
	}

	public PlayerWrapper getPlayerWrapper() {
		return this.playerWrapper;
	}

	public CropInfo getCropInfo() {
		return this.cropInfo;
	}


	/**
	 * Leaves crop mode and stores the crop both here and in the tag's WorkInfo, so a tag must be
	 * set. With a null crop, applyCropTransform returns early.
	 */
	public void setCropInfo(CropInfo cropInfo) {
		this.cropInfo = cropInfo;

		this.cropView.setCropInfo(null);
		((WorkInfo)getTag()).setCropInfo(cropInfo);
		this.applyCropTransform();
		updateVisibility();
	}

	/**
	 * Needs a CropInfo, which at the latest exists once the player reports a video size.
	 */
	public boolean isCropEnabled() {
		return cropInfo != null && !isCropping();
	}

	public boolean isCropping() {
		return this.cropView.getCropInfo() != null;
	}

	public boolean isCropped() {
		return this.cropInfo != null && this.cropInfo.isCrop();
	}

	/**
	 * Checks run in this order: disabled, player error, player loading, already cropping. So a
	 * view already in crop mode whose player has failed returns CROP_REJECT_PLAYER_ERROR. Each
	 * rejection reports its code to onBegin before returning it.
	 */
	public int crop() {
		if (!isCropEnabled() && !isCropping()) {
			if (this.cropListener != null) this.cropListener.onBegin(CROP_REJECT_DISABLED);
			return CROP_REJECT_DISABLED;
		}

		// player load error
		if (this.playerWrapper.getState() == PlayerWrapper.STATE_ERROR) {
			if (this.cropListener != null) this.cropListener.onBegin(CROP_REJECT_PLAYER_ERROR);
			return CROP_REJECT_PLAYER_ERROR;
		}

		// player loading
		if (this.playerWrapper.getState() == PlayerWrapper.STATE_LOADING) {
			if (this.cropListener != null) this.cropListener.onBegin(CROP_REJECT_PLAYER_LOADING);
			return CROP_REJECT_PLAYER_LOADING;
		}

		if (isCropping()) {
			if (this.cropListener != null) this.cropListener.onBegin(CROP_REJECT_ALREADY_STARTED);
			return CROP_REJECT_ALREADY_STARTED;
		}

		// cropView gets the same CropInfo object, so gesture edits made in crop mode change
		// cropInfo directly.
		this.cropView.setCropInfo(this.cropInfo);
		if (this.cropListener != null) this.cropListener.onBegin(OK);
		updateVisibility();
		this.applyCropTransform();

		return OK;
	}

	/**
	 * Does nothing outside crop mode. Gestures already changed cropInfo, so leaving the mode and
	 * reapplying the transform is enough.
	 */
	public void cropDone() {
		if (isCropping()) {
			this.cropView.setCropInfo(null);
			this.applyCropTransform();
			updateVisibility();

			if (this.cropListener != null) {
				this.cropListener.onFinished();
			}
		}
	}

	/**
	 * Acts only when a crop is applied. It resets cropInfo in place and calls onFinished only if
	 * crop mode was active.
	 */
	public void cropReset() {
		if (isCropped()) {
			boolean cropping = isCropping();

			this.cropView.setCropInfo(null);
			this.cropInfo.reset();
			this.applyCropTransform();
			updateVisibility();

			if (cropping && this.cropListener != null) {
				this.cropListener.onFinished();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors run before the check, so each sees every event, even when the other
		// handles it.
		boolean scaleHandled = scaleDetector.onTouchEvent(event);
		boolean gestureHandled = gestureDetector.onTouchEvent(event);

		if ((gestureHandled || scaleHandled)) {
			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions get the smaller size, which makes the view square. A zero size falls
		// back to the other one: width 0 and height 800 give 800 by 800, while 1080 by 1920 gives
		// 1080 by 1080.
		int measureSpec = MeasureSpec.getSize(widthMeasureSpec) < MeasureSpec.getSize(heightMeasureSpec)
				? widthMeasureSpec : heightMeasureSpec;
		if (MeasureSpec.getSize(measureSpec) <= 0) {
			if (MeasureSpec.getSize(widthMeasureSpec) <= 0) measureSpec = heightMeasureSpec;
			else							   measureSpec = widthMeasureSpec;
		}

		super.onMeasure(measureSpec, measureSpec);
	}

	final class PlayerListener implements PlayerWrapper.PlayerWrapperEventListener {
		@Override
		public void onLoaded() {
			if (MediaView.this.playerEventListener != null) {
				MediaView.this.playerEventListener.onLoaded();
			}
		}

		@Override
		public void onStateChanged(int newState) {
			updateVisibility();

			if (MediaView.this.playerEventListener != null) {
				MediaView.this.playerEventListener.onStateChanged(newState);
			}
		}

		@Override
		public void onSeek(long timestamp, boolean fromUser) {
			if (MediaView.this.playerEventListener != null) {
				MediaView.this.playerEventListener.onSeek(timestamp, fromUser);
			}
		}

		/**
		 * The first reported size builds a CropInfo, sets its rotation from the player's file,
		 * places it top-left and stores it through setCropInfo, which needs the tag. Later size
		 * reports keep the existing crop.
		 */
		@Override
		public void onVideoSizeChanged(int width, int height, int degree) {
			if (MediaView.this.getCropInfo() == null) {
				CropInfo cropInfo = new CropInfo(width, height);
				cropInfo.setRotation(MediaView.this.playerWrapper.getFilePath());

				if (CROP_START_LEFT_TOP) {
					cropInfo.moveLeftTop(MediaView.this.getWidth(), MediaView.this.getHeight());
				}

				MediaView.this.setCropInfo(cropInfo);
			}

			if (MediaView.this.playerEventListener != null) {
				MediaView.this.playerEventListener.onVideoSizeChanged(width, height, degree);
			}
		}
	}
	
	final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private boolean dragging = false;

		/**
		 * A drag counts only when crop mode is on and the touch starts inside the crop bounds.
		 * Returning true keeps the detector delivering the later scroll and tap events.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			dragging = MediaView.this.isCropping()
					&& MediaView.this.cropInfo.getCropBound(getWidth(), getHeight()).contains(e.getX(), e.getY());
			return true;
		}

		/**
		 * A tap toggles play and pause, also in crop mode. In other states the tap is left
		 * unhandled.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// playing
			if (MediaView.this.playerWrapper.getState() == PlayerWrapper.STATE_PLAYING) {
				MediaView.this.playerWrapper.pause();
				return true;
			}

			// paused
			if (MediaView.this.playerWrapper.getState() == PlayerWrapper.STATE_PAUSE) {
				MediaView.this.playerWrapper.play();
				return true;
			}

			return false;
		}

		/**
		 * The scroll is consumed only by a drag that started inside the crop bounds. The
		 * detector's distances go straight to cropInfo.move, then cropView redraws.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean handled = false;

			if (MediaView.this.isCropping()) {
				handled = dragging;

				if (dragging) {
					MediaView.this.cropInfo.move(distanceX, distanceY);
					MediaView.this.cropView.invalidate();
				}
			}

			return handled;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// a long press does not start cropping
			MediaView.this.isCropEnabled();
		}
	}

	final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * Each pinch step rescales the crop by that step's scale factor, but only in crop mode.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (MediaView.this.isCropping()) {
				MediaView.this.cropInfo.rescale(detector.getScaleFactor());
				MediaView.this.cropView.invalidate();
				return true;
			}

			return false;
		}
	}

	/**
	 * onBegin receives crop()'s result code. onFinished fires when cropDone, or cropReset during
	 * crop mode, leaves the mode.
	 */
	public interface OnCropListener {
		void onBegin(int result);
		void onFinished();
	}
}
