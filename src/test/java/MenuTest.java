/*
 * Drives the game's canvas by key presses from start-up through the main menu, car choice and
 * course choice, checking screenState, the selection indexes and transitionPhase after each step.
 * Each test starts the MIDlet through PhoneTest, which leaves the game's own 100 ms clock running,
 * so results that need frames are polled with waitFor, while pure key handling is asserted
 * straight after press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

// Start, menu, car choice and course choice
public class MenuTest extends PhoneTest
{
    @Test
    public void introPlaysThenLoadsTheMenu() throws Exception
    {
	start();
	// Right after start the canvas is expected in state 3, which startToMenu treats as the title.
	assertEquals(3, game.screenState);
	waitFor(() -> game.introTimer < 0);
	waitFor(() -> game.screenState == 8);
	// Spot-checks that the menu, course and car images are set once state 8 is reached.
	assertTrue(game.menuImg != null && game.stageImg[13] != null && game.carImg[2] != null);
    }

    @Test
    public void menuSkipsContinueUntilAGameRuns() throws Exception
    {
	startToMenu();
	// The menu opens on index 1: index 0 is skipped while no game has run, so UP from 1 wraps to 5
	// and DOWN brings it back.
	assertEquals(1, game.selectedMenuIdx);
	press(Canvas.UP);
	assertEquals(5, game.selectedMenuIdx);
	press(Canvas.DOWN);
	assertEquals(1, game.selectedMenuIdx);
	press(Canvas.DOWN);
	press(Canvas.DOWN);
	press(Canvas.DOWN);
	// DOWN three times from 1 reaches index 4, whose FIRE leads to state 14.
	press(Canvas.FIRE);
	assertEquals(14, game.screenState);
	softKey(SOFT_LEFT);
	assertEquals(8, game.screenState);
	press(Canvas.UP);
	press(Canvas.UP);
	press(Canvas.UP);
	// UP three times from 4 returns to index 1, and the right soft key confirms it like FIRE does.
	softKey(SOFT_RIGHT);
	waitFor(() -> game.screenState == 4);
    }

    @Test
    public void linkOpensTheInfoUrl() throws Exception
    {
	List<String> shown = new ArrayList<>();
	Message.addListener((level, title, text, error) -> shown.add(text));
	startToMenu();
	press(Canvas.DOWN);
	press(Canvas.DOWN);
	// DOWN twice from 1 selects index 3; the emulator reports the platform request as a Message,
	// caught by the listener above.
	press(Canvas.FIRE);
	waitFor(() -> shown.stream().anyMatch(s -> s.endsWith("http://localhost/")));
    }

    @Test
    public void leftSoftKeyExits() throws Exception
    {
	startToMenu();
	softKey(SOFT_LEFT);
	// State 10 is expected at once, before the MIDlet itself has ended.
	assertEquals(10, game.screenState);
	waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void carChoiceLocksCarsAboveTheLevel() throws Exception
    {
	startToMenu();
	press(Canvas.FIRE);
	waitFor(() -> game.screenState == 4 && game.transitionPhase == 0);
	press(Canvas.RIGHT);
	press(Canvas.RIGHT);
	press(Canvas.RIGHT);
	// Three RIGHT presses from car 0 stop at 2, so the car choice does not wrap.
	assertEquals(2, game.selectedCar);
	press(Canvas.FIRE);
	softKey(SOFT_RIGHT);
	// Neither FIRE nor the right soft key starts a transition for car 2 at the level a fresh start
	// loads.
	assertEquals(0, game.transitionPhase);
	softKey(SOFT_LEFT);
	waitFor(() -> game.screenState == 8 && game.transitionPhase == 0);
	// Once a game has been started, the menu comes back on index 0.
	assertEquals(0, game.selectedMenuIdx);
	press(Canvas.FIRE);
	waitFor(() -> game.screenState == 4 && game.transitionPhase == 0);
	press(Canvas.LEFT);
	// LEFT twice from 2 returns to car 0, which is allowed.
	press(Canvas.LEFT);
	softKey(SOFT_RIGHT);
	waitFor(() -> game.screenState == 5);
    }

    @Test
    public void courseChoiceCyclesAndStartsTheRace() throws Exception
    {
	startToMenu();
	press(Canvas.FIRE);
	waitFor(() -> game.screenState == 4 && game.transitionPhase == 0);
	press(Canvas.FIRE);
	waitFor(() -> game.screenState == 5 && game.transitionPhase == 0);
	press(Canvas.LEFT);
	// Unlike the cars, courses wrap: LEFT from 0 gives 2, and RIGHT from 2 gives 0.
	assertEquals(2, game.selectedStage);
	press(Canvas.FIRE);
	// Course 2 is locked, so FIRE leaves the transition idle.
	assertEquals(0, game.transitionPhase);
	press(Canvas.RIGHT);
	assertEquals(0, game.selectedStage);
	press(Canvas.FIRE);
	waitFor(() -> game.screenState == 7);
	// Course 0 is raced over one lap.
	assertEquals(1, game.numLaps);
    }
}
