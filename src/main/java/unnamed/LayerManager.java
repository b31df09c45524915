/*
 * Singleton that steps sprite animations and runs a fixed pool of sixteen short effects. add
 * registers a sprite with its delay kept in sprite.value. update advances the animations that are
 * due and counts the effects down. scroll keeps the effects on the moving scenery. draw paints the
 * live effects and then the white flash over what is already drawn, and clear empties the animated
 * list and ends every effect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animates sprites and keeps the short effects drawn over them: explosions, debris, rising texts
 * and the flash of the screen.
 */
public final class LayerManager {

   private final static LayerManager instance=new LayerManager();

   // effect kinds, kept in the frame of an effect sprite; its value counts the updates left
   private final static int TEXT=-1;
   private final static int EXPLOSION=-2;
   private final static int DEBRIS=-3;
   private final static int EFFECT_UPDATES=6;
   private final static int TEXT_UPDATES=12;

   private final Sprite[] animated=new Sprite[80];
   private final Sprite[] effects=new Sprite[16];
   private int flash=0;

   private LayerManager() {
      for (int i1=0; i1<effects.length; i1++) { effects[i1]=new Sprite(); }
   }

   public final static LayerManager getInstance() {
      return instance;
   }

   /**
    * Animates the sprite, one step every delay ms (0 or less: every update). The delay is kept in
    * sprite.value, where GameThread changes it later.
    */
   public final void add(Sprite sprite, int delay) {
      sprite.value=delay;
   int free=-1;
      // Scanning from the end leaves free at the lowest empty index. A sprite already listed only
      // gets its new delay, and with no empty slot the sprite is not animated.
      for (int i1=animated.length-1; i1>=0; i1--) {
         if (animated[i1]==sprite) { return; }
         if (animated[i1]==null) { free=i1; }
      }
      if (free>=0) { animated[free]=sprite; }
   }

   public final void remove(Sprite sprite) {
      for (int i1=0; i1<animated.length; i1++) {
         if (animated[i1]==sprite) { animated[i1]=null; }
      }
   }

   public final void clear() {
      for (int i1=0; i1<animated.length; i1++) { animated[i1]=null; }
      for (int i1=0; i1<effects.length; i1++) { effects[i1].value=0; }
      flash=0;
   }

   /** Called every 50 ms: steps the animations that are due, ages the effects. */
   public final void update() {
   long now=System.currentTimeMillis();
      for (int i1=0; i1<animated.length; i1++) {
      Sprite sprite=animated[i1];
         // A freshly created sprite has animationTime 0, so its first update always steps it.
         if ((sprite!=null)&&(now-sprite.animationTime>=sprite.value)) {
            sprite.animate();
            sprite.animationTime=now;
         }
      }
      for (int i1=0; i1<effects.length; i1++) {
         if (effects[i1].value>0) {
            effects[i1].value--;
            // Texts rise 2 px an update, which is 24 px over their 12 updates.
            if (effects[i1].frame==TEXT) { effects[i1].move(0,-2); }
         }
      }
      if (flash>0) { flash--; }
   }

   /** Takes the effect slot with the fewest updates left, a free one where there is one. */
   private Sprite addEffect(int x, int y, int kind, int updates) {
   // On a tie the first slot is kept. When all sixteen slots are busy, the one nearest its end is
   // overwritten.
   Sprite effect=effects[0];
      for (int i1=1; i1<effects.length; i1++) {
         if (effects[i1].value<effect.value) { effect=effects[i1]; }
      }
      effect.init(x,y,kind,0);
      effect.value=updates;
      return effect;
   }

   public final void addExplosion(int x, int y) {
      addEffect(x,y,EXPLOSION,EFFECT_UPDATES);
   }

   /** There is one kind of debris; GameThread always asks for kind 0. */
   public final void addDebris(int x, int y, int kind) {
      addEffect(x,y,DEBRIS,EFFECT_UPDATES);
   }

   public final void showText(String text, int x, int y) {
      // init leaves text untouched, so the text is set on the returned slot after init.
      addEffect(x,y,TEXT,TEXT_UPDATES).text=text;
   }

   public final void flashScreen() {
      // The flash lasts two updates, as update counts it down.
      flash=2;
   }

   /** Effects move down with the scenery. */
   public final void scroll(int dy) {
      // Free slots move too, which does no harm because init resets x and y when a slot is reused.
      for (int i1=0; i1<effects.length; i1++) { effects[i1].move(0,dy); }
   }

   public final void draw(Graphics graphics) {
   int colour=graphics.getColor();
      for (int i1=0; i1<effects.length; i1++) {
      Sprite effect=effects[i1];
      // grows from 0 to EFFECT_UPDATES-1 as an explosion or debris ages
      int age=EFFECT_UPDATES-effect.value;
         if (effect.value<=0) { continue; }
         if (effect.frame==TEXT) {
            graphics.setColor(0xFFFF00);
            effect.drawText(graphics);
         }
         else if (effect.frame==EXPLOSION) {
            graphics.setColor(0xFF8000);
            // A fresh explosion (value 6, age 0) is a 6 px disc. At value 1 it reaches age 5 and a
            // 36 px disc, centred on the effect.
            graphics.fillArc(effect.x-3*age-3,effect.y-3*age-3,6*age+6,6*age+6,0,360);
         }
         else {
            graphics.setColor(0x604020);
            // The four 4 px squares move out diagonally by 4 px each age step, reaching 20 px out
            // at age 5.
            graphics.fillRect(effect.x-4*age-2,effect.y-4*age-2,4,4);
            graphics.fillRect(effect.x+4*age-2,effect.y-4*age-2,4,4);
            graphics.fillRect(effect.x-4*age-2,effect.y+4*age-2,4,4);
            graphics.fillRect(effect.x+4*age-2,effect.y+4*age-2,4,4);
         }
      }
      if (flash>0) {
         graphics.setColor(0xFFFFFF);
         // The flash fills the whole clip area in white, over the effects just drawn.
         graphics.fillRect(graphics.getClipX(),graphics.getClipY(),
             graphics.getClipWidth(),graphics.getClipHeight());
      }
      graphics.setColor(colour);
   }

}
