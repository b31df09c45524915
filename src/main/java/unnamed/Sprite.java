/*
 * A game object with position, velocity, frame and a general-purpose value, drawn from a 16 x 16
 * cell of the sprite sheet. The frame indexes KINDS: its low bits give the collision kinds and its
 * bits 5 and 6 give the number of animation steps. LayerManager calls animate to cycle the
 * animation step, and draw adds that step to the frame to choose the cell. Instances are recycled
 * through a static pool of 160, changed only under the pool's lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An object of the game: scenery, ball, bonus, shot, vehicle, icon, or a text when the frame is -1.
 * Its kind follows from its frame. Sprites come from a fixed pool through create() and go back
 * with release().
 */
public final class Sprite {

   public int x;
   public int y;
   public int dx;
   public int dy;
   public int size=11;
   public int frame;
   public int value;
   public String text;
   public long startTime;

   // the animation step drawn on top of frame, and when LayerManager last advanced it
   int animation;
   long animationTime;
   private int transform;
   private boolean pooled=false;

   // frames are 16 x 16 cells of the sprite sheet, ten to a row
   private final static int CELL=16;
   // upper layer objects and jumping vehicles are drawn raised by this much
   private final static int RAISE=4;

   // kinds, in the low bits of KINDS
   private final static byte SOLID=1;
   private final static byte BREAKABLE=2;
   private final static byte BONUS=4;
   private final static byte PAD=8;
   private final static byte BALL=16;
   // animation steps times 32, in the high bits of KINDS
   private final static byte STEPS2=64;
   /**
    * The step count sits in bits 5 and 6. STEPS3 is 3<<5 = 96, so BONUS|STEPS3 = 100 reads back as
    * 100>>5 = 3 steps, and every combination stays below 128 so it fits a byte.
    */
   private final static byte STEPS3=96;

   /** The kind of every frame of the sprite sheet, by frame. */
   private final static byte[] KINDS={
      // 0-9: solid scenery 1-3, breakable scenery 4-6
      0,SOLID,SOLID,SOLID,BREAKABLE,BREAKABLE,BREAKABLE,0,0,0,
      // 10-19: jump pads, 13 straight, 14 left, 15 right
      0,0,0,PAD,PAD,PAD,0,0,0,0,
      // 20-29: 20 flying ball, 26 rolling ball, 28 +10 bonus
      BALL|STEPS2,0,0,0,0,0,BALL|STEPS2,0,BONUS|STEPS3,0,
      // 30-39: 31 timer, 34 extra life, 37 clear-screen bonuses
      0,BONUS|STEPS3,0,0,BONUS|STEPS3,0,0,BONUS|STEPS3,0,0,
      // 40-49: decorations 40-43, shots 45-48
      0,0,0,0,0,0,0,0,0,0,
      // 50-59: 53 menu cursor
      0,0,0,0,0,0,0,0,0,0,
      // 60-83: four vehicles of six frames: driving, jumping or highlighted, crashed
      STEPS3,0,0,STEPS2,0,0, STEPS3,0,0,STEPS2,0,0, STEPS3,0,0,STEPS2,0,0, STEPS3,0,0,STEPS2,0,0
   };

   final static int FRAMES=KINDS.length;

   private final static Sprite[] pool=new Sprite[160];
   private static int free=0;

   static {
      // The pool starts full and every entry is marked pooled, which lets release spot a second
      // return of the same sprite.
      while (free<pool.length) {
         pool[free]=new Sprite();
         pool[free++].pooled=true;
      }
   }

   /** Hands out a cleared sprite from the pool, or a new one when the pool is empty. */
   public static Sprite create() {
   Sprite sprite;
      synchronized (pool) {
         // A sprite made new because the pool was empty can later be released into the pool when
         // there is room.
         sprite=(free>0)?pool[--free]:new Sprite();
         sprite.pooled=false;
      }
      // The fields are reset outside the lock because the sprite has already left the pool by
      // then.
      sprite.x=0;
      sprite.y=0;
      sprite.dx=0;
      sprite.dy=0;
      sprite.frame=0;
      sprite.value=0;
      sprite.text=null;
      sprite.startTime=0;
      sprite.animation=0;
      sprite.animationTime=0;
      sprite.transform=0;
      return sprite;
   }

   /** Gives the sprite back to the pool; a second release of the same sprite does nothing. */
   public void release() {
      synchronized (pool) {
         // Without the pooled flag a double release would put the sprite in two slots, and create
         // could hand it out twice.
         if ((!pooled)&&(free<pool.length)) {
            pooled=true;
            pool[free++]=this;
         }
      }
   }

   private static int kind(int frame) {
      // Frames outside the table, such as the text frame -1, have no kind and count as one step.
      if ((frame<0)||(frame>=FRAMES)) { return 0; }
      return KINDS[frame];
   }

   public static boolean isBallType(int id) { return (kind(id)&BALL)!=0; }

   /**
    * Only frames with two or more steps count as animated.
    */
   public static boolean isAnimatedType(int id) { return (kind(id)>>5)>1; }

   public boolean isSolid() { return (kind(frame)&SOLID)!=0; }

   public boolean isBreakable() { return (kind(frame)&BREAKABLE)!=0; }

   public boolean isBonus() { return (kind(frame)&BONUS)!=0; }

   public boolean isJumpPad() { return (kind(frame)&PAD)!=0; }

   /** Balls: the clear-screen bonus removes them with the breakable scenery. */
   public boolean isDestructible() { return (kind(frame)&BALL)!=0; }

   /** The text sprite of frame -1 keeps its text: callers set it before or after init. */
   public void init(int x, int y, int frame, int transform) {
      this.x=x;
      this.y=y;
      this.transform=transform;
      setFrame(frame);
   }

   public void setFrame(int frame) {
      this.frame=frame;
      animation=0;
   }

   /** The next animation step of the frame; frame itself stays as set. */
   void animate() {
   int steps=kind(frame)>>5;
      // Steps cycle from 0 to steps-1. Frame 28, with three steps, draws cells 28, 29 and 30, then
      // 28 again.
      animation=(steps>1)?(animation+1)%steps:0;
   }

   public void setVelocity(int dx, int dy) {
      this.dx=dx;
      this.dy=dy;
   }

   public void step() {
      move(dx,dy);
   }

   public void move(int dx, int dy) {
      x+=dx;
      y+=dy;
   }

   public void resetTime() {
      startTime=System.currentTimeMillis();
   }

   public void shiftTime(long millis) {
      startTime+=millis;
   }

   /** Layer -1 decorations, 0 the lower layer, 1 the upper layer or a jump, drawn raised. */
   public void draw(Graphics graphics, int layer) {
      if (frame<0) { return; }
   int cell=frame+animation;
      // Cells run ten to a row, so cell 26 is read from x 96, y 32.
      graphics.drawRegion(ResourceManager.images[2],cell%10*CELL,cell/10*CELL,CELL,CELL,transform,
          x,(layer>0)?y-RAISE:y,Graphics.HCENTER|Graphics.VCENTER);
   }

   public void drawShadow(Graphics graphics) {
      if (frame<0) { return; }
   int colour=graphics.getColor();
      graphics.setColor(0x202020);
      // The shadow is a square of side size, moved 2 px right and 4 px down from the sprite's
      // centred box. With size 11 it spans x-3 to x+8.
      graphics.fillRect(x-size/2+2,y-size/2+4,size,size);
      graphics.setColor(colour);
   }

   public void drawText(Graphics graphics) {
      TextRenderer.drawString(graphics,text,x,y,Graphics.HCENTER|Graphics.VCENTER);
   }

}
