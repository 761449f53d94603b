/*
 * Models a car obstacle on the track. The constructor sizes the car, sets its base direction (up
 * or left) and crops its sprites from an image chosen by the incoming type code. It then replaces
 * that code with 0 or 1. Each update rescales speed from Van.maxSpeed while the car is not wholly
 * above the camera, runs the hit timer and any five-update launch, and moves by velocity times
 * speed over speedDivisor. It then resolves contact with the player through launch and with
 * colliding objects through onHit. onHit undoes a move using savedX and savedY, which update
 * captures before moving.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Track car that drives at a speed scaled from Van.maxSpeed, is pushed aside for five updates
 * after touching the player, and stops when blocked.
 */
public class Car extends TrackObject {
	
	//Fields:
	private static int speedDivisor = 18;
	
	private String bluePalettePath = "/#PAL_car_generic_blue.png";
	private String redPalettePath = "/#PAL_car_generic_red.png";
	private String carImagePath = "/car_generic.png";
	private String cabImagePath = "/car_cab.png";

	/**
	 * Nonzero makes the constructor set type to 0; zero makes it 1, which makes draw paint the
	 * second sprite layer.
	 */
	public byte variant;
	/**
	 * Base direction, set by setVertical; a car returns to it after a launch.
	 */
	private int baseSpeedY;
	private int baseSpeedX;

	public Image[] spriteFrames;
	public int velX,velY;
	/**
	 * Multiplier in the movement step, recomputed every update unless fixedSpeed is set; with
	 * fixedSpeed only stops and the launch code change it, to 10 while launched and 0 afterwards.
	 */
	public int speed;
	public boolean bouncing;
	public boolean vertical = true;
	/**
	 * Milliseconds a hit lasts before update acts on it: 250 ends the hit and sets accelerating,
	 * while any other value hides the car.
	 */
	public int duration;
	public boolean accelerating;

	public boolean fixedSpeed = false; // Fixed speed
	private boolean moving; // Moving
	private int frameCounter; // Frame counter
	private int startVelX, startVelY; // Velocity applied while launched

	/**
	 * Position before the current update's move; onHit restores it to cancel a move into another
	 * car or a block.
	 */
	private int savedX, savedY;
	// Constructors:

	public Car(int x, int y, int width, int height, int extra, int type) {

		super(x, y, width, height, type);
		this.spawnX = x;
		this.spawnY = y;
		System.currentTimeMillis();

	}
	
	/**
	 * Only type codes 61 to 66 give loadSprites a case that fills spriteFrames; after loading, the
	 * stored type no longer holds the code.
	 */
	public Car(int x, int y, int type, boolean vertical, byte speed, byte variant) {

		this.x = x;
		this.y = y;
		this.spawnX = x;
		this.spawnY = y;
		this.type = type;
		this.variant = variant;
		
		if(vertical){
			super.width = 10;
			super.height = 19;
			
		} else { 
			super.width = 22;
			super.height = 10;
		} 
		
		setVertical(vertical);
		// loadSprites switches on type, which at this point is still the value given by the
		// caller (61 to 66).
		loadSprites();
		setSpeed(speed);
		// Half sizes are taken after setVertical has fixed the final width and height.
		super.halfWidth = super.width/2;
		super.halfHeight = super.height/2;
		
		if(this.variant != 0){
			this.type = 0;
			return;
		}
		this.type = 1;
		
	}


	// Methods:

	public final void launch(int vx, int vy) {

		// A launch in progress is not restarted, so repeated contact during the five pushed
		// updates does not reset the countdown.
		if (moving) { return; }
		moving = true;
		frameCounter = 0;
		velX = vx;
		velY = vy;
		startVelX = vx;
		startVelY = vy;
		if (fixedSpeed) { speed = 10; }

	}
	
	/**
	 * Sets footprint and base direction together: vertical cars are 10 by 19 and head up at -4,
	 * horizontal ones 22 by 10 and head left at -4. The current velocity is reset to that base,
	 * dropping any launch velocity.
	 */
	public final void setVertical(boolean v){

		this.vertical = v;
		if(vertical){
			super.width = 10;
			super.height = 19;
			baseSpeedX = 0;
			baseSpeedY = -4;
			velX = baseSpeedX;
			velY = baseSpeedY;
		} else { 
			super.width = 22;
			super.height = 10;
			baseSpeedX = -4;
			baseSpeedY = 0;
			velX = baseSpeedX;
			velY = baseSpeedY;
		}
	
	}

	/**
	 * An IOException is printed and leaves spriteFrames as it was.
	 */
	public final void loadSprites(){

		try {

			int imageWidth;
			int imageHeight;

			int frameX;
			int frameY;
			int frameWidth;
			int frameHeight;

			Image img;
			img = Image.createImage(bluePalettePath);
			imageWidth  = img.getWidth();
			imageHeight = img.getHeight();

			// Crops are percentages of the blue palette image's size, applied unchanged to
			// whichever image the case loads. With a 200 by 40 image the upright frame is x 26,
			// width 50, full height; the side frame is x 102, y 8, 96 by 22.
			frameX = 13 * imageWidth / 100;
			frameY =  0 * imageHeight / 100;
			frameWidth  = 25 * imageWidth / 100;
			frameHeight = imageHeight;
			
			int side_x = 51 * imageWidth / 100;
			int side_y = 20 * imageHeight / 100;
			int sideWidth  = 48 * imageWidth / 100;
			int sideHeight = 57 * imageHeight / 100;

			// Codes 61, 63 and 65 use the upright crop and 62, 64 and 66 the side crop.
			switch (super.type) {
			case 61: //BC

				Image imgBlue;
				imgBlue = Image.createImage(bluePalettePath);
				spriteFrames = new Image[1];

				spriteFrames[0] = GameUtil.getCachedSubImage(imgBlue, frameX, frameY, frameWidth, frameHeight, 0, "RO_CAR_BLUE_DRIVE_UP");
				break;

			case 62: //BL

				Image imgBlueSide;
				imgBlueSide = Image.createImage(bluePalettePath);
				spriteFrames = new Image[1];

				spriteFrames[0] = GameUtil.getCachedSubImage(imgBlueSide, side_x, side_y, sideWidth, sideHeight, 0, "RO_CAR_BLUE_DRIVE_LEFT");
				break;

			case 63: //RC

				Image imgRed;
				imgRed = Image.createImage(redPalettePath);
				spriteFrames = new Image[1];

				spriteFrames[0] = GameUtil.getCachedSubImage(imgRed, frameX, frameY, frameWidth, frameHeight, 0, "RO_CAR_RED_DRIVE_UP");		
				break;

			case 64: //RL

				Image imgRedSide;
				imgRedSide = Image.createImage(redPalettePath);
				spriteFrames = new Image[1];

				spriteFrames[0] = GameUtil.getCachedSubImage(imgRedSide, side_x, side_y, sideWidth, sideHeight, 0, "RO_CAR_RED_DRIVE_LEFT");
				break;

			// Only the 65 and 66 cases fill spriteFrames[1]; draw reads that slot when type is 1, which
			// the constructor sets for variant 0.
			case 65: //GC

				Image carImg;
				carImg = Image.createImage(carImagePath);
				spriteFrames = new Image[2];
				
				spriteFrames[0] = GameUtil.getCachedSubImage(carImg, frameX, frameY, frameWidth, frameHeight, 0, "RO_TAXI_up");
				
				Image cabImg;
				cabImg = Image.createImage(cabImagePath);
				spriteFrames[1] = GameUtil.getCachedSubImage(cabImg, frameX, frameY, frameWidth, frameHeight, 0, "RO_TAXI_down");
				break;

			case 66: //GL

				Image carSideImg;
				carSideImg = Image.createImage(carImagePath);
				spriteFrames = new Image[2];
				
				spriteFrames[0] = GameUtil.getCachedSubImage(carSideImg, side_x, side_y, sideWidth, sideHeight, 0, "sasasa");
				
				Image cabSideImg;
				cabSideImg = Image.createImage(cabImagePath);
				spriteFrames[1] = GameUtil.getCachedSubImage(cabSideImg, side_x, side_y, sideWidth, sideHeight, 0, "pozno_juz");
				
				break;

			default: break;
			}
			
		} 
		catch (IOException e) { e.printStackTrace(); }

	}

	public void update() {

		// Hidden cars neither move nor collide.
		if(!super.visible){ return; }

		if(!fixedSpeed){
			// Screen-relative bottom edge; 0 or less means the car lies wholly above the camera's
			// top, where it is held still.
			int bottom = super.y+super.height-GameUtil.cameraY;
			if(bottom > 0){
				if(vertical){
					// With maxSpeed 21, vertical cars get speed 10 and horizontal ones 4; the
					// integer division turns maxSpeed below 3 into 4 * 2 / 21 = 0.
					speed = 10 * Van.maxSpeed/21;
					
				} else { 
					speed = 4 * Van.maxSpeed/21;
				}
			} else { 
				speed = 0;
			}
		}

		this.savedX = super.x;
		this.savedY = super.y;
		long time = System.currentTimeMillis();
		// While a hit is younger than duration nothing changes here; the car keeps moving and draw
		// shows the explosions.
		if(super.hit){

			//actual animating
			if(time-super.hitTime < this.duration){



			} else { 

				//be invisible after finishing
				if(this.duration == 250){
					this.accelerating = true;
					super.hit = false;
				} else { 
					super.visible = false;
					return;
				}

			}
		}
						
		if(this.moving){
			
			// The post-increment applies the launch velocity on five updates, counter 0 to 4. On
			// the sixth, the base velocity and, for fixed-speed cars, a zero speed are restored.
			if(this.frameCounter++ < 5){

				velX = startVelX;
				velY = startVelY;
				if(fixedSpeed){ speed = 10; }

			} else { 

				moving = false;
				frameCounter = 0;
				velX = baseSpeedX;
				velY = baseSpeedY;
				if(fixedSpeed){ speed = 0; }

			}

		}

		// Integer division truncates toward zero: speed 10 gives -4 * 10 / 18 = -2 for an upward
		// car, a launched one 2 * 10 / 18 = 1 downward, and a horizontal car at speed 4 gets -4 *
		// 4 / 18 = 0.
		int dy = velY * speed/speedDivisor;
		super.y += dy;
		int dx = velX * speed/speedDivisor;
		super.x += dx;
		
		// Past finishY the speed is zeroed after the move; for cars without fixedSpeed the next
		// update recomputes it before moving.
		if(super.y < GameUtil.finishY){
			this.speed = 0;
			this.accelerating = false;
		}
		
		// Contact with the player pushes the car. Horizontal cars are launched right; vertical
		// ones are launched down only when the player's bottom edge plus 5 lies below the car's
		// top.
		if(GameUtil.collides(this,GameUtil.player)){
			
			if(this.vertical){
				
				getCenterY();
				
				if(GameUtil.player.y+GameUtil.player.height+5 > super.y){
					launch(0,2);
				}
				
			} else { 
				this.launch(2, 0);
			}
			
		}

		Vector v;
		// Each colliding object goes to onHit; several hits in one update all restore the same
		// saved position.
		if( (v = GameUtil.findCollidingBlocks(this)).size() != 0){

			for(int i=0;i<v.size();i++){
				TrackObject o = (TrackObject) v.elementAt(i);
				onHit(o);
			}

		}

	}

	public void draw(Graphics g) {

		if(!super.visible){ return; }
		
		int screenX = super.x-GameUtil.cameraX;
		int screenY = super.y-GameUtil.cameraY;
		
		// The clip of the car's box plus one pixel keeps the cropped frames inside it. The clip is
		// reset to the full screen before explosions are painted.
		g.setClip(screenX,screenY, super.width+1,super.height+1);
		int align = Graphics.TOP | Graphics.LEFT;
		g.drawImage(this.spriteFrames[0], screenX, screenY, align);
		
		if(super.type == 1){
			
			g.drawImage(this.spriteFrames[1], screenX, screenY, align);
			
		}
		g.setClip(0,0, GameUtil.screenWidth, GameUtil.screenHeight);
		
		// Each of the five offset pairs from startExplosion places one explosion relative to the
		// car's on-screen top-left corner.
		if(super.hit){
			for(int i=0;i<super.hitOffsets.length;i+=2){
				GameUtil.paintExplosion(screenX+super.hitOffsets[i], screenY+super.hitOffsets[i+1], false, g);
			}
		}

		g.setColor(255, 0, 0);

	}

	/**
	 * Either side being invisible makes this a no-op.
	 */
	public void onHit(TrackObject o) {

		if(!o.visible){ return; }
		
		if(!super.visible){ 
			return; 
		}
		
		switch (o.type) {

		//Car
		case 0:
		case 1:
			
			x = savedX;
			y = savedY;
			// Any object of type 0 or 1 is cast to Car, so those codes must belong only to cars.
			// This car always steps back, but loses its own speed only when the other car is at
			// speed 0.
			int s = ((Car)o).getSpeed();
			if (s == 0) {
				this.setSpeed(0);
				return;
			} break;

		// Block
		case 22:
		case 67:
		case 68:
			
			// Unlike a moving car, a block stops this car outright and clears accelerating.
			x = savedX;
			y = savedY;
			this.speed = 0;
			this.accelerating = false;
			break;

		default: break;

		}

	}

	// Getters & setters:

	public int getSpeed() { return speed; }

	public void setSpeed(int spd) { speed = spd; }

	/**
	 * Ignored for a hidden car; the timestamp starts the duration timer read by update.
	 */
	public void startExplosion(){

		if(!super.visible){ return; }

		super.hit = true;
		super.hitTime = System.currentTimeMillis();
		super.hitOffsets = new int[10];
		for(int i=0;i<super.hitOffsets.length;i+=2){

			// Five x,y pairs, each a nextRandom value bounded by the car's width or height,
			// shifted 12 pixels up or left.
			super.hitOffsets[i] = GameUtil.nextRandom(width) - 12;
			super.hitOffsets[i+1] = GameUtil.nextRandom(height) - 12;

		}

	}

	/**
	 * Sets the flag only; unlike startExplosion, it leaves hitTime and hitOffsets as they are, and
	 * update and draw read those values.
	 */
	public final void setHit(boolean b) {

		super.hit = b;
		
	}

}
