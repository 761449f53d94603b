/*
 * Shows three logo images one after another on a white screen, then fades to black and switches to
 * the menu state. update advances stage as stageTicks accumulates deltaTime: stage 100 waits 2000,
 * each image loads in one update, stays for 3000 and is followed by a 200 blank, stage 9 fades,
 * stage 10 holds 1000 and stage 11 opens the menu. paint only reads image, fadingOut and fadeAlpha
 * as update leaves them.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;
import custom.TurtlesMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Widget {
	public GMidlet midlet = null;
	public GameScreen canvas = null;
	public Image image = null;
	public int stage = 100;
	public int stageTicks;
	public boolean fadingOut = false;
	public int fadeAlpha = 255;

	public SplashScreen() {
		midlet = GMidlet.self;
		canvas = GMidlet.canvas;
	}

	public final boolean initialize() {
		return true;
	}

	public final void release() {
		
	}

	public final boolean switchOn() {
		stageTicks = 0;
		return true;
	}

	public final void switchOff() {
		image = null;
	}

	public final void pause() {
		
	}

	public final void resume() {
		
	}

	public final void keyPressed(int numericKey, int gameKey) {
		
	}

	public final void keyReleased(int numericKey, int gameKey) {
		// Only GKEY_FIRE skips ahead, and only by one stage per event.
		if (gameKey == GMidlet.GKEY_FIRE && stage != 100 && stage < 11) {
			stage++;
		}
	}

	public final void update(int deltaTime) {
		stageTicks += deltaTime;

		switch (stage) {
		case -1:
		case 11:
			 // Stage becomes 12, which has no case, so activateState runs only once.
			 ++stage;
			 GMidlet.activateState(TurtlesMidlet.STATE_MENU, true);
			 break;
		case 0:
			image = ImageLoader.loadImage("/gocomics.png");
			 ++stage;
			 break;
		case 1:
		case 4:
		case 7:
			if (stageTicks > 3000) {
				 stageTicks = 0;
				 ++stage;
				 image = null;
			}
			break;
		case 2:
		case 5:
		case 8:
			if (stageTicks > 200) {
				 stageTicks = 0;
				 ++stage;
			}
			break;
		case 3:
			image = ImageLoader.loadImage("/overloaded.png");
			 ++stage;
			 break;
		case 6:
			image = ImageLoader.loadImage("/mirage.png");
			 ++stage;
			 break;
		case 9:
			fadingOut = true;
			// With a deltaTime of 50 fadeAlpha drops by 25 per update, so it goes below 0 after 11
			// updates.
			fadeAlpha -= (deltaTime / 2);
			if (fadeAlpha < 0) {
				stageTicks = 0;
				fadeAlpha = 0;
				++stage;
			}
			break;
		case 10:
			if (stageTicks > 1000) {
				 stageTicks = 0;
				 ++stage;
			}
			break;
		case 100:
			 if (stageTicks > 2000) {
				 stageTicks = 0;
				 stage = 0;
			}
			break;
		}
	}

	public final void paint(Graphics g) {
		if (!fadingOut) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, GameScreen.lastWidth, GameScreen.lastHeight);
			if (image != null) {
				g.drawImage(image, (GameScreen.lastWidth - image.getWidth()) / 2,
						(GameScreen.lastHeight - image.getHeight()) / 2, 0);
			}

		} else {
			// fadeAlpha is copied into all three colour channels, giving a grey that goes from
			// white at 255 to black at 0.
			g.setColor(fadeAlpha | (fadeAlpha << 16) | (fadeAlpha << 8));
			g.fillRect(0, 0, GameScreen.lastWidth, GameScreen.lastHeight);
		}
	}
}
