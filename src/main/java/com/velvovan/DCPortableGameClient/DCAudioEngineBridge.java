/*
 * Exposes one lazily created audio engine through static methods, so callers with no object
 * reference can drive background music and sound effects. setContext must run before the first
 * call that reaches getAudioEngine, because the engine is built with whatever context is stored at
 * that moment and is never rebuilt. Every other method forwards to the shared engine, creating it
 * first if needed.
 */
package com.velvovan.DCPortableGameClient;

import android.content.Context;

import com.velvovan.DCPortableGameClient.audio.DCAudioEngine;

public class DCAudioEngineBridge {
	
	/**
	 * Shared engine, created on first use by getAudioEngine and then reused by every forwarding
	 * method.
	 */
	protected static DCAudioEngine audioEngine;
	/**
	 * Read only when the engine is first created, so calling setContext after that has no effect
	 * on the existing engine.
	 */
	protected static Context context = null;
	
	public static void setContext(Context ctx){
		context = ctx;
	}
	
	/**
	 * Builds the engine on the first call from the stored context, which is still null if
	 * setContext has not run, and returns the same instance on every later call.
	 */
	public static DCAudioEngine getAudioEngine(){
		if( audioEngine == null ){
			audioEngine = new DCAudioEngine( context );
		}
		return audioEngine;
	}
	
	public static void setAutoFixBackGroundMusicExtension(boolean bAutoFix){
		getAudioEngine().setAutoFixBackGroundMusicExtension(bAutoFix);
	}
	
	public static boolean isAutoFixBackGroundMusicExtension(){
		return getAudioEngine().isAutoFixBackGroundMusicExtension();
	}
	
	public static void setDefaultBackGroundMusicExtension(String sDefaultExt){
		getAudioEngine().setDefaultBackGroundMusicExtension(sDefaultExt);
	}
	
	public static String getDefaultBackGroundMusicExtension(){
		return getAudioEngine().getDefaultBackGroundMusicExtension();
	}
	
	public static void setAutoFixSoundEffectExtension(boolean bAutoFix){
		getAudioEngine().setAutoFixSoundEffectExtension(bAutoFix);
	}
	
	public static boolean isAutoFixSoundEffectExtension(){
		return getAudioEngine().isAutoFixSoundEffectExtension();
	}
	
	public static void setDefaultSoundEffectExtension(String sDefaultExt){
		getAudioEngine().setDefaultSoundEffectExtension(sDefaultExt);
	}
	
	public static String getDefaultSoundEffectExtension(){
		return getAudioEngine().getDefaultSoundEffectExtension();
	}
	
	public static void enableBackGroundMusic(boolean bEnable){
		getAudioEngine().enableBackGroundMusic(bEnable);
	}
	
	public static boolean isBackGroundMusicEnable(){
		return getAudioEngine().isBackGroundMusicEnable();
	}
	
	public static void preloadBackGroundMusic(String sFilename){
		getAudioEngine().preloadBackGroundMusic(sFilename);
	}
	
	public static void playBackGroundMusic(String sFilename){
		getAudioEngine().playBackGroundMusic(sFilename);
	}
	
	/**
	 * Same as the one-argument form, but lets the caller choose whether the track loops.
	 */
	public static void playBackGroundMusic(String sFilename, boolean isLoop){
		getAudioEngine().playBackGroundMusic(sFilename, isLoop);
	}
	
	public static void stopBackGroundMusic(){
		getAudioEngine().stopBackGroundMusic();
	}
	
	public static void pauseBackGroundMusic(){
		getAudioEngine().pauseBackGroundMusic();
	}
	
	public static void resumeBackGroundMusic(){
		getAudioEngine().resumeBackGroundMusic();
	}
	
	public static void rewindBackGroundMusic(){
		getAudioEngine().rewindBackGroundMusic();
	}
	
	public static float getBackGroundMusicVolume(){
		return getAudioEngine().getBackGroundMusicVolume();
	}
	
	public static boolean isBackGroundMusicPlaying(){
		return getAudioEngine().isBackGroundMusicPlaying();
	}
	
	public static void setBackGroundMusicVolume(float volume){
		getAudioEngine().setBackGroundMusicVolume(volume);
	}
	
	/**
	 * Passes the target volume and the duration straight through; their units and the fade
	 * behaviour are defined by the engine.
	 */
	public static void fadeBackGroundMusicToVolume(float volume, float duration){
		getAudioEngine().fadeBackGroundMusicToVolume(volume, duration);
	}
	
	public static void enableSoundEffect(boolean bEnable){
		getAudioEngine().enableSoundEffect(bEnable);
	}
	
	public static boolean isSoundEffectEnable(){
		return getAudioEngine().isSoundEffectEnable();
	}
	
	public static  void preloadSoundEffect(String sFilename){
		getAudioEngine().preloadSoundEffect(sFilename);
	}
	
	/**
	 * Passes false as the engine's second argument. The returned int is whatever the engine
	 * reports; the pause, resume and stop methods below take an int sound id.
	 */
	public static  int playSoundEffect(String sFilename){
		return getAudioEngine().playSoundEffect(sFilename, false);
	}
	
	public static  int playLongSoundEffect(String sFilename){
		return getAudioEngine().playLongSoundEffect(sFilename, false);
	}
	
	/**
	 * Full form that forwards loop, pitch and gain unchanged to the engine.
	 */
	public static  int playSoundEffect(String sFilename, boolean loop, float pitch, float gain){
		return getAudioEngine().playSoundEffect(sFilename, loop, pitch, gain);
	}
	
	public static int playSoundEffectWithPitch(String sFilename, float pitch){
		return getAudioEngine().playSoundEffectWithPitch(sFilename, pitch);
	}
	
	public static float getSoundEffectsVolume(){
		return getAudioEngine().getSoundEffectsVolume();
	}
	
	public static void setSoundEffectsVolume(float volume){
		getAudioEngine().setSoundEffectsVolume(volume);
	}
	
	public static void pauseSoundEffect(int soundID){
		getAudioEngine().pauseSoundEffect(soundID);
	}
	
	public static void pauseAllSoundEffects(){
		getAudioEngine().pauseAllSoundEffects();
	}
	
	public static void resumeSoundEffect(int soundID){
		getAudioEngine().resumeSoundEffect(soundID);
	}
	
	public static void resumeAllSoundEffects(){
		getAudioEngine().resumeAllSoundEffects();
	}
	
	public static void stopSoundEffect(int soundId){
		getAudioEngine().stopSoundEffect(soundId);
	}
	
	/**
	 * Unlike the other forwarders, any exception from stopping all effects is caught and printed
	 * here, so callers never see it.
	 */
	public static void stopAllSoundEffects(){
		try{
		getAudioEngine().stopAllSoundEffects();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void unloadSoundEffect(String sFilename){
		getAudioEngine().unloadSoundEffect(sFilename);
	}
}
