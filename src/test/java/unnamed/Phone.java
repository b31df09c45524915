/*
 * Boots SSMidlet once in MicroEmulator's headless mode and gives the tests helpers to press keys,
 * wait on conditions and read private fields by reflection. Each key goes through hold, a wait for
 * the game to take it, and release, with short sleeps so the game loop sees every press. waitFor
 * polls a condition every 20 ms for up to 20 s. The navigation helpers build on each other:
 * toMenu, then vehicleMenu, then pick, with newGame joining the last two. The static midlet and
 * canvas are set once by start and shared by every test in the JVM.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.SSMidlet;

/**
 * The game in MicroEmulator's headless phone, one per test JVM: keys go in the way the phone
 * delivers them, and the tests read what the game shows from its fields.
 */
final class Phone {

   /**
    * Null until start has run.
    */
   static SSMidlet midlet;
   static GameCanvas canvas;

   static synchronized void start() throws Exception {
      if (midlet!=null) { return; }
      // The system class loader makes the MIDlet's classes the same ones the tests load, which the
      // casts to SSMidlet and GameCanvas need.
      Headless.main(new String[] {"--appclassloader","system","game.SSMidlet"});
      midlet=(SSMidlet)MIDletBridge.getCurrentMIDlet();
      // The MIDlet sets its canvas after start-up, so it is polled for rather than read at once.
      waitFor("the canvas",()->display().getCurrent()!=null);
      canvas=(GameCanvas)display().getCurrent();
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   static void hold(int action) {
      // Action 0 sends KEY_STAR; any other game action is turned into this phone's key code.
      display().keyPressed(action==0?Canvas.KEY_STAR:canvas.getKeyCode(action));
      pause(60);
   }

   static void release() {
      // Always releases FIRE's key code, whichever key was held.
      display().keyReleased(canvas.getKeyCode(Canvas.FIRE));
      pause(60);
   }

   /**
    * A key press and release, held until the game takes the key or for 150 ms; action 0 is a key
    * without a game action, the pause key.
    */
   static void press(int action) {
      hold(action);
      long end=System.currentTimeMillis()+150;
      // canvas.key returns to -1 once the game has consumed the key; the wait is polled every 5 ms
      // so a slow frame still sees the key, and gives up after 150 ms.
      while ((canvas.key!=-1)&&(System.currentTimeMillis()<end)) { pause(5); }
      release();
   }

   /** Fires and follows the shot until it is gone; returns the highest point it reached. */
   static int fire() throws Exception {
      hold(Canvas.FIRE);
      waitFor("the shot",()->game("shot")!=null);
      release();
      // Starts at Integer.MAX_VALUE so any y lowers it; if the shot is gone before the first read,
      // that value is returned.
      int top=Integer.MAX_VALUE;
      Sprite shot;
      while ((shot=(Sprite)game("shot"))!=null) {
         top=Math.min(top,shot.y);
         pause(5);
      }
      return top;
   }

   static void pause(long millis) {
      try { Thread.sleep(millis); }
      catch (InterruptedException e) { throw new RuntimeException(e); }
   }

   interface Condition { boolean holds() throws Exception; }

   static void waitFor(String what, Condition condition) throws Exception {
      long end=System.currentTimeMillis()+20000;
      while (!condition.holds()) {
         // Exceptions from the condition propagate at once; only a false result keeps polling.
         if (System.currentTimeMillis()>end) { throw new AssertionError("timed out waiting for "+what); }
         pause(20);
      }
   }

   /** A field of an object, or a static field when target is a class. */
   static Object get(Object target, String name) throws Exception {
      // getDeclaredField searches only this exact class, not its superclasses.
      Class<?> type=(target instanceof Class)?(Class<?>)target:target.getClass();
      Field field=type.getDeclaredField(name);
      field.setAccessible(true);
      // A static field is read with a null receiver.
      return field.get(target instanceof Class?null:target);
   }

   static Object game(String name) throws Exception {
      return get(GameThread.class,name);
   }

   static GameThread thread() throws Exception {
      return (GameThread)get(midlet,"game");
   }

   static boolean inMidletMenu() throws Exception {
      return get(canvas,"listener")==midlet;
   }

   static Sprite player() throws Exception {
      return (Sprite)game("player");
   }

   static int lives() throws Exception {
      return ((Integer)game("lifeCount")).intValue();
   }

   /** Back to SSMidlet's menu from a running game, a crash or a result screen. */
   static void toMenu() throws Exception {
      if (inMidletMenu()) { return; }
      // A result screen is left with FIRE, and a running game with the pause key, action 0.
      press(Boolean.TRUE.equals(game("showResult"))?Canvas.FIRE:0);
      waitFor("the menu",Phone::inMidletMenu);
   }

   /** A new game at the level from SSMidlet's menu, up to GameThread's vehicle menu. */
   static GameThread vehicleMenu(int level) throws Exception {
      toMenu();
      // Three UPs put the highlight on the top item.
      for (int i1=0; i1<3; i1++) { press(Canvas.UP); }
      // In the paused menu the new-game item sits one below the top.
      if (Boolean.TRUE.equals(get(midlet,"paused"))) { press(Canvas.DOWN); }
      // Presses RIGHT at most 8 times until the level matches, so going from level 1 to level 3
      // takes two presses; if the level is never reached, the game starts at whatever level is
      // showing.
      for (int i1=0; (i1<8)&&(((Integer)get(midlet,"level")).intValue()!=level); i1++) {
         press(Canvas.RIGHT);
      }
      press(Canvas.FIRE);
      waitFor("the vehicle menu",()->Boolean.TRUE.equals(game("inMenu")));
      return thread();
   }

   /** Picks the vehicle under the highlight and waits for the level to start. */
   static void pick() throws Exception {
      // The level start is detected by GameThread replacing the score sprite, which is compared by
      // identity.
      Object hud=game("scoreSprite");
      press(Canvas.FIRE);
      waitFor("the level",()->game("scoreSprite")!=hud);
   }

   static GameThread newGame(int level, int vehicle) throws Exception {
      GameThread game=vehicleMenu(level);
      for (int i1=0; i1<vehicle; i1++) { press(Canvas.RIGHT); }
      pick();
      return game;
   }

   /** Puts an object into one of GameThread's object arrays at an offset from the player. */
   static int place(String array, int frame, int dx, int dy) throws Exception {
      Sprite[] sprites=(Sprite[])game(array);
      Sprite sprite=Sprite.create();
      // The position is relative to the player at the time of the call, for example dx 10 puts the
      // object 10 pixels right of the player.
      sprite.init(player().x+dx,player().y+dy,frame,0);
      int i1=0;
      // Takes the first free slot; the returned index is what gone later checks.
      while (sprites[i1]!=null) { i1++; }
      // a placed ball keeps its heading
      ((int[])get(thread(),"cooldowns"))[i1]=100000;
      sprites[i1]=sprite;
      return i1;
   }

   static boolean gone(String array, int index) throws Exception {
      return ((Sprite[])game(array))[index]==null;
   }
}
