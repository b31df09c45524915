/*
 * Drives SSMidlet in the shared headless phone through Phone's helpers and reads its private
 * fields by reflection. The tests cover starting a game at a chosen level, three ways of pausing
 * and resuming, the sound toggle reaching the game thread, and which results count as records. All
 * tests share one MIDlet and canvas, so each test first returns to a known screen with
 * Phone.toMenu, vehicleMenu or newGame instead of relying on where the previous test left off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.get;
import static unnamed.Phone.midlet;
import static unnamed.Phone.press;
import static unnamed.Phone.thread;
import static unnamed.Phone.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** SSMidlet: its menu, the pause, the sound setting and the records. */
public class MidletTest {

   /**
    * Phone.start returns early once the phone is up, so every test class in the JVM shares the
    * same emulator.
    */
   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }

   @Test
   public void aNewGameStartsAtTheChosenLevelWithTheVehicleMenu() throws Exception {
      GameThread game=Phone.vehicleMenu(3);
      assertEquals(3,game.level);
      assertEquals(GameThread.GAME_MENU,GameThread.gameMode);
      // A null listener shows the canvas no longer routes keys to SSMidlet's menu, which is what
      // Phone.inMidletMenu compares against.
      assertSame(null,get(Phone.canvas,"listener"));
      // Picking a vehicle starts the level, so the game is not left sitting in its vehicle menu.
      Phone.pick();
   }

   /**
    * Runs one way of pausing, checks the midlet is paused and the thread stopped, waits 500 ms,
    * resumes with FIRE, and then checks that the same thread runs again and that the paused time
    * was not counted.
    */
   private static void pausesAndResumes(Runnable pause) throws Exception {
      GameThread game=thread();
      long started=((Sprite)Phone.game("timerSprite")).startTime;
      pause.run();
      waitFor("the pause menu",Phone::inMidletMenu);
      assertTrue((Boolean)get(midlet,"paused"));
      assertFalse((Boolean)get(game,"running"));
      Phone.pause(500);
      press(Canvas.FIRE);
      waitFor("the game",()->Boolean.TRUE.equals(get(game,"running")));
      assertSame(game,thread());
      assertSame(null,get(Phone.canvas,"listener"));
      // For example, a timer started at 1000 must now start at 1500 or later after the 500 ms
      // pause.
      assertTrue(((Sprite)Phone.game("timerSprite")).startTime-started>=500);
   }

   @Test
   public void thePauseKeyTheHiddenCanvasAndThePhonePauseAndResumeTheSameGame() throws Exception {
      Phone.newGame(0,0);
      pausesAndResumes(()->press(0));
      pausesAndResumes(()->midlet.pauseApp());
      // Showing another Displayable hides the canvas, which must pause the game by itself; putting
      // the canvas back only returns to the pause menu, and FIRE resumes.
      pausesAndResumes(()->{
         Phone.display().setCurrent(new Form("call"));
         try {
            waitFor("the pause",Phone::inMidletMenu);
            Phone.display().setCurrent(Phone.canvas);
         }
         catch (Exception e) { throw new RuntimeException(e); }
      });
   }

   @Test
   public void theSoundSettingReachesTheGame() throws Exception {
      Phone.toMenu();
      press(Canvas.DOWN);
      press(Canvas.DOWN);
      // Two DOWNs reach index 2 from the paused menu; otherwise one UP brings the highlight back
      // to index 2, the sound item.
      if (!Boolean.TRUE.equals(get(midlet,"paused"))) { press(Canvas.UP); }
      assertEquals(2,get(midlet,"selected"));
      press(Canvas.FIRE);
      assertFalse((Boolean)get(midlet,"soundEnabled"));
      GameThread game=Phone.newGame(0,0);
      assertFalse(game.soundEnabled);
      press(0);
      waitFor("the pause menu",Phone::inMidletMenu);
      // In the pause menu two DOWNs reach the sound item, and FIRE must change the running
      // thread's flag as well as the midlet's.
      press(Canvas.DOWN);
      press(Canvas.DOWN);
      press(Canvas.FIRE);
      assertTrue(game.soundEnabled);
   }

   @Test
   public void aRecordIsTheFirstResultOrABetterOne() {
      // The first result for a level is a record and an equal or lower score is not; another level
      // keeps its own record, so a score of 0 still counts there.
      assertTrue(midlet.submitResult(2,50,10));
      assertFalse(midlet.submitResult(2,40,10));
      assertFalse(midlet.submitResult(2,50,10));
      assertTrue(midlet.submitResult(2,60,10));
      assertTrue(midlet.submitResult(3,0,10));
   }
}
