/*
 * Plays one sound resource at a time through a single static MediaPlayer. A play request while a
 * sound is still playing is ignored, and stop releases the player.
 */
package com.norrarix.foboultra.services;

import android.media.MediaPlayer;

import com.norrarix.foboultra.FoboApplication;

public class SoundPlayer {

    private static MediaPlayer player;

    public static void play(int res){
        if(isPlaying())
            return;
        stop();
        player = MediaPlayer.create(FoboApplication.getContext(), res);
        player.start();
    }

    public static void stop(){
        try{
            if(player != null){
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e){

        }
    }

    public static boolean isPlaying(){
        try{
            return player != null && player.isPlaying();
        } catch(Exception e) {

        }
        // If the state check throws, the player counts as still playing, so play does nothing.
        return true;
    }
}
