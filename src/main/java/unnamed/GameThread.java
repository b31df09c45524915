/*
 * Runs the game on its own thread, from vehicle choice to the result screen. chooseVehicle scrolls
 * a menu until a choice is confirmed, startLevel applies that choice's tweak and loads the first
 * tile section, and run then alternates input ticks with timed logic updates and synchronous
 * repaints. Most state is static and shared with the static paint path, which draws tiles,
 * shadows, object arrays, player, shot and HUD in layer order and then releases sprites queued by
 * recycle. scrollBy drives level progress by loading 16-row tile sections and spawning objects row
 * by row. The run ends in endGame, which waits for a key and reports to the listener.
 */
package unnamed;

import game.SSMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameThread extends Thread {

   /**
    * Index used for the ResourceManager section data and ball limit; levels 0 and 7 get their own
    * result titles and 7 always submits its result.
    */
   public int level=0;
   public boolean soundEnabled=true;
   
   private GameListener listener=null;
   private SSMidlet midlet=null;
   /**
    * Inner loop flag of run: pauseGame and endGame clear it, resumeGame sets it again.
    */
   private boolean running=true;
   /**
    * Set only by endGame after the result screen is dismissed, which ends the outer loop of run.
    */
   private boolean finished=false;

   /**
    * Seeded from the clock, so ball launches, section order and decorations differ on each run.
    */
   private static Random random=new Random(System.currentTimeMillis());
   
   /**
    * Static, so each constructor call replaces the canvas seen by every static paint method.
    */
   private static GameCanvas canvas=null;

   /**
    * Switches paint between menu items, cursor and menu text, and player plus HUD or result
    * screen.
    */
   private static boolean inMenu;
   private static int menuChoice;
   private static Sprite menuCursor;
   private static Sprite[] menuItems=new Sprite[4];
   
   /**
    * Scroll distance per logic update, derived from scrollOffset by speedFor and capped at 10 in
    * adjustHeight.
    */
   private static int speed=2;
   private static Sprite timerIcon;
   private static Sprite timerLabel;
   private static boolean timerActive;
   private static int speedScale;
   private static int shotSpeed;
   /**
    * Number of logic updates a jump lasts: 15 by default, 20 for the jump vehicle.
    */
   private static int jumpDuration;
   /**
    * Vertical key step; the timer bonus adds 2 to both this and sideStep while it runs.
    */
   private static int moveStep;
   private static int sideStep;
   /**
    * One icon per life. The array holds 25, but changeLives never grows lifeCount past 5.
    */
   private static Sprite[] lifeIcons=new Sprite[25];
   private static int lifeCount;
   /**
    * Objects the player meets on phase 0; upperSprites holds those met on phase 1, which the
    * player reaches only while jumping.
    */
   private static Sprite[] lowerSprites=new Sprite[25];
   private static Sprite[] upperSprites=new Sprite[25];
   private static Sprite[] balls=new Sprite[25];
   /**
    * Per-ball countdown, one slot per balls index, decremented each update; when it reaches zero
    * launchBall picks a new velocity.
    */
   private int[] cooldowns=new int[25];
   private static Sprite[] decorSprites=new Sprite[25];
   private static Sprite[] effectSprites=new Sprite[25];
   private static Sprite player=Sprite.create();
   private int jumpTimer;
   private int jumpVelocity;
   /**
    * Cleared by startJump and set when a ball hits mid-jump above a lower object; at the end of
    * the jump it chooses between landPlayer and resetPlayer.
    */
   private static boolean grounded=true;
   /**
    * Player state machine used by updateGame: 0 driving, 1 jumping, 3 sinking back to the base
    * height, 4 pushed back after sinking into an object, 5 waiting for a key after a stop, 6
    * flying off the top after the finish.
    */
   private int state=0;
   /**
    * 0 for the ground layer, 1 while jumping; selects the collision array in checkMove and the
    * draw layer of the player.
    */
   private static int phase=0;
   private static Sprite shot=null;
   /**
    * Copy of phase at the time of firing, so the shot keeps its layer even after the player lands.
    */
   private static int shotLayer=0;
   // collisions
   private static int[] hitIndices=new int[25];
   private static int hitCount=0;
   // scroll
   private static int[] tiles=new int[256];
   /**
    * Height of the player above the bottom edge (player.y is the canvas height minus this); 10 is
    * the resting height.
    */
   private static int scrollOffset;
   /**
    * World position of the scroll, kept modulo 704, which is 32 rows of 22 pixels.
    */
   private static int scrollPos;
   /**
    * Milliseconds between input ticks: 30 normally and 90 during a jump, so steering is slower in
    * the air.
    */
   private static int tickInterval;
   /**
    * Separate clocks for input ticks and the 50 ms logic-and-repaint step.
    */
   private long lastFrameTime;
   private long lastLogicTime;
   // info
   private static Sprite scoreSprite;
   private static Sprite timerSprite;
   /**
    * Sprites waiting to be released at the end of the next paint.
    */
   private static Sprite[] recycleList=new Sprite[100];
   private static int recycleCount=0;
   /**
    * First frame of the chosen vehicle, 60 plus six per choice; +3 is the jump frame and +5 the
    * crash frame.
    */
   private static int baseFrame;
   private static int playerX;
   /**
    * Requests one full background fill on the next paint.
    */
   private static boolean needRedraw=true;
   private static String[] menuLines=null;
   /**
    * Chooses which half of tiles the next loadTiles writes.
    */
   private boolean sectionFlip=true;
   
   // level
   private int[] objectSections;
   private int[] tileSections;
   private int remainingSections;
   private boolean endFlag;

   // game modes
   public final static int GAME_MENU=1;
   public final static int GAME_CONTROL=2;
   public final static int GAME_RECOVER=3;
   public final static int GAME_ANIMATE=4;
   public final static int GAME_RESULT=5;

   public static int gameMode=GAME_CONTROL;

   /**
    * Start of the last pause, used by resumeGame to shift the run timer.
    */
   private long pauseTime;
   /**
    * Ten lines drawn centred by drawLines: title, blank, six empty lines, time and score.
    */
   private static String[] resultText=new String[10];
   private static boolean newRecord=false;
   /**
    * Flips between 1 and -1 to make the record image jitter on the result screen.
    */
   private static int blinkOffset=1;
   private static boolean showResult;

   public GameThread(SSMidlet midlet, GameListener listener, GameCanvas canvas) {
    this.listener=listener;
    this.midlet=midlet;
    // Writes the static canvas used by paint, drawLoading and the other static helpers.
    this.canvas=canvas;
    running=true;
    showResult=false;
   }
   
   private void initHud() {
      // Lives are laid out 10 pixels apart from x 10, matching the position changeLives uses for a
      // new icon.
      for (int i1 = 0; i1 < lifeCount; i1++) {
         lifeIcons[i1] = Sprite.create();
         lifeIcons[i1].init(10 + i1 * 10, 10, 34, 0);
      }
      scoreSprite = Sprite.create();
      scoreSprite.text = "0";
      scoreSprite.init(88, 10, -1, 0);
      scoreSprite.value = 0;
      timerSprite = Sprite.create();
      // Starts the run clock that drawHud and endGame measure from.
      timerSprite.resetTime();
      timerSprite.text = "0:0";
      timerSprite.init(150, 10, -1, 0);
      // timer
      timerActive = false;
   }

   // difficulty related
   private final static byte GT_SLOW=0;
   private final static byte GT_RANGE=1;
   private final static byte GT_SPEED=2;
   private final static byte GT_JUMP=3;

   /**
    * The vehicle, 0..3, selects the difficulty tweak. The level data comes from this.level.
    */
   private void startLevel(int vehicle) {
   // Resetting both clocks makes the first tick and update wait a full interval instead of firing
   // at once after the menu.
   long currentTime=System.currentTimeMillis();
      lastFrameTime=currentTime;
      lastLogicTime=currentTime;
      // default values
      jumpDuration=15;
      shotSpeed=5;
      speedScale=10;
      moveStep=4;
      sideStep=4;
      lifeCount=3;
      // set difficulty
      switch (vehicle) {
         case GT_SLOW:
            lifeCount++;
         break;
         case GT_RANGE:
            shotSpeed=10;
         break;
         case GT_SPEED:
            moveStep+=2;
            sideStep+=2;
         break;
         case GT_JUMP:
            jumpDuration=20;
         break;
      }
      // load level data
      objectSections=ResourceManager.getInstance().getObjectSections(this.level);
      tileSections=ResourceManager.getInstance().getTileSections(this.level);
      remainingSections=ResourceManager.getInstance().getSectionCount(this.level);
      endFlag=false;
      // prepare area
      sectionFlip=true;
      loadTiles(21,40);
      
      tickInterval=30;
      scrollOffset=10;
      // With scrollOffset at 10, speedFor returns 0, so the level starts stationary until the
      // player rises.
      speed=speedFor(scrollOffset);
      playerX=canvas.getWidth()/2;
      scrollPos=scrollOffset;
      baseFrame=60+vehicle*6;
      player.init(playerX,canvas.getHeight()-scrollOffset,baseFrame,0);
      // start the game
      gameMode=GAME_CONTROL;
      // jumpDelayFor(0) gives 200 here.
      LayerManager.getInstance().add(player,jumpDelayFor(speed));
      initHud();
      needRedraw=true;  
   }
   
   /**
    * Runs the menu until a choice is made. The selected index, 0..3, is returned through
    * menuChoice and becomes the difficulty passed to startLevel.
    */
   private int chooseVehicle() {
      int blinkDirection=1;
      long blinkSystemTime=System.currentTimeMillis();
      menuChoice=0;
      // menu
      inMenu=true;
      // cursor
      menuCursor=Sprite.create();
      gameMode=GAME_MENU;
      needRedraw=true;
      // prepare area
      sectionFlip=true;
      // Two calls fill both halves of tiles with the menu map, since each call writes one half and
      // flips sectionFlip.
      loadTiles(20,40);
      loadTiles(20,40);
      scrollOffset=2;
      scrollPos=2;

      menuCursor.init(30,160,53,0);
      // options
      for (int i1=0; i1<4; i1++) {
         menuItems[i1]=Sprite.create();
         // Items sit at x 30, 70, 110 and 150 with frames 60, 66, 72 and 78, the same frames
         // baseFrame takes for each choice.
         menuItems[i1].init(30+i1*40,190,60+i1*6,0);
         LayerManager.getInstance().add(menuItems[i1],180);
      }
      // Adding 3 marks the selected item; tick removes the 3 from the old item and adds it to the
      // new one.
      menuItems[0].setFrame(menuItems[0].frame+3);
      // Input ticks every 30 ms, cursor bounces every 180 ms, scroll and repaint every 50 ms; the
      // loop ends once tick moves gameMode off GAME_MENU.
      do {
      long currentTime=System.currentTimeMillis();
         // low CPU usage
         if (currentTime-lastFrameTime>=30L) {
            tick();
            lastFrameTime=currentTime;
         }
         // blink cursor
         if (currentTime-blinkSystemTime>=180L) {
            blinkDirection=-blinkDirection;
            menuCursor.y+=blinkDirection;
            blinkSystemTime=currentTime;
         }
         boolean doUpdate=false;
         if (currentTime-lastLogicTime>=50L) {
            doUpdate=true;
            lastLogicTime=currentTime;
         }
         if (doUpdate) {
            LayerManager.getInstance().update();
            // Skips the last scroll step once tick has confirmed a choice.
            if (gameMode==GAME_MENU) { scrollBy(2); }
            repaintCanvas();
         }
         Thread.yield();
      } while (gameMode==GAME_MENU);
      // clean up
      inMenu=false;
      // Releases everything spawned while the menu scrolled, so the level starts with empty object
      // arrays and layer manager.
      clearSprites(menuItems);
      menuCursor.release();
      LayerManager.getInstance().clear();
      clearSprites(lowerSprites);
      clearSprites(upperSprites);
      clearSprites(balls);
      clearSprites(decorSprites);
      clearSprites(effectSprites);
      for (int i1=0; i1<recycleCount; i1++) { recycleList[i1].release(); }
      recycleCount=0;
      return menuChoice;
   }
   
   /**
    * Releases each non-null sprite and empties its slot; empty slots are skipped.
    */
   public final static void clearSprites(Sprite[] sprites) {
      for (int i1 = 0; i1 < sprites.length; i1++) {
         if (sprites[i1] != null) {
            sprites[i1].release();
            sprites[i1] = null;
         }
      }
   }
   
   public final void run() {
      boolean doUpdate=false;
      try {
         // The menu runs inside the thread; an exception from setup is printed and the loop still
         // starts.
         startLevel(chooseVehicle());
      }
      catch (Exception exception1) {
         exception1.printStackTrace();
      }
      Thread.yield();
      // While paused, running is false and this outer loop only yields until resumeGame sets
      // running or endGame sets finished.
      while (!finished) {
         Thread.yield();
         while (running) {
         long currentTime=System.currentTimeMillis();
            if (currentTime-lastFrameTime>=tickInterval) {
               tick();
               lastFrameTime=currentTime;
            }
            // tick can call pauseGame, which clears running; breaking here avoids an update and
            // repaint after the pause screen.
            if (!running) { break; }
            doUpdate=false;
            if (currentTime-lastLogicTime>=50L) {
               doUpdate=true;
               lastLogicTime=currentTime;
            }
            if (doUpdate) {
               try {
                  updateGame();
                  repaintCanvas();
               }
               catch (Exception exception1) {
                  exception1.printStackTrace();
               }
            }
            Thread.yield();
            // Hiding the canvas pauses the MIDlet from inside the loop.
            if (!canvas.isShown()) {
               midlet.pauseApp();
            }
         }
      }  
   }
   
   /**
    * Moves the shot and resolves hits. Objects on the shot's layer are tested first, and balls
    * only when none of those overlap.
    */
   private void updateShot() {
   boolean needRecycle=false;
      if (shot!=null) {
         Sprite[] targets=null;
         if (shotLayer==0) { targets=lowerSprites; }
         else { targets=upperSprites; }
         hitCount=0;
         // hitCount is reset once; the ball query below needs no reset because a failed query adds
         // nothing.
         if (collectHits(shot,targets,shot.dx,shot.dy)) {
         Sprite target=null;
            for (int i1=0; i1<hitCount; i1++) {
               target=targets[hitIndices[i1]];
               // Solid objects stop the shot and survive; breakable ones are destroyed with it.
               // Other kinds are passed through.
               if (target.isSolid()) {
                  LayerManager.getInstance().addExplosion(shot.x,shot.y);
                  needRecycle=true;
               }
               else if (target.isBreakable()) {
                  // destroy the breakable target
                  LayerManager.getInstance().addExplosion(shot.x,shot.y);
                  LayerManager.getInstance().addDebris(shot.x,shot.y,0);
                  recycleAt(targets,hitIndices[i1]);
                  needRecycle=true;
               }
            }
            if (needRecycle) { recycle(shot); shot=null; }
         }
         else if (collectHits(shot,balls,shot.dx,shot.dy)) {
         Sprite target=null;
            for (int i1=0; i1<hitCount; i1++) {
               target=balls[hitIndices[i1]];
               // Frame 26 balls stop the shot without being destroyed; any other ball is
               // destroyed.
               if (target.frame==26) {
                  LayerManager.getInstance().addExplosion(shot.x,shot.y);
                  needRecycle=true;
               }
               else {
                  // destroy the ball
                  LayerManager.getInstance().addExplosion(shot.x,shot.y);
                  LayerManager.getInstance().addDebris(shot.x,shot.y,0);
                  recycleAt(balls,hitIndices[i1]);
                  needRecycle=true;
               }
            }
            if (needRecycle) { recycle(shot); shot=null; }
         }
         // The shot moves only when no hit consumed it, and is released at once when it leaves the
         // screen.
         if (!needRecycle) {
            shot.step();
            if (isOffScreen(shot)) { shot.release(); shot=null; }
         }
      }
   }
   
   /**
    * Computes the row at the top edge of the screen before and after moving. Example with a
    * 208-pixel canvas, scrollPos 350 and scrollOffset 10: (704+350-10+208)%704 is 548, row 24.
    * Movement stays below the 22-pixel row height, so at most one new row appears per call.
    */
   private void scrollBy(int movement) {
   int lastRow=rowFromY((704+scrollPos-scrollOffset+canvas.getHeight())%704);
      scrollPos=(scrollPos+movement)%704;
   int curRow=rowFromY((704+scrollPos-scrollOffset+canvas.getHeight())%704);
      // Objects move down by the same amount so they stay fixed on the scrolling tiles.
      moveSprites(0,movement);
      LayerManager.getInstance().scroll(movement);
      if (curRow!=lastRow) {
         // Rows 0 and 16 start the two 128-entry halves of tiles, so crossing one is where the
         // next section is loaded or, after the finish section, the level ends.
         if (curRow%16==0) {
            if (endFlag) {
               enterRecover();
               return;
            }
            else { loadRandomTiles(); }
         }
         spawnRow(curRow);
      }
   }

   /**
    * Order matters: the shot and balls move and may change state before the player's state is
    * handled in the same update.
    */
   private void updateGame() {
      updateShot();
      updateEnemies();
      LayerManager.getInstance().update();
      // In GAME_RESULT the player stays frozen; tick changes the mode on a key press, and then
      // case 5 resumes control.
      if (gameMode==GAME_RESULT) { return; }
      switch (state) {
         case 0:
            // A true result from checkMove means the forward move was blocked or handled, so the
            // screen does not scroll this update.
            if (checkMove(0,speed)) { return; }
            scrollBy(speed);
         break;
         case 1:
            jumpTimer--;
            if (checkMove(jumpVelocity,speed)) { return; }
            // A wall to the side ends the jump early by zeroing the timer.
            if (canMoveX(jumpVelocity)) {
               playerX+=jumpVelocity;
               player.move(jumpVelocity,0);
            }
            else { jumpTimer=0; }
            scrollBy(speed);
            if (jumpTimer<=0) {
               // The jump cannot end while a solid or breakable lower object overlaps the player;
               // it is checked again next update.
               if (isBlocked(0,0)) { return; }
               if (grounded) {
                  landPlayer();
               }
               else {
                  resetPlayer();
               }
            }
         break;
         case 3:
            if (scrollOffset>10) {
            int timeOffset=0;
               // At speed 0 the descent still progresses by 2 pixels per update.
               if (speed==0) { timeOffset=2; }
               // collectHits negates sy, so passing a negative value tests the position
               // speed+timeOffset pixels lower, where the player is about to move.
               if (collectHits(player,lowerSprites,0,-speed-timeOffset)) {
                  state=4;
                  return;
               }
               // Lowering both scrollOffset and scrollPos moves the player down the screen without
               // scrolling the tiles.
               scrollOffset-=speed+timeOffset;
               scrollPos=(704+scrollPos-speed-timeOffset)%704;
               player.move(0,speed+timeOffset);
            }
            else { 
               // Back at base height, the run stops and waits for a key in GAME_RESULT before case
               // 5 hands control back.
               state=5;
               speed=0; 
               player.setFrame(baseFrame+5);
               player.value=jumpDelayFor(speed);
               gameMode=GAME_RESULT;
               canvas.clearKey();
            }
         break;
         case 4:
            // Unlike case 3, the objects are moved down with the player, so the pushed-back player
            // keeps clear of the object it met.
            if (scrollOffset>10) { moveSprites(0,2); scrollOffset-=2; player.move(0,2); }
            else {
               speed=0;
               resetPlayer();
               gameMode=GAME_CONTROL;
               canvas.clearKey();
            }
            break;
         case 5:
            gameMode=GAME_CONTROL;
            resetPlayer();
         break;
         case 6:
            player.move(0,-speed);
            // After the finish the player flies up at the current speed and the run ends once it
            // is off screen.
            if (isOffScreen(player)) {
               endGame(false);
               return;
            }
         break;
         default:
      }
   }
   
   /**
    * Steps every ball and handles ball-player contact, which counts only while the player drives
    * in state 0.
    */
   private void updateEnemies() {
   Sprite[] targets=balls;
      for (int i1=0; i1<targets.length; i1++) {
         if (targets[i1]==null) { continue; }
         // The ball's next position, using its own velocity, is tested against the player.
         if ((state==0)&&collides(targets[i1],player,targets[i1].dx,targets[i1].dy)) {
            LayerManager.getInstance().addExplosion(targets[i1].x,targets[i1].y);
            // A frame 26 ball crashes the player only at phase 0; other balls crash it and are
            // destroyed.
            if ((targets[i1].frame!=26)||(phase<=0)) {
               state=3;
               gameMode=GAME_ANIMATE;
               phase=0;
               if (targets[i1].frame!=26) { recycleAt(targets,i1); }
               // Losing the last life ends the run with endGame(true) instead of removing the
               // icon.
               if (lifeCount>1) {
                  changeLives(-1);
               }
               else {
                  player.setFrame(baseFrame+5);
                  endGame(true);
               }
            }          
         }
         else {
            // Frame 26 balls keep the velocity set when they were spawned; other balls get a new
            // one each time their countdown runs out.
            if ((cooldowns[i1]<=0)&&(targets[i1].frame!=26)) {
               launchBall(i1,false);
            }
            targets[i1].step();
            if (isOffScreen(targets[i1])) { recycleAt(targets,i1); }
            cooldowns[i1]--;
         }
      }
   }

   private void fireShot() {
      if (shot!=null) { return; }
   int frameIndex;
      // Shot frame per menu choice. baseFrame is 60+vehicle*6, so only vehicles 0..3 have a frame
      // here.
      switch (baseFrame) {
         case 60: frameIndex=45; break;
         case 66: frameIndex=48; break;
         case 72: frameIndex=47; break;
         case 78: frameIndex=46; break;
         default: frameIndex=-1; break;
      }
      shot=Sprite.create();
      shot.init(player.x,player.y,frameIndex,0);
      // The shot flies up the screen at shotSpeed: 5 by default, 10 for the range vehicle.
      shot.setVelocity(0,-shotSpeed);
      shotLayer=phase;
   }
   
   /**
    * The ball must already be in balls; otherwise indexOf returns the array length.
    */
   private void respawnBall(Sprite ball) { launchBall(indexOf(balls,ball),true); }
   
   private void launchBall(int ballIndex, boolean fromTop) {
   Sprite ball=balls[ballIndex];
   // Speed is 2, 3 or 4 pixels per update.
   int ballSpeed=Math.abs(random.nextInt())%3+2;
      if (fromTop) {
         // A new frame 26 ball in column 0 rolls right and one in column 7 rolls left, both for a
         // width/speed countdown; elsewhere it moves down for height/speed. Example with a
         // 176-pixel width and speed 4: countdown 44.
         if (ball.frame==26) {
            if (columnOf(ball.x)==0) { ball.setVelocity(ballSpeed,0); }
            else {
               if (columnOf(ball.x)!=7) {
                  ball.setVelocity(0,ballSpeed);
                  cooldowns[ballIndex]=canvas.getHeight()/ballSpeed;
                  return;
               }
               ball.setVelocity(-ballSpeed,0);
            }
            cooldowns[ballIndex]=canvas.getWidth()/ballSpeed;
            return;
         }
         // Other new balls drop for half a screen's worth of updates before their first random
         // launch.
         cooldowns[ballIndex]=canvas.getHeight()/2/ballSpeed;
         ball.setVelocity(0,ballSpeed);
         return;
      }
      // A ball within 32 pixels of the bottom just keeps falling, relaunched after 10 updates.
      if (ball.y>=canvas.getHeight()-10-22) {
         ball.setVelocity(0,ballSpeed);
         cooldowns[ballIndex]=10;
         return;
      }
   int speedX=Math.abs(random.nextInt())%3+2;
   int sx=(random.nextInt()>0)?speedX:-speedX;
   int sy=ballSpeed;
   int timeX;
   int timeY;
   int timeToEdge;
   int delay;
      // sy stays downward unless two random draws both pick up, about one launch in four.
      if (random.nextInt()<0) {
         sy=(random.nextInt()>0)?sy:-sy;
      }
      // Updates until the ball would reach the edge it is heading for. Example with a 176-pixel
      // width: x 44 and sx -3 give -44/-3 = 14; y 100, a 208-pixel height and sy 2 give 54. The
      // minimum, 14, bounds the random delay to 0..13.
      if (sx>0) {
         timeX=(canvas.getWidth()-ball.x)/sx;
      }
      else {
         timeX=(-ball.x)/sx;
      }
      if (sy>0) {
         timeY=(canvas.getHeight()-ball.y)/sy;
      }
      else {
         timeY=(-ball.y)/sy;
      }
      timeToEdge=Math.min(timeX,timeY);
      if (timeToEdge>0) {
         delay=Math.abs(random.nextInt())%timeToEdge;
      }
      else {
         delay=1;
         sx=0;
         sy=0;
      }
   cooldowns[ballIndex]=delay;
   ball.setVelocity(sx,sy);
   }
   
   /**
    * direction is the checkMove code of the jump pad: 5 jumps left, 3 straight ahead, anything
    * else (6) right, each at the current speed.
    */
   private void startJump(int direction) {
      phase=1;
      state=1;
      player.setFrame(baseFrame+3);
      tickInterval=90;
      jumpTimer=jumpDuration;
      if (direction==5) {
         jumpVelocity=-speed;
      }
      else if (direction==3) {
         jumpVelocity=0;
      }
      else {
         jumpVelocity=speed;
      }
      grounded=false;
   }
   
   /**
    * Starts the crash sequence: state 3 sinks the player to base height and one life is lost, or
    * the run ends on the last life.
    */
   private void landPlayer() {
      state=3;
      gameMode=GAME_ANIMATE;
      phase=0;
      player.setFrame(baseFrame);
      tickInterval=30;
      if (lifeCount>1) {
         changeLives(-1);
      }
      else {
         player.setFrame(baseFrame+5);
         endGame(true);
      }
   }
   
   /**
    * Returns the player to driving on the ground layer with the normal tick rate.
    */
   private void resetPlayer() {
      phase=0;
      state=0;
      tickInterval=30;
      player.value=jumpDelayFor(speed);
      player.setFrame(baseFrame+0);
   }
   
   /**
    * State 6 makes updateGame fly the player off the top; GAME_RECOVER stops tick from handling
    * game keys meanwhile.
    */
   private void enterRecover() {
      resetPlayer();
      state=6;
      gameMode=GAME_RECOVER;
   }

   /**
    * Tests the player moved by (sx, sy) against its layer's objects, then against balls, and
    * reduces the hits to one code: 1 solid, 2 breakable, 3/5/6 jump pad by frame 13/14/15, 4 ball.
    * Returns true when the move must not happen.
    */
   private boolean checkMove(int sx, int sy) {
   int interacted=0;
   Sprite target=null;
   Sprite[] targets=null;
      hitCount=0;
      if (phase>0) { targets=upperSprites; }
      else { targets=lowerSprites; }
      if (collectHits(player,targets,sx,sy)) {
         for (int i1=0; i1<hitCount; i1++) {
            target=targets[hitIndices[i1]];
            // Bonuses are collected on touch whatever else is hit.
            if (target.isBonus()) {
               handleSpecial(target);
               recycleAt(targets,hitIndices[i1]);
            }
            else if (target.isSolid()) {
               interacted=1;
            }
            else if (target.isBreakable()) {
               interacted=2;
               // Breakables are destroyed only by a forward move (sy > 0), not by a sideways
               // probe.
               if (sy>0) {
                  recycleAt(targets,hitIndices[i1]);
               }
            }
            else if (target.isJumpPad()&&(interacted==0)&&(speed!=0)) {
               switch (target.frame) {
                  case 13: interacted=3; break;
                  case 14: interacted=5; break;
                  case 15: interacted=6; break;
                  default: break;
               }
            }
         }
      }
      targets=balls;
      hitCount=0;
      if (collectHits(player,targets,sx,sy)) {
         for (int i1=0; i1<hitCount; i1++) {
            target=targets[hitIndices[i1]];
            if (target.frame==26) {
               // A frame 26 ball is ignored while the player is above it on phase 1.
               if (phase<=0) {
                  interacted=4;
               }
            }
            else {
               interacted=4;
               recycleAt(targets,hitIndices[i1]);
            }
         }
      }
      // respond actions
      if ((sy==0)&&(
          ((interacted>=1)&&(interacted<=3))||
          (interacted==5)||
          (interacted==6)
         )
      ) { return true; }
      // A ball hit mid-jump ends the jump at once when a lower object sits under the player
      // (grounded leads to landPlayer), and otherwise only blocks the move.
      if ((state==1)&&(interacted==4)) {
         hitCount=0;
         LayerManager.getInstance().addExplosion(player.x,player.y-11);
         if (collectHits(player,lowerSprites,0,0)) {
            grounded=true;
            jumpTimer=0;
            return false;
         }
         return true;
      }
      // While stopped, a ball hit waits for a key in GAME_RESULT instead of costing a life.
      if ((speed==0)&&(interacted==4)) {
         state=5;
         gameMode=GAME_RESULT;
         LayerManager.getInstance().addExplosion(player.x,player.y-11);
         return false;
      }
      if ((interacted==3)||
          (interacted==5)||
          (interacted==6)
         ) {
         startJump(interacted);
         return false;
      }
      // A solid, breakable or ball hit while moving forward crashes the player.
      if ((interacted==1)||
          (interacted==4)||
          (interacted==2)) {
         landPlayer();
         LayerManager.getInstance().addExplosion(player.x,player.y-11);
         return true;
      }
      // Reached only when interacted is 0, so this returns false.
      return (interacted!=0);
   }

   /**
    * Bonus frame 37: flashes the screen and removes every destructible or breakable object from
    * all three arrays, leaving debris.
    */
   private void flashAndClear() {
      LayerManager.getInstance().flashScreen();
      clearDestructibles();
   }
   
   private void clearDestructibles() {
      removeDestructibles(lowerSprites);
      removeDestructibles(upperSprites);
      removeDestructibles(balls);
   }
   
   private void removeDestructibles(Sprite[] sprites) {
      for (int i1 = 0; i1 < sprites.length; i1++) {
         Sprite sprite = sprites[i1];
         if (sprite != null) {
            if (sprite.isDestructible() || sprite.isBreakable()) {
               LayerManager.getInstance().addDebris(sprite.x, sprite.y, 0);
               recycleAt(sprites, i1);
            }
         }
      }
   }

   /**
    * Only the value changes; drawHud rebuilds the text on each paint.
    */
   private void addScore(int value) {
      scoreSprite.value+=value;
   }
   
   /**
    * Positive direction adds a life up to five; anything else removes the last icon. Callers
    * remove a life only while lifeCount is above 1.
    */
   private void changeLives(int direction) {
      if (direction>0) {
         // lives are capped at five
         if (lifeCount<5) {
            lifeIcons[lifeCount]=Sprite.create();
            lifeIcons[lifeCount].init(10+lifeCount*10,
                10,34,0);
            lifeCount++;
         }
         return;
      }
      recycle(lifeIcons[lifeCount-1]);
      lifeIcons[lifeCount-1]=null;
      lifeCount--;
   }
   
   /**
    * Picking up the timer again while it runs only restarts the 10-second count, so the +2 step
    * bonus is applied once.
    */
   private void showTimer() {
      if (timerActive) {
         timerLabel.text=String.valueOf(10L);
         timerLabel.resetTime();
      }
      else {
         timerLabel=Sprite.create();
         timerLabel.text=String.valueOf(10L);
         timerLabel.init(25,30,-1,0);
         timerLabel.resetTime();
         timerIcon=Sprite.create();
         timerIcon.init(10,30,31,0);
         LayerManager.getInstance().add(timerIcon,180);
         timerActive=true;
         sideStep+=2;
         moveStep+=2;
      }
   }

   /**
    * Static because drawHud calls it when the 10 seconds have run out; it takes back the +2 step
    * bonus.
    */
   private static void hideTimer() {
      LayerManager.getInstance().remove(timerIcon);
      recycle(timerIcon);
      recycle(timerLabel);
      timerIcon=null;
      timerLabel=null;
      timerActive=false;
      sideStep-=2;
      moveStep-=2;
   }
   
   /**
    * Frames 28, 37, 34 and 31 are the handled bonuses; any other bonus frame is removed with no
    * effect.
    */
   private void handleSpecial(Sprite target) {
      if (target.frame==28) {
         LayerManager.getInstance().showText(String.valueOf(10),target.x,target.y);
         addScore(10);
      }
      else if (target.frame==37) {
         flashAndClear();
      }
      else if (target.frame==34) {
         changeLives(1);
      }
      else if (target.frame==31) {
         showTimer();
      }
   }
   
   /**
    * Only lower-layer solid or breakable objects block, so vertical moves and jump landings ignore
    * balls and bonuses.
    */
   private boolean isBlocked(int sx, int sy) {
      hitCount=0;
      if (collectHits(player,lowerSprites,sx,sy)) {
         for (int i1=0; i1<hitCount; i1++) {
            if (lowerSprites[hitIndices[i1]].isBreakable()||
                lowerSprites[hitIndices[i1]].isSolid()) { return true; }
         }
      }
      return false;
   }

   /**
    * Appends the index of every overlapping target to hitIndices and reports whether any were
    * added. sy is negated, so a positive sy tests a position higher on the screen.
    */
   private boolean collectHits(Sprite sprite, Sprite[] targets, int sx, int sy) {
   int startCount=hitCount;
      for (int i1=0; i1<targets.length; i1++) {
         if ((targets[i1]!=null)&&collides(sprite,targets[i1],sx,-sy)) {
            hitIndices[hitCount++]=i1;
         }
      }
      return (hitCount!=startCount);
   }
   
   private boolean collides(Sprite sprite, Sprite other, int sx, int sy) {
   int nx=sprite.x+sx;
   int ny=sprite.y+sy;
      // Each radius is half the sprite size plus 1.
      return circlesOverlap(other.x,other.y,other.size/2+1,nx,ny,sprite.size/2+1);
   }

   private boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2) {
   int dx=x1-x2;
   int dy=y1-y2;
      // Counts a hit when the squared distance is below r1²+r2². Example with radii 6 and 6: the
      // limit is 72, so the centres must be less than about 8.5 pixels apart.
      return (dx*dx+dy*dy)<(r1*r1+r2*r2);
   }
   
   /**
    * The three object arrays move by y only; of the balls, only frame 26 balls scroll with the
    * ground, since the others move by their own velocity.
    */
   private void moveSprites(int x, int y) {
      moveArray(lowerSprites,0,y);
      moveArray(upperSprites,0,y);
      moveArray(decorSprites,0,y);
      for (int i1=0; i1<balls.length; i1++) {
         if ((balls[i1]!=null)&&(balls[i1].frame==26)) {
            if (isOffScreen(balls[i1])) {
               LayerManager.getInstance().remove(balls[i1]);
               balls[i1].release();
               balls[i1]=null;
            }
            else { balls[i1].move(x,y); }
         }
      }
   }
   
   /**
    * Sprites already off screen are removed and released at once instead of being moved.
    */
   private void moveArray(Sprite[] sprites, int x, int y) {
      for (int i1=0; i1<sprites.length; i1++) {
         if (sprites[i1]!=null) {
            if (isOffScreen(sprites[i1])) {
               LayerManager.getInstance().remove(sprites[i1]);
               sprites[i1].release();
               sprites[i1]=null;
            }
            else { sprites[i1].move(x,y); }
         }
      }
   }

   /**
    * A sprite counts as off screen once its centre is more than 15 pixels past any edge.
    */
   private boolean isOffScreen(Sprite sprite) {
   int nx=sprite.x;
   int ny=sprite.y;
      return (((nx<0)&&(-nx>15))||
       ((nx>canvas.getWidth())&&(nx-canvas.getWidth()>15))||
       ((ny<0)&&(-ny>15))||
       ((ny>canvas.getHeight())&&(ny-canvas.getHeight()>15)));
   }

   private void spawnRow(int curRow) {
   // Vertical position of the new row's centre, from -11 to 10, so objects appear at the top edge.
   // With the scrollBy example: 548 - 24*22 - 11 = 9.
   int ty=(704+scrollPos-scrollOffset+canvas.getHeight())%704-curRow*22-11;
   int rowStart=curRow*8;
   int tid=rowStart;
      for (int x=0; x<8; x++) {
      int k=tiles[tid]/256;
      Sprite[] targets=null;
         // Empty cells are skipped, and ball cells are skipped while the level's ball limit is
         // reached.
         if ((k!=0)&&
          (!Sprite.isBallType(k)||(countSprites(balls)!=ResourceManager.maxBalls[level]))) {
         Sprite sprite=Sprite.create();
            if (Sprite.isBallType(k)) {
               targets=balls;
               LayerManager.getInstance().add(sprite,180);
            }
            else if (k>50) {
               targets=upperSprites;
               k-=50;
            }
            else if (k>0) { targets=lowerSprites; }
            // Column centres are 22 pixels apart, starting at 11.
            sprite.init(x*22+11,ty,k,0);
            // When the array has no free slot, the new sprite is released.
            if (!addSprite(targets,sprite)) { sprite.release(); }
            else {
               if (Sprite.isBallType(k)) {
                  respawnBall(sprite);
               }
               else if (Sprite.isAnimatedType(k)) {
                  LayerManager.getInstance().add(sprite,180);
               }
            }
            tid=(tid+1)%tiles.length;
         }
         else {
            tid=(tid+1)%tiles.length;
         }
      }
      // sprite decorations
      if (Math.abs(random.nextInt())%100<40) {
      int tx=Math.abs(random.nextInt())%8;
         if ((tiles[rowStart+tx]/256)==0) {
         Sprite sprite=Sprite.create();
            sprite.init(tx*22+11,
                     ty,
                     40+Math.abs(random.nextInt())%4,
                     0);
            if (!addSprite(decorSprites,sprite)) { sprite.release(); }
         }
      }
   }
   
   private int countSprites(Sprite[] sprites) {
   int cnt=0;
      for (int i1=0; i1<sprites.length; i1++) { if (sprites[i1]!=null) { cnt++; } }
      return cnt;
   }
   
   /**
    * Uses the first free slot; returns false when all slots are taken.
    */
   private boolean addSprite(Sprite[] sprites, Sprite sprite) {
   int i1=0;
      while ((i1<sprites.length)&&(sprites[i1]!=null)) { i1++; }
      if (i1==sprites.length) { return false; }
      sprites[i1]=sprite;
      return true;
   }
   
   /**
    * Returns the array length when the sprite is not found.
    */
   private int indexOf(Sprite[] array, Sprite sprite) {
   int index=0;
      while ((index<array.length)&&(array[index]!=sprite)) { index++; }
      return index;
   }
   
   /**
    * Recycled sprites leave the layer manager at once but are released only at the end of the next
    * paint. Up to 100 can be pending, as one update can clear all three 25-slot object arrays.
    */
   private static void recycle(Sprite sprite) {
      recycleList[recycleCount++]=sprite;
      LayerManager.getInstance().remove(sprite);
   }
   
   private void recycleAt(Sprite[] list, int index) { recycle(list[index]); list[index]=null; }

   /**
    * Called by the canvas. Shadows go first so every object covers them, then ground objects, the
    * player or menu items, then upper objects; effects and the HUD are drawn last.
    */
   public final static void paint(Graphics graphics) {
      try {
         if (needRedraw) {
            canvas.fill(graphics,10987431);
            needRedraw=false;
         }
         drawBackground(graphics);
         drawShadows(graphics);
         drawSpriteArray(graphics,decorSprites,-1,false);
         drawSpriteArray(graphics,lowerSprites,0,false);
         drawBalls(graphics,0);
         if (!inMenu) { drawPlayer(graphics); }
         else { drawSpriteArray(graphics,menuItems,0,false); }
         drawSpriteArray(graphics,upperSprites,1,false);
         drawBalls(graphics,1);
         if (shot!=null) { shot.draw(graphics,shotLayer); }
         // Any exception while drawing is swallowed, so a failed frame skips the purge and the
         // queue is released on a later paint.
         LayerManager.getInstance().draw(graphics);
         if (inMenu) { menuCursor.draw(graphics,0); drawMenuText(graphics); }
         else {
            if (showResult) { drawResultScreen(graphics); }
            else { drawHud(graphics); }
         }
         // purge recycled objects
         for (int i1=0; i1<recycleCount; i1++) {
            if (recycleList[i1]!=null) { recycleList[i1].release(); }
         }
         recycleCount=0;
      }
      catch (Exception ex) {}
   }

   private static void drawMenuText(Graphics graphics) {
      menuLines=ResourceManager.getInstance().getMenuText(menuChoice);
      drawLines(graphics,menuLines);
   }

   private static void drawHud(Graphics graphics) {
   long now=System.currentTimeMillis();
      // update score and time
      scoreSprite.text=String.valueOf(scoreSprite.value);
      scoreSprite.drawText(graphics);
   long elapsed=now-timerSprite.startTime;
      timerSprite.text=String.valueOf(elapsed/60000L)+":"+String.valueOf(elapsed/1000L%60L);
      timerSprite.drawText(graphics);
      // update timer
      if (timerActive) {
         // Counts down whole seconds from 10; after 10 seconds the bonus ends through hideTimer.
         if (now-timerLabel.startTime<=10000L) {
         long remaining=10000L-(now-timerLabel.startTime);
            timerLabel.text=String.valueOf(remaining/1000L);
            timerLabel.drawText(graphics);
            timerIcon.draw(graphics,0);
         }
         else { hideTimer(); }
      }
      // draw lives
      for (int i1=0; i1<lifeCount; i1++) { lifeIcons[i1].draw(graphics,0); }
   }

   private static void drawShadows(Graphics graphics) {
      drawSpriteArray(graphics,lowerSprites,0,true);
      drawSpriteArray(graphics,upperSprites,1,true);
      drawSpriteArray(graphics,balls,1,true);
      if (shot!=null) { shot.drawShadow(graphics); }
      if (!inMenu) { player.drawShadow(graphics); }
   }
   
   private static void drawPlayer(Graphics graphics) {
      player.draw(graphics,phase);
   }
   
   private static void drawSpriteArray(Graphics graphics, 
       Sprite[] sprites, 
       int layer, 
       boolean shadows) { 
      for (int i1=0; i1<sprites.length; i1++) {
         if (sprites[i1]!=null) {
            if (shadows) { sprites[i1].drawShadow(graphics); }
            else { sprites[i1].draw(graphics,layer); }
         }
      }
   }
   
   /**
    * Frame 26 balls are drawn on the ground layer under the player; other balls are drawn on layer
    * 1 above it.
    */
   private static void drawBalls(Graphics graphics, int layer) {
   Sprite[] sprites=balls;
      for (int i1=0; i1<sprites.length; i1++) {
         if (sprites[i1]==null) { continue; }
         if (layer==0) {
            if (sprites[i1].frame==26) { 
               sprites[i1].drawShadow(graphics);
               sprites[i1].draw(graphics,0);
            }
         }
         else if (sprites[i1].frame!=26) { 
            sprites[i1].drawShadow(graphics); 
            sprites[i1].draw(graphics,1);
         }
      }
   }
   
   private static void drawBackground(Graphics graphics) {
   // Row at the bottom edge and how far its centre lies below that edge. Example: scrollPos 350
   // and scrollOffset 10 give 340, row 15, scrollY = 15*22+11-340 = 1.
   int rowIndex=rowFromY((704+scrollPos-scrollOffset)%704);
   int scrollY=rowIndex*22+11-(704+scrollPos-scrollOffset)%704;
   // Two extra rows cover the partial rows at both edges.
   int rows=canvas.getHeight()/22+2;
   int x=11;
   int y=0;
   int tid=rowIndex*8;
      y=canvas.getHeight()-scrollY;
      for (int i1=0; i1<rows; i1++) {
         for (int i2=0; i2<8; i2++) {
            // Anchor 3 is HCENTER plus VCENTER, so each tile is centred on (x, y); the low byte of
            // the entry picks the image.
            graphics.drawImage(ResourceManager.getInstance().getTileImage(tiles[tid]%256,0),x,y,3);
            x+=22;
            tid=(tid+1)%tiles.length;
         }
         y-=22;
         x=11;
      }
   }

   private static int columnOf(int px) { return px/22; }
   private static int rowFromY(int py) { return py/22; }
 
   /**
    * Writes one half of tiles from two resource maps, each needing at least 128 entries.
    */
   private void loadTiles(int tileMap, int objectMap) { 
   byte[] tileIds=null;
   int tileStart=0;
   byte[] objectIds=null;
      // alternate between the two halves of the tile buffer
      if (!sectionFlip) { tileStart=128; }
      sectionFlip=!sectionFlip;
      objectIds=ResourceManager.getInstance().getObjectMap(objectMap);
      tileIds=ResourceManager.getInstance().getTileMap(tileMap);
      // object id in the high byte, tile image in the low byte
      for (int i1=tileStart; i1<tileStart+128; i1++) {
         tiles[i1]=256*objectIds[i1-tileStart]+tileIds[i1-tileStart];
      }
   }
   
   private void loadRandomTiles() {
      // In the menu the same menu map is reloaded forever.
      if (gameMode==GAME_MENU) { loadTiles(20,40); return; }
      try {
      int tileSection=Math.abs(random.nextInt())%tileSections.length;
      int objectSection=Math.abs(random.nextInt())%objectSections.length;
         // remainingSections counts sections still to load. When it reaches zero, section 21/41 is
         // loaded as the finish and endFlag makes the next boundary crossing end the level.
         if (remainingSections!=0) {
            loadTiles(tileSections[tileSection]-1,
                      objectSections[objectSection]-1);
         }
         else {
            loadTiles(21,41);
            endFlag=true;
         }
         remainingSections--;
      }
      catch (Exception ex) { ex.printStackTrace(); }
   }

   /**
    * Reads the current key once per tick; key 8 pauses in any mode except the menu.
    */
   public final void tick() {
      if ((canvas.key==8)&&(gameMode!=GAME_MENU)) { pauseGame(); }
      if (gameMode==GAME_MENU) {
      int last=menuChoice;
         switch (canvas.key) {
            case 0:
               // Key 0 moves the selection right and key 2 left, wrapping: from 0, key 2 gives
               // (4-1)%4 = 3.
               menuChoice++; menuChoice%=4;
            break;
            case 2:
               menuChoice--; menuChoice=(4+menuChoice)%4;
            break;
            case 4:
               // Key 4 confirms by leaving GAME_MENU, which ends the loop in chooseVehicle.
               gameMode=GAME_RECOVER;
            break;
            default:
         }
         if (last!=menuChoice) {
            menuItems[last].setFrame(menuItems[last].frame-3);
            menuItems[menuChoice].setFrame(menuItems[menuChoice].frame+3);
            menuCursor.x=30+40*menuChoice;
         }
         // Clearing the key makes each menu press move one step; in GAME_CONTROL the key is not
         // cleared, so a held key repeats every tick.
         canvas.clearKey();
      }
      else if (gameMode==GAME_CONTROL) {
         switch (canvas.key) {
            case 0:
               moveHorizontal(sideStep);
            break;
            case 2:
               moveHorizontal(-sideStep);
            break;
            case 1:
               adjustHeight(moveStep);
            break;
            case 3:
               // Lowering is allowed only while moving.
               if (speed>0) { adjustHeight(-moveStep); }
            break;
            case 4:
               fireShot();
            break;
            case 7:
            break;
            default:
            break;
         }
      }
      else if (gameMode==GAME_RESULT) {
         // Any key value other than -1 moves on from the result pause.
         if (canvas.key!=-1) { gameMode=GAME_RECOVER; }
      }
   }
   
   private void adjustHeight(int amount) {
      if (state==1) { return; }
      // The player cannot rise above half the canvas height.
      if (scrollOffset+amount>canvas.getHeight()/2) { return; }
      if (isBlocked(0,amount)) { return; }
      if (amount==0) { amount=2; }
      scrollOffset+=amount;
      // Changing scrollPos with scrollOffset keeps their difference, so the tiles stay put and
      // only the player moves on screen.
      scrollPos+=amount;
      player.y=canvas.getHeight()-scrollOffset;
      speed=speedFor(scrollOffset);
      if (speed>10) { speed=10; }
      player.value=jumpDelayFor(speed);
   }
   
   private void moveHorizontal(int amount) {
      if (checkMove(amount,0)) { return; }
      if (state==1) { amount=(amount>0)?2:-2; }
      if (canMoveX(amount)) {
         playerX+=amount;
         player.x=playerX;
      }
   }

   /**
    * Keeps the player's centre more than 11 pixels inside both side edges.
    */
   private boolean canMoveX(int amount) {
      if ((canvas.getWidth()>playerX+amount+11)&&
          (0<playerX+amount-11)) { return true; }
      return false;
   }
   
   /**
    * Clamps the height to [10, half the canvas height] and maps it linearly to 0..speedScale.
    * Example with a 208-pixel canvas and speedScale 10: height 54 gives 540/94 - 100/94 = 5 - 1 =
    * 4, and height 104 gives 11 - 1 = 10.
    */
   private int speedFor(int height) {
   int high=canvas.getHeight()/2;
   int requestedHeight=height;
      if (high<=requestedHeight) { requestedHeight=high; }
      else if (10>=requestedHeight) { requestedHeight=10; }
      return (speedScale*requestedHeight)/(high-10)-
             (speedScale*10)/(high-10);
   }
   
   /**
    * Falls by 40 per unit of speed: 200 at speed 0, 0 at speed 5, -200 at speed 10.
    */
   private int jumpDelayFor(int currentSpeed) {
      return 200-currentSpeed*40;
   }

   /**
    * serviceRepaints blocks until the pending paint finishes, so callers know the frame is on
    * screen.
    */
   public final static void repaintCanvas() {
      canvas.repaint();
      canvas.serviceRepaints();
   }

   /**
    * Centres the block around y 104 with lines ty+1 apart. Example with 10 lines and ty 10: the
    * first line is at 104-50+5 = 59, the last at 158.
    */
   public final static void drawLines(Graphics graphics, String[] lines) {
   int ty=TextRenderer.getLineHeight();
      for (int j1=0; j1<lines.length; j1++) {
         TextRenderer.drawString(graphics,lines[j1],
             88,
             104-(lines.length/2)*ty+j1*(ty+1)+ty/2,
         3);
       }
   }

   /**
    * Runs on the game thread from tick. It shows the loading screen while game images are swapped
    * for menu images, then hands control to the listener.
    */
   public final void pauseGame() {
      running=false;
      pauseTime=System.currentTimeMillis();
      canvas.loading=true;
      repaintCanvas();
      if (soundEnabled) {
         ResourceManager.getInstance().stopMusic();
      }
      ResourceManager.getInstance().freeImages();  
      System.gc();
      ResourceManager.getInstance().loadMenuImages();
      canvas.loading=false; 
      notifyListener();
   }
   
   /**
    * Called with true after the last life is lost and with false after the finish. It blocks the
    * game thread on the result screen until key 4, then reports the level to the listener.
    */
   private void endGame(boolean manualQuit) {
   int score=scoreSprite.value;
   long levelTime=System.currentTimeMillis()-timerSprite.startTime;
      newRecord=false;
      running=false;
      canvas.clearKey();
      // prepare results
      if (level==7) {
         resultText[0]="ПУТЕШЕСТВИЕ ЗАВЕРШЕНО";
      }
      else if (level==0) {
         resultText[0]="ТРЕНИРОВКА ЗАВЕРШЕНА";
      }
      else {
         resultText[0]="ГОНКА УРОВЕНЬ "+level;
      }
      resultText[1]=" ";
      resultText[8]="ВРЕМЯ: "+(levelTime/60000L)+":"+
                     (levelTime/1000L%60L);
      resultText[9]="ОЧКИ: "+score;
      ResourceManager.getInstance().stopMusic();
      // Results are submitted after the finish, or on level 7 even when the last life was lost;
      // the return value shows the record image.
      if ((!manualQuit)||(level==7)) {
         newRecord=listener.submitResult(level,score,(int)levelTime/1000);
      }
      resultText[2]="";
      resultText[3]="";
      resultText[4]="";
      resultText[5]="";
      resultText[6]="";
      resultText[7]="";
         // draw the results
      showResult=true;
      // Starting the clock 180 ms back makes the first blink come almost at once.
      long blinkSystemTime=System.currentTimeMillis()-180L;
         // No ticks run during this wait because it is inside updateGame, so the key is read
         // straight from the canvas.
         while (canvas.key!=4) {
            needRedraw=true;
            repaintCanvas();
            if ((System.currentTimeMillis()-blinkSystemTime)>180L) {
               blinkOffset=-blinkOffset;
               blinkSystemTime=System.currentTimeMillis();
            }
            Thread.yield();
         }
         canvas.loading=true;
         showResult=false;
         repaintCanvas();
         ResourceManager.getInstance().freeImages();  
         System.gc();
         ResourceManager.getInstance().loadMenuImages();
         canvas.loading=false; 
         // Ends the outer loop of run once updateGame returns.
         finished=true;
         listener.levelFinished(level,(int)levelTime/1000,score);
   }
   
   public final static void drawResultScreen(Graphics graphics) {
      if (newRecord) {
         graphics.drawImage(ResourceManager.images[3],
             canvas.getWidth()/2+blinkOffset,
             canvas.getHeight()/2+blinkOffset,
         3);
      }
      drawLines(graphics,resultText);
   }
   
   private void notifyListener() {
      listener.onPause();
   }

   public final static void drawLoading(Graphics graphics) {
      canvas.paintBackground(graphics);
      graphics.setColor(5316354);
      TextRenderer.drawString(graphics,
       "ЗАГРУЗКА...",
       canvas.getWidth()/2,
       canvas.getHeight()/2,
      3);
   }

   /**
    * On the first call this starts the thread, which begins with the menu; later calls move the
    * run clock forward by the pause length so paused time is not counted.
    */
   public final void resumeGame() {
      canvas.setListener(null);
      canvas.loading=true;
      repaintCanvas();
      ResourceManager.getInstance().loadGameImages();
      if (soundEnabled) {
         ResourceManager.getInstance().playMusic();
      }
      canvas.loading=false;
      if (!this.isAlive()) { this.start(); }
      else {
         if (timerSprite!=null) {
            timerSprite.shiftTime(System.currentTimeMillis()-pauseTime);
         }
      }
      needRedraw=true;
      running=true;
      canvas.clearKey();
   }

}
