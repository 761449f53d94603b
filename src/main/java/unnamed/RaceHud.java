package unnamed;

import custom.TurtlesMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RaceHud
{
    /** Body image per HUD style. */
    private static final String[] bodyImagePaths = {"/B.png", "/J.png", "/D.png", "/K.png", "/N.png"};
    /** Gauge cell sprite sheet per HUD style. */
    private static final String[] cellImagePaths = {"/H.png", "/I.png", "/f.png", "/G.png", "/H.png"};
    /** Fill colour of the bar gauge per HUD style. */
    private static final int[] energyFillColors = {2914028, 16742189, 14692095, 16723456, 292540};
    /** 0 = standard layout, 1 = layout with path column and item counters (style 4). */
    private int layout = 0;
    /** Whether the arrow image is drawn at the bottom-left. */
    public boolean showIcon = true;
    /** Which set of gauge/body images to use. */
    private int type = 0;
    /** Formatted elapsed time string. */
    private String timeText = "";
    /** Speed readout string. */
    private String speedText = "MPH : 0";
    /** Pixel-width of the bar gauge fill. */
    private int energyBarWidth;
    /** Lives shown, 1 .. 3. */
    private int lives;
    /** Per-cell gauge frames (0 .. 2). */
    private int[] gaugeLevels = new int[4];
    /** Sprite used to draw a single gauge cell. */
    private Sprite barSprite;
    /** Sprite used to draw the numeric lives indicator. */
    private Sprite livesIndicator;
    /** Decorative body image of the HUD. */
    private Image bodyImage;
    /** Blinking warning image (standard layout only). */
    private Image warningImage;
    private Image turboIcon;
    private Image oilIcon;
    private Sprite pathSprite;
    private Image pathMarkerRight;
    private Image pathMarkerLeft;
    /** Arrow image shown at the bottom-left of the HUD. */
    public static Image arrowImage;
    private int gaugeX;
    private int timeTextX;
    private int livesX;
    private int livesY;
    private int barsCenterX;
    private int barsY;
    private int speedTextX;
    private int turboY;
    public int turboCount;
    private int oilY;
    public int oilCount;
    private int pathX;
    private int rightMarkerX;
    private int leftMarkerX;
    private int pathBottomY;
    private int pathHeightPx;
    private int leftPathLevel;
    private int rightPathLevel;
    public int pathLength = 1000;
    private int iconY;
    private int screenWidth;
    private int screenHeight;
    private boolean showTimer = false;
    private int warningX;
    private int warningY;
    /** Counts down while the warning image blinks. */
    private static int blinkCounter;
    
    /** Create a new RaceHud instance.
     * 
     * @param type HUD style index (0-4)
     * @param screenWidth width of the calling canvas
     * @param screenHeight height of the calling canvas
     * @param barCount number of gauge units; two units share one cell
     */
    public RaceHud(int type, int screenWidth, int screenHeight, int barCount)
    {
        // Delegates with the timer off, so only the five-argument form can enable the top-right
        // time readout.
        this(type, screenWidth, screenHeight, barCount, false);
    }
    
    /** Create a new RaceHud instance.
     * 
     * @param type HUD style index (0-4)
     * @param screenWidth calling canvas width
     * @param screenHeight calling canvas height
     * @param barCount number of gauge units; two units share one cell
     * @param showTimer if a time counter is shown in top right
     */
    public RaceHud(int type, int screenWidth, int screenHeight, int barCount, boolean showTimer)
    {
        // Any missing image aborts the rest of setup and is only printed, leaving later fields
        // null or zero, so a failed load surfaces later as exceptions inside paint.
        try
        {
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.type = type;
            this.showTimer = showTimer;
            
            // Style 4 alone loads the path column and item counter images; other styles leave
            // those fields null and paint never reads them while layout is 0.
            if (type == 4)
            {
                Image icons = Image.createImage("/HUD_oil&turbo.png");
                oilIcon = Image.createImage(icons, 0, 0, 11, 13, 0);
                turboIcon = Image.createImage(icons, 11, 0, 12, 13, 0);
                pathSprite = new Sprite(Image.createImage("/HUD_path.png"), 9, 8);
                pathSprite.setRefPixelPosition(0, 0);
                Image markers = Image.createImage("/HUD_pathpos.png");
                pathMarkerLeft = Image.createImage(markers, 0, 0, 10, 11, 0);
                pathMarkerRight = Image.createImage(markers, 0, 11, 10, 11, 0);
                layout = 1;
                barsCenterX = 7;
                barsY = 12;
                livesX = 18;
                livesY = 0;
                speedTextX = screenWidth - 49;
                turboY = screenHeight - 19;
                oilY = screenHeight - 38;
                pathX = screenWidth - 10;
                pathBottomY = screenHeight - 12;
                // The column spans from pathBottomY up to half the screen height, so marker levels
                // are scaled into this many pixels.
                pathHeightPx = screenHeight / 2 - 12;
                // The two markers sit 7 pixels apart horizontally, both shifted 8 pixels left of
                // the column centre.
                rightMarkerX = pathX + 7 - 8;
                leftMarkerX = pathX - 8;
            }
            else
            {
                layout = 0;
                // Centre of the cell row, later shifted left by half the width of any cells beyond
                // three.
                barsCenterX = screenWidth / 2 - 10 - 5;
                barsY = 2;
                livesX = 3;
                livesY = 8;
                this.timeTextX = screenWidth - 35;
                // Two pixels left of the warning image position, so the 30 pixel bar gauge and the
                // warning share a column.
                gaugeX = (screenWidth - 30) - 2;
                warningX = screenWidth - 30;
                warningY = screenHeight / 2;
                warningImage = Image.createImage("/E.png");
            }
            
            iconY = screenHeight - 13;
            
            // Two gauge units share one cell, rounded up: barCount 5 gives 3 cells, barCount 0
            // gives none.
            this.gaugeLevels = new int[(barCount + 1) / 2];

            // type indexes all three style tables, so it must stay within 0 .. 4 or construction
            // stops here.
            barSprite = new Sprite(Image.createImage(cellImagePaths[type]), 10, 10);
            livesIndicator = new Sprite(Image.createImage("/C.png"), 6, 8);
            bodyImage = Image.createImage(bodyImagePaths[type]);

            // Static and reassigned by every instance; DialogueQueue also draws this image, so
            // release on any HUD blanks it for both.
            arrowImage = Image.createImage("/A.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /** Restart the warning blink if it has run out. */
    public static void startWarningBlink()
    {
        // Only restarts once the counter has gone negative, so calling this during a blink does
        // not lengthen it.
        if (blinkCounter < 0)
        {
            // paint decrements once per frame and shows the image on odd values, giving six
            // visible frames out of twelve before the counter drops below zero.
            blinkCounter = 12;
        }
    }
    
    /** Set the path scale and both marker positions. */
    public final void setPathLevels(int newPathLength, int leftValue, int rightValue)
    {
        // pathLength is the divisor for both levels and must be non-zero before they are computed.
        this.pathLength = newPathLength;
        computeLeftLevel(leftValue);
        computeRightLevel(rightValue);
    }
    
    /** Map a value to a pixel offset inside the path column for the left marker.
        0 = bottom of column, maxSpeed = top. */
    private void computeLeftLevel(int newLevel) 
    {
        // Scaled via 256 so integer division keeps precision; e.g. value 500, pathLength 1000,
        // height 108 gives 128 * 108 / 256 = 54 pixels. Values above pathLength place the marker
        // above the column, and large values overflow int in the first product.
        this.leftPathLevel = (newLevel * 256 / this.pathLength) * this.pathHeightPx / 256;
    }
    
    /** Map a value to a pixel offset inside the path column for the right marker. */
    private void computeRightLevel(int newLevel) 
    {
        this.rightPathLevel = (newLevel * 256 / this.pathLength) * this.pathHeightPx / 256;
    }
    
    /** Set the numeric speed readout string (e.g. "MPH : 120"). */
    public final void setSpeedText(int speed)
    {
        this.speedText = "MPH : " + speed;
    }
    
    /** Set the bar gauge fill width.  Divides by 4 to keep it within the gauge. */
    public final void setEnergy(int newBarWidth)
    {
        // The inner fill area is 26 pixels wide; nothing here clamps, so an input above 104 draws
        // past the frame.
        this.energyBarWidth = newBarWidth / 4;
    }
    
    /** Set the lives indicator (clamped to 1..3). */
    public final void setLives(int newLives)
    {
        if (newLives < 1)
        {
            this.lives = 1;
        }
        else if (newLives > 3)
        {
            this.lives = 3;
        }
        else
        {
            this.lives = newLives;
        }
    }
    
    /** Set the gauge fill, converting a flat fill value into
        per-cell frames (0 / 1 / 2) stored in gaugeLevels. */
    public final void setHealth(int fill)
    {
        // Cells are filled from the last index backwards, so gaugeLevels[length - 1] is the first
        // cell to fill.
        int i = 0;
        for (; i < this.gaugeLevels.length; ++i)
        {
            // Each cell takes two units: fill 3 with 3 cells gives frames 0, 1, 2 from left to
            // right.
            this.gaugeLevels[this.gaugeLevels.length - 1 - i] = 
                    Math.max(0, Math.min(2, fill - (i * 2)));
        }
    }
    
    /** Set the formatted time string (MM:SS) from a millisecond timer value. */
    public final void setTime(int timeMillis)
    {
        // Minutes are not wrapped at 60, so times past an hour show three or more minute digits.
        int sec = timeMillis / 1000;
        int min = sec / 60;
        sec %= 60;
        this.timeText = (new StringBuffer().append(min < 10 ? "0" : "").append(
                        min).append(":")).append(sec < 10 ? "0" : "").append(sec)
                        .toString();
    }
    
    /** Render the HUD to the graphics. */
    public final void paint(Graphics g)
    {
        BitmapFont font = TurtlesMidlet.font;

        try
        {
            // Resets any clip left by earlier drawing so the whole HUD area is paintable.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            
            if (this.layout == 0)
            {
                g.setColor(0);
                
                g.drawRect(this.gaugeX, 2, 30, 9);
                g.setColor(16777215);
                g.drawRect(this.gaugeX + 1, 3, 28, 7);
                g.setColor(0);
                g.drawRect(this.gaugeX + 2, 4, 26, 5);
                g.setColor(energyFillColors[this.type]);
                g.fillRect(this.gaugeX + 3, 5, this.energyBarWidth, 4);
                
                if (this.showTimer)
                {
                    font.drawString(g, this.timeTextX, 13, this.timeText, 0);
                }
                
                if (this.showIcon)
                {
                    g.drawImage(arrowImage, 5, this.iconY, 0);
                }
                
                // Post-decrement keeps counting down every frame even after the blink ends;
                // negative values give a remainder of 0 or less, so the image stays hidden.
                if (blinkCounter-- % 2 > 0)
                {
                    g.drawImage(this.warningImage, this.warningX, this.warningY, 0);
                }
            }
            else
            {
                g.drawImage(this.turboIcon, 2, this.turboY, 0);
                font.drawString(g, 15, this.turboY + 5, "x" + this.turboCount, 0);
                g.drawImage(this.oilIcon, 2, this.oilY, 0);
                font.drawString(g, 15, this.oilY + 5, "x" + this.oilCount, 0);
                
                // top cap of the path column
                this.pathSprite.setFrame(0);
                // Top cap sits 8 pixels above the column top, the height of one path sprite frame.
                this.pathSprite.setPosition(this.pathX - 4, this.pathBottomY - this.pathHeightPx - 8);
                this.pathSprite.paint(g);
                g.setColor(0);
                g.drawLine(this.pathX - 2, this.pathBottomY, this.pathX - 2, this.pathBottomY - this.pathHeightPx);
                g.drawLine(this.pathX + 2, this.pathBottomY, this.pathX + 2, this.pathBottomY - this.pathHeightPx);
                g.setColor(16777215);
                g.drawLine(this.pathX - 1, this.pathBottomY, this.pathX - 1, this.pathBottomY - this.pathHeightPx);
                g.drawLine(this.pathX + 1, this.pathBottomY, this.pathX + 1, this.pathBottomY - this.pathHeightPx);
                g.setColor(7238020);
                g.drawLine(this.pathX, this.pathBottomY, this.pathX, this.pathBottomY - this.pathHeightPx);
                // bottom cap of the path column
                this.pathSprite.setFrame(1);
                this.pathSprite.setPosition(this.pathX - 4, this.pathBottomY);
                this.pathSprite.paint(g);
                // The 4 pixel lift roughly centres the 11 pixel marker on its level.
                g.drawImage(this.pathMarkerLeft, this.leftMarkerX, this.pathBottomY - this.leftPathLevel - 4, 0);
                g.drawImage(this.pathMarkerRight, this.rightMarkerX, this.pathBottomY - this.rightPathLevel - 4, 0);
                font.drawString(g, this.speedTextX, 1, this.speedText, 17);
            }
            
            // Drawn after the layout-specific parts, so the body image covers them where they
            // overlap.
            g.drawImage(this.bodyImage, 2, 1, 0);
            // Frame 0 is a fixed label frame, followed 6 pixels right by the frame numbered by the
            // lives (1 .. 3).
            this.livesIndicator.setFrame(0);
            this.livesIndicator.setPosition(this.livesX, this.livesY);
            this.livesIndicator.paint(g);
            this.livesIndicator.setFrame(this.lives);
            this.livesIndicator.setPosition(this.livesX + 6, this.livesY);
            this.livesIndicator.paint(g);

            // Cells are 10 pixels wide; three cells start at barsCenterX, and each extra cell
            // shifts the row left by 5 pixels to stay centred.
            int startX = this.barsCenterX - (this.gaugeLevels.length - 3) * 10 / 2;
            
            for (int i = 0; i < this.gaugeLevels.length; ++i)
            {
                this.barSprite.setFrame(this.gaugeLevels[i]);
                this.barSprite.setPosition(startX + 10 * i, this.barsY);
                this.barSprite.paint(g);
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /** Null out all residing images and free any held resources. */
    public final void release()
    {
        this.barSprite = null;
        this.livesIndicator = null;
        this.bodyImage = null;
        this.turboIcon = null;
        this.oilIcon = null;
        this.pathSprite = null;
        this.pathMarkerRight = null;
        this.pathMarkerLeft = null;
        arrowImage = null;
        this.warningImage = null;
        System.gc();
    }
    
}
