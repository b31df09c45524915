/*
 * Callback contract between a running GameThread and the MIDlet. Result and pause events go out to
 * the implementor, which also paints and takes key codes whenever GameCanvas holds it as listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hears from a GameThread how its level ends and when it pauses. While GameCanvas has a listener
 * set, the listener has the screen: it paints it and gets the key presses.
 */
public interface GameListener {

   /** Returns true when the score is a new record for the level. */
   public boolean submitResult(int level, int score, int seconds);

   public void levelFinished(int level, int seconds, int score);

   public void onPause();

   public void paint(Graphics graphics);

   /** Key codes as GameCanvas.key holds them: 0 right, 1 up, 2 left, 3 down, 4 fire, 8 other. */
   public void keyPressed(int key);

}
