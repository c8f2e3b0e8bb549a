/**
 * Holds a fixed 240 by 320 screen size, plus a per-instance view position and two frame counters.
 */
public class Screen
{

    static int width = 240;
    static int height = 320;
    static int leftLimit = 0;
    static int playWidth = 240;
    static int topY = 0;

    int viewX;
    int viewY;
    int shakeTimer;
    int pauseFrames;
}
