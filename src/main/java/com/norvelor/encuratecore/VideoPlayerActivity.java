/*
 * Plays one gallery item's video or audio file from the app's assets, sized to fit the display,
 * and sends play, pause, resume and finish events to the app logger. onCreate resolves the item
 * from a point-of-interest id and a gallery index in the launching intent. It then wires a
 * separately created MediaPlayer, the VideoView's surface and a MediaController that drives the
 * player through this activity's MediaPlayerControl methods. When the surface is created, the
 * player is reset and the asset is opened on a background thread; onPrepared then scales the view
 * and starts playback. The screen closes when playback completes, or at once if no item was found,
 * and the player is released in onDestroy.
 */
package com.norvelor.encuratecore;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.norvelor.encuratecore.models.GalleryItemModel;

import java.io.IOException;

/**
 * A simple video player for playing local videos
 *
 */
public class VideoPlayerActivity extends StyledActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, View.OnTouchListener, MediaController.MediaPlayerControl {

	
	/**
	 * Intent extra keys: the point-of-interest id is passed as a String and the gallery index as
	 * an int, both read in onCreate.
	 */
	public static final String POINT_OF_INTEREST_ID = "POINT_OF_INTEREST_ID";
	public static final String GALLERY_ITEM_INDEX = "GALLERY_ITEM_INDEX";
	private RelativeLayout pageWrap;
    private RelativeLayout audioIconWrap;
	private VideoView videoView;
    private SurfaceHolder surfaceHolder;
    /**
     * Created here rather than taken from the VideoView; it draws onto the VideoView's surface
     * through setDisplay in surfaceCreated.
     */
    private MediaPlayer mediaPlayer;
    private MediaController controller;
    /**
     * Set only in onCompletion, so the onPause that follows finish() does not log a second,
     * interrupted finish for the same item.
     */
    private boolean completed = false;
	private GalleryItemModel galleryItem;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_act);

		Intent intent = getIntent();
		String pOIId = intent.getStringExtra(POINT_OF_INTEREST_ID);
		int galleryItemIndex = intent.getIntExtra(GALLERY_ITEM_INDEX, -1);
		
		// A missing index defaults to -1, which leaves galleryItem null; every later use of
		// galleryItem checks for null first.
		if(galleryItemIndex >= 0) {
			try {
				// A null point of interest or gallery makes this line throw a
				// NullPointerException, which is caught and leaves galleryItem null.
				galleryItem = app.getPointOfInterest(pOIId).getGallery()[galleryItemIndex];
			}
			catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
		
		// video player setup
		pageWrap = findViewById(R.id.video_player_wrap);
		// Both the page wrapper and the video view get this touch listener, so a tap on either
		// shows the controller.
		pageWrap.setOnTouchListener(this);
		videoView = findViewById(R.id.video_player_view);
		videoView.setOnPreparedListener(this);
		videoView.setOnTouchListener(this);
        audioIconWrap = findViewById(R.id.audio_icon_wrap);
        // The audio icon is made visible only for audio assets; other items leave it as the layout
        // sets it.
        if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isAudio()) {
            audioIconWrap.setVisibility(View.VISIBLE);
        }

		// surface holder
		surfaceHolder = videoView.getHolder();
		// Playback begins from surfaceCreated, so loading waits until the surface exists and the
		// player has somewhere to draw.
		surfaceHolder.addCallback(this);
		surfaceHolder.setSizeFromLayout();
		
		// media player
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		controller = new MediaController(this);
        videoView.setMediaController(controller);
		// Called after setMediaController so the controller's buttons and seek bar act through
		// this activity's MediaPlayerControl methods, which drive mediaPlayer and log pause and
		// resume.
		controller.setMediaPlayer(this);
		controller.setAnchorView(findViewById(R.id.video_player_wrap));
		controller.setEnabled(true);
		
	}
	
	
	@Override
	public void onPause() {
		
		// Pausing mid-play and leaving before completion both log a finish at the current position
		// with true, where onCompletion passes false; after completion nothing more is logged
		// here.
		if(mediaPlayer.isPlaying()) {
			
			mediaPlayer.pause();

            if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isVideo()) {
                AppManager.getInstance().getLogger().uxVideoFinish(galleryItem, mediaPlayer.getCurrentPosition(), true);
            }
            else if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isAudio()) {
                AppManager.getInstance().getLogger().uxAudioFinish(galleryItem, mediaPlayer.getCurrentPosition(), true);
            }

		}
		else if(!completed) {

            if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isVideo()) {
                AppManager.getInstance().getLogger().uxVideoFinish(galleryItem, mediaPlayer.getCurrentPosition(), true);
            }
            else if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isAudio()) {
                AppManager.getInstance().getLogger().uxAudioFinish(galleryItem, mediaPlayer.getCurrentPosition(), true);
            }

		}
		
		super.onPause();
		
	}
	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// The player is stopped and reset only if still playing, then released in every case.
		if(mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
		
		mediaPlayer.release();
		mediaPlayer = null;
		this.finish();
		
	}

	
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		// Stopping first means isPlaying is false by the time onPause runs, and completed keeps
		// onPause from logging.
		mp.stop();
		completed = true;

        if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isVideo()) {
            AppManager.getInstance().getLogger().uxVideoFinish(galleryItem, mp.getCurrentPosition(), false);
        }
        else if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isAudio()) {
            AppManager.getInstance().getLogger().uxAudioFinish(galleryItem, mp.getCurrentPosition(), false);
        }

		finish();
		
	}

	
	@Override
	public void onPrepared(MediaPlayer mp) {

		// get video aspect ratio
		float videoWidth = mp.getVideoWidth();
		float videoHeight= mp.getVideoHeight();
		// For an audio-only item both dimensions are 0, so the ratio is NaN; neither comparison
		// below then holds, and the layout params stay as they were.
		float videoRatio = videoWidth / videoHeight;
		
		// get device aspect ratio  
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);   
		int deviceWidth = metrics.widthPixels;
		int deviceHeight = metrics.heightPixels;
		float deviceRatio = (float)deviceWidth / deviceHeight;
		
		// scale the video to fit on the device (keeping aspect ratio in mind)
		ViewGroup.LayoutParams params = videoView.getLayoutParams();
		// A video wider than the screen fills the width: 1920x1080 (ratio 1.78) on a 1080x1920
		// display (0.5625) gets 1080 wide by (int)(1080 / 1.78) = 607 high. Otherwise it fills the
		// height: on 2400x1080 (2.22) it gets (int)(1.78 * 1080) = 1920 wide by 1080 high.
		if(videoRatio > deviceRatio) {
			
			params.width = deviceWidth;
			params.height = (int)(deviceWidth / videoRatio);
			
		}
		else if(videoRatio <= deviceRatio) {
			
			params.width = (int)(videoRatio * deviceHeight);
			params.height = deviceHeight;
			
		}
		videoView.setLayoutParams(params);

		if(!mp.isPlaying()) {
			
			// The first start goes straight to the player and logs a play event; later starts from
			// the controller go through start() below and log a resume instead.
			mp.start();

            if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isVideo()) {
                AppManager.getInstance().getLogger().uxVideoPlay(galleryItem);
            }
            else if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isAudio()) {
                AppManager.getInstance().getLogger().uxAudioPlay(galleryItem);
            }

		}
		
	}

	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		
	}

	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// A surface made again, e.g. on return from the background, finds the player set up
		// already, so it is reset before the video is opened again.
		mediaPlayer.reset();
		// Attaches the player's output to the VideoView's surface before playVideo sets the data
		// source.
		mediaPlayer.setDisplay(holder);
		mediaPlayer.setScreenOnWhilePlaying(true);
		playVideo();
		
	}

	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {   
		
	}

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Returning false lets the touch pass on to other handlers instead of consuming it.
		if(!controller.isShowing()) {
			controller.show();
		}
		
		return false;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		
		// get video aspect ratio
		float videoWidth = mediaPlayer.getVideoWidth();
		float videoHeight= mediaPlayer.getVideoHeight();
		float videoRatio = videoWidth / videoHeight;
		
		// get device aspect ratio  
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);   
		int deviceWidth = metrics.widthPixels;
		int deviceHeight = metrics.heightPixels;
		float deviceRatio = (float)deviceWidth / deviceHeight;
		
		// scale the video to fit on the device (keeping aspect ratio in mind)
		ViewGroup.LayoutParams params = videoView.getLayoutParams();
		if(videoRatio > deviceRatio) {
			
			params.width = deviceWidth;
			params.height = (int)(deviceWidth / videoRatio);
			
		}
		else if(videoRatio <= deviceRatio) {
			
			params.width = (int)(videoRatio * deviceHeight);
			params.height = deviceHeight;
			
		}
		videoView.setLayoutParams(params);
		
	}


	@Override
	public boolean canPause() {
		return true;
	}


	@Override
	public boolean canSeekBackward() {
		return true;
	}


	@Override
	public boolean canSeekForward() {
		return true;
	}


	@Override
	public int getAudioSessionId() {
		return 0;
	}


	@Override
	public int getBufferPercentage() {
		// The controller draws buffered progress from this value, so reporting 0 shows none.
		return 0;
	}


	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}


	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}


	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}


	@Override
	public void pause() {
		// Reached from the controller's pause button; the event logged depends on whether the
		// asset is a video or an audio file.
		mediaPlayer.pause();

        if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isVideo()) {
            AppManager.getInstance().getLogger().uxVideoPause(galleryItem);
        }
        else if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isAudio()) {
            AppManager.getInstance().getLogger().uxAudioPause(galleryItem);
        }

	}


	@Override
	public void seekTo(int pos) {
		// Seeks are not logged, and onSeekComplete does nothing.
		mediaPlayer.seekTo(pos);
	}


	@Override
	public void start() {
		mediaPlayer.start();

        if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isVideo()) {
            AppManager.getInstance().getLogger().uxVideoResume(galleryItem);
        }
        else if(galleryItem != null && galleryItem.getImageAsset() != null && galleryItem.getImageAsset().isAudio()) {
            AppManager.getInstance().getLogger().uxAudioResume(galleryItem);
        }

	}
	
	
	/**
	 * Starts video playback
	 */
	private void playVideo() {
		
		// Without a gallery item or its asset there is nothing to play, so the screen closes.
		if(galleryItem == null || galleryItem.getImageAsset() == null) {
			// The screen closes without the player ever being given a source.
			finish();
			return;
		}

		// Opening the asset and calling prepareAsync run off the UI thread; playback itself starts
		// later in onPrepared, once the player reports it is ready. The thread keeps this player,
		// as onDestroy releases it and clears the field.
		final MediaPlayer player = mediaPlayer;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				AssetManager am = getAssets();
				AssetFileDescriptor afd = null;
				
				try {
					
					// Assets are looked up under the "content/" folder, so an item path such as
					// "videos/intro.mp4" opens "content/videos/intro.mp4".
					afd = am.openFd("content/" + galleryItem.getImageAsset().getPath());
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					player.prepareAsync();
					
				}
				catch (IllegalArgumentException e) {
					Log.d("VideoPlayerAct", "Argument Error while playing video!");
					e.printStackTrace();
				}
				catch (IllegalStateException e) {
					Log.d("VideoPlayerAct", "State Error while playing video!");
					e.printStackTrace();
				} 
				catch(IOException e) {
					Log.d("VideoPlayerAct", "Error while reading video!");
					e.printStackTrace();
				}
				catch(OutOfMemoryError e) {
					Log.d("VideoPlayerAct", "Out of memory while reading video!");
					// Running out of memory is also reported to the app's logger, while the other
					// failures only reach the log. After any of these failures prepareAsync has
					// not completed, so onPrepared never fires and the screen stays open without
					// playback.
					getLogger().appIntegrityError(e.toString());
					e.printStackTrace();
				}
				finally {
					try {
						// The descriptor is closed in every outcome, including when openFd
						// succeeded but a later call threw.
						if(afd != null) afd.close();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		});
		
		thread.start();
		
	}

}
