/*
 * Runs the menu that owns the canvas between games. startApp builds the canvas once and shows it,
 * keyPressed moves the selection and changes the level, and choose starts, resumes or ends a
 * GameThread or toggles sound. The MIDlet registers itself as the canvas listener, so it paints
 * and gets the keys whenever its menu is up. levelFinished and onPause hand the screen back by
 * setting the listener again. The chosen level and the sound flag live here and are copied into
 * each new GameThread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.GameListener;
import unnamed.GameThread;
import unnamed.ResourceManager;

/**
 * The MIDlet: its menu starts, continues and ends the games, and it keeps the records. It is the
 * listener of its games, so the canvas comes back to its menu when a game pauses or ends.
 */
public final class SSMidlet extends MIDlet implements GameListener {

   // menu lines; CONTINUE shows only while a game is paused
   private final static int CONTINUE=0;
   private final static int NEW_GAME=1;
   private final static int SOUND=2;
   private final static int EXIT=3;

   private GameCanvas canvas=null;
   private GameThread game=null;
   private boolean paused=false;
   private boolean soundEnabled=true;
   private int level=0;
   private int selected=NEW_GAME;

   protected void startApp() {
      // The null check keeps a later startApp, when the phone resumes the MIDlet, from building a
      // second canvas or reloading the menu image.
      if (canvas==null) {
         canvas=new GameCanvas();
         ResourceManager.getInstance().loadMenuImages();
         canvas.setListener(this);
      }
      Display.getDisplay(this).setCurrent(canvas);
   }

   /** Pauses the running game; GameThread calls it again and again while the canvas is hidden. */
   public void pauseApp() {
      // The paused flag keeps repeated calls from pausing a game that is already paused.
      if ((game!=null)&&!paused) { game.pauseGame(); }
   }

   protected void destroyApp(boolean unconditional) {
      ResourceManager.getInstance().stopMusic();
   }

   public boolean submitResult(int level, int score, int seconds) {
      try {
      RecordStore store=RecordStore.openRecordStore("records",true);
         try {
            // one record a level, the best score as text; an empty one has no result yet
            while (store.getNumRecords()<8) { store.addRecord(null,0,0); }
         // After the padding, records 1 to 8 exist, so level 3 reads and writes record 4.
         byte[] best=store.getRecord(level+1);
            // A stored score equal to or above the new one keeps the old record and returns false,
            // while an empty record reads as null and is overwritten. Any failure, such as text
            // that does not parse, is printed and also returns false.
            if ((best!=null)&&(Integer.parseInt(new String(best))>=score)) { return false; }
         byte[] data=String.valueOf(score).getBytes();
            store.setRecord(level+1,data,0,data.length);
            return true;
         }
         finally {
            store.closeRecordStore();
         }
      }
      catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }
   }

   public void levelFinished(int level, int seconds, int score) {
      // The game is dropped and the selection goes back to the level line. Setting the listener
      // takes the screen and keys back from GameThread and repaints.
      game=null;
      selected=NEW_GAME;
      canvas.setListener(this);
   }

   public void onPause() {
      paused=true;
      selected=CONTINUE;
      canvas.setListener(this);
   }

   public void paint(Graphics graphics) {
   // While paused the menu has four lines starting at CONTINUE, else three starting at NEW_GAME.
   // lines[i1-first] shifts the constants down, so when unpaused NEW_GAME lands in lines[0] and
   // EXIT in lines[2].
   String[] lines=new String[paused?4:3];
   String levelName="ТРЕНИРОВКА";
   int first=paused?CONTINUE:NEW_GAME;
      if (level==7) { levelName="ПУТЕШЕСТВИЕ"; }
      else if (level>0) { levelName="ГОНКА "+level; }
      for (int i1=first; i1<=EXIT; i1++) {
      String line="ВЫХОД";
         if (i1==CONTINUE) { line="ПРОДОЛЖИТЬ"; }
         else if (i1==NEW_GAME) { line="< "+levelName+" >"; }
         else if (i1==SOUND) { line=soundEnabled?"ЗВУК: ВКЛ":"ЗВУК: ВЫКЛ"; }
         if (i1==selected) { line="[ "+line+" ]"; }
         lines[i1-first]=line;
      }
      canvas.paintBackground(graphics);
      graphics.setColor(0xFFFFFF);
      GameThread.drawLines(graphics,lines);
   }

   /** Up and down move through the menu, left and right choose the level, fire chooses. */
   public void keyPressed(int key) {
      switch (key) {
         case 1:
            // Up stops at the first line shown, which is NEW_GAME unless a game is paused.
            if (selected>(paused?CONTINUE:NEW_GAME)) { selected--; }
         break;
         case 3:
            if (selected<EXIT) { selected++; }
         break;
         case 0:
            if (selected==NEW_GAME) { level=(level+1)%8; }
         break;
         case 2:
            // Adding 7 modulo 8 steps back with wrap, so left from level 0 gives 7.
            if (selected==NEW_GAME) { level=(level+7)%8; }
         break;
         case 4:
            choose();
         break;
         default:
      }
      canvas.repaint();
   }

   private void choose() {
      if (selected==CONTINUE) {
         paused=false;
         game.resumeGame();
      }
      else if (selected==NEW_GAME) {
         game=new GameThread(this,this,canvas);
         game.level=level;
         game.soundEnabled=soundEnabled;
         paused=false;
         game.resumeGame();
      }
      else if (selected==SOUND) {
         soundEnabled=!soundEnabled;
         if (game!=null) { game.soundEnabled=soundEnabled; }
      }
      else {
         // destroyApp stops the music before notifyDestroyed ends the MIDlet.
         destroyApp(true);
         notifyDestroyed();
      }
   }

}
