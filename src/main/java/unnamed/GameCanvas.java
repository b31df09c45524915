/*
 * Full-screen canvas that sends painting and keys to whoever owns the screen: the loading screen
 * first, then the listener when one is set, else GameThread. Key presses become small codes. These
 * go to the listener, or are held in key for GameThread to poll until the key is released.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of the game. GameThread reads the held key from it; while a listener is
 * set, the listener paints the screen and gets the keys instead.
 */
public final class GameCanvas extends Canvas {

   public int key=-1;
   public boolean loading=false;

   private GameListener listener=null;

   public GameCanvas() {
      setFullScreenMode(true);
   }

   public final void clearKey() {
      key=-1;
   }

   public final void fill(Graphics graphics, int colour) {
   int old=graphics.getColor();
      graphics.setColor(colour);
      graphics.fillRect(0,0,getWidth(),getHeight());
      graphics.setColor(old);
   }

   /**
    * The loading and menu background: the menu image where it is loaded, else a plain fill.
    */
   public final void paintBackground(Graphics graphics) {
      if (ResourceManager.images[0]==null) { fill(graphics,0x203020); }
      else { graphics.drawImage(ResourceManager.images[0],0,0,Graphics.TOP|Graphics.LEFT); }
   }

   public final void setListener(GameListener listener) {
      this.listener=listener;
      // The repaint lets the new owner draw at once. Passing null hands both the screen and the
      // keys back to GameThread.
      repaint();
   }

   protected final void paint(Graphics graphics) {
      if (loading) { GameThread.drawLoading(graphics); }
      else if (listener!=null) { listener.paint(graphics); }
      else { GameThread.paint(graphics); }
   }

   /**
    * Game actions become the codes GameThread.tick reads: 0 right, 1 up, 2 left, 3 down, 4 fire
    * (5 too, as on most phones); any other key is 8, the pause.
    */
   protected final void keyPressed(int keyCode) {
   int code=8;
      switch ((keyCode==KEY_NUM5)?FIRE:getGameAction(keyCode)) {
         case RIGHT: code=0; break;
         case UP: code=1; break;
         case LEFT: code=2; break;
         case DOWN: code=3; break;
         case FIRE: code=4; break;
         default:
      }
      // A listener gets the code at once and key stays unchanged, so presses in the menu never
      // reach GameThread.
      if (listener!=null) { listener.keyPressed(code); }
      else { key=code; }
   }

   protected final void keyReleased(int keyCode) {
      // Any release clears key, even while another key is still held.
      clearKey();
   }

}
