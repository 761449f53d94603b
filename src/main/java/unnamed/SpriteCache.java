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
	private byte[] readResource (String index, int subIndex) {
		InputStream is = null;
		try{
			is = this.getClass().getResourceAsStream(index); // open the file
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
		Frame imgf;
		if ((imgf = findImage(key)) != null) 
			return imgf;
		Image cache = null;
		try {
			byte[] data = readResource("/"+ index + "_gfx", subIndex);
			byte[] vec = new byte[data.length - 2];
			System.arraycopy(data, 2, vec, 0, data.length - 2); // removes the size prefix
			cache = Image.createImage(vec, 0, vec.length);
		}
		catch (Exception e) { }
		(imgf = new Frame(key, cache, false)).key = key; 
		// store data in cache
		if(images == null ) images = imgf; else
			imgf.link(images, false);
		return imgf;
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
		Frame frmf;
		int key = makeKey(index, subIndex);
		if ((frmf = findFrame(key)) != null) 
			return frmf;
		frmf = new Frame(key, null, true);
		boolean macro = false;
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
			frmf.bounds.pivotX = dis.readByte();
			frmf.bounds.pivotY = dis.readByte();
			int imgN = dis.readByte() & 0xFF;
			// allocate the table indexed with the number of images 
			if(imgN != 0) {
				frmf.offsetX = new byte[imgN];
				frmf.offsetY = new byte[imgN];
				frmf.partImages = new Image [imgN]; 
			}

			// Bounds start inverted (min at 127, max at -127) so the first part always replaces
			// them; with no parts the box stays inverted.
			frmf.bounds.left = 127;
			frmf.bounds.top = 127;
			frmf.bounds.right = -127;
			frmf.bounds.bottom = -127;
			frmf.bounds.altLeft = 127;
			frmf.bounds.altTop = 127;
			frmf.bounds.altRight = -127;
			frmf.bounds.altBottom = -127;
			// go through all images
			for(int i = 0; i < imgN; i++) {
				frmf.offsetX[i] = dis.readByte(); // X offs
				frmf.offsetY[i] = dis.readByte(); // y offs

				// read the image
				Frame img = getImage(dis.readUnsignedShort(), dis.readUnsignedByte());
				// A null image from getImage while disposed throws here and leaves the frame
				// partly filled; it is still cached below.
				frmf.partImages[i] = img.image;

				// calculate the bounding box
				int z;
				// A non-zero flag puts the part into the alternative box instead of the main one;
				// its top is raised by 4 extra units.
				if ( (z = dis.readByte()) != 0) { // part belongs to the alternative bounding box
					macro = true;
					// Offsets and image sizes are doubled before use, and results are cast to
					// byte, so boxes beyond the byte range wrap around.
					frmf.bounds.altLeft = (byte)Math.min(frmf.bounds.altLeft, frmf.offsetX[i] << 1);
					frmf.bounds.altTop = (byte)Math.min(frmf.bounds.altTop, (frmf.offsetY[i] << 1) - 4);
					frmf.bounds.altRight = (byte)Math.max(frmf.bounds.altRight, (frmf.offsetX[i] << 1) + (frmf.partImages[i].getWidth() << 1));
					frmf.bounds.altBottom = (byte)Math.max(frmf.bounds.altBottom, (frmf.offsetY[i] << 1) + (frmf.partImages[i].getHeight() << 1));
				}
				else {
					frmf.bounds.left = (byte)Math.min(frmf.bounds.left, frmf.offsetX[i] << 1);
					frmf.bounds.top = (byte)Math.min(frmf.bounds.top, frmf.offsetY[i] << 1);
					frmf.bounds.right = (byte)Math.max(frmf.bounds.right, (frmf.offsetX[i] << 1) + (frmf.partImages[i].getWidth() << 1));
					frmf.bounds.bottom = (byte)Math.max(frmf.bounds.bottom, (frmf.offsetY[i] << 1) + (frmf.partImages[i].getHeight() << 1));

				}
			}
			// After this step right and bottom hold width and height; e.g. left -6 and right 10
			// give a width of 16.
			frmf.bounds.right -= frmf.bounds.left; // store width and height instead of right and bottom
			frmf.bounds.bottom -= frmf.bounds.top;
			if(macro) { // adjust the alternative bounding box as well
				frmf.bounds.altRight -= frmf.bounds.altLeft;
				frmf.bounds.altBottom -= frmf.bounds.altTop;
			}		
		} 
		catch (Exception e) { 
		}

		// store data in cache
		if(frames == null) frames = frmf; else frmf.link(frames, false);
		return frmf;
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
		Frame aniF;
		int key = makeKey(index, subIndex);
		if ((aniF = findAnimation(key)) != null) 
			return aniF; 
		aniF = new Frame(key, null, false);
		try {
			byte[] data = readResource("/" + index + "_anm", subIndex);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			dis.readUnsignedShort();
			dis.readUnsignedShort();
			int anmN = dis.readUnsignedShort();
			
			// allocate the table indexed with the number of frames
			aniF.offsetX = new byte[anmN];
			aniF.offsetY = new byte[anmN];
			aniF.parts = new Frame[anmN];
			aniF.flipped = new boolean[anmN];
			
			// go through all frames
			for(int i = 0; i < anmN; i++) {
				aniF.offsetX[i] = dis.readByte(); // X offs
				aniF.offsetY[i] = dis.readByte(); // y offs
				// Animation parts always come from frame resource 0; only subIndex varies.
				aniF.parts[i] = getFrame(0, dis.readUnsignedShort());
				aniF.flipped[i] = (dis.readUnsignedByte() != 0); 
			}
		}
		catch(Exception e){}
		// store data in cache
		if(animations == null) animations = aniF; else aniF.link(animations, false);
		return aniF;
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
		Frame actf;
		if ((actf = findAction(key)) != null)
			return actf;
		actf = new Frame(key, null, false);
		try {
			byte[] data = readResource("/"+ actor + "_act", subSet);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			dis.readUnsignedShort();
			actf.actionId = dis.readUnsignedShort();
			int animN = dis.readByte() & 0xFF;
			
			// actionId is read as unsigned, so this test always passes.
			if(actf.actionId >= 0) {
			actf.delays = new byte[animN];
			actf.parts = new Frame [animN];
			for (int i = 0; i < animN; i++) {
				actf.delays[i] = (byte)dis.readUnsignedByte();
				// Action parts always come from animation resource 0.
				actf.parts[i] = getAnimation(0, dis.readUnsignedShort());
			}
			}
			try {bais.close(); dis.close();} catch (Exception e) {}
		}
		catch (Exception e) {
		}
		if(actions == null) actions = actf; else actf.link(actions, false);
		return actf;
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
