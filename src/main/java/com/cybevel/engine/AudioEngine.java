/*
 * Plays game audio through a fixed pool of 64 MediaPlayer subclasses and, when MainActivity
 * enables it, a SoundPool for the character ids listed by GameUtils.getSoundList. init must run
 * first: it creates the engine, fills every pool slot, optionally loads the SoundPool, then calls
 * initJNI. A play call takes a free slot, tags it with the caller's sound handle and starts it.
 * Later calls find the player by scanning the pool for that handle. A slot counts as active while
 * it is taken or marked always-load. The completion listener pauses always-load players and frees
 * the others, optionally posting onAudioOver to the GL thread.
 */
package com.cybevel.engine;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class AudioEngine
{
	private final static String TAG = "AudioEngine";
	/**
	 * Built with no looper argument, so it is bound to the looper of the thread that first
	 * initializes this class; its only use here is the delayed volume task of
	 * MediaPlayerVolumeInfo.
	 */
	static public Handler m_audioHandle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}
	};
	/**
	 * isSoundMuted applies this flag only to ids MainActivity reports as music;
	 * m_isMuteSoundEffect covers ids it reports as sound effects.
	 */
	public static boolean m_isMute = false;
	public static boolean m_isMuteSoundEffect = false;

	public static SoundPool m_soundPool;
	/**
	 * Maps character id (boxed Integer) to the sample id returned by SoundPool.load; filled by
	 * initSoundPool.
	 */
	public static HashMap m_soundPoolMap;
	public static int[] m_cacheList;// character ids whose sounds are cached in the sound pool
	public static AudioEngine m_audioEngine = null;
	private static int MEDIA_PLAYER_POOL = 64;
	/**
	 * Slots stay null until initThis fills them, and the static methods below index them directly,
	 * so init must run before any of them.
	 */
	public static CustomMediaPlayer[]	m_soundMediaPlayers = new CustomMediaPlayer[MEDIA_PLAYER_POOL];
	public static void setVolume(int characterId,float volume){
		return;
	}
	/**
	 * Records the player and its sound handle at construction, so a delayed volume change can tell
	 * whether the player has since been reused for another sound.
	 */
	static public class MediaPlayerVolumeInfo{
		CustomMediaPlayer m_mediaPlayer;
		float m_volume;
		int m_soundHandle;
		public MediaPlayerVolumeInfo(CustomMediaPlayer mp,float volme){
			DebugUtil.LogDebug(TAG,"construct MediaPlayerVolumeInfo " + volme);
			m_mediaPlayer = mp;
			m_volume = volme;	
			m_soundHandle = mp.getSoundHandle();
		}
		/**
		 * The task runs 200 ms later on m_audioHandle's thread. It drops the change if the handle
		 * no longer matches, meaning the slot was freed or reused, or if the slot is free, and it
		 * swallows any exception from setVolume.
		 */
		public void lazyExecut()
		{
			DebugUtil.LogDebug(TAG,"MediaPlayerVolumeInfo execute");
			Runnable task = new Runnable(){
				public void run(){
					try{
						DebugUtil.LogDebug(TAG,"MediaPlayerVolumeInfo Runnable");
						if (m_mediaPlayer.getSoundHandle()!=m_soundHandle){
							return;
						}
						if (m_mediaPlayer.isFree())
						{
							return;
						}
						m_mediaPlayer.setVolume(m_volume, m_volume);
					}
					catch(Exception e){
						return;
					}
			}
			};
			m_audioHandle.postDelayed(task, 200L);
		}
	}
	private static native void onAudioOver(int handle);
	/**
	 * All 64 slots get fresh players before the SoundPool step, so pool scans never meet a null
	 * entry after this returns.
	 */
	public void initThis(){
		for (int i=0;i<m_soundMediaPlayers.length;++i)
		{
			m_soundMediaPlayers[i] = new CustomMediaPlayer();
		}
		if (MainActivity.getInstance().isEnableSoundPool())
		{
			initSoundPool();
		}
	}
	public static void init(){
		m_audioEngine = new AudioEngine();
		m_audioEngine.initThis();	
		AudioEngine.initJNI();
	}
	/**
	 * Linear scan of the cache list; returns false whenever the SoundPool was never set up,
	 * because m_cacheList is then null.
	 */
	public boolean isSoundCached(int characterId)
	{   
		if (m_cacheList == null)
		{
			return false;
		}
		for (int i=0;i<m_cacheList.length;++i){
			if (m_cacheList[i] == characterId)
			{
				return true;
			}
		}
		return false;
	}
	public void initSoundPool(){
		m_cacheList = GameUtils.getSoundList();
		if (m_cacheList == null)
		{
			return;
		}
		// Allows at most 9 streams at once on the music stream, with source quality 0.
		m_soundPool = new SoundPool(9,AudioManager.STREAM_MUSIC,0);
		m_soundPoolMap = new HashMap();
		DebugUtil.LogDebug(TAG,"initSoundPool:" + m_cacheList.length);
		for (int i=0;i<m_cacheList.length;++i){
			if (m_cacheList[i] == -1) // -1 marks an unused slot
				continue;
			try{
				// Cached sounds come from assets, e.g. id 12 gives sound/sd_12.wav. A file that
				// fails to open or load is logged and skipped, so its id never enters
				// m_soundPoolMap.
				String soundFile = "sound/sd_" + m_cacheList[i] + ".wav";
				AssetFileDescriptor desc = MainActivity.getInstance().getAssets().openFd(soundFile);
				DebugUtil.LogDebug(TAG,"add file:" + soundFile);
				int poolID=	m_soundPool.load(desc, 1);
				m_soundPoolMap.put(m_cacheList[i], poolID);
				desc.close();
			}
			catch(Exception e){
				DebugUtil.TraceError(TAG,"fuck error:" + e.toString());
				continue;
			}
		}
	}
	/**
	 * Plays at full volume, priority 0, no loop and normal rate; the caller's volume and handle
	 * are not used. The map lookup is safe from playSoundFromBufferInternal, because isSoundCached
	 * can only be true after initSoundPool has created the map.
	 */
	public void playCachedSound(int characterId){
		DebugUtil.TraceError(TAG,"playCachedSound:" + characterId);
			if (isSoundMuted(characterId))
				return;
		if (m_soundPoolMap.containsKey(characterId)){
			int poolID = (Integer)m_soundPoolMap.get(characterId);
			float volume = 1;
			m_soundPool.play(poolID, volume, volume, 0, 0, 1);
		}else{
			DebugUtil.TraceError(TAG,"characterID:" + characterId + "is not in sound pool, should not come here");
		}
	}
	/**
	 * First-fit scan that marks the slot taken before returning it, so the next call cannot hand
	 * out the same player. It returns null when all 64 slots are busy, and both play methods then
	 * drop the sound without error. Paused always-load players are never freed by completion, so
	 * they stay reserved.
	 */
	private CustomMediaPlayer getNextFreeMediaPlayer(){
		DebugUtil.TraceWarning(TAG, "getNextFreeMediaPlayer");
		for (int i=0;i<m_soundMediaPlayers.length;++i)
		{
			CustomMediaPlayer player = m_soundMediaPlayers[i];
			if (player.isFree()== true)
			{
				player.setFree(false);
				return player;
			}
		}
		return null;
	}
	/**
	 * Plays <docPath>/sound/sd_<id>.sd. The stream is opened before a slot is taken, so a missing
	 * file throws before anything is reserved. Handle-playover is never set here, and a free slot
	 * always has it false, so completion never reports these sounds to native code.
	 */
	public void playSoundFromCharacterIDInternal(int soundHandle,int characterID,boolean alwaysLoad,float volume){
		DebugUtil.TraceWarning(TAG,"playSoundFromCharacterIDInternal " + soundHandle + "," + characterID + ",isMute:" + m_isMute);
		FileInputStream fis = null;
		CustomMediaPlayer player = null;
		try {  	
			String soundFileName = GameUtils.getDocPath() + "/sound/sd_" + characterID + ".sd";
			File file = new File(soundFileName);
			fis=new FileInputStream(file);
			player = getNextFreeMediaPlayer();
			if (player==null){
				fis.close();
				return;
			}
			player.m_characterID = characterID;
			// reset returns the MediaPlayer to its idle state, which setDataSource requires
			// whatever the slot played before.
			player.reset();
			player.setDataSource(fis.getFD());
			player.setSoundHandle(soundHandle);
			player.setOnCompletionListener(m_completeHandle);
			player.setAlwaysLoad(alwaysLoad);
			// Muted sounds still play silently, so their timing and completion callbacks keep
			// running.
			if (isSoundMuted(characterID)){
				player.setVolume(0, 0);
			}
			else{
				player.setVolume(volume, volume);
			}
			player.prepare();
			player.start();   
			// The stream is stored after start so seekToPos can later reopen the data from a byte
			// offset; resetPlayer closes it.
			player.m_fileIn = fis;
			// Byte length, used by seekToPos to work out how much data remains after an offset.
			player.m_fileSize = file.length();
		} catch (Exception e) { 
			DebugUtil.TraceError(TAG, "playSoundFromCharacterIDInternal error : " + e.toString());
			// A player taken for a failed play goes back to the pool, and its stream is closed.
			if (player != null){
				player.m_fileIn = fis;
				player.resetPlayer();
			}
		} 
	}
	/**
	 * A cached id goes straight to the SoundPool, so no slot holds its handle, and later
	 * handle-based calls for it find nothing.
	 */
	public void playSoundFromBufferInternal(final byte[] arrData,int soundHandle,int characterID,boolean alwaysLoad,float volume,boolean handlePlayover){
		DebugUtil.TraceWarning(TAG,"playSoundFromBufferInternal " + soundHandle + "," + characterID + ",isMute:" + m_isMute);
			
		if (isSoundCached(characterID) == true)
		{
			playCachedSound(characterID);
			return;
		}
		FileInputStream fis = null;
		CustomMediaPlayer player = null;
		try {  	
			// The buffer is written to a temp file because the player here is fed from a file
			// descriptor; the file is deleted once open, and the descriptor keeps its data.
			File tmp = File.createTempFile("tmep", "mp3", MainActivity.getInstance().getCacheDir()); 
			tmp.deleteOnExit(); 
			FileOutputStream fos = new FileOutputStream(tmp);
			fos.write(arrData); 
			fos.close(); 
			fis = new FileInputStream(tmp);
			// The path is removed, but fis keeps the open file readable until resetPlayer closes
			// it.
			tmp.delete();
			player = getNextFreeMediaPlayer();
			if (player == null){
				fis.close();
				return;
			}
			player.m_characterID = characterID;
			player.reset();  
			player.setDataSource(fis.getFD()); 
			player.setSoundHandle(soundHandle);
			player.setOnCompletionListener(m_completeHandle);
			player.setAlwaysLoad(alwaysLoad);
			player.setHandlePlayover(handlePlayover);
			if (isSoundMuted(characterID)){
				player.setVolume(0, 0);
			}
			else{
				player.setVolume(volume, volume);
			}
			player.prepare();
			player.start();   
			player.m_fileIn = fis;
			// For a 48000-byte buffer, seekToPos(handle, 16000) later plays the 32000 bytes from
			// offset 16000.
			player.m_fileSize = arrData.length;
		} catch (Exception e) { 
			DebugUtil.TraceError(TAG, "playSoundFromBufferInternal error : " + e.toString());
			// A player taken for a failed play goes back to the pool, and its stream is closed.
			if (player != null){
				player.m_fileIn = fis;
				player.resetPlayer();
			}
		} 
	}
	/**
	 * Acts on the first slot with this handle. It only logs when that slot is free and not
	 * always-load, then still seeks. start follows the seek, so seeking also resumes a paused
	 * sound.
	 */
	public static void seekToTime(int handle,int msec){
		DebugUtil.LogDebug(TAG,"seekToTime," + handle + "," + msec);
		for (int i=0;i<MEDIA_PLAYER_POOL;++i){
			if (m_soundMediaPlayers[i].getSoundHandle()== handle)
			{
				if (m_soundMediaPlayers[i].isFree() && !m_soundMediaPlayers[i].isAlwaysLoad())
				{
					DebugUtil.TraceError(TAG,"seekToTime error, try seek to a dead player " + handle);
				}
				m_soundMediaPlayers[i].seekTo(msec);
				m_soundMediaPlayers[i].start();
				return;
			}
		}
	}
	/**
	 * Unlike seekToTime, pos is a byte offset. The player is rebuilt from the stored stream with
	 * length m_fileSize - pos. If the slot has no stream, the failure is caught and only logged.
	 */
	public static void seekToPos(int handle,int pos){
		DebugUtil.LogDebug(TAG,"seekToPos," + handle + "," + pos);
		for (int i=0;i<MEDIA_PLAYER_POOL;++i){
			CustomMediaPlayer mp = m_soundMediaPlayers[i];
			if (mp.getSoundHandle()== handle)
			{
				if (mp.isFree() && !mp.isAlwaysLoad())
				{
					DebugUtil.TraceError(TAG,"seekToPos error, try seek to a dead player " + handle);
				}
				try{
					DebugUtil.LogDebug(TAG,"seekToPos,"+ mp.m_fileSize);
					mp.reset();
					FileDescriptor fd = mp.m_fileIn.getFD();
					mp.setDataSource(fd,pos,mp.m_fileSize - pos);
					mp.prepare();
					mp.start();
				}
				catch(Exception e)
				{
					DebugUtil.TraceError(TAG,"seekToPos error " + e.toString());
				}
				return;
			}
		}
	}
	/**
	 * E.g. with m_isMute true, a music id is muted while a sound-effect id is muted only if
	 * m_isMuteSoundEffect is also true.
	 */
	public static boolean isSoundMuted(int characterId){
		if (m_isMute && MainActivity.getInstance().isMusic(characterId)){
			return true;
		}
		if (m_isMuteSoundEffect && MainActivity.getInstance().isSoundFx(characterId))
		{
			return true;
		}
		return false;
	}
	/**
	 * Only sets the flag, so effects already playing keep their volume; new plays of effects start
	 * at zero.
	 */
	public static void muteAllSoundEffect(){
		DebugUtil.LogDebug(TAG, "muteAllSoundEffect in java");
		m_isMuteSoundEffect = true;
	}
	public static void unMuteAllSoundEffect() {
		  DebugUtil.LogDebug(TAG, "unMuteAllSoundEffect in java");
		  m_isMuteSoundEffect = false;
	}
	/**
	 * Silences every active player, effects included, and the flag makes new music start at zero.
	 */
	public static void muteAll()
	{
		DebugUtil.LogDebug(TAG, "muteAll in java");
		m_isMute = true;
		if (m_audioEngine!=null){
			for (int i=0;i<MEDIA_PLAYER_POOL;++i)
			{
				if (m_soundMediaPlayers[i].isFree() && !m_soundMediaPlayers[i].isAlwaysLoad())
				{
					continue;
				}
				m_soundMediaPlayers[i].setVolume(0,0);
			}
		}
	}
	public static void unMuteAll()
	{
		DebugUtil.LogDebug(TAG,"unMuteAll");
		m_isMute = false;
		// Restores every active player to full volume, not to the volume it was started with;
		// sound effects stay silent while they are muted.
		for (int i=0;i<MEDIA_PLAYER_POOL;++i)
		{
			if (m_soundMediaPlayers[i].isFree() && !m_soundMediaPlayers[i].isAlwaysLoad())
			{
				continue;
			}
			if (isSoundMuted(m_soundMediaPlayers[i].m_characterID))
			{
				continue;
			}
			m_soundMediaPlayers[i].setVolume(1,1);
		}
	}

	/**
	 * Forwards to the instance created by init; it throws if init has not run.
	 */
	public static void playSoundFromCharacterID(int soundHandle, int characterID, boolean alwaysLoad, float volume)
	{
		DebugUtil.LogDebug(TAG, "playSoundFromCharacterID," + soundHandle + "," + characterID + alwaysLoad + ","+ volume);
		m_audioEngine.playSoundFromCharacterIDInternal(soundHandle,characterID, alwaysLoad,volume);
	}
	public static void playSoundFromBuffer(final byte[] arrData,int soundHandle,int characterID,boolean alwaysLoad,float volume,boolean handlePlayover){
		DebugUtil.LogDebug(TAG, "playSoundFromBuffer," + soundHandle + "," + characterID + alwaysLoad + ","+ volume + ",handleplayover:" + handlePlayover);
		m_audioEngine.playSoundFromBufferInternal(arrData,soundHandle, characterID, alwaysLoad, volume,handlePlayover);
	}
	/**
	 * Stops active players, then clears the bookkeeping of all 64 slots, always-load ones
	 * included, so every slot is free afterwards. The MediaPlayer itself is reset only when the
	 * slot is next taken.
	 */
	public static void stopAllSounds(){
		DebugUtil.TraceWarning(TAG, "stopAllSounds ");
		for (int i=0;i<MEDIA_PLAYER_POOL;++i)
		{
			if (m_soundMediaPlayers[i].isFree() && !m_soundMediaPlayers[i].isAlwaysLoad())
			{
			}
			else{
				m_soundMediaPlayers[i].stop();
			}
			m_soundMediaPlayers[i].resetPlayer();
		}
	}
	/**
	 * Only active slots are paused; free players are left alone.
	 */
	public static void pauseAllSounds(){
		DebugUtil.TraceWarning(TAG, "pauseAllSounds ");
		for (int i=0;i<MEDIA_PLAYER_POOL;++i)
		{
			if (m_soundMediaPlayers[i].isFree() && !m_soundMediaPlayers[i].isAlwaysLoad())
			{
				continue;
			}
			m_soundMediaPlayers[i].pause();
		}
	}
	public static void resumeAllSounds(){
		// Nothing resumes while MainActivity reports a video playing.
		if (MainActivity.getInstance().isPlayingVideo())
		{
			return;
		}
		DebugUtil.TraceWarning(TAG, "resumeAllSounds ");
		for (int i=0;i<MEDIA_PLAYER_POOL;++i)
		{
			if (m_soundMediaPlayers[i].isFree() && !m_soundMediaPlayers[i].isAlwaysLoad())
			{
				continue;
			}
			m_soundMediaPlayers[i].start();
		}
	}
	
	/**
	 * Stops the first slot with this handle, then frees it and closes its stream; a free match is
	 * logged but still processed.
	 */
	public static void stopSound(int soundHandle){
		for (int i=0;i<MEDIA_PLAYER_POOL;++i){
			if (m_soundMediaPlayers[i].getSoundHandle()== soundHandle)
			{
				if (m_soundMediaPlayers[i].isFree())
				{
					DebugUtil.TraceError(TAG,"stopSound error, try to stop a dead player " + soundHandle);
				}
				m_soundMediaPlayers[i].stop();
				m_soundMediaPlayers[i].resetPlayer();
				DebugUtil.TraceWarning(TAG,"stopSound ok " + i);
				return;
			}
		}
	}
	public static void pauseSound(int soundHandle){
		for (int i=0;i<MEDIA_PLAYER_POOL;++i){
			if (m_soundMediaPlayers[i].getSoundHandle()== soundHandle)
			{
				if (m_soundMediaPlayers[i].isFree())
				{
					DebugUtil.TraceError(TAG,"pauseSound error, try to pause a dead player " + soundHandle);
				}
				// Pauses only a player that is currently playing, leaving an already paused or
				// stopped one untouched.
				if (m_soundMediaPlayers[i].isPlaying()){
					m_soundMediaPlayers[i].pause();
				}
				return;
			}
		}
	}
	public static void resumeSound(int soundHandle){
		for (int i=0;i<MEDIA_PLAYER_POOL;++i){
			if (m_soundMediaPlayers[i].getSoundHandle()== soundHandle)
			{
				if (m_soundMediaPlayers[i].isFree())
				{
					DebugUtil.TraceError(TAG,"resumeSound error, try to resume a dead player " + soundHandle);
				}
				m_soundMediaPlayers[i].start();
				return;
			}
		}
	}
	/**
	 * releaseJNI is queued on the GL thread and runs later, while the players are released
	 * immediately. Released players cannot be used again, so init must run again before any
	 * further playback.
	 */
	public static void purge(){
		MainActivity.getInstance().getGLView().queueEvent(new Runnable() {
			
			public void run() {
				AudioEngine.releaseJNI();
			}
		});
		
		if(m_audioEngine == null)
		return;
		for (int i=0;i<MEDIA_PLAYER_POOL;++i){
			m_soundMediaPlayers[i].release();
		}
	}
	/**
	 * Inner, non-static class, so each player belongs to the AudioEngine instance whose initThis
	 * created it.
	 */
	public class CustomMediaPlayer extends MediaPlayer{
		private boolean m_alwaysLoad = false;
		private boolean m_isFree = true;
		private boolean m_handlePlayOver = false;
		/**
		 * -1 means the slot holds no sound.
		 */
		private int m_soundHandle = -1;
		public FileInputStream m_fileIn;// kept open so seekToPos can reload the data from an offset
		/**
		 * -1 until a play succeeds; resetPlayer restores it.
		 */
		public long m_fileSize = -1;
		public int m_characterID = -1;
		public void setAlwaysLoad(boolean alwaysLoad){
			m_alwaysLoad = alwaysLoad;
		}
		public boolean isAlwaysLoad(){
			return m_alwaysLoad;
		}
		public boolean isFree(){
			return m_isFree;
		}
		public void setFree(boolean isFree){
			m_isFree = isFree;
		}
		public int getSoundHandle(){
			return m_soundHandle;
		}
		public void setSoundHandle(int handle){
			m_soundHandle = handle;
		}
		public void setHandlePlayover(boolean handleIt){
			m_handlePlayOver = handleIt;
		}
		public boolean shouldHandlePlayOver(){
			return m_handlePlayOver;
		}
		/**
		 * Clears bookkeeping and closes m_fileIn; it does not reset the underlying player.
		 */
		public void resetPlayer(){
			m_soundHandle = -1;
			m_handlePlayOver = false;
			m_alwaysLoad = false;
			m_isFree = true;
			m_fileSize = -1;
			if (m_fileIn != null){
				try{
					m_fileIn.close();
				}
				catch(Exception e){
				}
				m_fileIn = null;
			}
		}
	}
	/**
	 * Finds the slot that finished. An always-load player is paused and stays reserved for a later
	 * seek or resume. Any other player posts onAudioOver to the GL thread when it has a handle and
	 * playover was requested, then is freed. The handle is read before resetPlayer clears it to
	 * -1.
	 */
	public static MediaPlayer.OnCompletionListener m_completeHandle = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			for (int i=0;i<m_soundMediaPlayers.length;++i){
				if (m_soundMediaPlayers[i]!=mediaPlayer)
					continue;
				CustomMediaPlayer player = (CustomMediaPlayer)mediaPlayer;
				if (player.isAlwaysLoad()){
					player.pause();	
				}
				else{
					int handle= player.getSoundHandle();
					if (handle!=-1 && player.shouldHandlePlayOver()){
						GameUtils.runInGlViewThread(new Runnable(){
							public void run(){
								onAudioOver(handle);
							}});
					}
					player.resetPlayer();
					DebugUtil.TraceWarning(TAG,"===== play over " + i + " " + handle + "," + "handlePlayOver:" + player.shouldHandlePlayOver());
				}
				break;
			}
		}
	};
	private static native void initJNI();
	private static native void releaseJNI();	   
}
