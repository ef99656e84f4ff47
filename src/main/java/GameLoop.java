// The game's clock: one frame every 100 ms, each drawn before the next begins
public class GameLoop implements Runnable
{
    static final int FRAME_MS = 100;
    RaceCanvas canvas;

    GameLoop(RaceCanvas canvas)
    {
	this.canvas = canvas;
    }

    public void run()
    {
	try
	{
	    while(true)
	    {
		long start = System.currentTimeMillis();
		canvas.repaint();
		canvas.serviceRepaints();
		long rest = FRAME_MS - (System.currentTimeMillis() - start);
		Thread.sleep(rest > 0 ? rest : 1);
	    }
	}
	catch(InterruptedException e)
	{
	}
    }
}
