/*
 * Plays a video file muted and in a loop onto the view's own surface texture. The view is its own
 * texture listener. prepare builds a MediaPlayer only once both the Surface wrapping the texture
 * and the path exist, so whichever of onSurfaceTextureAvailable or setVideoPath/start comes last
 * sets it off. m_playWhenReady records whether playback is wanted: start and stop set and clear
 * it, and the prepared listener starts playback only if it is set. Preparation runs
 * asynchronously, so m_prepared keeps start, pause and resume away from the player until it
 * reports ready.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.renrivo.utilities.logger.Log;

/**
 * The cover video of the action bar: plays a local video file silently and in a loop on a TextureView.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = VideoTextureView.class.getSimpleName();

    private MediaPlayer m_mediaPlayer;
    private Surface m_surface;
    private String m_videoPath;
    /**
     * Set by start and cleared by stop; pause leaves it set, which is what lets resume restart
     * playback.
     */
    private boolean m_playWhenReady;
    /**
     * True only between the prepared callback and the next release; MediaPlayer's start and pause
     * are not valid before preparation completes.
     */
    private boolean m_prepared;

    public VideoTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * @param path   the video file
     * @param reload whether a video already playing from the same path is to start anew
     */
    public void setVideoPath(String path, boolean reload) {
        // The same path without reload keeps the current playback only while a player exists. A
        // null path always falls through, so the old player is released and prepare returns early,
        // leaving no video.
        if (!reload && path != null && path.equals(m_videoPath) && m_mediaPlayer != null) {
            return;
        }
        m_videoPath = path;
        // The old player is released before prepare assigns a new one to m_mediaPlayer.
        release();
        prepare();
    }

    public void start() {
        m_playWhenReady = true;
        if (m_mediaPlayer == null) {
            // While the surface or path is missing this does nothing; playback then begins from
            // the prepared listener once both are there.
            prepare();
        } else if (m_prepared && !m_mediaPlayer.isPlaying()) {
            m_mediaPlayer.start();
        }
    }

    public void stop() {
        m_playWhenReady = false;
        // The player is freed entirely, so a later start builds a new one from m_videoPath.
        release();
    }

    public void pause() {
        if (m_mediaPlayer != null && m_prepared && m_mediaPlayer.isPlaying()) {
            m_mediaPlayer.pause();
        }
    }

    public void resume() {
        if (m_mediaPlayer != null && m_prepared && m_playWhenReady && !m_mediaPlayer.isPlaying()) {
            m_mediaPlayer.start();
        }
    }

    public void destroy() {
        // Beyond stop, the Surface is dropped too, so playback needs a new
        // onSurfaceTextureAvailable before it can run again.
        stop();
        if (m_surface != null) {
            m_surface.release();
            m_surface = null;
        }
    }

    private void prepare() {
        // One of the two is still missing; when it arrives, its own path calls prepare again.
        if (m_surface == null || m_videoPath == null) {
            return;
        }
        try {
            m_mediaPlayer = new MediaPlayer();
            m_mediaPlayer.setDataSource(m_videoPath);
            m_mediaPlayer.setSurface(m_surface);
            m_mediaPlayer.setLooping(true);
            m_mediaPlayer.setVolume(0f, 0f);
            // This runs once preparation finishes and reads m_playWhenReady at that moment, so a
            // start made during preparation still takes effect.
            m_mediaPlayer.setOnPreparedListener(mp -> {
                m_prepared = true;
                if (m_playWhenReady) {
                    mp.start();
                }
            });
            // Returns at once; m_prepared stays false until the listener above runs.
            m_mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, e, "Failed to play the cover video");
            // If, say, setDataSource throws for an unreadable path, the half-built player is
            // released and m_mediaPlayer goes back to null, so a later start tries prepare again.
            release();
        }
    }

    private void release() {
        // Cleared first so that start, pause and resume stop touching the player before it is
        // released.
        m_prepared = false;
        if (m_mediaPlayer != null) {
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Once the texture exists, it is wrapped in a Surface; if a path was set earlier, playback
        // is prepared now.
        m_surface = new Surface(surface);
        prepare();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is released before the surface goes away, so it does not render into a
        // destroyed texture; returning true lets the TextureView release the SurfaceTexture
        // itself.
        release();
        m_surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
