import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's music: one tune at a time while sound is on; 0 title, 1 race, 2 finish
public class SoundPlayer
{
    static boolean onSound = true;      // the menu's sound switch
    Player player;

    void play(int n)
    {
	stop();
	if(!onSound)
	    return;
	try
	{
	    player = Manager.createPlayer(getClass().getResourceAsStream("/bgm" + n + ".mid"), "audio/midi");
	    player.start();
	}
	catch(Exception e)
	{
	}
    }

    void stop()
    {
	if(player != null)
	{
	    player.close();
	    player = null;
	}
    }
}
