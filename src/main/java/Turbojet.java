import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game's canvas; leaving saves the records
public class Turbojet extends MIDlet
{
    RaceCanvas canvas;

    protected void startApp()
    {
	if(canvas == null)
	    canvas = new RaceCanvas(Display.getDisplay(this), this);
	Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
	canvas.saveRecords();
	notifyDestroyed();
    }

    void quitGame()
    {
	destroyApp(true);
    }

    // Asks the phone to open the suite's MIDlet-Info-URL
    void openLink()
    {
	try
	{
	    platformRequest(getAppProperty("MIDlet-Info-URL"));
	}
	catch(Exception e)
	{
	}
    }
}
