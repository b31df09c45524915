/*
 * Draws strings in one small system font, working out the centring itself and then drawing from
 * the top left.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the phone's small system font, in the current colour. Graphics.drawString refuses
 * VCENTER, so the anchor's centring is done here.
 */
public final class TextRenderer {

   private static final Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

   public final static int getLineHeight() {
      return font.getHeight();
   }

   public final static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      if ((anchor&Graphics.HCENTER)!=0) { x-=font.stringWidth(text)/2; }
      if ((anchor&Graphics.VCENTER)!=0) { y-=font.getHeight()/2; }
      graphics.setFont(font);
      // The anchor is used only for centring; RIGHT, BOTTOM and BASELINE bits are dropped. For
      // example, text 40 px wide and 12 px high anchored at (88,100) is drawn from (68,94).
      graphics.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
   }

}
