/*
 * Replacement for the ScalableVideoView library (not served): a TextureView that plays a video
 * through MediaPlayer, with the members the app calls.
 */
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener
{
	private final MediaPlayer mediaPlayer = new MediaPlayer();

	/**
	 * Attributes reach only TextureView and no transform is ever set, so the video is stretched to
	 * the view, unlike the library, which scales it by its scalable type.
	 */
	public ScalableVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setRawData(int resourceID) throws IOException
	{
		mediaPlayer.reset();
		mediaPlayer.setDataSource(getContext(), Uri.parse("android.resource://" + getContext().getPackageName() + "/" + resourceID));
	}

	public boolean isLooping()
	{
		return mediaPlayer.isLooping();
	}

	public void setLooping(boolean looping)
	{
		mediaPlayer.setLooping(looping);
	}

	public void prepareAsync(MediaPlayer.OnPreparedListener listener)
	{
		mediaPlayer.setOnPreparedListener(listener);
		mediaPlayer.prepareAsync();
	}

	public void start()
	{
		mediaPlayer.start();
	}

	public boolean isPlaying()
	{
		return mediaPlayer.isPlaying();
	}

	public int getCurrentPosition()
	{
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
	{
		mediaPlayer.setSurface(new Surface(texture));
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
	{
		mediaPlayer.setSurface(null);
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture)
	{
	}
}
