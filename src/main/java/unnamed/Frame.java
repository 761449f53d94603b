package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One cached record of SpriteCache, and a node of its singly walked list. The same class holds
 * the four kinds of record: an image (image), a frame (bounds, part offsets and partImages), an
 * animation (per-frame move in offsetX/offsetY, frames in parts, active-frame flags in activeFrames)
 * and an action (actionId, the animation IDs in animIds and the animations in parts).
 */
public final class Frame {
	
	public int key; // (index << 16) + subIndex
	public Frame next;
	
	public Image image;
	public Bounds bounds; // frame records only
	public byte[] offsetX, offsetY;
	public Image[] partImages;
	public Frame[] parts;
	public boolean[] activeFrames;
	public int actionId; // the object type
	public byte[] animIds;
	
	/**
	 * Only a record made with withBounds has bounds; the others leave it null.
	 */
	public Frame(int key, Image image, boolean withBounds) {
		this.key = key;
		this.image = image;
		if (withBounds) bounds = new Bounds();
	}
	
	/*
	 * Links this node after other, or after the list's tail when toTail is set.
	 */
	public final void link(Frame other, boolean toTail) {
		// other must not be null. If this node is already in the list, the walk to the tail can
		// loop.
		if (toTail) while (other.next != null) other = other.next;
		// This node takes over other's successor, so nothing after other is lost.
		this.next = other.next;
		other.next = this;
	}
	
	/*
	 * Breaks every link from this node on.
	 */
	public final void release() {
		// next is saved before it is cleared so the walk can go on. Nodes before this one keep
		// their links.
		for (Frame cur = this, tmp; cur != null; cur = tmp) {
			tmp = cur.next;
			cur.next = null;
		}
	}
	
	/**
	 * Boxes in world units around the sprite origin. After loading, right and bottom hold the
	 * body box's width and height, altRight and altBottom the attack box's.
	 */
	public static final class Bounds {
		public byte left, top, right, bottom;
		public byte altLeft, altTop, altRight, altBottom;
		public byte pivotX, pivotY;
	}
}
