package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    /** Returns the image at this resource path, or null when it can't be read. */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            // Any failure, a missing resource or unreadable data, gives null. Callers must check
            // for it.
            return null;
        }
    }
}
