import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game's MIDlet in MicroEmulator's Headless runner, in this JVM, and plays it with key presses
public abstract class PhoneTest
{
    /**
     * Raw soft-key codes are passed straight to keyPressed, while game actions go through
     * getKeyCode.
     */
    static final int SOFT_LEFT = -21;
    static final int SOFT_RIGHT = -22;
    Turbojet midlet;
    RaceCanvas game;
    Graphics screen;

    void start(String... options) throws Exception
    {
	// Caller options such as --rms come before the MIDlet class name and the jad.
	List<String> args = new ArrayList<>(Arrays.asList(options));
	args.addAll(Arrays.asList("--appclassloader", "system", "Turbojet",
				  "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"));
	// The previous test's MIDlet may still be current, so the wait below must wait for a new one.
	Object before = MIDletBridge.getCurrentMIDlet();
	Headless.main(args.toArray(new String[0]));
	waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof Turbojet);
	midlet = (Turbojet) MIDletBridge.getCurrentMIDlet();
	game = midlet.canvas;
	// Key presses reach the game only once its canvas is the current display.
	waitFor(() -> Display.getDisplay(midlet).getCurrent() == game);
    }

    // past the title, which a key skips, to the main menu
    void startToMenu() throws Exception
    {
	start();
	waitFor(() -> game.screenState == 3 && game.transitionPhase == 0);
	press(Canvas.FIRE);
	waitFor(() -> game.screenState == 8 && game.transitionPhase == 0);
    }

    void press(int action)
    {
	game.keyPressed(game.getKeyCode(action));
    }

    void softKey(int code)
    {
	game.keyPressed(code);
    }

    // from here on the test draws the frames, at its own pace, in place of the game's 100 ms clock
    void stopClock() throws InterruptedException
    {
	// The game thread is stopped and joined first, so no frame can run at the same time as
	// frames().
	game.t.interrupt();
	game.t.join();
	screen = Image.createImage(130, 116).getGraphics();
    }

    void frames(int n)
    {
	for(int i = 0; i < n; i++)
	    game.paint(screen);
    }

    // draws frames until the condition holds, at most n
    void framesUntil(int n, BooleanSupplier condition)
    {
	// The condition is checked before each frame, so no frame is drawn once it already holds.
	for(int i = 0; i < n && !condition.getAsBoolean(); i++)
	    game.paint(screen);
	assertTrue(condition.getAsBoolean());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
	// This waits at most 500 × 20 ms = 10 s; the assert turns a timeout into a failure.
	for(int i = 0; i < 500 && !condition.getAsBoolean(); i++)
	    Thread.sleep(20);
	assertTrue(condition.getAsBoolean());
    }

    // ends the MIDlet without its destroyApp, so that no records carry over to the next test
    @After
    public void stopGame()
    {
	// game is null when start failed before the canvas was taken.
	if(game != null)
	{
	    game.t.interrupt();
	    midlet.notifyDestroyed();
	}
    }
}
