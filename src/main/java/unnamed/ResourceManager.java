/*
 * Static store of the loaded images, plus a singleton that reads every level map from maps.txt
 * when it is created, cuts and caches tile images, and plays music. The per-level tables give the
 * section count and the map ids that a section's tiles and objects come from. Tile maps and object
 * maps share one id space in maps, where the tables use tile ids 1 to 3 and object ids 4 to 13.
 * loadGameImages must run before getTileImage or any sprite drawing, and freeImages drops both the
 * images and the tile cache.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's images, level data, vehicle texts and music.
 */
public final class ResourceManager {

   /** 0 the menu background, 1 the tile sheet, 2 the sprite sheet, 3 the new-record badge. */
   public static Image[] images=new Image[4];

   /** Balls at once, by level. */
   public static int[] maxBalls={0,1,2,2,3,3,4,5};

   // sections before the finish, by level
   private final static int[] SECTIONS={3,6,8,10,12,14,16,20};
   // 1-based ids of the maps in maps.txt that each section is drawn from at random, by level
   private final static int[][] OBJECT_SECTIONS={
      {4,5},{4,6,7,10},{5,6,9,10},{6,7,8,9,12},{6,8,9,10,13},{7,9,10,11,12},{8,10,11,12,13},
      {4,5,6,7,8,9,10,11,12,13}
   };
   private final static int[][] TILE_SECTIONS={{1},{1,2},{1,2},{2,3},{1,3},{2,3},{1,2,3},{1,2,3}};

   // the vehicle menu, by choice: the vehicle and the perk GameThread.startLevel gives it
   private final static String[][] MENU_TEXTS={
      {"ВЫБЕРИТЕ МАШИНУ"," ","БАГГИ","ДОПОЛНИТЕЛЬНАЯ ЖИЗНЬ"},
      {"ВЫБЕРИТЕ МАШИНУ"," ","ДЖИП","БЫСТРЫЙ ВЫСТРЕЛ"},
      {"ВЫБЕРИТЕ МАШИНУ"," ","ГРУЗОВИК","БОЛЬШОЙ ШАГ"},
      {"ВЫБЕРИТЕ МАШИНУ"," ","ВЕЗДЕХОД","ДАЛЬНИЙ ПРЫЖОК"}
   };

   private final static int TILE=22;
   private final static int TILES=8;

   private final static ResourceManager instance=new ResourceManager();

   private final byte[][] maps=new byte[42][];
   // tiles cut from the tile sheet, by tile*8+transform
   private final Image[] tileImages=new Image[TILES*8];
   private Player music=null;

   private ResourceManager() {
      readMaps();
   }

   public final static ResourceManager getInstance() {
      return instance;
   }

   /**
    * Reads maps.txt: "map" and its number, then its 128 numbers, the top row first. A '#' starts a
    * comment up to the end of the line.
    */
   private void readMaps() {
   byte[] map=null;
   int count=0;
      try {
      InputStream in=getClass().getResourceAsStream("/maps.txt");
      int c=in.read();
         while (c!=-1) {
            if (c=='#') {
               // The loop stops on the newline, which the final else then skips.
               while ((c!=-1)&&(c!='\n')) { c=in.read(); }
            }
            else if ((c>='0')&&(c<='9')) {
            int number=0;
               // The non-digit that ends a number stays in c and is handled on the next pass.
               while ((c>='0')&&(c<='9')) { number=number*10+c-'0'; c=in.read(); }
               // The first number after a finished map is the id of the next map; the letters of
               // "map" are skipped as non-digits.
               if (map==null) {
                  map=new byte[128];
                  maps[number]=map;
                  count=0;
               }
               else {
                  // row 0 is the bottom row of the section
                  map[(15-count/8)*8+count%8]=(byte)number;
                  count++;
                  if (count==128) { map=null; }
               }
            }
            else { c=in.read(); }
         }
         in.close();
      }
      catch (IOException exception) {
         throw new RuntimeException(exception.toString());
      }
   }

   public final int[] getObjectSections(int level) { return OBJECT_SECTIONS[level]; }

   public final int[] getTileSections(int level) { return TILE_SECTIONS[level]; }

   public final int getSectionCount(int level) { return SECTIONS[level]; }

   public final byte[] getObjectMap(int index) { return maps[index]; }

   public final byte[] getTileMap(int index) { return maps[index]; }

   public final String[] getMenuText(int choice) { return MENU_TEXTS[choice]; }

   /** The 22 x 22 image of a background tile, cut once from the tile sheet and kept until freeImages. */
   public final Image getTileImage(int tile, int transform) {
   // Transforms run 0 to 7, as the Sprite transform constants do, so each tile has eight cache
   // slots. The sheet is a single row of 22 px tiles, which puts tile 3 at x 66.
   int index=tile*8+transform;
      if (tileImages[index]==null) {
         tileImages[index]=Image.createImage(images[1],tile*TILE,0,TILE,TILE,transform);
      }
      return tileImages[index];
   }

   private static Image load(String name) {
      try {
         return Image.createImage(name);
      }
      catch (IOException exception) {
         throw new RuntimeException(name);
      }
   }

   public final void loadMenuImages() {
      images[0]=load("/menu.png");
   }

   public final void loadGameImages() {
      images[1]=load("/tiles.png");
      images[2]=load("/sprites.png");
      images[3]=load("/record.png");
   }

   public final void freeImages() {
      // After this images[0] is null, so GameCanvas.paintBackground falls back to its plain fill.
      for (int i1=0; i1<images.length; i1++) { images[i1]=null; }
      for (int i1=0; i1<tileImages.length; i1++) { tileImages[i1]=null; }
   }

   /** A looping tune. Where the phone has no sound device the player fails and the game is silent. */
   public final void playMusic() {
      try {
         // Each call makes a new player, and setLoopCount(-1) repeats the tune without end.
         music=Manager.createPlayer(getClass().getResourceAsStream("/music.mid"),"audio/midi");
         music.setLoopCount(-1);
         music.start();
      }
      catch (Exception exception) {
         // A null player makes stopMusic do nothing.
         music=null;
      }
   }

   public final void stopMusic() {
      if (music!=null) {
         music.close();
         music=null;
      }
   }

}
