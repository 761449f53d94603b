package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteCache {
	
	public static SpriteCache instance;
	
	private Frame images; // Linked list of Frames that hold Images.
	private Frame frames; 
	private Frame animations;
	private Frame actions; // Linked list of cached Action Frames.
	private short[] actionIds; // the action IDs of the entries in "/0_act", indexed by sub-index.
	
	/**
	 * getAction does not check this flag, so actions still load but their animations come back
	 * null.
	 */
	public static boolean disposed; // while set, no images, frames or animations are loaded.
    
	public SpriteCache() throws Exception {
		instance = this;
		// count the entries in "/0_act", then read their action IDs.
		InputStream is = this.getClass().getResourceAsStream("/0_act");
		DataInputStream dis = new DataInputStream(is);
		int count = 0;
		try {
			// Counting ends only when readUnsignedShort hits end of stream and throws; the array
			// is then sized and filled inside the catch, so the constructor relies on that
			// exception.
			while(true) {
				int size = dis.readUnsignedShort();
				dis.skip(size); 
				count ++;	
			}
		}
		catch (Exception e) {
			actionIds = new short[count];
			try {dis.close(); 
				is.close();
			} catch(Exception ee) {}
			is = this.getClass().getResourceAsStream("/0_act");
			dis = new DataInputStream(is);
			for(int i = 0; i < count; i++) {
				int size = dis.readUnsignedShort(); 
				actionIds[i] = (short)dis.readUnsignedShort();
				// The record size counts the two-byte action ID just read, so only size - 2 bytes
				// remain to skip.
				dis.skip(size - 2); 
			}
			try {dis.close(); is.close();} catch (Exception ee) {} 
		}
	}
	
	/**
	 * Actions are cleared before the lower levels they reference, then a collection is requested
	 * to free the image memory.
	 */
	public final void releaseAll() {
		clearActions();
		clearAnimations();
		clearFrames();
		clearImages();
		System.gc();
	}
	
	/*
	 * Counts the entries in the resource "/#startIndex#_gfx".
	 */
	public final int countImages (int startIndex) {
		InputStream is = this.getClass().getResourceAsStream("/"+ startIndex+"_gfx");
		DataInputStream dis = new DataInputStream(is);
		int count = 0;
		try {
			while(true) {
				// Counting stops when the size read fails at end of stream; a missing resource
				// yields 0.
				dis.skip(dis.readUnsignedShort()); 
				count ++;	
			}
		}
		catch (Exception e) {try {dis.close(); is.close();} catch (Exception e2) {} }
		return count;
	}
	
	/*
	 * Loads the entry subIndex of the given resource and returns it.
	 * @return byte[] containing the two-byte size followed by the entry data, or null on failure
	 */
	private byte[] readResource (String path, int subIndex) {
		InputStream is = null;
		try{
			is = this.getClass().getResourceAsStream(path); // open the file
			DataInputStream dis = new DataInputStream(is); // open the data stream
			int size = dis.readUnsignedShort();
			// Entries are stored back to back as an unsigned 16-bit size followed by that many
			// bytes; reaching entry n means skipping the n entries before it.
			for(; subIndex > 0; subIndex--) { // iterate the file until entry found
				dis.skip(size); 
				size = dis.readUnsignedShort();
			}
			// The result keeps two leading bytes for the size so callers can parse it with the
			// same layout as the file, reading and discarding the prefix first.
			byte[] data = new byte[size + 2];
			dis.readFully(data, 2, size);

			data[0] = (byte)((size & 0xFF00) >> 8);
			data[1] = (byte)(size & 0x00FF);
			try  {dis.close(); is.close();} catch (Exception e) {} 
			return data;
		} catch (Exception e) {
			try {is.close();} catch (Exception e2) {}
			return null;
		}
	}
	

	/*
	 * Generate a key matching the index and sub-index.
	 */
	private static int makeKey(int index, int subIndex) { 
		// Index occupies the high 16 bits and subIndex the low 16, so subIndex must stay below
		// 65536 or keys of different indexes collide; e.g. index 2, subIndex 5 gives 131077.
		return (index << 16) + subIndex;
	}
	
	/*
	 * Searches the specified image in the cache
	 * or loads it from a file.
	 * @param index
	 * @param subIndex
	 * @return The Frame holding the Image.
	 */
	public final Frame getImage(int index, int subIndex) {
		if(disposed) return null;
		int key = makeKey(index, subIndex);
		Frame imageRecord;
		if ((imageRecord = findImage(key)) != null) 
			return imageRecord;
		Image image = null;
		try {
			byte[] data = readResource("/"+ index + "_gfx", subIndex);
			byte[] imageData = new byte[data.length - 2];
			System.arraycopy(data, 2, imageData, 0, data.length - 2); // removes the size prefix
			image = Image.createImage(imageData, 0, imageData.length);
		}
		catch (Exception e) { }
		(imageRecord = new Frame(key, image, false)).key = key; 
		// store data in cache
		if(images == null ) images = imageRecord; else
			imageRecord.link(images, false);
		return imageRecord;
	}

	private Frame findImage(int key) {
		for (Frame e = images; e != null; e = e.next) 
			if (e.key == key) return e;
		return null;
	}
	
	private void clearImages () {
		if(images != null) images.release();
		images = null;
	}
	
	/*
	 * Searches the specified Frame in the cache
	 * or loads it from a file.
	 * @param index
	 * @param subIndex
	 * @return The Frame.
	 */
	private Frame getFrame(int index, int subIndex) {
		if(disposed) return null;
		Frame frame;
		int key = makeKey(index, subIndex);
		if ((frame = findFrame(key)) != null) 
			return frame;
		frame = new Frame(key, null, true);
		boolean hasAltBox = false;
		try {
			byte[] data = readResource("/"+ index + "_frm", subIndex);
			
			// save bounding volume
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			dis.readUnsignedShort();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			frame.bounds.pivotX = dis.readByte();
			frame.bounds.pivotY = dis.readByte();
			int partCount = dis.readByte() & 0xFF;
			// allocate the table indexed with the number of images 
			if(partCount != 0) {
				frame.offsetX = new byte[partCount];
				frame.offsetY = new byte[partCount];
				frame.partImages = new Image [partCount]; 
			}

			// Bounds start inverted (min at 127, max at -127) so the first part always replaces
			// them; with no parts the box stays inverted.
			frame.bounds.left = 127;
			frame.bounds.top = 127;
			frame.bounds.right = -127;
			frame.bounds.bottom = -127;
			frame.bounds.altLeft = 127;
			frame.bounds.altTop = 127;
			frame.bounds.altRight = -127;
			frame.bounds.altBottom = -127;
			// go through all images
			for(int i = 0; i < partCount; i++) {
				frame.offsetX[i] = dis.readByte(); // X offs
				frame.offsetY[i] = dis.readByte(); // y offs

				// read the image
				Frame img = getImage(dis.readUnsignedShort(), dis.readUnsignedByte());
				// A null image from getImage while disposed throws here and leaves the frame
				// partly filled; it is still cached below.
				frame.partImages[i] = img.image;

				// calculate the bounding box
				// A non-zero flag puts the part into the alternative box instead of the main one;
				// its top is raised by 4 extra units.
				if (dis.readByte() != 0) { // part belongs to the alternative bounding box
					hasAltBox = true;
					// Offsets and image sizes are doubled before use, and results are cast to
					// byte, so boxes beyond the byte range wrap around.
					frame.bounds.altLeft = (byte)Math.min(frame.bounds.altLeft, frame.offsetX[i] << 1);
					frame.bounds.altTop = (byte)Math.min(frame.bounds.altTop, (frame.offsetY[i] << 1) - 4);
					frame.bounds.altRight = (byte)Math.max(frame.bounds.altRight, (frame.offsetX[i] << 1) + (frame.partImages[i].getWidth() << 1));
					frame.bounds.altBottom = (byte)Math.max(frame.bounds.altBottom, (frame.offsetY[i] << 1) + (frame.partImages[i].getHeight() << 1));
				}
				else {
					frame.bounds.left = (byte)Math.min(frame.bounds.left, frame.offsetX[i] << 1);
					frame.bounds.top = (byte)Math.min(frame.bounds.top, frame.offsetY[i] << 1);
					frame.bounds.right = (byte)Math.max(frame.bounds.right, (frame.offsetX[i] << 1) + (frame.partImages[i].getWidth() << 1));
					frame.bounds.bottom = (byte)Math.max(frame.bounds.bottom, (frame.offsetY[i] << 1) + (frame.partImages[i].getHeight() << 1));

				}
			}
			// After this step right and bottom hold width and height; e.g. left -6 and right 10
			// give a width of 16.
			frame.bounds.right -= frame.bounds.left; // store width and height instead of right and bottom
			frame.bounds.bottom -= frame.bounds.top;
			if(hasAltBox) { // adjust the alternative bounding box as well
				frame.bounds.altRight -= frame.bounds.altLeft;
				frame.bounds.altBottom -= frame.bounds.altTop;
			}		
		} 
		catch (Exception e) { 
		}

		// store data in cache
		if(frames == null) frames = frame; else frame.link(frames, false);
		return frame;
	}

	private  Frame findFrame(int key) {
		for (Frame e = frames; e != null; e = e.next)
			if (e.key == key) return e;
		return null;
	}
	
	private  void clearFrames () {
		if(frames != null) frames.release();
		frames = null;
	}
	
	/*
	 * Searches the specified animation in the cache
	 * or loads it from a file.
	 * @param index
	 * @param subIndex
	 * @return The Frame holding the animation.
	 */
	private Frame getAnimation(int index, int subIndex) {
		if(disposed) return null;
		Frame animation;
		int key = makeKey(index, subIndex);
		if ((animation = findAnimation(key)) != null) 
			return animation; 
		animation = new Frame(key, null, false);
		try {
			byte[] data = readResource("/" + index + "_anm", subIndex);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			dis.readUnsignedShort();
			dis.readUnsignedShort();
			int frameCount = dis.readUnsignedShort();
			
			// allocate the table indexed with the number of frames
			animation.offsetX = new byte[frameCount];
			animation.offsetY = new byte[frameCount];
			animation.parts = new Frame[frameCount];
			animation.activeFrames = new boolean[frameCount];
			
			// go through all frames
			for(int i = 0; i < frameCount; i++) {
				animation.offsetX[i] = dis.readByte(); // X offs
				animation.offsetY[i] = dis.readByte(); // y offs
				// Animation parts always come from frame resource 0; only subIndex varies.
				animation.parts[i] = getFrame(0, dis.readUnsignedShort());
				animation.activeFrames[i] = (dis.readUnsignedByte() != 0); 
			}
		}
		catch(Exception e){}
		// store data in cache
		if(animations == null) animations = animation; else animation.link(animations, false);
		return animation;
	}
	
	private Frame findAnimation(int key) {
		for (Frame e = animations; e != null; e = e.next) 
			if (e.key == key) return e;
		return null;
	}
	
	private  void clearAnimations () {
		if(animations != null) animations.release();
		animations = null;
	}
	
	/**
	 * Read the specified action subset of an actor (top level).
	 * @param actor
	 * @param subSet
	 * @return The Frame holding the action.
	 */
	public final Frame getAction (int actor, int subSet) {
		int key = makeKey(actor, subSet);
		Frame action;
		if ((action = findAction(key)) != null)
			return action;
		action = new Frame(key, null, false);
		try {
			byte[] data = readResource("/"+ actor + "_act", subSet);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			dis.readUnsignedShort();
			action.actionId = dis.readUnsignedShort();
			int animationCount = dis.readByte() & 0xFF;
			
			// actionId is read as unsigned, so this test always passes.
			if(action.actionId >= 0) {
			action.animIds = new byte[animationCount];
			action.parts = new Frame [animationCount];
			for (int i = 0; i < animationCount; i++) {
				action.animIds[i] = (byte)dis.readUnsignedByte();
				// Action parts always come from animation resource 0.
				action.parts[i] = getAnimation(0, dis.readUnsignedShort());
			}
			}
			try {bais.close(); dis.close();} catch (Exception e) {}
		}
		catch (Exception e) {
		}
		if(actions == null) actions = action; else action.link(actions, false);
		return action;
	}
		
	/**
	 * 
	 * @param actionId
	 * @param search determines if an action that is not cached is loaded from the set of actor 0.
	 */
	public final Frame getActionById(int actionId, boolean search) {
		// Looks up cached actions first; only when search is set does it fall back to actor 0's ID
		// table, loading the matching sub-index.
		int i = 0;
		for (Frame e = actions; e != null; e = e.next) 
			if(e.actionId == actionId) {
				return e;
			}
		if (!search) return null;
		// Scanning from the end means that with duplicate IDs the last matching entry is loaded.
		for(i = actionIds.length - 1; i >= 0; i--) {
			if(actionIds[i] == actionId ) 
				return getAction(0, i);
		}
		return null;
	}
	
	private Frame findAction(int key) {
		for (Frame e = actions; e != null; e = e.next) 
			if (e.key == key) return e;
		return null;
	}
	
	private void clearActions () {
		if(actions != null) actions.release();
		actions = null;
	}
}
