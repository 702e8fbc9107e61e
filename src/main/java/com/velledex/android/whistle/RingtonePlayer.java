package com.velledex.android.whistle;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * One MediaPlayer is shared by the ringtone and DTMF tones. state decides which stop call may
 * release it.
 */
public class RingtonePlayer {
  private MediaPlayer player; // pointer to current player
  private Context context;    // context from activity
  
  // player state: 0 = stopped, 1 = DTMF tone, 2 = ringing
  private int state = 0;
  
  // constructor grabs a pointer to the context
  RingtonePlayer(Context context) {
	  this.context = context; 
  }
  
  // builds the resource URI of the tone for the given DTMF character
  private Uri dtmfUri(char character) {
	  String ch;
	  if (Character.isDigit(character))
		  ch = Character.toString(character);
	  else if (character == '*')
		  ch = "star";
	  else
		  ch = "pound";
	  // Points at raw dtmf0 to dtmf9, dtmfstar and dtmfpound. Any other non-digit character maps
	  // to pound.
	  return Uri.parse("android.resource://com.velledex.android.whistle/raw/dtmf" + ch);
  }
  
  /**
   * Releases the native player, and resets state to 0 even when no player exists.
   */
  private void stopPlayer() {
	  if (player != null) {
		  player.stop();
		  player.reset();
		  player.release();
		  player = null;
	  }
	  state = 0;
  }
  
  // start playing a ringtone, looping
  public synchronized void playRingtone() {
	  try {
		  // A ringtone replaces whatever is playing, including a DTMF tone.
		  stopPlayer(); // stop if already playing, or for an empty player
		  player = MediaPlayer.create(context, R.raw.ringtone);
		  // create returns null on failure, and state then stays 0.
		  if (player != null) {
			  player.setLooping(true); // loop forever
			  player.start();
			  state = 2;
		  }
	  }
	  catch (Exception e) {}
  }
  
  // start playing a tone for the given DTMF number/char
  public synchronized void playDtmf(char character) {
	  try {
		  // Plays only when idle, so a key press during ringing or before stopDtmf is silent.
		  if (state == 0) {
			  stopPlayer(); // stop if already playing, or for an empty player
			  player = MediaPlayer.create(context, dtmfUri(character));
			  if (player != null) {
				  player.setLooping(true); // loop forever
				  player.start();
				  state = 1;
			  }
		  }
	  }
	  catch (Exception e) {}
  }
  
  // stop and dismiss the player, only if it's playing a ringtone
  public synchronized void stopRingtone() {
	  try {
		  if (state == 2)
			  stopPlayer();
	  }
	  catch (Exception e) {}
  }
  
  // stop and dismiss the player, only if it's playing a DTMF tone  
  public synchronized void stopDtmf() {
	  try {
		  if (state == 1)
			  stopPlayer();
	  }
	  catch (Exception e) {}
  }
}
