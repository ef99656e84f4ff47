/*
 * Checks the menu's sound item against a Proxy Player that records the names of the methods called
 * on it, and checks that best times, level and the sound flag come back after quitting and
 * starting again with file-backed records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Records and sound: the sound switch; best times, level and sound kept between starts
public class RecordsTest extends PhoneTest
{
    @Test
    public void soundItemStopsTheMusicAndTurnsItOnAgain() throws Exception
    {
	startToMenu();
	assertTrue(SoundPlayer.onSound);
	List<String> calls = new ArrayList<>();
	game.sound.player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Player.class},
							    (proxy, method, args) -> {
								calls.add(method.getName());
								// Every Player method returns null and only leaves its name in
								// calls.
								return null;
							    });
	press(Canvas.DOWN);
	// DOWN from 1 selects index 2; its first FIRE turns sound off, and the second turns it back
	// on.
	press(Canvas.FIRE);
	assertFalse(SoundPlayer.onSound);
	// Turning sound off makes exactly one call on the player, close, and then drops it.
	assertEquals("[close]", calls.toString());
	assertNull(game.sound.player);
	press(Canvas.FIRE);
	assertTrue(SoundPlayer.onSound);
    }

    @Test
    public void recordsSurviveQuittingAndStartingAgain() throws Exception
    {
	// With file records, what is saved outlives the MIDlet and is read by the next start.
	start("--rms", "file");
	waitFor(() -> game.screenState == 8);
	// values other than those an earlier run may have left
	int[] times = {game.times[0] + 1, 0, 567};
	// Each value differs from what was loaded, so passing cannot rest on an earlier run's records.
	int level = game.openLevel == 2 ? 1 : 2;
	boolean sound = !SoundPlayer.onSound;
	game.times = times.clone();
	game.openLevel = level;
	SoundPlayer.onSound = sound;
	game.selectedMenuIdx = 5;
	// Index 5 quits through destroyApp, which saves, unlike the test's own stopGame.
	press(Canvas.FIRE);
	waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	start("--rms", "file");
	assertArrayEquals(times, game.times);
	assertEquals(level, game.openLevel);
	assertEquals(sound, SoundPlayer.onSound);
    }
}
