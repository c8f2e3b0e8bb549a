/*
 * Runs the game loop on its own thread, repainting the canvas about every 80 ms. Pausing or
 * destroying ends the loop by clearing the loop field that the thread checks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{

    static int frameCount;
    static GameMIDlet midlet;
    MainCanvas canvas;
    Thread loop;

    protected void startApp()
    {
        midlet = this;
        if(canvas == null)
            canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp()
    {
        loop = null;
    }

    protected void destroyApp(boolean unconditional)
    {
        loop = null;
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        // A restart puts a new thread in loop, so any older thread sees the mismatch and exits.
        while(loop == self)
        {
            frameCount++;
            canvas.repaint();
            // Waits for the paint to finish before sleeping.
            canvas.serviceRepaints();
            try
            {
                Thread.sleep(80);
            }
            catch(InterruptedException e)
            {
                return;
            }
        }
    }

    static void exitGame()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
