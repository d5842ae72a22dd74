/*
 * Plays looping MIDI background music through one shared MMAPI player kept in a static field.
 * playTrack either builds, realizes, prefetches and starts a new player from a bundled resource,
 * or only updates the volume of the player already running. A volume of zero stops and releases
 * the player instead. Volume steps are scaled by 12 before they reach the VolumeControl, and
 * stopPlayer mutes a started player before stopping and closing it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BgmPlayer {
   public static byte musicTrack;
   public static byte musicVolume;
   private static Player player;

   public static void playTrack(byte track) {
      musicTrack = track;
      if(musicVolume == 0) {
         stopPlayer();
      } else {
         // When a player already exists it is kept as is, even if the track number differs, and
         // only its volume is reapplied below.
         if(player == null) {
            InputStream stream = null;
            try {
               // Track 3 gives the resource path "/u/3m.mid".
               String path = "/u/" + musicTrack + "m.mid";
               (player = Manager.createPlayer(stream = path.getClass().getResourceAsStream(path), "audio/midi")).realize();
               player.prefetch();
               // Volume steps map to VolumeControl levels in steps of 12, so step 5 becomes level
               // 60.
               setVolume(musicVolume * 12);
               player.setLoopCount(-1);
               player.start();
               stream.close();
               return;
            } catch (Exception ex) {
               // The failed player and its stream are closed and dropped, so a later call tries again.
               try {
                  if(player != null) {
                     player.close();
                  }
                  if(stream != null) {
                     stream.close();
                  }
               } catch (Exception closeEx) {
               }
               player = null;
               return;
            }
         }

         setVolume(musicVolume * 12);
      }

   }

   public static void stopMusicIfOn() {
      if(musicVolume != 0) {
         stopPlayer();
      }

   }

   private static void setVolume(int level) {
      try {
         if(player != null) {
            VolumeControl control;
            if((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
               control.setLevel(level);
               control.setMute(false);
               return;
            }
         }

      } catch (Exception ex) {
      }
   }

   private static void stopPlayer() {
      if(player == null) {
         return;
      }

      try {
         // Muting first applies only to a started player. If stop or close throws, the exception
         // is swallowed and the reference is kept.
         if(player.getState() == Player.STARTED) {
            setVolume(0);
         }

         player.stop();
         player.close();
         player = null;
      } catch (Exception ex) {
      }

   }

   static {
      musicTrack = (byte)1;
      // Because the volume starts at 0, playTrack stops rather than plays until musicVolume is
      // raised.
      musicVolume = 0;
      player = null;
   }
}
