/*
 * Starts a phone and checks that the canvas is current and showing the MIDlet menu. It then
 * selects the exit line and waits for the MIDlet to be gone.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A phone of its own: the first screen, and the exit that ends it. */
public class ExitTest {

   @Test
   public void theMenuComesFirstAndExitEndsTheMidlet() throws Exception {
      Phone.start();
      assertSame(Phone.canvas,Phone.display().getCurrent());
      assertTrue(Phone.canvas.isShown());
      assertTrue(Phone.inMidletMenu());
      // From the level line, two presses of down reach SOUND and then EXIT, and fire then ends the
      // MIDlet.
      Phone.press(Canvas.DOWN);
      Phone.press(Canvas.DOWN);
      Phone.hold(Canvas.FIRE);
      Phone.waitFor("the exit",()->MIDletBridge.getCurrentMIDlet()!=Phone.midlet);
      assertNotSame(Phone.canvas,MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
   }
}
