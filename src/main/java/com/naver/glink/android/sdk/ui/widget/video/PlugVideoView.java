/*
 * Wraps a VideoView and one button in a frame, and can move itself into a full-screen dialog and
 * back. The prepared listener, the autoplay flag and the controls state are held here and applied
 * to the inner VideoView. The full-screen state is the non-null fullscreenDialog together with the
 * saved slot fields, which setFullscreen fills on entering and uses on leaving. The button either
 * leaves full screen or hands the request to the OnFullScreenListener.
 */
package com.naver.glink.android.sdk.ui.widget.video;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.naver.glink.android.sdk.R;

/**
 * A VideoView with a full-screen button as its controls. Once the controls toggle is enabled, a
 * tap shows or hides the controls. Autoplay is read when the player is prepared, so it may be set
 * after the URI.
 */
public class PlugVideoView extends FrameLayout {
    private final VideoView videoView;
    private final Button fullButton;

    /**
     * The visibility the button takes while controls are shown; hidden controls use GONE instead.
     */
    private int fullButtonVisibility = View.VISIBLE;
    private boolean shouldAutoplay;
    private boolean controlsToggleEnabled;
    private boolean controlsShown;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private OnFullScreenListener onFullScreenListener;

    // Set while in full screen: the dialog holding this view, and the place it came from.
    private Dialog fullscreenDialog;
    private ViewGroup slot;
    private int slotIndex;
    private ViewGroup.LayoutParams slotParams;

    public PlugVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The caller's prepared listener runs before autoplay starts playback.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (shouldAutoplay) {
                    videoView.start();
                }
            }
        });

        fullButton = new Button(context);
        fullButton.setId(R.id.video_full_button);
        fullButton.setText(R.string.video_full_screen);
        fullButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In full screen the button always leaves it. Otherwise the listener decides, and
                // with no listener the tap does nothing.
                if (fullscreenDialog != null) {
                    setFullscreen(false);
                } else if (onFullScreenListener != null) {
                    onFullScreenListener.onFullScreen();
                }
            }
        });
        addView(fullButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        // Controls start hidden, with controlsShown false.
        showControls(false);
    }

    public void setFullButtonVisibility(int visibility) {
        fullButtonVisibility = visibility;
        // Reapplies the current shown state, so the change appears at once if the controls are up.
        showControls(controlsShown);
    }

    /**
     * Stops playback and leaves full screen.
     */
    public void reset() {
        // Outside full screen, this setFullscreen call returns at its first check.
        videoView.stopPlayback();
        setFullscreen(false);
    }

    public void setShouldAutoplay(boolean shouldAutoplay) {
        this.shouldAutoplay = shouldAutoplay;
    }

    /**
     * Enabling shows the controls; disabling hides them and ignores taps.
     */
    public void setControlsToggleEnabled(boolean enabled) {
        controlsToggleEnabled = enabled;
        showControls(enabled);
    }

    @Override
    public boolean performClick() {
        // super.performClick still runs when toggling is off, so click listeners are called either
        // way.
        if (controlsToggleEnabled) {
            showControls(!controlsShown);
        }
        return super.performClick();
    }

    private void showControls(boolean shown) {
        controlsShown = shown;
        // With fullButtonVisibility INVISIBLE, shown true gives INVISIBLE and shown false gives
        // GONE.
        fullButton.setVisibility(shown ? fullButtonVisibility : View.GONE);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnFullScreenListener(OnFullScreenListener listener) {
        onFullScreenListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        videoView.setOnErrorListener(listener);
    }

    /**
     * Moves this view into a full-screen dialog, or back to its slot. The position is kept across
     * the move, since the player's surface is recreated.
     */
    public void setFullscreen(boolean fullscreen) {
        // A non-null fullscreenDialog is the full-screen state, so a request for the current state
        // does nothing.
        if (fullscreen == (fullscreenDialog != null)) {
            return;
        }
        int position = videoView.getCurrentPosition();
        if (fullscreen) {
            // The parent, index and layout params are saved so that leaving puts the view back in
            // the same place. The view must have a ViewGroup parent at this point.
            slot = (ViewGroup) getParent();
            slotIndex = slot.indexOfChild(this);
            slotParams = getLayoutParams();
            // A view can have only one parent, so it is detached before becoming the dialog's
            // content.
            slot.removeView(this);

            fullscreenDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            fullscreenDialog.setContentView(this);
            // Dismissing the dialog by other means, such as the back key, leads back through
            // setFullscreen(false).
            fullscreenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setFullscreen(false);
                }
            });
            fullscreenDialog.show();
        } else {
            Dialog dialog = fullscreenDialog;
            // Cleared before dismiss, so the dismiss listener's call to setFullscreen(false) hits
            // the first check and returns instead of moving the view twice.
            fullscreenDialog = null;
            ((ViewGroup) getParent()).removeView(this);
            // Reinserted at the saved index with the saved layout params.
            slot.addView(this, slotIndex, slotParams);
            dialog.dismiss();
        }
        videoView.seekTo(position);
        // The button label tracks the state: the exit text in full screen, the full-screen text
        // outside it.
        fullButton.setText(fullscreen ? R.string.video_exit_full_screen : R.string.video_full_screen);
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void pause() {
        videoView.pause();
    }

    public interface OnFullScreenListener {
        void onFullScreen();
    }
}
