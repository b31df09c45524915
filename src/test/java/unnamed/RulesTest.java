/*
 * Checks the rules below the game flow, mostly without driving the UI: reuse and reset in the
 * Sprite pool, the kinds GameThread treats frames as, how long LayerManager's effects last, and
 * the shape of the level data. Effects are measured by drawing the layers onto a black 176×220
 * image and counting pixels that are not black. Map checks require 128 bytes per map, tile ids
 * from 0 to 7, and object ids that are balls or one of the known kinds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules under the jobs: the sprite pool, the kinds of frames, the effects and the level data. */
public class RulesTest {

   @Test
   public void thePoolNeverHandsOutOneSpriteTwiceAndInitKeepsTheText() {
      // Releasing the same sprite twice must not let the pool hand it out twice, which the
      // assertNotSame checks.
      Sprite sprite=Sprite.create();
      Sprite other=Sprite.create();
      sprite.text="0";
      sprite.value=7;
      sprite.release();
      sprite.release();
      Sprite first=Sprite.create();
      assertNotSame(first,Sprite.create());
      other.release();
      // A sprite taken back from the pool has had its text and value cleared.
      assertNull(first.text);
      assertEquals(0,first.value);
      first.text="0";
      first.init(88,10,-1,0);
      // init sets position and frame but leaves text as it was.
      assertEquals("0",first.text);
   }

   /**
    * Builds the sprite with new rather than create, so the kind checks never touch the pool.
    */
   private static Sprite of(int frame) {
      Sprite sprite=new Sprite();
      sprite.init(0,0,frame,0);
      return sprite;
   }

   @Test
   public void framesHaveTheKindsGameThreadFixes() {
      for (int pad=13; pad<=15; pad++) { assertTrue(of(pad).isJumpPad()); }
      // Steps by 3, checking frames 28, 31, 34 and 37.
      for (int bonus=28; bonus<=37; bonus+=3) {
         assertTrue(of(bonus).isBonus());
         assertTrue(Sprite.isAnimatedType(bonus));
      }
      assertTrue(Sprite.isBallType(26)&&of(26).isDestructible());
      assertTrue(Sprite.isBallType(20)&&of(20).isDestructible());
      assertTrue(of(1).isSolid()&&!of(1).isBreakable());
      assertTrue(of(4).isBreakable()&&!of(4).isSolid());
      for (int frame=40; frame<=48; frame++) {
         Sprite sprite=of(frame);
         assertFalse(sprite.isSolid()||sprite.isBreakable()||sprite.isBonus()||sprite.isJumpPad()||
             sprite.isDestructible());
      }
   }

   private static int drawn(LayerManager layers) {
      Image image=Image.createImage(176,220);
      Graphics graphics=image.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0,0,176,220);
      layers.draw(graphics);
      int[] pixels=new int[176*220];
      image.getRGB(pixels,0,176,0,0,176,220);
      int count=0;
      // Masks off alpha so that only colour decides whether a pixel counts as drawn.
      for (int i1=0; i1<pixels.length; i1++) { if ((pixels[i1]&0xFFFFFF)!=0) { count++; } }
      return count;
   }

   @Test
   public void effectsGoAfterTheirUpdatesAndAnimationKeepsTheFrame() throws Exception {
      // Starts the shared phone before any drawing.
      Phone.start();
      LayerManager layers=LayerManager.getInstance();
      layers.flashScreen();
      // A flash lights every pixel, 176 × 220 = 38720, and is gone after two updates.
      assertEquals(176*220,drawn(layers));
      layers.update();
      layers.update();
      assertEquals(0,drawn(layers));
      layers.addExplosion(40,40);
      layers.addDebris(100,40,0);
      int effects=drawn(layers);
      layers.showText("10",88,150);
      // Text adds pixels on top of the explosion and debris already counted.
      assertTrue(drawn(layers)>effects);
      for (int i1=0; i1<6; i1++) { layers.update(); }
      // After 6 updates something is still drawn, and after 12 nothing is.
      assertTrue(drawn(layers)>0);
      for (int i1=0; i1<6; i1++) { layers.update(); }
      assertEquals(0,drawn(layers));
      Sprite bonus=of(28);
      layers.add(bonus,0);
      layers.update();
      layers.update();
      // Two updates move the animation counter to 2 while the frame stays 28.
      assertEquals(28,bonus.frame);
      assertEquals(2,bonus.animation);
   }

   private static void assertMap(byte[] map, boolean objects) {
      assertEquals(128,map.length);
      for (int i1=0; i1<128; i1++) {
         // Map bytes are signed, so a byte above 127 would read as a negative id.
         int id=map[i1];
         if (!objects) { assertTrue(id>=0&&id<8); }
         else if ((id!=0)&&!Sprite.isBallType(id)) {
            // An id above 50 is checked as id minus 50, so 63 is checked as 13; 0 and ball ids are
            // skipped.
            Sprite sprite=of((id>50)?id-50:id);
            assertTrue("object "+id,sprite.isSolid()||sprite.isBreakable()||sprite.isBonus()||
                sprite.isJumpPad());
         }
      }
   }

   @Test
   public void everyLevelPointsAtMapsThatHoldKnownObjectsAndEveryVehicleHasItsText() {
      ResourceManager resources=ResourceManager.getInstance();
      assertMap(resources.getTileMap(20),false);
      assertMap(resources.getTileMap(21),false);
      assertMap(resources.getObjectMap(40),true);
      assertMap(resources.getObjectMap(41),true);
      for (int level=0; level<8; level++) {
         assertTrue(resources.getSectionCount(level)>0);
         assertTrue(ResourceManager.maxBalls[level]>=0);
         int[] ids=resources.getTileSections(level);
         // Section ids are 1-based, so id 21 reads tile map 20.
         for (int i1=0; i1<ids.length; i1++) { assertMap(resources.getTileMap(ids[i1]-1),false); }
         ids=resources.getObjectSections(level);
         for (int i1=0; i1<ids.length; i1++) { assertMap(resources.getObjectMap(ids[i1]-1),true); }
      }
      // Each of the four vehicle choices must have exactly four lines of menu text.
      for (int choice=0; choice<4; choice++) { assertEquals(4,resources.getMenuText(choice).length); }
   }
}
