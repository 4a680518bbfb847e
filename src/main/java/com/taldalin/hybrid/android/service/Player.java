/*
 * Plays one sound through a SoundPool limited to one stream: a file once, a file looping until
 * stopped, or a resource heard twice (one repeat). Each play method builds the pool only when none
 * exists, loads the sound with its sample id kept under key 1, and the load-complete listener
 * plays that id. While a pool exists, play calls do nothing, except playByPathOnce, which stops
 * first and so always starts anew; stop() releases the pool.
 */
package com.taldalin.hybrid.android.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class Player {

	private HashMap<Integer, Integer> soundsMap;
	public SoundPool sp;
	boolean isLoaded = false;
	//播放一次
	public void playByPathOnce(final Context context,String path) {
		stop();
		if(sp==null){
			isLoaded=false;
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundsMap = new HashMap<Integer, Integer>();
			sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool,
						int sampleId, int status) {
					isLoaded = true;
					int soundID = soundsMap.get(1);
					// stop() may release and clear the pool before loading finishes, and this
					// check keeps that late callback from playing on it.
					if(sp!=null)
						sp.play(soundID, 1, 1, 1, 0, 1);
				}
			});
			soundsMap.put(1, sp.load(path, 1));
		} 

	}

	//循环播放
	public void playByPath(Context context,String path) {
		if(sp==null){
			isLoaded = false;
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundsMap = new HashMap<Integer, Integer>();
			sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool,
						int sampleId, int status) {
					isLoaded = true;

					int soundID = soundsMap.get(1);
					if(sp!=null)
						sp.play(soundID, 1, 1, 1, -1, 1);
				}
			});

			soundsMap.put(1, sp.load(path, 1));
		}
	}

	public void play(Context context,int rid) {
		if(sp==null){
			isLoaded = false;
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundsMap = new HashMap<Integer, Integer>();
			sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool,
						int sampleId, int status) {
					isLoaded = true;
					
						int	soundID = soundsMap.get(1);
						if(sp!=null)
							sp.play(soundID, 1, 1, 1, 1, 1);
				}
			});

			soundsMap.put(1, sp.load(context, rid, 1));
		}
	}

	public void stop(){
		if(sp!=null){
			// Releasing frees the loaded sample, and clearing the field lets the next play call
			// build a new pool.
			sp.release();
			sp = null;
		}
	}
}
