/*
 * Drives an inline video player: bind resets the views to a thumbnail with a play overlay and
 * wires every click handler, and playback starts only after a tap passes the network checks. A
 * thumbnail tap goes through notifyListener(true) to the PlayRequestListener that bind installs.
 * Off wifi, that listener shows the data alert instead, and its confirm button calls
 * notifyListener(false) to skip the wifi check. requestPlayUrl then fetches play info and, while
 * boundVideoId still names the same video, hands the URL to the player with autoplay on. bind must
 * run before any tap, since the listener and button handlers are set there.
 */
package com.naver.glink.android.sdk.ui.viewer.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.util.UriUtils;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.requests.VideoRequests;
import com.naver.glink.android.sdk.api.requests.VideoInfoRequests;
import com.naver.glink.android.sdk.ui.AlertDialogFragmentView;
import com.naver.glink.android.sdk.ui.widget.video.PlugVideoView;
import com.naver.plug.android.core.api.Response;
import com.naver.plug.android.core.api.request.Request;
import com.naver.plug.android.core.network.NetworkUtils;

class VideoViewController {
    private static final String TAG = "c";

    public PlugVideoView videoView;
    /**
     * Hidden on each bind and shown by showError, which puts the message into its child with id
     * message.
     */
    public View errorView;

    /**
     * Shown when the play info says encoding is unfinished or gives no URL; hidden again on each
     * bind.
     */
    private View encodingLayout;

    private ImageView thumbView;
    private ImageView thumbPlayView;

    /**
     * Asks for confirmation before playing over a non-wifi connection; confirm starts the request,
     * cancel only hides the layout.
     */
    private View dataAlertLayout;
    private View confirmButton;
    private View cancelButton;

    /**
     * Set by bind; until then notifyListener does nothing.
     */
    private PlayRequestListener listener;
    /**
     * Id of the most recently bound video. A play-info response for any other id is dropped, so a
     * late reply for an earlier bind of these reused views never starts the wrong video.
     */
    private String boundVideoId;

    /**
     * Looks up each child view once from the given layout; hideFullButton hides the player's
     * full-screen button.
     */
    public VideoViewController(View view,
                               boolean hideFullButton) {
        videoView = view.findViewById(R.id.video_view);
        errorView = view.findViewById(R.id.video_error_view);
        encodingLayout = view.findViewById(R.id.video_encoding_layout);

        thumbView = view.findViewById(R.id.video_thumb);
        thumbPlayView = view.findViewById(R.id.video_thumb_play);

        dataAlertLayout = view.findViewById(R.id.video_data_alert_layout);
        confirmButton = view.findViewById(R.id.btn_confirm);
        cancelButton = view.findViewById(R.id.cancel);

        if (hideFullButton) {
            videoView.setFullButtonVisibility(View.GONE);
        }
    }

    /**
     * Returns without touching anything when the context or player is missing. Otherwise every
     * overlay goes back to the thumbnail state, so a view reused for another video starts clean.
     */
    public void bind(final Context context, final String videoId, String videoThumbnail) {
        if (context == null || videoView == null) {
            return;
        }

        boundVideoId = videoId;
        dataAlertLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        encodingLayout.setVisibility(View.GONE);

        thumbView.setVisibility(View.VISIBLE);
        thumbPlayView.setVisibility(View.VISIBLE);

        // Autoplay and control toggling stay off until a URL arrives and the player is prepared;
        // onPrepared then turns the controls on.
        videoView.reset();
        videoView.setShouldAutoplay(false);
        videoView.setControlsToggleEnabled(false);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.setControlsToggleEnabled(true);
            }
        });
        // The empty listener replaces any click listener left by an earlier bind.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        videoView.setOnFullScreenListener(new PlugVideoView.OnFullScreenListener() {
            @Override
            public void onFullScreen() {
                com.naver.glink.android.sdk.ui.main.FullScreenVideoHelper.show(videoView);
            }
        });
        // On a playback error the player leaves full screen and the error view shows the
        // load-failure text. Returning false does not mark the error as handled.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                videoView.setFullscreen(false);
                showError(context.getString(R.string.unable_load_videos));
                return false;
            }
        });

        // The tag holds the URL of a load still in flight, and both callbacks clear it. Rebinding
        // with that same URL while it loads starts no second request; after the load ends the tag
        // is null and the URL loads again. Example: bind with A sets tag A, a second bind with A
        // skips, and once A is ready the tag is null, so a third bind with A reloads.
        if (!TextUtils.equals(videoThumbnail, (String) thumbView.getTag(R.id.glide_image_url_tag))) {
            thumbView.setTag(R.id.glide_image_url_tag, videoThumbnail);
            Glide.with(context).load(videoThumbnail)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            thumbView.setTag(R.id.glide_image_url_tag, null);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The player view becomes visible only once a thumbnail is ready;
                            // returning false lets Glide still put the image into thumbView.
                            videoView.setVisibility(View.VISIBLE);
                            thumbView.setTag(R.id.glide_image_url_tag, null);
                            return false;
                        }
                    })
                    .dontAnimate()
                    .into(thumbView);
        }
        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener(true);
            }
        });

        // Confirm passes false so the wifi check is skipped, since the user has accepted mobile
        // data.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataAlertLayout.setVisibility(View.GONE);
                notifyListener(false);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataAlertLayout.setVisibility(View.GONE);
            }
        });

        // Replaces any listener from an earlier bind and captures this bind's context and videoId.
        setListener(new PlayRequestListener() {
            @Override
            public void onPlayRequest(boolean fromThumb) {
                // With no connection at all only a dialog appears, and the thumbnail stays shown.
                if (!NetworkUtils.isConnected(context)) {
                    AlertDialogFragmentView.newInstance(context,
                            context.getString(R.string.internet_not_connected_error)).show();
                    return;
                }
                // playing from the thumbnail asks for confirmation first when not on wifi
                if (fromThumb && !NetworkUtils.isWifiConnected(context)) {
                    dataAlertLayout.setVisibility(View.VISIBLE);
                    return;
                }
                requestPlayUrl(context, videoId);
            }
        });
    }

    /**
     * A request with fromThumb false only has to pass the connection check.
     */
    public void notifyListener(boolean fromThumb) {
        if (listener != null) {
            listener.onPlayRequest(fromThumb);
        }
    }

    /**
     * Puts back the thumbnail and play overlay that requestPlayUrl hides; the player itself is not
     * stopped.
     */
    public void showThumb() {
        thumbView.setVisibility(View.VISIBLE);
        thumbPlayView.setVisibility(View.VISIBLE);
    }

    public void showError(String errorMessage) {
        TextView messageView = errorView.findViewById(R.id.message);
        messageView.setText(errorMessage);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * The thumbnail is hidden before the response arrives. If encoding is not complete or the URL
     * is empty, the encoding notice is shown instead of playback. Only the success callback is
     * handled, and only while the views are still bound to this video.
     */
    private void requestPlayUrl(final Context context, final String videoId) {
        // A missing context or empty id sends no request, so the thumbnail stays shown.
        if (context == null || TextUtils.isEmpty(videoId)) {
            return;
        }

        thumbView.setVisibility(View.GONE);
        thumbPlayView.setVisibility(View.GONE);

        VideoRequests.getVideoPlayInfo(videoId).execute(
                context,
                new com.naver.plug.android.core.api.request.RequestListener() {
                    @Override
                    public void onSuccess(@NonNull Response response) {
                        if (!TextUtils.equals(videoId, boundVideoId)) {
                            return;
                        }
                        Responses.VideoPlayInfo playInfo = (Responses.VideoPlayInfo) response;
                        if (playInfo.isEncodingComplete && !TextUtils.isEmpty(playInfo.playUrl)) {
                            Uri uri = UriUtils.parse(playInfo.playUrl);

                            // A failure to set the URI is only logged; loadVideoInfo runs either
                            // way.
                            try {
                                videoView.setVideoURI(uri);
                                videoView.setShouldAutoplay(true);
                                dataAlertLayout.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.d(TAG, "", e);
                            }

                            loadVideoInfo(context, videoId);
                        } else {
                            encodingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
    }

    /**
     * Sends the video-info request without a listener, so its result is not read here; a null
     * request sends nothing.
     */
    private void loadVideoInfo(final Context context, String videoId) {
        Request<VideoInfoRequests.VideoInfo> request = VideoInfoRequests.videoInfo(videoId);
        if (request != null) {
            request.execute(context);
        }
    }

    /**
     * A player that is stopped or already paused is left untouched.
     */
    public void pauseIfPlaying() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public PlayRequestListener getListener() {
        return listener;
    }

    public void setListener(PlayRequestListener listener) {
        this.listener = listener;
    }

    public interface PlayRequestListener {
        void onPlayRequest(boolean fromThumb);
    }
}
