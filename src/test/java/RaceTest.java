/*
 * Races with the game's clock stopped, so each frames call is exactly one paint and positions and
 * times can be asserted exactly. toMenu runs before every test, startRace walks the menus into a
 * race, and steer acts as an autopilot over the COURSE0 points. Several tests call the canvas's
 * lap, steering, collision and ranking methods directly with hand-built CarState values or forced
 * lap counts instead of driving there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// Courses and the race: driving, CPU cars, laps, ranking, pause
public class RaceTest extends PhoneTest
{
    // points along course 0, anticlockwise from the start, each reached straight from the one before
    static final int[][] COURSE0 = {{475, 580}, {475, 525}, {525, 525}, {525, 225}, {475, 225}, {475, 175},
				     {125, 175}, {125, 225}, {75, 225}, {75, 525}, {125, 525}, {125, 580}, {225, 580}};

    @Before
    public void toMenu() throws Exception
    {
	startToMenu();
	// From here on nothing moves unless the test draws a frame.
	stopClock();
    }

    // from the main menu's "new game" through the car and course choice into the race
    void startRace(int course)
    {
	press(Canvas.FIRE);
	framesUntil(30, () -> game.screenState == 4 && game.transitionPhase == 0);
	press(Canvas.FIRE);
	framesUntil(30, () -> game.screenState == 5 && game.transitionPhase == 0);
	// The course choice opens on 0 and RIGHT steps one course per press, so course times RIGHT
	// selects that course.
	for(int i = 0; i < course; i++)
	    press(Canvas.RIGHT);
	press(Canvas.FIRE);
	framesUntil(30, () -> game.screenState == 7 && game.transitionPhase == 0);
    }

    // one frame of a player who heads north, east, south or west to the next point of the course
    int steer(int[][] course, int next)
    {
	// Distances are measured from 12 pixels inside the car's top-left corner; from the start (152,
	// 568) to the first point (475, 580) this gives dx = 311, dy = 0.
	int dx = course[next][0] - game.player.fall_x - 12;
	int dy = course[next][1] - game.player.fall_y - 12;
	// A point within 16 pixels (256 = 16 squared) counts as reached, and steering moves on to the
	// next one, wrapping after the last.
	if(dx * dx + dy * dy < 256)
	    return steer(course, (next + 1) % course.length);
	// The larger offset picks the axis: dx = 311, dy = 0 gives heading 2, east.
	int heading = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 2 : 6) : (dy > 0 ? 4 : 0);
	// Before the start the heading is -1, so one press first gives the car a heading the loop
	// below can turn from.
	if(game.player.rangle == -1)
	    press(Canvas.RIGHT);
	while(game.player.rangle != heading)
	    press((heading - game.player.rangle + 8) % 8 <= 4 ? Canvas.RIGHT : Canvas.LEFT);
	frames(1);
	return next;
    }

    @Test
    public void raceOnCourse0EndsOnTheRanking()
    {
	startRace(0);
	frames(5);
	// Five frames after the start the player, with no key pressed, still has no heading and has
	// not moved from x 152.
	assertEquals(-1, game.player.rangle);
	assertEquals(152, game.player.fall_x);
	int next = 0;
	for(int i = 0; i < 1000 && game.lapCount[0] < 1; i++)
	    next = steer(COURSE0, next);
	assertEquals(1, game.lapCount[0]);
	for(int i = 0; i < 1000 && game.screenState == 7; i++)
	    next = steer(COURSE0, next);
	assertEquals(9, game.screenState);
	assertTrue(game.player.ranking >= 1 && game.player.ranking <= 3);
	// The finish time is expected as course 0's best time.
	assertEquals(game.player.PassTime, game.times[0]);
	framesUntil(50, () -> game.screenState == 5);
    }

    @Test
    public void cpuCarsFinishEveryCourse()
    {
	// Level 2 opens all three courses.
	game.openLevel = 2;
	for(int course = 0; course < 3; course++)
	{
	    startRace(course);
	    assertEquals(CourseData.laps[course], game.numLaps);
	    // The player stays at the start while up to 1500 frames let both CPU cars complete every
	    // lap.
	    framesUntil(1500, () -> game.lapCount[1] == game.numLaps && game.lapCount[2] == game.numLaps);
	    softKey(SOFT_LEFT);
	    framesUntil(30, () -> game.screenState == 8 && game.transitionPhase == 0);
	    // Back in the menu the index is 0 after a race, so DOWN moves to 1, whose FIRE starts the
	    // next race.
	    press(Canvas.DOWN);
	}
    }

    @Test
    public void pauseKeepsTheRaceWhereItStood()
    {
	startRace(0);
	press(Canvas.FIRE);
	frames(10);
	softKey(SOFT_LEFT);
	// The left soft key during the race leads to the menu in state 8.
	framesUntil(30, () -> game.screenState == 8 && game.transitionPhase == 0);
	int x = game.player.fall_x;
	int time = game.player.PassTime;
	frames(20);
	// Frames drawn in the menu leave the car where it stood, and index 0 takes the race up again.
	assertEquals(x, game.player.fall_x);
	assertEquals(0, game.selectedMenuIdx);
	press(Canvas.FIRE);
	framesUntil(30, () -> game.screenState == 7);
	// Coming back into the race does not add to the race time.
	assertEquals(time, game.player.PassTime);
	frames(5);
	assertTrue(game.player.fall_x > x);
    }

    @Test
    public void checkpointsCountALapOnlyInOrder()
    {
	startRace(0);
	CarState car = new CarState();
	int[] skipOne = {0, 1, 2, 4, 5};
	int[] backwards = {5, 4, 3, 2, 1, 0};
	int[] inOrder = {0, 1, 2, 3, 4, 5};
	for(int[] zones : new int[][]{skipOne, backwards, inOrder})
	{
	    for(int z : zones)
	    {
		// Adding 13 to a checkpoint's corner puts the car inside that zone.
		car.fall_x = game.chk[z][0] + 13;
		car.fall_y = game.chk[z][1] + 13;
		game.goalCheck2(car, 1);
	    }
	    // The lap count carries over from one sequence to the next, so only the in-order pass adds
	    // a lap, after two that added none.
	    assertEquals(zones == inOrder ? 1 : 0, game.lapCount[1]);
	}
    }

    @Test
    public void cpuCarOnClearRoadKeepsHeadingNorthEast()
    {
	startRace(0);
	CarState car = new CarState();
	car.fall_x = 458;      // in the turn block at the bottom right, clear to the north-east
	car.fall_y = 563;
	// Expects this exact triple for a CPU car in that block.
	assertArrayEquals(new int[]{5, -5, 1}, game.steerCpuCar(car, 1));
    }

    @Test
    public void roadEdgesStopTheCar()
    {
	startRace(0);
	// The probes offset the start point (152, 568): 10 to the right is road, 40 up is solid
	// ground, 25 down is past the course.
	assertTrue(game.isEnterable2(152, 568, 10, 0));
	assertFalse(game.isEnterable2(152, 568, 0, -40));      // solid ground
	assertFalse(game.isEnterable2(152, 568, 0, 25));       // past the course's edge
	// The corner piece has an open and a solid part.
	assertTrue(game.isEnterable2(488, 538, 0, 0));         // the open corner of the corner piece
	assertFalse(game.isEnterable2(508, 558, 0, 0));        // its solid part
	press(Canvas.RIGHT);
	press(Canvas.RIGHT);
	press(Canvas.RIGHT);
	frames(20);
	assertEquals(4, game.player.rangle);
	assertEquals(152, game.player.fall_x);
	// After turning to heading 4 and twenty frames, the car has not left x 152 and is still above
	// y 600.
	assertTrue(game.player.fall_y + 12 < 600);
    }

    @Test
    public void firstPlaceUnlocksTheNextCourse()
    {
	startRace(0);
	game.times[0] = 90;
	// Each row gives the player's time, both CPU cars' times and the expected place; at 125
	// against 120 and 130 the place is 2 whichever car is faster.
	int[][] finishes = {{100, 120, 130, 1}, {125, 120, 130, 2}, {125, 130, 120, 2}, {140, 120, 130, 3}};
	for(int[] f : finishes)
	{
	    game.player.PassTime = f[0];
	    game.cpuCar[0].PassTime = f[1];
	    game.cpuCar[1].PassTime = f[2];
	    game.openLevel = 0;
	    game.checkRank();
	    assertEquals(f[3], game.player.ranking);
	    // Only first place raises the level, here from 0 to 1.
	    assertEquals(f[3] == 1 ? 1 : 0, game.openLevel);
	}
	game.openLevel = 2;
	game.player.PassTime = 100;
	game.lapCount[0] = game.lapCount[1] = game.lapCount[2] = 1;
	// With every lap count at 1 this frame ends the race; a winning 100 neither raises level 2 nor
	// replaces the better best time of 90.
	frames(1);
	assertEquals(2, game.openLevel);
	assertEquals(90, game.times[0]);
	framesUntil(40, () -> game.screenState == 5);
	// The course choice then shows course 1.
	assertEquals(1, game.selectedStage);
    }

    @Test
    public void playerWhoDroveOnPastTheFinishReachesTheRanking()
    {
	startRace(0);
	game.lapCount[0] = game.numLaps + 1;
	game.lapCount[1] = game.lapCount[2] = game.numLaps;
	// A lap count above numLaps still leads to the ranking screen.
	framesUntil(20, () -> game.screenState == 9);
    }
}
