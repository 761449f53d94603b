package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import custom.TurtlesMidlet;

import javax.microedition.lcdui.Graphics;

public final class DialogueQueue
{
    /** Visible lines box height. */
    public static int boxHeight;
    /** Visible lines box Y */
    public static int boxY;
    
    private static final String[] speakerNames = new String[]
    {
        "LEONARDO:", "MICHAELANGELO:", "DONATELLO:", "RAPHAEL:", "SPLINTER:",
        "APRIL:", "TURTLE:", "OBJECTIVE:", "SANTINO:", "MONO:"
     };
    
    /** Speaker index into speakerNames. */
    private int speakerIndex;
    
    /** List of lines to display. */
    private ObjectList lines;
    
    /** Next entry in the same conversation. */
    private DialogueQueue next = null;
    
    /** List of conversations, each a list of entries. */
    private static ObjectList queue;
    
    /** Entry currently shown. */
    private static DialogueQueue current = null;
    
    /** Displayed speaker name. */
    public static String currentSpeaker = "<none>";
    
    /** Visible lines window. */
    public static int visibleStart = 0;
    public static int visibleEnd = 3;
    
    /**
     * Lines are wrapped once, at enqueue time, against the width passed in.
     */
    private DialogueQueue(int speakerIndex, String text, int boxWidth)
    {
        this.speakerIndex = speakerIndex;
        this.lines = wrapText(text, boxWidth);
    }
    
    /** Filter and word wrap a line of dialogue.
     * @param text dialogue text
     * @param maxWidth line wrap target width
     */
    private static ObjectList wrapText(String text, int maxWidth)
    {
        // Curly apostrophe and ellipsis are replaced with plain characters before measuring, so
        // the bitmap font only sees ASCII forms.
        text = text.replace('\u2019', "'".charAt(0));
        text = text.replace('\u2026', '.');
        ObjectList lines = new ObjectList();
        
        int lineWidth = 0;
        int lineStart = 0;
        
        for (int pos = 0; pos < text.length(); ++pos)
        {
            try
            {
                // Width is summed one character at a time; a character the font cannot measure
                // adds nothing instead of aborting the wrap.
                lineWidth += TurtlesMidlet.font.stringWidth(new StringBuffer().append("").append(text.charAt(pos)).toString());
            }
            catch (Exception e)
            {
                ;
            }
            
            if (lineWidth > maxWidth)
            {
                // Width restarts at zero; the next line's characters are measured again below.
                lineWidth = 0;
                
                // step back to the last space and break the line there; a word with no space
                // since the line start is cut before the character that overflowed
                int end = pos;
                for (; pos > lineStart && text.charAt(pos) != ' '; --pos) ;
                if (pos == lineStart) pos = end;
                
                lines.add(text.substring(lineStart, pos));
                
                // Skips the spaces at the break so the next line starts on a word.
                for (lineStart = pos; lineStart < text.length() && text.charAt(lineStart) == ' '; ++lineStart) ;
                pos = lineStart - 1;
            }
        }
        
        // The remainder is always added, so even empty text yields one line.
        lines.add(text.substring(lineStart));
        return lines;
    }
    
    private void clearLines()
    {
        // Drops the lines and the chain link so finished entries hold nothing.
        this.lines.clear();
        this.lines = null;
        this.next = null;
    }
    
    /** Add a line to the dialogue queue in the given conversation.
     * @param conversationIndex the conversation to add to
     * @param speakerIndex constant reference for what character is speaking
     * @param s line of dialogue
     */
    public static void enqueue(int conversationIndex, int speakerIndex, String s)
    {
        if (queue == null)
        {
            queue = new ObjectList();
        }
        
        if (conversationIndex >= queue.size)
        {
            // Starting at size - 1 adds one extra empty list, so queue.size ends up one above the
            // highest index used; lastConversationIndex subtracts that back.
            for (int i = queue.size - 1; i < conversationIndex; ++i)
            {
                queue.add(new ObjectList());
            }
        }
        
        ObjectList list = (ObjectList) queue.get(conversationIndex);
        // Wrap width leaves 16 pixels of margin from the canvas width.
        DialogueQueue entry = new DialogueQueue(speakerIndex, s, GMidlet.canvas.getWidth() - 16);
        list.add(entry);
        
        // Links the previous entry to this one so advance walks the conversation in insertion
        // order.
        if (list.size > 1)
        {
            ((DialogueQueue) list.get(list.size - 2)).next = entry;
        }
    }
    
    public static void clearAll()
    {
        if (queue != null)
        {
            for (int i = 0; i < queue.size; ++i)
            {
                ObjectList list = (ObjectList) queue.get(i);
                
                if (list != null)
                {
                    for (int j = 0; j < list.size; ++j)
                    {
                        ((DialogueQueue) list.get(j)).clearLines();
                    }
                    
                    list.clear();
                }
            }
            
            queue.clear();
            queue = null;
        }
        
        current = null;
    }
    
    public static int lastConversationIndex()
    {
        // Throws if nothing was ever enqueued, since queue is null until then.
        return queue.size - 1;
    }
    
    /** Start showing the conversation stored at the given index.
     * @param index conversation index
     */
    public static void show(int index)
    {
        // Fails if the conversation index was never filled: an unused slot yields an empty list,
        // and an index past the end is out of range.
        ObjectList list = (ObjectList) queue.get(index);
        current = (DialogueQueue) list.first();
        currentSpeaker = speakerNames[current.speakerIndex];
        visibleStart = 0;
        visibleEnd = visibleStart + 3;
        // Box fits four line heights plus 20 pixels of padding for the speaker name.
        boxHeight = (visibleEnd - visibleStart + 1) * TurtlesMidlet.font.lineHeight + 20;
        // Shift binds after subtraction, so the box is vertically centred.
        DialogueQueue.boxY = GameScreen.canvasHeight - boxHeight >> 1;
        clampScroll();
    }
    
    /** Toggle to the next dialogue line.
     * @return false if no more lines
     */
    private static boolean advance()
    {
        current = current.next;
        
        if (current == null)
        {
            return false;
        }
        else
        {
            currentSpeaker = speakerNames[current.speakerIndex];
            visibleStart = 0;
            visibleEnd = 3;
            clampScroll();
            return true;
        }
    }
    
    /** Render the dialogue entry currently shown.
     * @param g target graphics
     */
    public static void render(Graphics g)
    {
        if (current == null)
        {
            return;
        }
        else
        {
            int screenWidth = GMidlet.canvas.getWidth();
            g.setColor(16777215);
            g.drawLine(0, boxY, screenWidth, boxY);
            g.setColor(0);
            g.drawLine(0, DialogueQueue.boxY + 1, screenWidth,
                            DialogueQueue.boxY + 1);
            g.setColor(292540);
            g.fillRect(0, DialogueQueue.boxY + 2, screenWidth,
                            DialogueQueue.boxHeight);
            int fontHeight = TurtlesMidlet.font.lineHeight;
            TurtlesMidlet.font.drawString(g, 2,
                            6 + DialogueQueue.boxY + 4,
                            DialogueQueue.currentSpeaker, 0);
            
            // visibleEnd is clamped to the line count, so indices never exceed the wrapped lines.
            for (int i = DialogueQueue.visibleStart; i < DialogueQueue.visibleEnd; ++i)
            {
                String s = (String) current.lines.get(i);
                
                try
                {
                    TurtlesMidlet.font.drawString(
                            g,
                            10,
                            (i - DialogueQueue.visibleStart) * fontHeight
                                    + fontHeight + 12 + DialogueQueue.boxY + 4, s,
                                    0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            g.setColor(16777215);
            g.drawLine(0, DialogueQueue.boxY + DialogueQueue.boxHeight + 2,
                            screenWidth, DialogueQueue.boxY + DialogueQueue.boxHeight + 2);
            g.setColor(0);
            g.drawLine(0, DialogueQueue.boxY + DialogueQueue.boxHeight + 1,
                            screenWidth, DialogueQueue.boxY + DialogueQueue.boxHeight + 1);
            // Depends on RaceHud having loaded the arrow image and not released it.
            int arrowX = (screenWidth >> 1) - (RaceHud.arrowImage.getWidth() >> 1);
            g.drawImage(RaceHud.arrowImage, arrowX, DialogueQueue.boxY + boxHeight, 0);
            return;
        }
    }
    
    public static boolean isActive()
    {
        // A non-null current entry means a dialogue is on screen and should take key input.
        return current != null;
    }
    
    /** Keep the visible window within the current entry's lines.
     * @return true if visibleStart had run past the last line
     */
    private static boolean clampScroll()
    {
        boolean clamped = false;
        int lineCount = current.lines.size;
        
        // Clamps onto the last line and reports it, which onKey treats as "scrolled past the end".
        if (visibleStart >= lineCount)
        {
            visibleStart = lineCount - 1;
            clamped = true;
        }
        
        // Shows at most three lines at once.
        visibleEnd = visibleStart + 3;
        
        if (visibleEnd > lineCount)
        {
            visibleEnd = lineCount;
        }
        
        return clamped;
    }
    
    /** Handle a key press: GKEY_DOWN scrolls one line, GKEY_FIRE moves to the next entry.
     * @param key key code
     */
    public static void onKey(int key)
    {
        if (current == null)
        {
            return;
        }
        else
        {
            switch (key)
            {
                case GMidlet.GKEY_DOWN:
                    // Scrolling one line at a time; only a scroll past the last line moves on.
                    ++DialogueQueue.visibleStart;
                    
                    if (!clampScroll())
                    {
                        return;
                    }
                    
                    // scrolled past the last line: fall through to the next entry
                case GMidlet.GKEY_FIRE:
                    
                    if (!advance())
                    {
                        return;
                    }
                    
                    // Already set by advance; reassigned here as well.
                    currentSpeaker = speakerNames[current.speakerIndex];
                    return;
                    
                default:
                    return;
            }
        }
    }
}
