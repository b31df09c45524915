/*
 * Plays the game through Phone's helpers on one phone started for the whole class. Values of the
 * running GameThread are read by name through Phone.game, and sprites are planted with
 * Phone.place. Each test starts a level, drives it with held and pressed keys, and waits for the
 * game state it checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.game;
import static unnamed.Phone.gone;
import static unnamed.Phone.lives;
import static unnamed.Phone.place;
import static unnamed.Phone.player;
import static unnamed.Phone.press;
import static unnamed.Phone.waitFor;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameThread's jobs, played through SSMidlet on the headless phone. */
public class GameTest {

   @BeforeClass
   public static void start() throws Exception {
      Phone.start();
   }

   private static int integer(String name) throws Exception {
      return ((Integer)game(name)).intValue();
   }

   private static int score() throws Exception {
      return ((Sprite)game("scoreSprite")).value;
   }

   private static byte[] record(int level) throws Exception {
      RecordStore store=RecordStore.openRecordStore("records",true);
      // Records are numbered level+1, as SSMidlet stores them. Having no more records than level
      // means nothing is stored yet, and an empty record reads as null.
      try { return (store.getNumRecords()>level)?store.getRecord(level+1):null; }
      finally { store.closeRecordStore(); }
   }

   /** Climbs to speed, then lets a solid object come down onto the player. */
   private static void crash() throws Exception {
      // Holding up for 300 ms gives the player speed, so it reaches the solid placed 40 px ahead.
      Phone.hold(Canvas.UP);
      Phone.pause(300);
      Phone.release();
      int solid=place("lowerSprites",1,0,-40);
      // A crash either waits for a key in GAME_RESULT or, on the last life, shows the result.
      waitFor("the crash",()->(GameThread.gameMode==GameThread.GAME_RESULT)||
          Boolean.TRUE.equals(game("showResult")));
      ((Sprite[])game("lowerSprites"))[solid]=null;
   }

   /** Each object and decoration sits on the centre of the tile that holds it, as drawn. */
   private static void assertObjectsStandOnTheirTiles() throws Exception {
      int[] tiles=(int[])game("tiles");
      // the screen y of row 0's centre, as drawBackground places it
      int row0=Phone.canvas.getHeight()-11+(704+integer("scrollPos")-integer("scrollOffset"))%704;
      String[] arrays={"decorSprites","lowerSprites","upperSprites"};
      for (int i1=0; i1<3; i1++) {
         for (Sprite sprite : (Sprite[])game(arrays[i1])) {
            if (sprite==null) { continue; }
            // row0 is taken modulo 704 px, which is 32 rows of 22 px. floorMod keeps the offset
            // non-negative, so a sprite sits on a row centre exactly when row0-y is a multiple of
            // 22.
            assertEquals(0,Math.floorMod(row0-sprite.y,22));
            int id=(i1==0)?0:sprite.frame+(i1-1)*50;
            // Tile values hold an id times 256: 0 for decorations, the frame for lower objects and
            // frame+50 for upper ones. A lower frame 4 reads 4 and an upper frame 4 reads 54, and
            // x 11 is column 0.
            assertEquals(id,tiles[Math.floorMod(row0-sprite.y,704)/22*8+(sprite.x-11)/22]/256);
         }
      }
   }

   @Test
   public void vehicleMenuWrapsAndThePickGivesItsPerk() throws Exception {
      Phone.vehicleMenu(0);
      press(Canvas.LEFT);
      // Left from choice 0 wraps to choice 3. Its item shows frame 81, which is 78+3 among the
      // fourth vehicle's frames, while item 0 stays at 60.
      assertEquals(3,integer("menuChoice"));
      Sprite[] items=(Sprite[])game("menuItems");
      assertEquals(81,items[3].frame);
      assertEquals(60,items[0].frame);
      press(Canvas.RIGHT);
      assertEquals(0,integer("menuChoice"));
      press(Canvas.LEFT);
      Phone.pick();
      // Picking choice 3 gives the fourth vehicle's driving frame 78, a jump of 20 and three
      // lives. That is one fewer than choice 0, whose perk is the extra life.
      assertEquals(78,player().frame);
      assertEquals(20,integer("jumpDuration"));
      assertEquals(3,lives());
   }

   @Test
   public void drivingClimbsScrollsSlowsAndStopsAtTheEdges() throws Exception {
      Phone.newGame(0,0);
      assertEquals(4,lives());
      int y=player().y;
      Phone.hold(Canvas.UP);
      Phone.pause(400);
      assertTrue(player().y<y);
      waitFor("an object",()->Arrays.stream((Sprite[])game("lowerSprites")).anyMatch(s->s!=null));
      Phone.release();
      int speed=integer("speed");
      assertTrue(speed>0);
      int position=integer("scrollPos");
      waitFor("the scroll",()->integer("scrollPos")!=position);
      Phone.hold(Canvas.DOWN);
      waitFor("the stop",()->integer("speed")==0);
      Phone.release();
      assertObjectsStandOnTheirTiles();
      for (int side : new int[] {Canvas.LEFT,Canvas.RIGHT}) {
         // The player's x stops at 12 on the left and 164 on the right, and stays there while the
         // key is held.
         int edge=(side==Canvas.LEFT)?12:164;
         Phone.hold(side);
         waitFor("the edge",()->player().x==edge);
         Phone.pause(150);
         assertEquals(edge,player().x);
         Phone.release();
      }
   }

   @Test
   public void shotsBreakBreakablesAndBallsButStopAtSolidsAndRollingBalls() throws Exception {
      Phone.newGame(0,0);
      int y=player().y;
      int breakable=place("lowerSprites",4,0,-50);
      Phone.fire();
      assertTrue(gone("lowerSprites",breakable));
      int ball=place("balls",20,0,-50);
      Phone.fire();
      assertTrue(gone("balls",ball));
      int rolling=place("balls",26,0,-50);
      int solid=place("lowerSprites",1,0,-25);
      // The solid at -25 stops the shot short of -50, so the rolling ball placed there is not
      // reached. Once the solid is removed, the shot stops at the rolling ball, which survives.
      assertTrue(Phone.fire()>y-50);
      assertFalse(gone("lowerSprites",solid));
      ((Sprite[])game("lowerSprites"))[solid]=null;
      assertTrue(Phone.fire()>y-75);
      assertFalse(gone("balls",rolling));
   }

   @Test
   public void bonusesScoreAddLivesUpToFiveStartTheTimerAndClear() throws Exception {
      Phone.newGame(0,1);
      place("lowerSprites",28,0,0);
      waitFor("ten points",()->score()==10);
      for (int lives=4; lives<=6; lives++) {
         int bonus=place("lowerSprites",34,0,0);
         waitFor("the life",()->gone("lowerSprites",bonus));
         // Three extra-life bonuses take lives to 4, 5, then 5, because five is the cap.
         assertEquals(Math.min(lives,5),lives());
      }
      place("lowerSprites",31,0,0);
      waitFor("the timer",()->Boolean.TRUE.equals(game("timerActive")));
      assertEquals(6,integer("sideStep"));
      int breakable=place("lowerSprites",4,-40,-60);
      int solid=place("lowerSprites",1,40,-60);
      // with the breakable, 26 objects to clear in one update
      for (int i1=0; i1<25; i1++) { place("balls",26,40,-100); }
      place("lowerSprites",37,0,0);
      // The clear bonus removes the breakable and every ball but leaves the solid.
      waitFor("the clear",()->gone("lowerSprites",breakable)&&
          Arrays.stream((Sprite[])game("balls")).allMatch(s->s==null));
      assertFalse(gone("lowerSprites",solid));
   }

   @Test
   public void hazardsCostALifeAndWaitForAKeyAndPadsJump() throws Exception {
      Phone.newGame(0,1);
      crash();
      assertEquals(2,lives());
      // Frame 71 is the second vehicle's crashed frame, 66+5, and a key press returns the player
      // to driving.
      assertEquals(71,player().frame);
      press(Canvas.UP);
      waitFor("driving again",()->GameThread.gameMode==GameThread.GAME_CONTROL);
      Sprite ball=((Sprite[])game("balls"))[place("balls",20,0,-30)];
      // A ball sent down at 3 px an update hits the player and costs a second life, leaving one.
      ball.setVelocity(0,3);
      waitFor("the ball",()->lives()==1);
      waitFor("the wait",()->GameThread.gameMode==GameThread.GAME_RESULT);
      press(Canvas.UP);
      waitFor("driving again",()->GameThread.gameMode==GameThread.GAME_CONTROL);
      Phone.hold(Canvas.UP);
      Phone.pause(300);
      Phone.release();
      place("lowerSprites",13,0,-40);
      waitFor("the jump",()->integer("phase")==1);
      // Frame 69, 66+3, is the jump frame, and the straight pad costs no life.
      assertEquals(69,player().frame);
      assertEquals(1,lives());
   }

   @Test
   public void theExitRunEndsTheLevelWithItsResult() throws Exception {
      GameThread game=Phone.newGame(0,0);
      Phone.hold(Canvas.UP);
      waitFor("the result",()->Boolean.TRUE.equals(game("showResult")));
      Phone.release();
      assertTrue(Boolean.TRUE.equals(game("newRecord")));
      assertEquals(String.valueOf(score()),new String(record(0)));
      String[] lines=(String[])game("resultText");
      assertEquals("ОЧКИ: "+score(),lines[9]);
      assertFalse(Arrays.asList(lines).contains(null));
      // During the result GameThread owns the canvas, so no listener is set until fire returns to
      // the menu and the game thread ends.
      assertSame(null,Phone.get(Phone.canvas,"listener"));
      press(Canvas.FIRE);
      waitFor("the menu",Phone::inMidletMenu);
      assertNull(Phone.thread());
      waitFor("the game thread to end",()->!game.isAlive());
   }

   @Test
   public void losingTheLastLifeEndsTheLevelAndOnlyTheJourneySubmits() throws Exception {
      // Only levels 1 and 7 are played. Each shows its result once the lives run out, and only
      // level 7 leaves a stored score.
      for (int level=1; level<=7; level+=6) {
         Phone.newGame(level,1);
         while (!Boolean.TRUE.equals(game("showResult"))) {
            crash();
            // A crash before the last life waits in GAME_RESULT until a key is pressed.
            if (GameThread.gameMode==GameThread.GAME_RESULT) { press(Canvas.UP); }
         }
         assertEquals(71,player().frame);
         assertEquals(level==7,record(level)!=null);
         press(Canvas.FIRE);
         waitFor("the menu",Phone::inMidletMenu);
      }
   }
}
