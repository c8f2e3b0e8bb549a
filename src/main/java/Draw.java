/*
 * Records draw requests in a fixed table of 256 rows and later paints one row at a time onto a
 * Graphics. Each public draw method fills a row through queue with a kind code, position, size,
 * anchor, flip and color, plus a depth and an order index. render reads a row back by its index.
 * Images are loaded once from the jar and cached by number until freed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Draw
{

    static final int QUEUE_SIZE = 256;
    static int queueOrder[] = new int[QUEUE_SIZE];
    static int queueDepth[] = new int[QUEUE_SIZE];
    static int queueSize;
    /**
     * Row layout: 0 kind (0 image, 1 rectangle, 4 text, other values arc), 1 image id or fill
     * flag, 2-3 position, 4-5 source offset or arc start and angle, 6-7 size, 8 anchor, 9 flip, 10
     * color.
     */
    static int queueItems[][] = new int[QUEUE_SIZE][11];
    static String queueTexts[] = new String[QUEUE_SIZE];
    static Image images[] = new Image[100];

    static Image image(int id)
    {
        // Loads /<id>.png on first use; if loading fails the slot stays null, null is returned and
        // the next call tries again.
        if(images[id] == null)
            try
            {
                images[id] = Image.createImage("/" + id + ".png");
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        return images[id];
    }

    private static int queue(int type, int id, int x, int y, int sx, int sy, int w, int h, int anchor, int flip, int color, int z)
    {
        // queueSize must be below QUEUE_SIZE, because a 257th call indexes past the tables.
        int k = queueSize++;
        int item[] = queueItems[k];
        item[0] = type;
        item[1] = id;
        item[2] = x;
        item[3] = y;
        item[4] = sx;
        item[5] = sy;
        item[6] = w;
        item[7] = h;
        item[8] = anchor;
        item[9] = flip;
        item[10] = color;
        queueOrder[k] = k;
        queueDepth[k] = z;
        return k;
    }

    public static void drawImage(int id, int x, int y, int anchor, byte flip, int z)
    {
        Image img = image(id);
        queue(0, id, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, flip, 0, z);
    }

    public static void drawImageRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte flip, int z)
    {
        queue(0, id, x, y, sx, sy, w, h, anchor, flip, 0, z);
    }

    public static void drawImageClip(int id, int x, int y, short region[], int anchor, byte flip, int z)
    {
        queue(0, id, x, y, region[0], region[1], region[2], region[3], anchor, flip, 0, z);
    }

    public static void drawIcon(int id, int x, int y, byte region[], int anchor, byte flip, int z)
    {
        queue(0, id, x, y, region[0], region[1], region[2], region[3], anchor, flip, 0, z);
    }

    public static void drawRect(byte type, int x, int y, int w, int h, boolean fill, int anchor, int color, int z)
    {
        queue(type, fill ? 1 : 0, x, y, 0, 0, w, h, anchor, 0, color, z);
    }

    public static void fillArc(byte type, int x, int y, int w, int h, int start, int arc, boolean fill, int anchor, int color, int z)
    {
        queue(type, fill ? 1 : 0, x, y, start, arc, w, h, anchor, 0, color, z);
    }

    public static void drawText(byte type, String text, int x, int y, int anchor, int color, int z)
    {
        // The string goes in queueTexts at the row's index, because the int row cannot hold it.
        queueTexts[queue(type, 0, x, y, 0, 0, 0, 0, anchor, 0, color, z)] = text;
    }

    public static void render(Graphics g, int k)
    {
        int item[] = queueItems[k];
        int x = item[2];
        int y = item[3];
        int w = item[6];
        int h = item[7];
        int anchor = item[8];
        g.setColor(item[10]);
        switch(item[0])
        {
        case 0:
            // A flip value of 1 mirrors the region; any other value draws it unchanged.
            g.drawRegion(image(item[1]), item[4], item[5], w, h, item[9] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
            return;

        case 4:
            g.drawString(queueTexts[k], x, y, anchor);
            return;
        }
        // Rectangle and arc calls take a top-left corner, so the anchor is applied here by hand:
        // HCENTER with x 100 and w 40 gives x 80.
        if((anchor & Graphics.HCENTER) != 0)
            x -= w / 2;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if((anchor & Graphics.VCENTER) != 0)
            y -= h / 2;
        else if((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        if(item[0] == 1 && item[1] == 1)
            g.fillRect(x, y, w, h);
        else if(item[0] == 1)
            g.drawRect(x, y, w, h);
        else if(item[1] == 1)
            g.fillArc(x, y, w, h, item[4], item[5]);
        else
            g.drawArc(x, y, w, h, item[4], item[5]);
    }

    public static void freeImage(int id)
    {
        images[id] = null;
    }

    public static void freeAllImages()
    {
        for(int i = 0; i < images.length; i++)
            images[i] = null;
    }

    // rectangles given by their bottom-left corner, as the fighters' boxes are
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // y is the bottom edge, so each box spans y minus h up to y; the strict comparisons mean
        // boxes that only share an edge, such as x1 0, w1 10 and x2 10, do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 - h1 < y2 && y2 - h2 < y1;
    }

    public static int toUnsigned(byte b)
    {
        // Masks off sign extension, so byte -1 gives 255.
        return b & 0xff;
    }
}
