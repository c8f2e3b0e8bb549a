/*
 * Plays /<id>.wav through a fresh Player when soundOn is set; stopSound closes the current one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SharedState
{

    static boolean soundOn;
    Player player;

    public void playSound(int id)
    {
        if(!soundOn)
            return;
        try
        {
            // Each call overwrites player without closing the previous one, so stopSound reaches
            // only the latest.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            player.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void stopSound()
    {
        if(player == null)
            return;
        player.close();
        player = null;
    }
}
