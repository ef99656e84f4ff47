/*
 * Runs a top-down racing game on a 130×116 drawing area as a screen state machine. paint draws
 * whichever screen screenState names and, on the race screen, also advances the simulation;
 * keyPressed changes selections, steers the player and requests screen changes. Faded screen
 * changes go through stateAfterFade and transitionPhase, and drawFadeScreen swaps screenState only
 * once the bars have covered the screen. onStageConfirm prepares a race with initRace,
 * loadCheckpoints and loadCourse; each frame then moves the camera, the CPU cars and the player,
 * and counts checkpoints and laps. Wall tests, CPU steering and direction hints all use
 * isEnterable2 and rectIntersect over a 13×13 tile grid.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main canvas: state machine, screens, track, cars, camera, best-time
public class RaceCanvas extends Canvas
{
    // Screen state constants
    private static final int SCREEN_TITLE = 3;
    /**
     * Screen codes read by paint and keyPressed; codes 10 to 14 (exit notice, closing, loading
     * text, image loading, best times) are used as bare numbers instead of constants.
     */
    private static final int SCREEN_CAR   = 4;
    private static final int SCREEN_STAGE = 5;
    private static final int SCREEN_RACE  = 7;
    private static final int SCREEN_MENU  = 8;
    private static final int SCREEN_RANK  = 9;

    /**
     * Set from CourseData.laps by loadCourse; every lap test compares lapCount entries against it,
     * and a CPU car counts as finished only when its count is exactly equal.
     */
    int numLaps = 1;                    // total laps required
    /**
     * Incremented only by goalCheck2 and reset to zero by initRace.
     */
    int[] lapCount = {0, 0, 0};         // laps done: [0]=player [1],[2]=CPU cars
    final int SOFTKEY_LEFT;             // standard left soft-key code
    final int SOFTKEY_RIGHT;            // standard right soft-key code
    /**
     * Persists five integers: the three best times, openLevel and an inverted sound flag;
     * saveRecords writes them and loadTime reads them back during construction.
     */
    RecordStore rs;
    /**
     * A value of 0 means no time is recorded yet; times are counted in frames and shown by
     * splitTime as tenths of a second.
     */
    int[] times;                        // best time per course
    GameLoop gl;
    /**
     * Runs gl; it is created and started in the constructor.
     */
    Thread t;
    /**
     * Used to close the application, open a link and quit from the menu.
     */
    Turbojet tb;
    /**
     * Read only by r(), which picks the CPU car sprites in initRace.
     */
    Random random;
    SoundPlayer sound;                  // game music driver

    // Flow control
    int screenState;                    // current screen
    /**
     * Set by the left soft key on the car, stage and race screens; menu item 0 fades back to it.
     */
    int prevState;                      // state before menu
    int stateAfterFade;                 // state to go to after transition
    /**
     * Starts at 15 and drops by one on each title paint; values 15..1 play the intro frames, and
     * once it passes -20 the title fades to loading on its own.
     */
    int introTimer;                     // title intro animation counter

    // Car state
    CarState player;                    // player car
    CarState[] cpuCar;                  // CPU opponents [0]=cpu1 [1]=cpu2
    /**
     * Tile codes indexed [row][column]; a code is also an index into stageImg, so it must lie in
     * 0..13.
     */
    int[][] stage;                      // 13x13 stage grid
    /**
     * Each row is the top-left corner of a 50×50 zone that goalCheck2 tests against a car's 23×23
     * box.
     */
    int[][] chk;                        // checkpoint zones, 6 x (x,y)
    /**
     * Index 0 is the player and 1 and 2 are the CPU cars; the value is how many zones of the
     * current lap have been passed in order.
     */
    int[] curChkStage;                  // per-car checkpoint stage
    /**
     * Also the player's sprite index into carImg; a value above openLevel is drawn locked and
     * cannot be confirmed.
     */
    int selectedCar;                    // 0/1/2
    int selectedStage;                  // 0~2
    /**
     * Set to 13 in the constructor and counted down to 0 by drawMenu, which uses the value to
     * stage the slide-in of the frame, the background and the labels.
     */
    int menuDrawIndex;                  // menu slide-in animation counter
    /**
     * Menu item 0..5 as dispatched by selectMenu: continue, new game, sound, link, best times,
     * quit.
     */
    int selectedMenuIdx;                // highlighted menu item
    boolean onMenu;                     // a game is running, so "continue" is offered
    int menuFrame;                      // menu background animation counter
    int transitionPhase;                // 0=none 1=fade-out 2=fade-in
    /**
     * Gates both car and course choices; raised by checkRank after wins and saved as record slot
     * 4.
     */
    int openLevel;                      // max unlocked stage (0/1/2)
    boolean goalFlag;                   // race finished?
    boolean boostFlag;                  // player spinning after bumping a CPU car?
    int boostTimer;                     // frames remaining for the spin
    /**
     * Counts ranking-screen paints; the level-up badge appears after 15, and the screen leaves at
     * 20 or 25.
     */
    int rankingTimer;                   // frame counter on the ranking screen
    /**
     * World pixel shown at the screen's top-left corner; every world-space draw subtracts these.
     */
    int stageX, stageY;                 // camera scroll offsets
    int dustFlicker;                    // dust animation counter
    /**
     * Runs 0..6 during the fade-out and 7..11 during the fade-in, matching the steps of
     * drawFadeBars.
     */
    int fadeStep;                       // transition animation step
    /**
     * Cycles through 0, 2, ..., 18 and is shared by every screen that calls drawBackground.
     */
    int scrollCount;                    // background scroll counter

    // Display fields
    static Display display;

    // Images
    Image[] stageImg;                   // track tiles bg1..bg14
    /**
     * Each sheet holds eight frames side by side, so one frame is getWidth()/8 wide, and the frame
     * index equals the heading.
     */
    Image[] carImg;                     // car sprite sheets car1..car3, 8 directions each
    Image chooseBgImg;
    Image chooseBoxSelImg;
    Image chooseBoxImg;
    Image chooseCourseImg;
    Image chooseMachineImg;
    Image[] machineImgs;
    Image[] classImgs;
    Image[] abcImgs;
    Image[] classAbcImgs;
    Image[] lockImg;
    Image chooseCourseBgImg;
    Image courseImg;
    Image selImg;
    Image rankingBgImg;
    Image[] titleImgs;                  // fptitle01..fptitle03
    Image[] machineTitleImgs;           // fpmach01..fpmach04
    Image titleBgImg;
    Image menuImg;
    Image menuBgImg;
    Image menuWordImg;
    Image menuWordSelImg;
    Image startImg;
    Image dirImage;
    Image wrongWayImg;
    Image timeImg;
    Image[] sandImg;
    Image rankImg;
    /**
     * Each strip holds 11 glyphs: digits 0..9 at their own index and glyph 10, which is drawn as
     * the separator between time fields.
     */
    Image[] fontImg;                    // font01.png, font02.png
    Image levelImg;
    Image bestTimeImg;
    Image levelUpImg;
    Image finishImg;
    Image buttonImg;

    /**
     * Resets lap and checkpoint progress and places the three cars at x 152: the player at y 568,
     * waiting for its first key press, and the CPU cars at y 554 and 581, already heading east.
     * The rejection loops give each CPU car a sprite different from the player's and from each
     * other's; with three sprites and r(3) returning 0..2, the three cars end up using all three
     * sprites.
     */
    private void initRace()
    {
	goalFlag = false;
	for(int i = 0; i < 3; i++)
	{
	    curChkStage[i] = 0;
	    lapCount[i] = 0;
	}

	player = null;
	cpuCar[0] = null;
	cpuCar[1] = null;

	player = new CarState();
	player.fall_x = 152;
	player.fall_y = 568;
	// -1 keeps onMove from accelerating, and the first non-soft-key press turns it into heading 2.
	player.rangle = -1;
	player.frame = 2;
	player.speed_x = 0;
	player.speed_y = 0;
	player.PassTime = 0;

	for(int i = 0; i < 2; i++)
	{
	    cpuCar[i] = new CarState();
	    cpuCar[i].PassTime = 0;
	    cpuCar[i].fall_x = 152;
	    cpuCar[i].rangle = 2;
	    cpuCar[i].frame = 2;
	    cpuCar[i].speed_x = 0;
	    cpuCar[i].speed_y = 0;
	}

	cpuCar[0].fall_y = 554;
	cpuCar[1].fall_y = 581;

	cpuCar[0].speed = 10;
	cpuCar[1].speed = 10;

	boostFlag = false;
	boostTimer = 0;

	player.alphabet = selectedCar;
	cpuCar[0].alphabet = r(3);
	while(player.alphabet == cpuCar[0].alphabet)
	    cpuCar[0].alphabet = r(3);
	cpuCar[1].alphabet = r(3);
	while(player.alphabet == cpuCar[1].alphabet || cpuCar[0].alphabet == cpuCar[1].alphabet)
	    cpuCar[1].alphabet = r(3);
    }

    // Shows the direction arrow in each turn zone, and the wrong-way sign when the car faces against it
    void drawDirection(Graphics g, int course)
    {
	// Each case tests the player's 23×23 box against 50×50 zones in order and stops at the first
	// hit. The arrow is frame k of an eight-frame strip, drawn above and left of the car. The
	// wrong-way sign appears when player.frame is in the set listed for that arrow; for example,
	// arrow 0 warns on headings 3..7, so only headings 0..2 pass.
	switch(course)
	{
	case 0:
	    if(rectIntersect(450, 500, 50, 50,
				player.fall_x, player.fall_y, 23, 23))
	    {
		// Anchor 20 is TOP|LEFT; subtracting one frame width puts the arrow left of the car, and
		// subtracting its height puts it above.
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 0, 0);
		if(player.frame >= 3 && player.frame <= 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(500, 200, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 1, 0);
		if(player.frame >= 2 && player.frame <= 5)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(100, 150, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 2, 0);
		// && binds tighter than ||, so this reads (frame >= 0 && frame <= 2) || frame == 7, and
		// headings 7, 0, 1 and 2 show the sign.
		if(player.frame >= 0 && player.frame <= 2 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(100, 500, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 3, 0);
		if(player.frame == 0 || player.frame == 1 || player.frame == 6 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    break;
	case 1:
	    if(rectIntersect(500, 550, 50, 50,
				player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 0, 0);
		if(player.frame >= 3 && player.frame <= 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(550, 150, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 1, 0);
		if(player.frame >= 2 && player.frame <= 5)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(200, 100, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 1, 0);
		if(player.frame >= 2 && player.frame <= 5)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(450, 100, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 2, 0);
		if(player.frame >= 0 && player.frame <= 2 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(100, 50, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 2, 0);
		if(player.frame >= 0 && player.frame <= 2 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(50, 450, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 3, 0);
		if(player.frame == 0 || player.frame == 1 || player.frame == 6 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(400, 250, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 5, 0);
		if(player.frame >= 0 && player.frame <= 2 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(250, 300, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 4, 0);
		if(player.frame >= 2 && player.frame <= 5)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    break;
	// Course 2 joins several zones to one arrow with ||, and arrows 6 and 7 are used only on this
	// course.
	case 2:
	    if(rectIntersect(200, 550, 50, 50,
				player.fall_x, player.fall_y, 23, 23) ||
	       rectIntersect(500, 550, 50, 50,
				player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 0, 0);
		if(player.frame >= 3 && player.frame <= 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(550, 350, 50, 50,
				player.fall_x, player.fall_y, 23, 23) ||
	       rectIntersect(500, 150, 50, 50,
				player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 1, 0);
		if(player.frame >= 2 && player.frame <= 5)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(150, 50, 50, 50,
				     player.fall_x, player.fall_y, 23, 23) ||
		    rectIntersect(100, 350, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 2, 0);
		if(player.frame >= 0 && player.frame <= 2 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(50, 150, 50, 50,
				player.fall_x, player.fall_y, 23, 23) ||
	       rectIntersect(50, 450, 50, 50,
				player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 3, 0);
		if(player.frame == 0 || player.frame == 1 || player.frame == 6 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(200, 300, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 5, 0);
		if(player.frame >= 0 && player.frame <= 2 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(150, 200, 50, 50,
				     player.fall_x, player.fall_y, 23, 23) ||
		    rectIntersect(350, 450, 50, 50,
				     player.fall_x, player.fall_y, 23, 23) || rectIntersect(400, 500, 50, 50,
			    player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 6, 0);
		if(player.frame == 0 || player.frame == 1 || player.frame == 6 || player.frame == 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    else if(rectIntersect(250, 500, 50, 50,
				     player.fall_x, player.fall_y, 23, 23))
	    {
		drawCutImage(g, dirImage, player.fall_x - (dirImage.getWidth() / 8) - stageX,
			   player.fall_y - dirImage.getHeight() - stageY, dirImage.getWidth() / 8, dirImage.getHeight(), 7, 0);
		if(player.frame >= 4 && player.frame <= 7)
		{
		    g.drawImage(wrongWayImg,
				player.fall_x - stageX,
				player.fall_y - wrongWayImg.getHeight() - stageY, 20);
		}
	    }
	    break;
	// For any other course value no hint is drawn.
	default:
	    break;
	}
    }

    void resetCheckpoint(int carIndex)
    {
	curChkStage[carIndex] = 0;
    }

    // Advances the car through the six checkpoints in order; passing the last one counts a lap
    void goalCheck2(CarState car, int carIndex)
    {
	// The else-if chain acts on the first zone the car overlaps, in index order. A zone advances
	// the stage only when it is the next one expected, so driving through zones out of order or
	// backwards changes nothing.
	if(rectIntersect(chk[0][0], chk[0][1], 50, 50,
			    car.fall_x, car.fall_y, 23, 23))
	{
	    if(curChkStage[carIndex] == 0)
		curChkStage[carIndex] = 1;
	}
	else if(rectIntersect(chk[1][0], chk[1][1], 50, 50,
				 car.fall_x, car.fall_y, 23, 23))
	{
	    if(curChkStage[carIndex] == 1)
		curChkStage[carIndex] = 2;
	}
	else if(rectIntersect(chk[2][0], chk[2][1], 50, 50,
				 car.fall_x, car.fall_y, 23, 23))
	{
	    if(curChkStage[carIndex] == 2)
		curChkStage[carIndex] = 3;
	}
	else if(rectIntersect(chk[3][0], chk[3][1], 50, 50,
				 car.fall_x, car.fall_y, 23, 23))
	{
	    if(curChkStage[carIndex] == 3)
		curChkStage[carIndex] = 4;
	}
	else if(rectIntersect(chk[4][0], chk[4][1], 50, 50,
				 car.fall_x, car.fall_y, 23, 23))
	{
	    if(curChkStage[carIndex] == 4)
		curChkStage[carIndex] = 5;
	}
	else if(rectIntersect(chk[5][0], chk[5][1], 50, 50,
				 car.fall_x, car.fall_y, 23, 23) && curChkStage[carIndex] == 5)
	{
	    // The stage is set to 6 and then reset to 0 at once by resetCheckpoint, so 6 never
	    // persists between frames; each full pass through zones 0..5 adds exactly one lap.
	    curChkStage[carIndex] = 6;
	    lapCount[carIndex]++;
	    resetCheckpoint(carIndex);
	}
    }

    /**
     * True when the full 23×23 boxes overlap; moveOpponent uses it to hold the second CPU car
     * back. It is looser than collides: two cars at the same y and 12 px apart on x overlap here,
     * while their inner boxes in collides only touch.
     */
    boolean sameXY(CarState mainCar, CarState subCar)
    {
	if(rectIntersect(mainCar.fall_x, mainCar.fall_y, 23, 23,
			    subCar.fall_x, subCar.fall_y, 23, 23))
	    return true;
	return false;
    }

    /**
     * Tests only a 12×12 box inset 11 px into each car, so cars must overlap deeply before the
     * player spins.
     */
    boolean collides(CarState mainCar, CarState subCar)
    {
	if(rectIntersect(mainCar.fall_x + 11, mainCar.fall_y + 11, 12, 12,
			    subCar.fall_x + 11, subCar.fall_y + 11, 12, 12))
	    return true;
	return false;
    }

    /**
     * Advances the player by one frame: the race clock, the spin timer, contact with CPU cars
     * still racing, acceleration toward the current heading, and the wall test through
     * isEnterable2. paint calls it after moveOpponent, so the contact test sees the CPU cars' new
     * positions.
     */
    void onMove()
    {
	// The clock stops once the player has completed numLaps laps, which freezes the time that
	// checkRank and checkGoalTime use.
	if(lapCount[0] < numLaps)
	    player.PassTime++;

	if(boostTimer > 0)
	{
	    boostTimer--;
	    if(boostTimer == 0)
		boostFlag = false;
	}

	// Contact is tested again every frame, so while the cars touch, the timer is refilled to 16,
	// and the spin lasts 16 frames after contact ends.
	if(collides(player, cpuCar[0]) && lapCount[1] < numLaps ||
	   collides(player, cpuCar[1]) && lapCount[2] < numLaps)
	{
	    boostFlag = true;
	    boostTimer = 16;
	}

	// Cardinal headings add one unit per frame up to 14 (topSpeed + 4) on their axis and zero the
	// other axis at once. Diagonal headings cap each axis at 7 (topSpeed - 3) and leave a larger
	// existing component as it is.
	int topSpeed = 10;

	if(!boostFlag)
	{
	    switch(player.rangle)
	    {
	    case 0: // North
		player.speed_x = 0;
		if(player.speed_y > -topSpeed - 4)
		    player.speed_y--;
		break;
	    case 1:
		if(player.speed_x < topSpeed - 3)
		    player.speed_x++;
		if(player.speed_y > -topSpeed + 3)
		    player.speed_y--;
		break;
	    case 2: // East
		if(player.speed_x < topSpeed + 4)
		    player.speed_x++;
		player.speed_y = 0;
		break;
	    case 3:
		if(player.speed_x < topSpeed - 3)
		    player.speed_x++;
		if(player.speed_y < topSpeed - 3)
		    player.speed_y++;
		break;
	    case 4: // South
		player.speed_x = 0;
		if(player.speed_y < topSpeed + 4)
		    player.speed_y++;
		break;
	    case 5: // Southwest
		if(player.speed_x > -topSpeed + 3)
		    player.speed_x--;
		if(player.speed_y < topSpeed - 3)
		    player.speed_y++;
		break;
	    case 6: // West
		if(player.speed_x > -topSpeed - 4)
		    player.speed_x--;
		player.speed_y = 0;
		break;
	    case 7: // Northwest
		if(player.speed_x > -topSpeed + 3)
		    player.speed_x--;
		if(player.speed_y > -topSpeed + 3)
		    player.speed_y--;
		break;
	    default:
		break;
	    }

	    // Heading -1 (not started) has no sprite frame, so frame 2 is shown instead.
	    player.frame = player.rangle;

	    if(player.frame == -1)
		player.frame = 2;

	    // The test uses this frame's whole velocity; a refused move leaves the car where it is and
	    // only bleeds speed.
	    if(isEnterable2(player.fall_x, player.fall_y, player.speed_x, player.speed_y))
	    {
		// While neither CPU car has finished, nothing but walls can block the player. Once one has
		// finished, the player is also kept out of the lower half (y + 11, 12 px high) of each
		// finished CPU car.
		if(lapCount[1] != numLaps && lapCount[2] != numLaps)
		{
		    player.fall_x += player.speed_x;
		    player.fall_y += player.speed_y;
		}
		// CPU cars that have finished are parked and block the player
		else if((lapCount[1] != numLaps || !rectIntersect(player.fall_x + player.speed_x, player.fall_y + player.speed_y, 23, 23,
				    cpuCar[0].fall_x, cpuCar[0].fall_y + 11, 23, 12)) &&
			(lapCount[2] != numLaps || !rectIntersect(player.fall_x + player.speed_x, player.fall_y + player.speed_y, 23, 23,
				    cpuCar[1].fall_x, cpuCar[1].fall_y + 11, 23, 12)))
		{
		    player.fall_x += player.speed_x;
		    player.fall_y += player.speed_y;
		}
	    }
	    else
	    {
		// Each axis moves one step toward zero. Acceleration runs first in each frame, so driving
		// straight into a wall keeps the car pinned: east at 14 is refused and drops to 13, then
		// the next frame climbs back to 14 and is refused again.
		if(player.speed_x > 0)
		    player.speed_x--;
		else if(player.speed_x < 0)
		    player.speed_x++;
		if(player.speed_y > 0)
		    player.speed_y--;
		else if(player.speed_y < 0)
		    player.speed_y++;
	    }
	}
	else
	{
	    // While spinning the car cannot move, and its sprite frame counts down through 7..0 with
	    // wrapping, so it visibly rotates; rangle is left alone, so the heading survives the spin.
	    player.speed_x = 0;
	    player.speed_y = 0;
	    player.frame--;
	    if(player.frame < 0)
		player.frame = 7;
	}
    }

    // Whether a car at (x, y) may move by (speedX, speedY) without hitting the track border
    boolean isEnterable2(int x, int y, int speedX, int speedY)
    {
	boolean flag = true;
	// Shifts to the car's centre; the box tested below is 12×12 around the centre after the step
	// is added.
	x += 12;
	y += 12;

	// The target centre must lie within 0..12 tile widths and heights; outside that range the move
	// is refused without reading the grid.
	if(x + speedX >= 0 && x + speedX <= 12 * stageImg[0].getWidth() &&
	   y + speedY >= 0 && y + speedY <= 12 * stageImg[0].getHeight())
	{
	    // Only the tile under the target centre is consulted, so a box that straddles two tiles is
	    // judged by that one tile alone.
	    int i = posX(x + speedX);
	    int j = posY(y + speedY);

	    // Tiles 0, 2, 5 and 7 are partly wall, each with three rectangles in tile-local pixels
	    // that the box must not overlap. Codes 1, 3, 4, 6 and 8..12 are solid, and any other code,
	    // such as 13, is open road.
	    switch(stage[j][i])
	    {
	    case 0:
		if(rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth() + 36, j * stageImg[0].getHeight(), 15, 50) ||
		   rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth() + 17, j * stageImg[0].getHeight() + 4, 21, 47) ||
		   rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth(), j * stageImg[0].getHeight() + 13, 19, 38))
		{
		    flag = false;
		}
		break;
	    case 1:
	    case 3:
	    case 4:
	    case 6:
	    case 8:
	    case 9:
	    case 10:
	    case 11:
	    case 12:
		flag = false;
		break;
	    case 2:
		if(rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth(), j * stageImg[0].getHeight(), 16, 50) ||
		   rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth() + 14, j * stageImg[0].getHeight() + 4, 20, 47) ||
		   rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth() + 32, j * stageImg[0].getHeight() + 15, 19, 36))
		{
		    flag = false;
		}
		break;
	    case 5:
		if(rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth(), j * stageImg[0].getHeight(), 50, 22) ||
		   rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth() + 8, j * stageImg[0].getHeight() + 20, 43, 18) ||
		   rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth() + 20, j * stageImg[0].getHeight() + 36, 31, 15))
		{
		    flag = false;
		}
		break;
	    case 7:
		if(rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth(), j * stageImg[0].getHeight(), 50, 25) ||
		   rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth(), j * stageImg[0].getHeight() + 23, 39, 20) ||
		   rectIntersect(x - 6 + speedX, y - 6 + speedY, 12, 12,
				    i * stageImg[0].getWidth(), j * stageImg[0].getHeight() + 41, 20, 10))
		{
		    flag = false;
		}
		break;
	    default:
		break;
	    }
	}
	else
	{
	    flag = false;
	}

	return flag;
    }

    /**
     * Converts a world x to a grid column by integer division by the tile width; isEnterable2
     * passes only values it has already checked to be non-negative, so this acts as a floor.
     */
    int posX(int posX)
    {
	return posX / stageImg[0].getWidth();
    }

    /**
     * Same conversion for rows, using the tile height.
     */
    int posY(int posY)
    {
	return posY / stageImg[0].getHeight();
    }

    // Scrolls the camera to follow the player
    void move()
    {
	// Horizontally the camera keeps the car at screen x 65, half of 130. Within 65 px of the left
	// edge it pins to 0, and near the right edge it pins to 13 tile widths minus 130. carX and
	// carY record the on-screen position, while drawing subtracts stageX and stageY from world
	// coordinates.
	if(player.fall_x <= 65)
	{
	    stageX = 0;
	    player.carX = player.fall_x;
	}
	else
	{
	    if(player.fall_x >= 13 * stageImg[0].getWidth() - carImg[0].getWidth() / 8 - 65)
	    {
		stageX = 13 * stageImg[0].getWidth() - 130;
		player.carX = player.fall_x - stageX;
	    }
	    else
	    {
		if(player.fall_x > 65 && player.fall_x < 13 * stageImg[0].getWidth() - carImg[0].getWidth() / 8 - 65)
		{
		    stageX = player.fall_x - 65;
		    player.carX = 65;
		}
	    }
	}

	// Same rule vertically, with 58 (half of 116) and the whole sheet height as the car height,
	// since the car frames sit side by side.
	if(player.fall_y <= 58)
	{
	    stageY = 0;
	    player.carY = player.fall_y;
	}
	else
	{
	    if(player.fall_y >= 13 * stageImg[0].getHeight() - carImg[0].getHeight() - 58)
	    {
		stageY = 13 * stageImg[0].getHeight() - 116;
		player.carY = player.fall_y - stageY;
	    }
	    else
	    {
		if(player.fall_y > 58 && player.fall_y < 13 * stageImg[0].getHeight() - carImg[0].getHeight() - 58)
		{
		    stageY = player.fall_y - 58;
		    player.carY = 58;
		}
	    }
	}
    }

    /**
     * Copies the chosen course's 13×13 grid into stage cell by cell, so later writes to stage
     * never reach CourseData, and takes the lap count from CourseData.laps. The switch has no
     * branch for other levels, so for those the grid is not copied.
     */
    void loadCourse(int level)
    {
	numLaps = CourseData.laps[level];
	int i;

	switch(level)
	{
	case 0:
	    for(i = 0; i < 13; i++)
	    {
		for(int j = 0; j < 13; j++)
		{
		    stage[j][i] = CourseData.stage01[j][i];
		}
	    }
	    break;
	case 1:
	    for(i = 0; i < 13; i++)
	    {
		for(int j = 0; j < 13; j++)
		{
		    stage[j][i] = CourseData.stage02[j][i];
		}
	    }
	    break;
	case 2:
	    for(i = 0; i < 13; i++)
	    {
		for(int j = 0; j < 13; j++)
		{
		    stage[j][i] = CourseData.stage03[j][i];
		}
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Copies the six checkpoint corners of the chosen course into chk in the same way; goalCheck2
     * reads chk from the race's first frame, so this must run before the race starts.
     */
    void loadCheckpoints(int level)
    {
	int i;

	switch(level)
	{
	case 0:
	    for(i = 0; i < 2; i++)
	    {
		for(int j = 0; j < 6; j++)
		{
		    chk[j][i] = CourseData.checkpoint01[j][i];
		}
	    }
	    break;
	case 1:
	    for(i = 0; i < 2; i++)
	    {
		for(int j = 0; j < 6; j++)
		{
		    chk[j][i] = CourseData.checkpoint02[j][i];
		}
	    }
	    break;
	case 2:
	    for(i = 0; i < 2; i++)
	    {
		for(int j = 0; j < 6; j++)
		{
		    chk[j][i] = CourseData.checkpoint03[j][i];
		}
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Tiles a scrolling pattern over the 130×116 area: the selection background when which is 0,
     * the ranking background otherwise. Both axes shift by the same scrollCount, so the pattern
     * drifts up and left by 2 px per frame and jumps back after 18. One extra row and column cover
     * the gap the shift opens, and tile counts come from chooseBgImg in both modes.
     */
    void drawBackground(Graphics g, int which)
    {
	scrollCount += 2;
	if(scrollCount > 19)
	    scrollCount = 0;

	for(int i = 0; i <= 130 / chooseBgImg.getWidth() + 1; i++)
	{
	    for(int j = 0; j <= 116 / chooseBgImg.getHeight() + 1; j++)
	    {
		if(which == 0)
		    g.drawImage(chooseBgImg, (i) * chooseBgImg.getWidth() - scrollCount % 20, (j) * chooseBgImg.getHeight() - scrollCount % 20, 20);
		else
		    g.drawImage(rankingBgImg, (i) * rankingBgImg.getWidth() - scrollCount % 20, (j) * rankingBgImg.getHeight() - scrollCount % 20, 20);
	    }
	}
    }

    // Black vertical bars that close (steps 0..5) and open again (steps 6..11)
    void drawFadeBars(Graphics g, int step, int width, int height)
    {
	// gap is the distance between bar centres, 16 for the 130 px width used here. Each step adds
	// bars one gap further out and widens the existing ones through 2, 8, 18, 32 and 50 px, so
	// step 4 has nine bars reaching from x 0 to 130 before step 5 fills the screen.
	int gap = width / 8;
	g.setColor(0, 0, 0);
	switch(step)
	{
	case 0:
	case 11:
	    g.fillRect(width / 2 - 1, 0, 2, height);
	    break;
	case 1:
	case 10:
	    g.fillRect(width / 2 - gap - 1, 0, 2, height);
	    g.fillRect(width / 2 - 4, 0, 8, height);
	    g.fillRect(width / 2 + gap - 1, 0, 2, height);
	    break;
	case 2:
	case 9:
	    g.fillRect(width / 2 - gap * 2 - 1, 0, 2, height);
	    g.fillRect(width / 2 - gap - 4, 0, 8, height);
	    g.fillRect(width / 2 - 9, 0, 18, height);
	    g.fillRect(width / 2 + gap - 4, 0, 8, height);
	    g.fillRect(width / 2 + gap * 2 - 1, 0, 2, height);
	    break;
	case 3:
	case 8:
	    g.fillRect(width / 2 - gap * 3 - 1, 0, 2, height);
	    g.fillRect(width / 2 - gap * 2 - 4, 0, 8, height);
	    g.fillRect(width / 2 - gap - 9, 0, 18, height);
	    g.fillRect(width / 2 - 16, 0, 32, height);
	    g.fillRect(width / 2 + gap - 9, 0, 18, height);
	    g.fillRect(width / 2 + gap * 2 - 4, 0, 8, height);
	    g.fillRect(width / 2 + gap * 3 - 1, 0, 2, height);
	    break;
	case 4:
	case 7:
	    g.fillRect(width / 2 - gap * 4 - 1, 0, 2, height);
	    g.fillRect(width / 2 - gap * 3 - 4, 0, 8, height);
	    g.fillRect(width / 2 - gap * 2 - 9, 0, 18, height);
	    g.fillRect(width / 2 - gap - 16, 0, 32, height);
	    g.fillRect(width / 2 - 25, 0, 50, height);
	    g.fillRect(width / 2 + gap - 16, 0, 32, height);
	    g.fillRect(width / 2 + gap * 2 - 9, 0, 18, height);
	    g.fillRect(width / 2 + gap * 3 - 4, 0, 8, height);
	    g.fillRect(width / 2 + gap * 4 - 1, 0, 2, height);
	    break;
	case 5:
	case 6:
	    g.fillRect(0, 0, width, height);
	    break;
	default:
	    break;
	}
    }

    /**
     * Gives every field its start value and opens the title screen with a 15-frame intro. Then it
     * starts the game loop thread, loads only the title images, reads the saved best times,
     * unlocked level and sound setting, and starts music track 0. Most images are loaded later,
     * from screen 13.
     */
    public RaceCanvas(Display disp, Turbojet tb)
    {
	SOFTKEY_LEFT = -21;
	SOFTKEY_RIGHT = -22;
	rs = new RecordStore();
	times = new int[]{0, 0, 0};
	sound = new SoundPlayer();
	screenState = SCREEN_TITLE;
	prevState = SCREEN_TITLE;
	stateAfterFade = SCREEN_TITLE;
	introTimer = 15;
	cpuCar = new CarState[2];
	stage = new int[13][13];
	chk = new int[6][2];
	curChkStage = new int[]{0, 0, 0};
	selectedCar = 0;
	selectedStage = 0;
	menuDrawIndex = 13;
	selectedMenuIdx = 1;
	onMenu = false;
	menuFrame = 0;
	transitionPhase = 0;
	openLevel = 0;
	goalFlag = false;
	boostFlag = false;
	boostTimer = 0;
	rankingTimer = 0;
	stageX = 0;
	stageY = 0;
	dustFlicker = 0;
	fadeStep = 0;
	scrollCount = 0;
	// These sizes fix the counts that the loaders and drawers rely on: 14 tiles, 3 car sheets, and
	// pairs for the selection art, sand and fonts.
	stageImg = new Image[14];
	carImg = new Image[3];
	machineImgs = new Image[2];
	classImgs = new Image[2];
	classAbcImgs = new Image[2];
	abcImgs = new Image[2];
	lockImg = new Image[2];
	titleImgs = new Image[3];
	machineTitleImgs = new Image[4];
	sandImg = new Image[2];
	fontImg = new Image[2];

	this.tb = tb;
	display = disp;
	setFullScreenMode(true);
	random = new Random();
	gl = new GameLoop(this);
	t = new Thread(gl);
	t.start();
	loadTitleImages();
	loadTime();
	sound.play(0);
    }

    /**
     * Draws only tiles that can be visible. Starting from the tile under the camera's top-left
     * corner, it covers one tile more than fits in 116 px down and 130 px across, so partly
     * visible tiles at both edges are drawn. Indices past 12 are skipped, and the start marker
     * sits at world (150, 550), close to where initRace puts the cars.
     */
    void drawStage(Graphics g)
    {
	int i;
	int j;
	int firstColumn = stageX / stageImg[0].getWidth();
	int firstRow = stageY / stageImg[0].getHeight();
	for(i = firstRow; i <= firstRow + 116 / stageImg[0].getHeight() + 1; i++)
	{
	    for(j = firstColumn; j <= firstColumn + 130 / stageImg[0].getWidth() + 1; j++)
	    {
		if(j < 13 && i < 13)
		    g.drawImage(stageImg[stage[i][j]], j * stageImg[0].getWidth() - stageX, i * stageImg[0].getHeight() - stageY, 20);
	    }
	}
	g.drawImage(startImg, 150 - stageX, 550 - stageY, 20);
    }

    /**
     * Loads only the images the title screen needs; a failing load is swallowed, and the images
     * after it in the list are not loaded.
     */
    void loadTitleImages()
    {
	try
	{
	    titleBgImg = Image.createImage("/fpbg.png");
	    machineTitleImgs[0] = Image.createImage("/fpmach01.png");
	    machineTitleImgs[1] = Image.createImage("/fpmach02.png");
	    machineTitleImgs[2] = Image.createImage("/fpmach03.png");
	    machineTitleImgs[3] = Image.createImage("/fpmach04.png");
	    titleImgs[0] = Image.createImage("/fptitle01.png");
	    titleImgs[1] = Image.createImage("/fptitle02.png");
	    titleImgs[2] = Image.createImage("/fptitle03.png");
	}
	catch(Exception e)
	{
	}
    }

    /**
     * Drops the title images so the garbage collector can reclaim them before the main set loads;
     * the title screen cannot be drawn after this.
     */
    void unloadTitleImages()
    {
	titleBgImg = null;
	machineTitleImgs[0] = null;
	machineTitleImgs[1] = null;
	machineTitleImgs[2] = null;
	machineTitleImgs[3] = null;
	titleImgs[0] = null;
	titleImgs[1] = null;
	titleImgs[2] = null;
    }

    /**
     * Loads every image used after the title inside one try block, so if one load throws, the rest
     * of the list is skipped and those fields stay unset. It runs from paint on screen 13, one
     * paint after the loading text is drawn.
     */
    private void loadAllImages()
    {
	try
	{
	    unloadTitleImages();
	    buttonImg = Image.createImage("/button.png");
	    timeImg = Image.createImage("/time.png");
	    levelUpImg = Image.createImage("/levelup.png");
	    sandImg[0] = Image.createImage("/sand1.png");
	    sandImg[1] = Image.createImage("/sand2.png");
	    rankImg = Image.createImage("/ranking123.png");
	    fontImg[0] = Image.createImage("/font01.png");
	    fontImg[1] = Image.createImage("/font02.png");
	    levelImg = Image.createImage("/level.png");
	    bestTimeImg = Image.createImage("/besttime.png");
	    finishImg = Image.createImage("/finish.png");
	    wrongWayImg = Image.createImage("/wrongway.png");
	    dirImage = Image.createImage("/dir.png");
	    startImg = Image.createImage("/startpt.png");
	    chooseCourseImg = Image.createImage("/choosecourse.png");
	    chooseMachineImg = Image.createImage("/choosemachine.png");
	    chooseBoxSelImg = Image.createImage("/choosebox01.png");
	    chooseBoxImg = Image.createImage("/choosebox02.png");
	    chooseBgImg = Image.createImage("/choosebg.png");
	    for(int i = 0; i < 14; i++)
	    {
		stageImg[i] = Image.createImage("/bg" + (1 + i) + ".png");
	    }
	    for(int i = 0; i < 3; i++)
	    {
		carImg[i] = Image.createImage("/car" + (i + 1) + ".png");
	    }
	    menuImg = Image.createImage("/menu.png");
	    menuBgImg = Image.createImage("/menubg.png");
	    menuWordImg = Image.createImage("/menuword01.png");
	    menuWordSelImg = Image.createImage("/menuword02.png");
	    courseImg = Image.createImage("/course.png");
	    chooseCourseBgImg = Image.createImage("/choosecoursebg.png");
	    selImg = Image.createImage("/sel.png");
	    rankingBgImg = Image.createImage("/rankingbg.png");
	    machineImgs[0] = Image.createImage("/machine01.png");
	    machineImgs[1] = Image.createImage("/machine02.png");
	    classImgs[0] = Image.createImage("/class01.png");
	    classImgs[1] = Image.createImage("/class02.png");
	    abcImgs[0] = Image.createImage("/abc01.png");
	    abcImgs[1] = Image.createImage("/abc02.png");
	    classAbcImgs[0] = Image.createImage("/classabc01.png");
	    classAbcImgs[1] = Image.createImage("/classabc02.png");
	    lockImg[0] = Image.createImage("/machinelock.png");
	    lockImg[1] = Image.createImage("/lock.png");
	}
	catch(Exception e)
	{
	}
    }

    /**
     * Draws the six-item menu as a wheel of labels, with the selected item num fixed in row 3.
     * menuDrawIndex stages the entry over 13 paints. At 13..11 the frame slides in from the right
     * (x 110, 60, 10), and at 10..8 the background slides in from the left (x -30, -20, -10). At
     * 7..2 the labels scroll up from the bottom row, and from 1 down the full list shows with the
     * selection highlighted.
     */
    void drawMenu(Graphics g, int num)
    {
	// menuFrame cycles 0..9, and the background uses menuFrame % 3 as its animation frame.
	menuFrame++;
	if(menuFrame > 9)
	    menuFrame = 0;

	// Screen position of each row; row 3 (y 69) lines up with the highlight label drawn at (21,
	// 67).
	int[] menuX = {16, 36, 46, 49, 50, 44};
	int[] menuY = {21, 37, 53, 69, 85, 101};
	// label frame per row; the selected item sits in row 3
	int[] fplistFrame = {0, 0, 0, 0, 0, 0};

	if(menuDrawIndex <= 13 && menuDrawIndex >= 11)
	{
	    g.drawImage(menuImg, 10 + (2 - (13 - menuDrawIndex)) * 50, 0, 20);
	}
	else
	{
	    g.drawImage(menuImg, 10, 0, 20);
	}

	if(menuDrawIndex <= 10 && menuDrawIndex >= 8)
	{
	    drawCutImage(g, menuBgImg, 0 - (3 - (10 - menuDrawIndex)) * 10, 25, (menuBgImg.getWidth() / 3), menuBgImg.getHeight(), 0, 0);
	}
	if(menuDrawIndex <= 7)
	{
	    drawCutImage(g, menuBgImg, 0, 25, menuBgImg.getWidth() / 3, menuBgImg.getHeight(),
			 (menuFrame % 3), 0);
	    // frame 6 is the alternate sound label, frame 7 hides "continue" while no game runs
	    if(num == 0)
	    {
		// Rows are filled so that label num lands in row 3. num 0 needs no frame-7 swap because
		// keyPressed skips index 0 while onMenu is false.
		fplistFrame[0] = 3;
		fplistFrame[1] = 4;
		fplistFrame[2] = 5;
		fplistFrame[3] = 0;
		fplistFrame[4] = 1;
		fplistFrame[5] = 2;
		if(SoundPlayer.onSound)
		    fplistFrame[5] = 6;
	    }
	    else if(num == 1)
	    {
		// With num 1 the rows read 4, 5, 0, 1, 2, 3, so the continue label is in row 2 and the
		// sound label in row 4.
		fplistFrame[0] = 4;
		fplistFrame[1] = 5;
		fplistFrame[2] = 0;
		fplistFrame[3] = 1;
		fplistFrame[4] = 2;
		fplistFrame[5] = 3;
		if(!onMenu)
		    fplistFrame[2] = 7;
		if(SoundPlayer.onSound)
		    fplistFrame[4] = 6;
	    }
	    else if(num == 2)
	    {
		fplistFrame[0] = 5;
		fplistFrame[1] = 0;
		fplistFrame[2] = 1;
		fplistFrame[3] = 2;
		fplistFrame[4] = 3;
		fplistFrame[5] = 4;
		if(!onMenu)
		    fplistFrame[1] = 7;
		if(SoundPlayer.onSound)
		    fplistFrame[3] = 6;
	    }
	    else if(num == 3)
	    {
		fplistFrame[0] = 0;
		fplistFrame[1] = 1;
		fplistFrame[2] = 2;
		fplistFrame[3] = 3;
		fplistFrame[4] = 4;
		fplistFrame[5] = 5;
		if(!onMenu)
		    fplistFrame[0] = 7;
		if(SoundPlayer.onSound)
		    fplistFrame[2] = 6;
	    }
	    else if(num == 4)
	    {
		fplistFrame[0] = 1;
		fplistFrame[1] = 2;
		fplistFrame[2] = 3;
		fplistFrame[3] = 4;
		fplistFrame[4] = 5;
		fplistFrame[5] = 0;
		if(!onMenu)
		    fplistFrame[5] = 7;
		if(SoundPlayer.onSound)
		    fplistFrame[1] = 6;
	    }
	    else if(num == 5)
	    {
		fplistFrame[0] = 2;
		fplistFrame[1] = 3;
		fplistFrame[2] = 4;
		fplistFrame[3] = 5;
		fplistFrame[4] = 0;
		fplistFrame[5] = 1;
		if(!onMenu)
		    fplistFrame[4] = 7;
		if(SoundPlayer.onSound)
		    fplistFrame[0] = 6;
	    }
	}
	if(menuDrawIndex <= 7 && menuDrawIndex >= 2)
	{
	    int p = 0;
	    // Row i gets label p = i - (menuDrawIndex - 2). At index 7 only the bottom row shows
	    // fplistFrame[0], and each paint the list rises one row until index 2 fills all six rows
	    // in place.
	    for(int i = menuDrawIndex - 2; i < 6; i++)
	    {
		drawCutImage(g, menuWordImg, menuX[i], menuY[i], menuWordImg.getWidth(), menuWordImg.getHeight() / 8, 0, fplistFrame[p]);
		p++;
	    }
	}
	if(menuDrawIndex <= 1)
	{
	    for(int i = 0; i < 6; i++)
	    {
		// The selected label is skipped here and redrawn highlighted below; when num is 2 with
		// sound on, that label is frame 6, hence the second test.
		if(fplistFrame[i] != num && (fplistFrame[i] != 6 || num != 2))
		{
		    drawCutImage(g, menuWordImg, menuX[i], menuY[i], menuWordImg.getWidth(), menuWordImg.getHeight() / 8, 0, fplistFrame[i]);
		}
	    }
	    if(num == 2 && SoundPlayer.onSound)
	    {
		drawCutImage(g, menuWordSelImg, 21, 67, menuWordSelImg.getWidth(), menuWordSelImg.getHeight() / 8, 0, 6);
	    }
	    else
	    {
		drawCutImage(g, menuWordSelImg, 21, 67, menuWordSelImg.getWidth(), menuWordSelImg.getHeight() / 8, 0, num);
	    }
	}

	// Stops at 0, so the final layout stays once the animation has played.
	if(menuDrawIndex > 0)
	    menuDrawIndex--;
    }

    /**
     * Advances the transition by one bar step per call. The fade-out draws steps 0..6, and steps 5
     * and 6 are fully black. After step 6 it copies stateAfterFade into screenState, so the new
     * screen first appears under black bars; then the fade-in draws 7..11 and clears
     * transitionPhase. The phase-2 block is tested first and phase is a parameter, so switching to
     * phase 2 is not drawn twice in one call.
     */
    void drawFadeScreen(Graphics g, int phase)
    {
	if(phase == 2)
	{
	    drawFadeBars(g, fadeStep, 130, 116);
	    fadeStep++;
	    if(fadeStep > 11)
	    {
		transitionPhase = 0;
		fadeStep = 0;
	    }
	}
	if(phase == 1)
	{
	    drawFadeBars(g, fadeStep, 130, 116);
	    fadeStep++;
	    if(fadeStep > 6)
	    {
		transitionPhase = 2;
		screenState = stateAfterFade;
		fadeStep = 7;
	    }
	}
    }

    /**
     * Draws the current screen and, on the race screen, also runs one simulation step, so game
     * speed follows the paint rate. Faded screens call drawFadeScreen after their content so the
     * bars cover it. Screens 10 and 12 draw a message and move to 11 and 13, which do the blocking
     * work (closing the application, loading images) on the next paint, after the message has been
     * drawn.
     */
    public void paint(Graphics g)
    {
	switch(screenState)
	{
	case SCREEN_TITLE: // title intro
	    g.drawImage(titleBgImg, 0, 0, 20);
	    // Timer values 15..13 and 12..10 each step a three-frame strip through three positions.
	    // Values 8..4 reveal machineTitleImgs[2] a quarter of its width per paint, and 3..1 slide
	    // the two title lines in from opposite sides by 45 px per paint, ending at x 8 and 26.
	    if(introTimer > 0)
	    {
		if(introTimer == 15)
		    drawCutImage(g, machineTitleImgs[1], 116, 44, machineTitleImgs[1].getWidth(),
				 machineTitleImgs[1].getHeight() / 3, 0, 2);
		if(introTimer == 14)
		    drawCutImage(g, machineTitleImgs[1], 111, 41, machineTitleImgs[1].getWidth(),
				 machineTitleImgs[1].getHeight() / 3, 0, 1);
		if(introTimer == 13)
		    drawCutImage(g, machineTitleImgs[1], 101, 35, machineTitleImgs[1].getWidth(),
				 machineTitleImgs[1].getHeight() / 3, 0, 0);

		if(introTimer == 12)
		    drawCutImage(g, machineTitleImgs[0], 72, 23, machineTitleImgs[0].getWidth(),
				 machineTitleImgs[0].getHeight() / 3, 0, 2);
		if(introTimer == 11)
		    drawCutImage(g, machineTitleImgs[0], 26, 31, machineTitleImgs[0].getWidth(),
				 machineTitleImgs[0].getHeight() / 3, 0, 1);
		if(introTimer == 10)
		    drawCutImage(g, machineTitleImgs[0], 0, 5, machineTitleImgs[0].getWidth(),
				 machineTitleImgs[0].getHeight() / 3, 0, 0);

		if(introTimer == 9)
		    g.drawImage(machineTitleImgs[3], 14, 11, 20);
		if(introTimer >= 4 && introTimer <= 8)
		{
		    g.drawImage(machineTitleImgs[3], 13, 11, 20);
		    drawCutImage(g, machineTitleImgs[2], 13, 11, (machineTitleImgs[2].getWidth() / 4) *
				 (8 - introTimer + 1), machineTitleImgs[2].getHeight(), 0, 0);
		}

		if(introTimer >= 1 && introTimer <= 3)
		{
		    g.drawImage(machineTitleImgs[2], 13, 11, 20);
		    g.drawImage(titleImgs[0], 8 - (introTimer - 1) * 45, 79, 20);
		    g.drawImage(titleImgs[1], 26 + (introTimer - 1) * 45, 95, 20);
		}
	    }
	    else
	    {
		g.drawImage(machineTitleImgs[2], 13, 11, 20);
		g.drawImage(titleImgs[0], 8, 79, 20);
		g.drawImage(titleImgs[1], 26, 95, 20);
		g.drawImage(titleImgs[2], 10, 80, 20);
	    }

	    introTimer--;
	    // The timer keeps falling after the intro, so without a key press the title fades to
	    // loading 36 paints after it first appears, when the timer passes -20.
	    if(introTimer < -20 && transitionPhase == 0)
	    {
		transitionPhase = 1;
		// Screen 12 never calls drawFadeScreen, so transitionPhase stays 2 through loading, and
		// the fade-in finishes on the menu, which does call it.
		stateAfterFade = 12;
	    }
	    drawFadeScreen(g, transitionPhase);
	    break;
	case SCREEN_CAR: // car select
	    drawBackground(g, 0);

	    // Unselected boxes are spaced by the box width from x 14; the selected car is then redrawn
	    // on top with the highlighted images, offset 35 px per index.
	    for(int i = 0; i < 3; i++)
	    {
		g.drawImage(chooseBoxImg, 14 + i * chooseBoxImg.getWidth(), 14, 20);
		g.drawImage(classImgs[1], 17 + i * chooseBoxImg.getWidth(), 19, 20);
		drawCutImage(g, abcImgs[1], 41 + i * chooseBoxImg.getWidth(), 19,
			     (abcImgs[1].getWidth() / 3), abcImgs[1].getHeight(), i, 0);
		drawCutImage(g, classAbcImgs[1], 18 + i * chooseBoxImg.getWidth(), 54,
			     (classAbcImgs[1].getWidth() / 3), classAbcImgs[1].getHeight(), i, 0);
		drawCutImage(g, machineImgs[1], 17 + i * chooseBoxImg.getWidth(), 29,
			     (machineImgs[1].getWidth() / 3), machineImgs[1].getHeight(), i, 0);
	    }
	    g.drawImage(chooseBoxSelImg, 10 + (selectedCar) * 35, 10, 20);
	    g.drawImage(classImgs[0], 12 + (selectedCar) * 35, 14, 20);
	    drawCutImage(g, abcImgs[0], 43 + (selectedCar) * 35, 14,
			 (abcImgs[0].getWidth() / 3), abcImgs[0].getHeight(), selectedCar, 0);
	    drawCutImage(g, classAbcImgs[0], 16 + (selectedCar) * 35, 60,
			 (classAbcImgs[0].getWidth() / 3), classAbcImgs[0].getHeight(), selectedCar, 0);
	    drawCutImage(g, machineImgs[0], 12 + (selectedCar) * 35, 26,
			 (machineImgs[0].getWidth() / 3), machineImgs[0].getHeight(), selectedCar, 0);

	    // Cars above openLevel get a lock overlay, and onCarConfirm ignores them.
	    if(selectedCar > openLevel)
		g.drawImage(lockImg[0], 12 + (selectedCar) * 35, 33, 20);

	    g.drawImage(chooseMachineImg, 65, 88, 17);

	    // soft-key buttons
	    drawCutImage(g, buttonImg, 0, 116 - buttonImg.getHeight(), buttonImg.getWidth() / 3, buttonImg.getHeight(), 0, 0);
	    // The right button uses frame 2 of the three-frame strip; the left uses frame 0 here and
	    // frame 1 on the menu.
	    drawCutImage(g, buttonImg, 130 - buttonImg.getWidth() / 3,
			 (116 - buttonImg.getHeight()), buttonImg.getWidth() / 3, buttonImg.getHeight(), 2, 0);

	    drawFadeScreen(g, transitionPhase);
	    break;
	case SCREEN_STAGE: // stage select
	    drawBackground(g, 0);
	    g.drawImage(chooseCourseBgImg, 21, 4, 20);
	    g.drawImage(chooseCourseImg, 65, 88, 17);
	    // The course picture is centred on x 65 by subtracting half of one frame width, and its
	    // frame index is selectedStage.
	    drawCutImage(g, courseImg, 65 - (courseImg.getWidth() / 3) / 2, 9,
			courseImg.getWidth() / 3, courseImg.getHeight(), selectedStage, 0);
	    drawCutImage(g, selImg, 0, 45, selImg.getWidth() / 2, selImg.getHeight(), 0, 0);
	    drawCutImage(g, selImg, 119, 45, selImg.getWidth() / 2, selImg.getHeight(), 1, 0);

	    if(selectedStage > openLevel)
		g.drawImage(lockImg[1], 65, 35, 17);

	    drawCutImage(g, buttonImg, 0, 116 - buttonImg.getHeight(), buttonImg.getWidth() / 3, buttonImg.getHeight(), 0, 0);
	    drawCutImage(g, buttonImg, 130 - buttonImg.getWidth() / 3,
			 (116 - buttonImg.getHeight()), buttonImg.getWidth() / 3, buttonImg.getHeight(), 2, 0);
	    drawFadeScreen(g, transitionPhase);
	    break;
	case SCREEN_RACE: // in-race view
	    // Simulation order: the camera first, so it follows the player's position from the end of
	    // the previous frame, then the CPU cars, then the player, then checkpoint counting for all
	    // three cars.
	    move();
	    moveOpponent();
	    onMove();
	    goalCheck2(player, 0);
	    for(int i = 0; i < 2; i++)
	    {
		goalCheck2(cpuCar[i], i + 1);
	    }

	    drawStage(g);

	    drawDust(g);
	    for(int i = 0; i < 2; i++)
	    {
		// CPU cars are drawn before the player, so the player's sprite stays on top.
		drawCutImage(g, carImg[cpuCar[i].alphabet], cpuCar[i].fall_x - stageX, cpuCar[i].fall_y - stageY,
			     carImg[cpuCar[i].alphabet].getWidth() / 8, carImg[cpuCar[i].alphabet].getHeight(), cpuCar[i].frame, 0);
	    }
	    drawCutImage(g, carImg[selectedCar], player.fall_x - stageX, player.fall_y - stageY,
			carImg[selectedCar].getWidth() / 8, carImg[selectedCar].getHeight(), player.frame, 0);

	    drawFadeScreen(g, transitionPhase);

	    // The race ends only when all three cars have finished. Every clock has stopped by then,
	    // so running these calls again on each frame of the fade-out gives the same ranking and
	    // best time.
	    if(lapCount[0] >= numLaps && lapCount[1] == numLaps && lapCount[2] == numLaps)
	    {
		goalFlag = true;
		stateAfterFade = SCREEN_RANK;
		rankingTimer = 0;
		sound.play(2);
		transitionPhase = 1;
		checkRank();
		checkGoalTime(player.PassTime);
	    }

	    drawDirection(g, selectedStage);

	    // The race clock sits at the top-left; finishImg is centred on the screen (anchor 3 is
	    // HCENTER|VCENTER) once the player has completed every lap.
	    drawGoalTime(g, 0, 0, player.PassTime);
	    if(lapCount[0] == numLaps)
		g.drawImage(finishImg, 65, 58, 3);
	    drawCutImage(g, buttonImg, 0, 116 - buttonImg.getHeight(), buttonImg.getWidth() / 3, buttonImg.getHeight(), 0, 0);
	    drawFadeScreen(g, transitionPhase);
	    break;
	case SCREEN_MENU: // main menu
	    drawBackground(g, 0);
	    drawMenu(g, selectedMenuIdx);

	    drawCutImage(g, buttonImg, 0, 116 - buttonImg.getHeight(), buttonImg.getWidth() / 3, buttonImg.getHeight(), 1, 0);
	    drawCutImage(g, buttonImg, 130 - buttonImg.getWidth() / 3,
			 (116 - buttonImg.getHeight()), buttonImg.getWidth() / 3, buttonImg.getHeight(), 2, 0);
	    drawFadeScreen(g, transitionPhase);
	    break;
	case SCREEN_RANK: // ranking screen
	    // rankingTimer is zeroed on every frame of the race's fade-out, so the thresholds below
	    // count paints since this screen appeared.
	    rankingTimer++;

	    drawBackground(g, 1);

	    if(player.ranking == 1)
	    {
		drawCutImage(g, machineImgs[0], 47, 64, machineImgs[0].getWidth() / 3,
			     machineImgs[0].getHeight(), selectedCar, 0);
		drawCutImage(g, rankImg, 55, 27, rankImg.getWidth() / 3,
			     rankImg.getHeight(), player.ranking - 1, 0);
		drawScore(g, 20, 45, player.PassTime);
		if(rankingTimer > 15)
		    g.drawImage(levelUpImg, 65, 6, 17);
	    }
	    else
	    {
		drawCutImage(g, machineImgs[0], 47, 64, machineImgs[0].getWidth() / 3,
			     machineImgs[0].getHeight(), selectedCar, 0);
		drawCutImage(g, rankImg, 55, 27, rankImg.getWidth() / 3,
			     rankImg.getHeight(), player.ranking - 1, 0);
		drawScore(g, 20, 45, player.PassTime);
	    }
	    // A win waits 25 paints and moves selectedStage to the next course, while the last course
	    // stays selected; any other place leaves after 20 paints with the same course. The ==
	    // tests fire once because the timer keeps rising.
	    if(player.ranking == 1)
	    {
		if(rankingTimer == 25)
		{
		    transitionPhase = 1;
		    stateAfterFade = SCREEN_STAGE;
		    if(selectedStage == 0)
			selectedStage = 1;
		    else if(selectedStage == 1)
			selectedStage = 2;
		}
	    }
	    else if(rankingTimer == 20)
	    {
		transitionPhase = 1;
		stateAfterFade = SCREEN_STAGE;
	    }
	    drawCutImage(g, buttonImg, 0, 116 - buttonImg.getHeight(), buttonImg.getWidth() / 3, buttonImg.getHeight(), 0, 0);
	    drawFadeScreen(g, transitionPhase);
	    break;
	case 10: // exit notice
	    g.setColor(255, 255, 255);
	    g.fillRect(0, 0, 130, 146);
	    g.setColor(0, 0, 0);
	    g.drawString("Please wait...", 65, 38, 17);
	    screenState = 11;
	    break;
	case 11:
	    tb.destroyApp(true);
	    break;
	case 12: // loading
	    g.setColor(0, 15, 70);
	    g.fillRect(0, 0, 130, 116);
	    g.setColor(249, 197, 0);
	    g.drawString("Loading...", 65, 38, 17);
	    screenState = 13;
	    break;
	case 13:
	    // Blocks this paint until every image is loaded, then goes straight to the menu.
	    loadAllImages();
	    screenState = SCREEN_MENU;
	    break;
	case 14: // best-times screen
	    drawBackground(g, 1);
	    // Anchor 24 is TOP|RIGHT, so the heading is right-aligned to x 130.
	    g.drawImage(bestTimeImg, 130, 5, 24);
	    for(int i = 0; i < 3; i++)
	    {
		drawCutImage(g, levelImg, 23, 30 + 30 * i, levelImg.getWidth() / 3,
			     levelImg.getHeight(), i, 0);
		// A course with no recorded time (0) shows all zeros.
		drawScore(g, 23, 42 + 30 * i, times[i]);
	    }

	    drawCutImage(g, buttonImg, 0, 116 - buttonImg.getHeight(), buttonImg.getWidth() / 3, buttonImg.getHeight(), 0, 0);
	    break;

	default:
	    break;
	}
    }

    // Sand spray behind the CPU cars and behind the player while moving
    void drawDust(Graphics g)
    {
	// dustFlicker cycles 0..9, and only its parity is used, so the two sand images alternate every
	// frame.
	dustFlicker++;
	if(dustFlicker > 9)
	    dustFlicker = 0;

	for(int i = 0; i < 2; i++)
	{
	    // Parked cars (rangle -1) get no dust. CPU dust depends only on the sprite frame, while
	    // the player's dust below also needs a velocity component along its heading.
	    if(cpuCar[i].rangle == -1) continue;
	    // The spray goes on the side opposite the heading: below the car for frame 0, above it for
	    // frame 4, left of it for frame 2 and right of it for frame 6.
	    if(cpuCar[i].frame == 0)
	    {
		g.drawImage(sandImg[(dustFlicker % 2)], cpuCar[i].fall_x - stageX,
			    cpuCar[i].fall_y + carImg[0].getHeight() - stageY - 10, 20);
	    }
	    else if(cpuCar[i].frame == 1)
	    {
		g.drawImage(sandImg[(dustFlicker % 2)], cpuCar[i].fall_x -
			    sandImg[(dustFlicker % 2)].getWidth() - stageX + 15,
			    cpuCar[i].fall_y + carImg[0].getHeight() - stageY - 15, 20);
	    }
	    else if(cpuCar[i].frame == 2)
	    {
		g.drawImage(sandImg[(dustFlicker % 2)], cpuCar[i].fall_x
			    - sandImg[(dustFlicker % 2)].getWidth() - stageX + 10,
			    cpuCar[i].fall_y - stageY, 20);
	    }
	    else if(cpuCar[i].frame == 3)
	    {
		g.drawImage(sandImg[(dustFlicker % 2)], cpuCar[i].fall_x
			    - sandImg[(dustFlicker % 2)].getWidth() - stageX + 15,
			    cpuCar[i].fall_y - sandImg[(dustFlicker % 2)].getHeight() - stageY + 15, 20);
	    }
	    else if(cpuCar[i].frame == 4)
	    {
		g.drawImage(sandImg[(dustFlicker % 2)], cpuCar[i].fall_x - stageX, cpuCar[i].fall_y -
			    sandImg[(dustFlicker % 2)].getHeight() - stageY + 10, 20);
	    }
	    else if(cpuCar[i].frame == 5)
	    {
		g.drawImage(sandImg[(dustFlicker % 2)], cpuCar[i].fall_x + carImg[0].getWidth() /
			    8 - stageX - 15, cpuCar[i].fall_y - carImg[0].getHeight() - stageY + 15, 20);
	    }
	    else if(cpuCar[i].frame == 6)
	    {
		g.drawImage(sandImg[(dustFlicker % 2)], cpuCar[i].fall_x + carImg[0].getWidth() /
			    8 - stageX - 10, cpuCar[i].fall_y - stageY, 20);
	    }
	    else if(cpuCar[i].frame == 7)
	    {
		g.drawImage(sandImg[(dustFlicker % 2)], cpuCar[i].fall_x + carImg[0].getWidth() /
			    8 - stageX - 15, cpuCar[i].fall_y + carImg[0].getHeight() - stageY - 15, 20);
	    }
	}

	// For example, heading 2 (east) shows sand only while speed_x is positive; a car pinned
	// against a wall keeps a non-zero speed and so still shows it.
	if(player.frame == 0)
	{
	    if(player.speed_y < 0)
		g.drawImage(sandImg[(dustFlicker % 2)], player.fall_x - stageX,
			    player.fall_y + carImg[0].getHeight() - stageY - 10, 20);
	}
	else if(player.frame == 1)
	{
	    if(player.speed_y < 0 || player.speed_x > 0)
		g.drawImage(sandImg[(dustFlicker % 2)], player.fall_x - sandImg[(dustFlicker % 2)].getWidth() -
			    stageX + 15, player.fall_y + carImg[0].getHeight() - stageY - 15, 20);
	}
	else if(player.frame == 2)
	{
	    if(player.speed_x > 0)
		g.drawImage(sandImg[(dustFlicker % 2)], player.fall_x - sandImg[(dustFlicker % 2)].getWidth()
			    - stageX + 10, player.fall_y - stageY, 20);
	}
	else if(player.frame == 3)
	{
	    if(player.speed_y > 0 || player.speed_x > 0)
		g.drawImage(sandImg[(dustFlicker % 2)], player.fall_x - sandImg[(dustFlicker % 2)].getWidth()
			    - stageX + 15, player.fall_y - sandImg[(dustFlicker % 2)].getHeight() - stageY + 15, 20);
	}
	else if(player.frame == 4)
	{
	    if(player.speed_y > 0)
		g.drawImage(sandImg[(dustFlicker % 2)], player.fall_x - stageX, player.fall_y -
			    sandImg[(dustFlicker % 2)].getHeight() - stageY + 10, 20);
	}
	else if(player.frame == 5)
	{
	    if(player.speed_y > 0 || player.speed_x < 0)
		g.drawImage(sandImg[(dustFlicker % 2)], player.fall_x + carImg[0].getWidth() / 8 - stageX -
			    15, player.fall_y - carImg[0].getHeight() - stageY + 15, 20);
	}
	else if(player.frame == 6)
	{
	    if(player.speed_x < 0)
		g.drawImage(sandImg[(dustFlicker % 2)], player.fall_x + carImg[0].getWidth() / 8 - stageX -
			    10, player.fall_y - stageY, 20);
	}
	else if(player.frame == 7 && (player.speed_y < 0 || player.speed_x < 0))
	{
	    g.drawImage(sandImg[(dustFlicker % 2)], player.fall_x + carImg[0].getWidth() / 8 - stageX -
			15, player.fall_y + carImg[0].getHeight() - stageY - 15, 20);
	}
    }

    /**
     * Places the player by race clock, lower being better. Tying with or trailing both CPU cars
     * gives third, and beating exactly one gives second. Beating one and tying or beating the
     * other gives first. Example: player 300 against 280 and 320 is second, 250 is first, and 320
     * is third. A win on course 0 unlocks level 1 unless it is already higher, a win on course 1
     * unlocks level 2, and wins on course 2 change nothing.
     */
    void checkRank()
    {
	if(player.PassTime >= cpuCar[0].PassTime && player.PassTime >= cpuCar[1].PassTime)
	{
	    player.ranking = 3;
	}
	else if(player.PassTime > cpuCar[0].PassTime && player.PassTime <= cpuCar[1].PassTime)
	{
	    player.ranking = 2;
	}
	else if(player.PassTime <= cpuCar[0].PassTime && player.PassTime > cpuCar[1].PassTime)
	{
	    player.ranking = 2;
	}
	else if(player.PassTime <= cpuCar[0].PassTime && player.PassTime <= cpuCar[1].PassTime)
	{
	    player.ranking = 1;
	}

	if(player.ranking == 1)
	{
	    if(selectedStage == 0)
	    {
		openLevel = Math.max(openLevel, 1);
	    }
	    else if(selectedStage == 1)
	    {
		openLevel = 2;
	    }
	}
    }

    protected void keyReleased(int keyCode)
    {
	getGameAction(keyCode);
    }

    /**
     * Acts on the highlighted item. Item 0 fades back to the screen the menu came from and
     * restarts that screen's music if sound is on. Item 1 starts a new game at car selection with
     * course 0. Item 2 toggles sound; turning it off stops playback, but turning it on does not
     * restart music here. Items 3 and 5 hand off to tb, and item 4 opens the best-times screen
     * without a fade.
     */
    void selectMenu()
    {
	switch(selectedMenuIdx)
	{
	case 0:
	    stateAfterFade = prevState;
	    transitionPhase = 1;
	    // Resets the step counter so the fade-out begins at step 0.
	    fadeStep = 0;
	    if(SoundPlayer.onSound)
	    {
		if(prevState == SCREEN_RACE)
		    sound.play(1);
		else if(prevState == SCREEN_RANK)
		    sound.play(2);
	    }
	    break;
	case 1:
	    stateAfterFade = SCREEN_CAR;
	    transitionPhase = 1;
	    selectedStage = 0;
	    break;
	case 2:
	    if(SoundPlayer.onSound)
	    {
		sound.stop();
		SoundPlayer.onSound = false;
	    }
	    else
	    {
		SoundPlayer.onSound = true;
	    }
	    break;
	case 3:
	    tb.openLink();
	    break;
	case 4:
	    screenState = 14;
	    break;
	case 5:
	    tb.quitGame();
	    break;
	default:
	    break;
	}
    }

    /**
     * For the car, stage, race and ranking screens, marks a game as running so that continue is
     * offered and highlighted (index 0) when the menu opens.
     */
    void confirmBackMode()
    {
	switch(screenState)
	{
	case SCREEN_CAR:
	case SCREEN_STAGE:
	case SCREEN_RACE:
	case SCREEN_RANK:
	    onMenu = true;
	    selectedMenuIdx = 0;
	    break;
	default:
	    break;
	}
    }

    // called on the car selection screen when the choice is confirmed
    void onCarConfirm()
    {
	// A locked car (above openLevel) is ignored; nothing else changes until the fade switches
	// screens.
	if(selectedCar <= openLevel)
	{
	    transitionPhase = 1;
	    stateAfterFade = SCREEN_STAGE;
	}
    }

    // called on the stage selection screen when the choice is confirmed
    void onStageConfirm()
    {
	// Sets up the whole race before the fade starts, since the race screen simulates from its
	// first paint; a locked course does nothing.
	if(selectedStage <= openLevel)
	{
	    initRace();
	    loadCheckpoints(selectedStage);
	    loadCourse(selectedStage);

	    transitionPhase = 1;
	    stateAfterFade = SCREEN_RACE;
	    sound.play(1);
	}
    }

    /**
     * Handles a key press for the current screen. Soft-key codes are compared before game actions,
     * so a soft key never also counts as a direction. Car and course cycling is ignored while a
     * fade runs, but confirming, menu movement and race steering are not.
     */
    public void keyPressed(int keyCode)
    {
	int action = getGameAction(keyCode);
	switch(screenState)
	{
	case SCREEN_TITLE:
	    // Any key skips the intro, but only when no fade is already under way.
	    if(transitionPhase == 0)
	    {
		stateAfterFade = 12;
		transitionPhase = 1;
	    }
	    break;
	case SCREEN_CAR:
	    if(keyCode == SOFTKEY_LEFT)
	    {
		prevState = screenState;
		confirmBackMode();
		transitionPhase = 1;
		stateAfterFade = SCREEN_MENU;
	    }
	    else if(keyCode == SOFTKEY_RIGHT)
	    {
		onCarConfirm();
	    }
	    else
	    {
		switch(action)
		{
		case LEFT:
		    // Car choice stops at the ends, while course choice below wraps around.
		    if(selectedCar > 0 && transitionPhase == 0)
			selectedCar--;
		    break;
		case RIGHT:
		    if(selectedCar < 2 && transitionPhase == 0)
			selectedCar++;
		    break;
		case FIRE:
		    onCarConfirm();
		    break;
		default:
		    break;
		}
	    }
	    break;
	case SCREEN_STAGE:
	    if(keyCode == SOFTKEY_LEFT)
	    {
		prevState = screenState;
		confirmBackMode();
		transitionPhase = 1;
		stateAfterFade = SCREEN_MENU;
	    }
	    else if(keyCode == SOFTKEY_RIGHT)
	    {
		onStageConfirm();
	    }
	    else
	    {
		switch(action)
		{
		case LEFT:
		    if(transitionPhase == 0)
		    {
			selectedStage--;
			if(selectedStage < 0)
			    selectedStage = 2;
		    }
		    break;
		case RIGHT:
		    if(transitionPhase == 0)
		    {
			selectedStage++;
			if(selectedStage > 2)
			    selectedStage = 0;
		    }
		    break;
		case FIRE:
		    onStageConfirm();
		    break;
		default:
		    break;
		}
	    }
	    break;
	case SCREEN_RACE:
	    if(keyCode == SOFTKEY_LEFT)
	    {
		prevState = screenState;
		confirmBackMode();
		transitionPhase = 1;
		stateAfterFade = SCREEN_MENU;
	    }
	    else
	    {
		// The first key of a race other than the left soft key only starts the car heading east.
		// Later presses of RIGHT or 6 turn it one eighth clockwise, and LEFT or 4 turn it
		// counter-clockwise, wrapping between 7 and 0.
		if(player.rangle == -1)
		{
		    player.rangle = 2;
		}
		else if(action == RIGHT || keyCode == KEY_NUM6)
		{
		    player.rangle++;
		    if(player.rangle > 7)
			player.rangle = 0;
		}
		else if(action == LEFT || keyCode == KEY_NUM4)
		{
		    player.rangle--;
		    if(player.rangle < 0)
			player.rangle = 7;
		}
	    }
	    break;
	case SCREEN_MENU:
	    if(keyCode == SOFTKEY_LEFT)
	    {
		// The left soft key on the menu goes to the exit notice without a fade.
		screenState = 10;
	    }
	    else if(keyCode == SOFTKEY_RIGHT)
	    {
		selectMenu();
	    }
	    else
	    {
		switch(action)
		{
		case UP:
		    // Without a running game, index 0 (continue) is skipped: UP from 1 wraps to 5, and
		    // DOWN from 5 wraps to 1.
		    selectedMenuIdx--;
		    if(onMenu)
		    {
			if(selectedMenuIdx < 0)
			    selectedMenuIdx = 5;
		    }
		    else if(selectedMenuIdx == 0)
		    {
			selectedMenuIdx = 5;
		    }
		    break;
		case DOWN:
		    selectedMenuIdx++;
		    if(onMenu)
		    {
			if(selectedMenuIdx > 5)
			    selectedMenuIdx = 0;
		    }
		    else if(selectedMenuIdx > 5)
		    {
			selectedMenuIdx = 1;
		    }
		    break;
		case FIRE:
		    selectMenu();
		    break;
		default:
		    break;
		}
	    }
	    break;
	case 14:
	    if(keyCode == SOFTKEY_LEFT)
	    {
		// Returns to the menu directly, without a fade.
		screenState = SCREEN_MENU;
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Returns 0..n-1: the remainder of nextInt lies in -(n-1)..n-1, and abs folds it into range; n
     * must be positive.
     */
    private int r(int n) { return Math.abs(random.nextInt() % n); }

    /**
     * Strict overlap test of two axis-aligned rectangles, each given as a corner plus a size;
     * shared edges do not count, so boxes at x 0 with width 10 and at x 10 do not intersect.
     */
    private boolean rectIntersect(int x1, int y1,
				  int width1, int height1, int x2,
				  int y2, int width2, int height2)
    {
	boolean flag = false;
	if(x1 < x2 + width2 && x1 + width1 > x2)
	{
	    if(y1 < y2 + height2 && y1 + height1 > y2)
	    {
		flag = true;
	    }
	}
	return flag;
    }

    /**
     * Draws one cell of a sprite sheet by clipping to the target cell and offsetting the whole
     * sheet so that cell (frameX, frameY) lands in it; with 20 px cells, frameX 3 draws the sheet
     * at x - 60. The clip is then reset to the full 130×116 area, so callers never restore it.
     */
    private void drawCutImage(Graphics g, Image img, int x,
			      int y, int width, int height, int frameX, int frameY)
    {
	g.setClip(x, y, width, height);
	g.drawImage(img, x - (width * frameX), y - (frameY * height), 20);
	g.setClip(0, 0, 130, 116);
    }

    // Splits a time in tenths of a second into {minutes, seconds, tenths}, capped at 99:59.9
    int[] splitTime(int time)
    {
	// Example: 1234 gives 2 minutes, (1234 - 1200) / 10 = 3 seconds and 4 tenths. The cap applies
	// from 60000 upward, where minutes would pass 99.
	int tenths = time % 10;
	int seconds = (time - time / 600 * 600) / 10;
	int minutes = time / 600;
	if(minutes > 99)
	{
	    minutes = 99;
	    seconds = 59;
	    tenths = 9;
	}
	int[] parts = {0, 0, 0};
	parts[0] = minutes;
	parts[1] = seconds;
	parts[2] = tenths;
	return parts;
    }

    /**
     * Lays out the race clock after the time label in glyph-width slots: minutes in slots 0-1,
     * separator glyph 10 in slot 2, seconds in 3-4, a separator in 5, and tenths in 6-7, padded to
     * two digits like the other fields.
     */
    void drawGoalTime(Graphics g, int x, int y, int time)
    {
	int[] parts = splitTime(time);
	g.drawImage(timeImg, x, y, 20);
	drawNumber(g, fontImg[1], parts[0], x + timeImg.getWidth() + 2, y, 2);
	drawCutImage(g, fontImg[1], x + timeImg.getWidth() + 2 + fontImg[1].getWidth() / 11 * 2, y, fontImg[1].getWidth() / 11,
		     fontImg[1].getHeight(), 10, 0);
	drawNumber(g, fontImg[1], parts[1], x + timeImg.getWidth() + 2 + fontImg[1].getWidth() / 11 * 3, y, 2);
	drawCutImage(g, fontImg[1], x + timeImg.getWidth() + 2 + fontImg[1].getWidth() / 11 * 5, y, fontImg[1].getWidth() / 11,
		     fontImg[1].getHeight(), 10, 0);
	drawNumber(g, fontImg[1], parts[2], x + timeImg.getWidth() + 2 + fontImg[1].getWidth() / 11 * 6, y, 2);
    }

    /**
     * Same layout as drawGoalTime, using the other font strip and no label, starting at x.
     */
    void drawScore(Graphics g, int x, int y, int time)
    {
	int[] parts = splitTime(time);
	drawNumber(g, fontImg[0], parts[0], x, y, 2);
	drawCutImage(g, fontImg[0], x + fontImg[0].getWidth() / 11 * 2, y, fontImg[0].getWidth() / 11, fontImg[0].getHeight(), 10, 0);
	drawNumber(g, fontImg[0], parts[1], x + fontImg[0].getWidth() / 11 * 3, y, 2);
	drawCutImage(g, fontImg[0], x + fontImg[0].getWidth() / 11 * 5, y, fontImg[0].getWidth() / 11, fontImg[0].getHeight(), 10, 0);
	drawNumber(g, fontImg[0], parts[2], x + fontImg[0].getWidth() / 11 * 6, y, 2);
    }

    // Draws a zero-padded number from a font strip of 11 glyphs
    private void drawNumber(Graphics g, Image font, int value, int x, int y, int digits)
    {
	String s;
	// Pads with leading zeros until the string has at least digits characters; only the first
	// digits characters are drawn, so 123 with two digits shows 12. The values passed from
	// splitTime stay within 0..99.
	for(s = value + ""; digits > s.length(); s = "0" + s)
	{
	}
	for(int k = 0; k < digits; k++)
	{
	    // Each glyph is clipped to its slot, and the strip is shifted left by the digit times the
	    // glyph width, the same method drawCutImage uses.
	    g.setClip(x + k * font.getWidth() / 11, y, font.getWidth() / 11, font.getHeight());
	    g.drawImage(font,
			x + k * font.getWidth() / 11 - Integer.parseInt("" + s.charAt(k)) * font.getWidth() / 11, y, 20);
	}
	g.setClip(0, 0, 130, 116);
    }

    /**
     * Stores time as the course's best when none is recorded (0) or when it is lower, and returns
     * whether it did; writing to storage is left to saveRecords.
     */
    private boolean checkGoalTime(int time)
    {
	if(times[selectedStage] == 0)
	{
	    times[selectedStage] = time;
	    return true;
	}
	if(time < times[selectedStage])
	{
	    times[selectedStage] = time;
	    return true;
	}
	return false;
    }

    /**
     * Writes the times to slots 1..3, openLevel to slot 4 and sound to slot 5 (0 on, 1 off), then
     * commits them with save().
     */
    void saveRecords()
    {
	for(int i = 0; i < 3; i++)
	{
	    rs.setValue(times[i], i + 1);
	}
	rs.setValue(openLevel, 4);
	if(SoundPlayer.onSound)
	{
	    rs.setValue(0, 5);
	}
	else
	{
	    rs.setValue(1, 5);
	}
	rs.save();
    }

    /**
     * Reads the five values back in the same order from indices 0..4; a 0 in the last one turns
     * sound on, and anything else turns it off.
     */
    private void loadTime()
    {
	int[] data = rs.load();
	for(int i = 0; i < 3; i++)
	{
	    times[i] = data[i];
	}
	openLevel = data[3];
	if(data[4] == 0)
	{
	    SoundPlayer.onSound = true;
	}
	else
	{
	    SoundPlayer.onSound = false;
	}
    }

    // CPU steering: returns {dx, dy, new direction}. Keeps going straight while the track ahead is
    // long enough, otherwise turns towards the neighbouring direction with more free road.
    int[] steerCpuCar(CarState car, int dir)
    {
	// Probes free distance by stepping one pixel at a time through isEnterable2. When the road
	// straight ahead reaches far, the car keeps its heading. Otherwise the larger of the two
	// neighbouring headings wins, with ties going to [0]. The car then moves the smaller of that
	// distance and the step: 10 for cardinal headings, 5 per axis for diagonals.
	int[] result = {0, 0, 0};
	int[] dist = {1, 1, 1};        // free distance: [0] turning left, [1] straight, [2] turning right
	int far = 55;
	int diag = 5;
	int straight = 10;
	switch(dir)
	{
	case 0:
	    // dist values start at 1, so a direction blocked at its first pixel still reports 1 and,
	    // if chosen, gives a one-pixel step.
	    while(isEnterable2(car.fall_x, car.fall_y, 0, -dist[1]) && dist[1] < far)
		dist[1]++;
	    if(dist[1] >= far)
	    {
		result[0] = 0;
		result[1] = -straight;
		result[2] = 0;
		return result;
	    }
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[0], -dist[0]) && dist[0] < far)
		dist[0]++;
	    while(isEnterable2(car.fall_x, car.fall_y, dist[2], -dist[2]) && dist[2] < far)
		dist[2]++;
	    if(dist[0] >= dist[2])
	    {
		if(dist[0] < diag)
		{
		    result[0] = -dist[0];
		    result[1] = -dist[0];
		    result[2] = 7;
		    break;
		}
		result[0] = -diag;
		result[1] = -diag;
		result[2] = 7;
		break;
	    }
	    if(dist[2] >= dist[0])
	    {
		if(dist[2] < diag)
		{
		    result[0] = dist[2];
		    result[1] = -dist[2];
		    result[2] = 1;
		    break;
		}
		result[0] = diag;
		result[1] = -diag;
		result[2] = 1;
	    }
	    break;
	// Heading 1 probes without the far limit, so its loops run until isEnterable2 refuses, at the
	// latest at the edge of the allowed area; its neighbours are the cardinal headings 0 and 2.
	case 1:
	    while(isEnterable2(car.fall_x, car.fall_y, dist[1], -dist[1]))
		dist[1]++;
	    if(dist[1] >= far)
	    {
		result[0] = diag;
		result[1] = -diag;
		result[2] = 1;
		return result;
	    }
	    while(isEnterable2(car.fall_x, car.fall_y, 0, -dist[0]))
		dist[0]++;
	    while(isEnterable2(car.fall_x, car.fall_y, dist[2], 0))
		dist[2]++;
	    if(dist[0] >= dist[2])
	    {
		if(dist[0] < straight)
		{
		    result[0] = 0;
		    result[1] = -dist[0];
		    result[2] = 0;
		    break;
		}
		result[0] = 0;
		result[1] = -straight;
		result[2] = 0;
		break;
	    }
	    if(dist[2] >= dist[0])
	    {
		if(dist[2] < straight)
		{
		    result[0] = dist[2];
		    result[1] = 0;
		    result[2] = 2;
		    break;
		}
		result[0] = straight;
		result[1] = 0;
		result[2] = 2;
	    }
	    break;
	// Example: heading east with 30 px free ahead (below 55), 3 px free to the north-east and 12
	// px to the south-east. dist[2] wins, and 12 is at least diag, so the car moves (5, 5) and
	// turns to heading 3.
	case 2:
	    while(isEnterable2(car.fall_x, car.fall_y, dist[1], 0) && dist[1] < far)
		dist[1]++;
	    if(dist[1] >= far)
	    {
		result[0] = straight;
		result[1] = 0;
		result[2] = 2;
		return result;
	    }
	    while(isEnterable2(car.fall_x, car.fall_y, dist[0], -dist[0]) && dist[0] < far)
		dist[0]++;
	    while(isEnterable2(car.fall_x, car.fall_y, dist[2], dist[2]) && dist[2] < far)
		dist[2]++;
	    if(dist[0] >= dist[2])
	    {
		if(dist[0] < diag)
		{
		    result[0] = dist[0];
		    result[1] = -dist[0];
		    result[2] = 1;
		    break;
		}
		result[0] = diag;
		result[1] = -diag;
		result[2] = 1;
		break;
	    }
	    if(dist[2] >= dist[0])
	    {
		if(dist[2] < diag)
		{
		    result[0] = dist[2];
		    result[1] = dist[2];
		    result[2] = 3;
		    break;
		}
		result[0] = diag;
		result[1] = diag;
		result[2] = 3;
	    }
	    break;
	case 3:
	    while(isEnterable2(car.fall_x, car.fall_y, dist[1], dist[1]) && dist[1] < far)
		dist[1]++;
	    if(dist[1] >= far)
	    {
		result[0] = diag;
		result[1] = diag;
		result[2] = 3;
		return result;
	    }
	    while(isEnterable2(car.fall_x, car.fall_y, dist[0], 0) && dist[0] < far)
		dist[0]++;
	    while(isEnterable2(car.fall_x, car.fall_y, 0, dist[2]) && dist[2] < far)
		dist[2]++;
	    if(dist[0] >= dist[2])
	    {
		if(dist[0] < straight)
		{
		    result[0] = dist[0];
		    result[1] = 0;
		    result[2] = 2;
		    break;
		}
		result[0] = straight;
		result[1] = 0;
		result[2] = 2;
		break;
	    }
	    if(dist[2] >= dist[0])
	    {
		if(dist[2] < straight)
		{
		    result[0] = 0;
		    result[1] = dist[2];
		    result[2] = 4;
		    break;
		}
		result[0] = 0;
		result[1] = straight;
		result[2] = 4;
	    }
	    break;
	case 4:
	    while(isEnterable2(car.fall_x, car.fall_y, 0, dist[1]) && dist[1] < far)
		dist[1]++;
	    if(dist[1] >= far)
	    {
		result[0] = 0;
		result[1] = straight;
		result[2] = 4;
		return result;
	    }
	    while(isEnterable2(car.fall_x, car.fall_y, dist[0], dist[0]) && dist[0] < far)
		dist[0]++;
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[2], dist[2]) && dist[2] < far)
		dist[2]++;
	    if(dist[0] >= dist[2])
	    {
		if(dist[0] < diag)
		{
		    result[0] = dist[0];
		    result[1] = dist[0];
		    result[2] = 3;
		    break;
		}
		result[0] = diag;
		result[1] = diag;
		result[2] = 3;
		break;
	    }
	    if(dist[2] >= dist[0])
	    {
		if(dist[2] < diag)
		{
		    result[0] = -dist[2];
		    result[1] = dist[2];
		    result[2] = 5;
		    break;
		}
		result[0] = -diag;
		result[1] = diag;
		result[2] = 5;
	    }
	    break;
	case 5:
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[1], dist[1]) && dist[1] < far)
		dist[1]++;
	    if(dist[1] >= far)
	    {
		result[0] = -diag;
		result[1] = diag;
		result[2] = 5;
		return result;
	    }
	    while(isEnterable2(car.fall_x, car.fall_y, 0, dist[0]) && dist[0] < far)
		dist[0]++;
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[2], 0) && dist[2] < far)
		dist[2]++;
	    if(dist[0] >= dist[2])
	    {
		if(dist[0] < straight)
		{
		    result[0] = 0;
		    result[1] = dist[0];
		    result[2] = 4;
		    break;
		}
		result[0] = 0;
		result[1] = straight;
		result[2] = 4;
		break;
	    }
	    if(dist[2] >= dist[0])
	    {
		if(dist[2] < straight)
		{
		    result[0] = -dist[2];
		    result[1] = 0;
		    result[2] = 6;
		    break;
		}
		result[0] = -straight;
		result[1] = 0;
		result[2] = 6;
	    }
	    break;
	case 6:
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[1], 0) && dist[1] < far)
		dist[1]++;
	    if(dist[1] >= far)
	    {
		result[0] = -straight;
		result[1] = 0;
		result[2] = 6;
		return result;
	    }
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[0], dist[0]) && dist[0] < far)
		dist[0]++;
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[2], -dist[2]) && dist[2] < far)
		dist[2]++;
	    if(dist[0] >= dist[2])
	    {
		if(dist[0] < diag)
		{
		    result[0] = -dist[0];
		    result[1] = dist[0];
		    result[2] = 5;
		    break;
		}
		result[0] = -diag;
		result[1] = diag;
		result[2] = 5;
		break;
	    }
	    if(dist[2] >= dist[0])
	    {
		if(dist[2] < diag)
		{
		    result[0] = -dist[2];
		    result[1] = -dist[2];
		    result[2] = 7;
		    break;
		}
		result[0] = -diag;
		result[1] = -diag;
		result[2] = 7;
	    }
	    break;
	case 7:
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[1], -dist[1]) && dist[1] < far)
		dist[1]++;
	    if(dist[1] >= far)
	    {
		result[0] = -diag;
		result[1] = -diag;
		result[2] = 7;
		return result;
	    }
	    while(isEnterable2(car.fall_x, car.fall_y, -dist[0], 0) && dist[0] < far)
		dist[0]++;
	    while(isEnterable2(car.fall_x, car.fall_y, 0, -dist[2]) && dist[2] < far)
		dist[2]++;
	    if(dist[0] >= dist[2])
	    {
		if(dist[0] < straight)
		{
		    result[0] = -dist[0];
		    result[1] = 0;
		    result[2] = 6;
		    break;
		}
		result[0] = -straight;
		result[1] = 0;
		result[2] = 6;
		break;
	    }
	    if(dist[2] >= dist[0])
	    {
		if(dist[2] < straight)
		{
		    result[0] = 0;
		    result[1] = -dist[2];
		    result[2] = 0;
		    break;
		}
		result[0] = 0;
		result[1] = -straight;
		result[2] = 0;
	    }
	    break;
	// Any other heading, including -1 for a parked car, returns {0, 0, 0}: no movement and heading
	// 0.
	default:
	    break;
	}
	return result;
    }

    /**
     * Moves both CPU cars by one frame. Finished cars are first steered into a parking lane; then
     * each car's clock ticks while it races, and steerCpuCar advances it; finally cars past the
     * lane's end are parked. Steering a car with heading -1 returns heading 0, but the parking
     * blocks run after steering, so the car is pinned again at y 590 with heading -1 and frame 2
     * every frame.
     */
    void moveOpponent()
    {
	// finished CPU cars drive down into the parking lane
	if(lapCount[1] == numLaps && cpuCar[0].fall_x < 250)
	{
	    // Heading 3 is forced, and the car is pushed down 3 px per frame until y 587, while the
	    // steering step below still moves it along heading 3 or wherever the walls turn it.
	    cpuCar[0].frame = 3;
	    cpuCar[0].rangle = 3;
	    if(cpuCar[0].fall_y < 587)
	    {
		cpuCar[0].fall_y += 3;
	    }
	}
	if(lapCount[2] == numLaps && cpuCar[1].fall_x < 200)
	{
	    cpuCar[1].frame = 3;
	    cpuCar[1].rangle = 3;
	    if(cpuCar[1].fall_y < 587)
	    {
		cpuCar[1].fall_y += 3;
	    }
	}
	for(int i = 0; i < 2; i++)
	{
	    if(lapCount[i + 1] < numLaps)
		cpuCar[i].PassTime++;
	    // The second CPU car skips its step on any frame its box overlaps the first car's, so it
	    // waits behind instead of driving through; its clock still runs.
	    if(i != 1 || !sameXY(cpuCar[0], cpuCar[1]))
	    {
		int[] step = steerCpuCar(cpuCar[i], cpuCar[i].rangle);
		cpuCar[i].fall_x = step[0] + cpuCar[i].fall_x;
		cpuCar[i].fall_y = step[1] + cpuCar[i].fall_y;
		cpuCar[i].rangle = step[2];
		cpuCar[i].frame = step[2];
	    }
	}
	// Once past x 250 (first car) or x 200 (second car), a finished car is held at y 590 with
	// heading -1, so drawDust skips it.
	if(lapCount[1] == numLaps && cpuCar[0].fall_x > 250)
	{
	    cpuCar[0].rangle = -1;
	    cpuCar[0].frame = 2;
	    cpuCar[0].fall_y = 590;
	}
	if(lapCount[2] == numLaps && cpuCar[1].fall_x > 200)
	{
	    cpuCar[1].rangle = -1;
	    cpuCar[1].frame = 2;
	    cpuCar[1].fall_y = 590;
	}
    }
}
