package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 스프라이트 애니메이션 재생기.
 */
public final class AnimationPlayer {
	public int animId;
	public boolean upsideDown;

	public boolean activeFrame;

	private Frame sequence;

	public int frameIndex;

	public Frame frameSet;

	public int direction;

	public int moveX;

	public int moveY;

	public Frame currentFrame;

	public boolean lastFrame;

	public boolean flashing;

	private boolean endFlash;

	private int flashTick;

	public int bodyX;

	public int bodyY;

	public int bodyW;

	public int bodyH;

	public int attackX;

	public int attackY;

	public int attackW;

	public int attackH;

	public int pivotX;

	public int pivotY;

	public AnimationPlayer() {
		animId = 0;
		activeFrame = false;
		endFlash = false;
		flashTick = 0;
	}

	public final void playWithFlash(int id, int dir,
			boolean flash, boolean endEffect) {
		endFlash = endEffect;
		play(id, dir, flash);
	}

	/**
	 * 지정된 애니메이션을 재생합니다.
	 * @param id 애니메이션 ID
	 * @param dir 방향 (1: 정방향, -1: 역방향)
	 * @param flash 재생 시작 시 깜빡임 여부
	 */
	public final void play(int id, int dir, boolean flash) {
		// If id is not found, direction and flashing still change but the previous sequence keeps
		// playing. frameSet must be set before this call.
		direction = dir;
		animId = id;
		Frame animation = null;
		flashing = flash;
		flashTick = 0;

		// 애니메이션 ID에 해당하는 시퀀스 검색
		for (int i = frameSet.animIds.length - 1; i >= 0; i--) {
			if (frameSet.animIds[i] == id) {
				animation = frameSet.parts[i];
				break;
			}
		}
		if (animation == null)
			return;
		sequence = animation;
		// Starting at -1 makes nextFrame land on frame 0.
		frameIndex = -1;
		nextFrame();
	}

	/** 다음 애니메이션 프레임으로 이동하고 각 프레임의 히트 박스를 갱신합니다. */
	public final void nextFrame() {
		frameIndex++;
		// Wraps to 0 past the end; lastFrame is true only on the final index.
		if (frameIndex == sequence.offsetX.length)
			frameIndex = 0;
		lastFrame = frameIndex == sequence.offsetX.length - 1;

		moveX = sequence.offsetX[frameIndex];
		moveY = sequence.offsetY[frameIndex];
		currentFrame = sequence.parts[frameIndex];

		bodyX = currentFrame.bounds.left;
		bodyY = currentFrame.bounds.top;
		bodyW = currentFrame.bounds.right;
		bodyH = currentFrame.bounds.bottom;
		attackX = currentFrame.bounds.altLeft;
		attackY = currentFrame.bounds.altTop;
		attackW = currentFrame.bounds.altRight;
		attackH = currentFrame.bounds.altBottom;
		pivotX = currentFrame.bounds.pivotX;
		pivotY = currentFrame.bounds.pivotY;

		// Direction -1 mirrors the X boxes about the origin: the X becomes -x-w, so the box keeps
		// its width on the other side. pivotX is only negated when upsideDown is false.
		if (!upsideDown) {
			if (direction == -1) {
				attackX = -attackX - attackW;
				bodyX = -bodyX - bodyW;
				moveX = -moveX;
				pivotX = -pivotX;
			}
		} else {
			// 상하 미러링 시
			if (direction == -1) {
				attackX = -attackX - attackW;
				bodyX = -bodyX - bodyW;
				moveX = -moveX;
			}
			attackY = -attackY - attackH;
			bodyY = -bodyY - bodyH;
			moveY = -moveY;
		}
		activeFrame = sequence.activeFrames[frameIndex];
	}

	/** 현재 프레임의 스프라이트를 렌더링합니다. 깜빡임 효과 처리 포함. */
	public final void draw(Graphics g, int worldX, int worldY) {
		// The world position and the boxes are halved to pixels. Direction values other than 1 or
		// -1 draw nothing.
		int x = worldX >> 1;
		int y = worldY >> 1;

		// 깜빡임: 4틱마다 히트 박스를 흰색으로 채움
		if (flashing) {
			// With endFlash set, only one flash frame is drawn, and flashing is cleared in the
			// same call.
			if (endFlash) { flashing = false; endFlash = false; }
			// Every fourth call draws a white box instead of the sprite and returns, which gives
			// the blink.
			if ((flashTick++ % 4) == 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(x + (bodyX >> 1), y + (bodyY >> 1),
						(bodyW >> 1), (bodyH >> 1));
				return;
			}
		}
		// 이미지가 없으면 그리지 않음
		if (currentFrame.partImages == null) { return; }

				  if (!upsideDown) {
				   // 원본 방향값이 1(정방향) 일 경우
				   if (direction == 1) {
				    g.setClip( 0, 0, 1000, 1000);
				    for (int i = 0; i < currentFrame.offsetX.length; i++) {
				     g.drawImage(currentFrame.partImages[i], x
				       + currentFrame.offsetX[i], y
				       + currentFrame.offsetY[i], Graphics.TOP | Graphics.LEFT);
				    }
				   } else if (direction == -1) // dir이 -1일경우
				   {
				    g.setClip( 0, 0, 1000, 1000);
				    for (int i = 0; i < currentFrame.offsetX.length; i++) {
				     g.drawRegion(currentFrame.partImages[i], 
				       0, 
				       0, 
				       currentFrame.partImages[i].getWidth(), 
				       currentFrame.partImages[i].getHeight(), 
				       Sprite.TRANS_MIRROR, 
				       x - currentFrame.offsetX[i] - currentFrame.partImages[i].getWidth(), 
				       y + currentFrame.offsetY[i], Graphics.TOP | Graphics.LEFT);
				    }
				   }
			  }

			  // 상하 미러링된 애니메이션
			  else {
				  // direction이 1일 경우
				  if (direction == 1) {
				   g.setClip(0, 0, 1000, 1000);
				   for (int i = 0; i < currentFrame.offsetX.length; i++) {
				    g.drawRegion(currentFrame.partImages[i], 
				      0, 
				      0, 
				      currentFrame.partImages[i].getWidth(), 
				      currentFrame.partImages[i].getHeight(), 
				      Sprite.TRANS_MIRROR_ROT180, 
				      x + currentFrame.offsetX[i], 
				      y - currentFrame.offsetY[i] - currentFrame.partImages[i].getHeight(), Graphics.TOP | Graphics.LEFT);
				   }
				  }
				  
				  // direction이 -1일 경우
				  else if (direction == -1) {
				   g.setClip(0, 0, 1000, 1000);
				   for (int i = 0; i < currentFrame.offsetX.length; i++) {
				    g.drawRegion(currentFrame.partImages[i], 
				      0, 
				      0, 
				      currentFrame.partImages[i].getWidth(), 
				      currentFrame.partImages[i].getHeight(), 
				      Sprite.TRANS_ROT180, 
				      x - currentFrame.offsetX[i] - currentFrame.partImages[i].getWidth(), 
				      y - currentFrame.offsetY[i] - currentFrame.partImages[i].getHeight(), Graphics.TOP | Graphics.LEFT);
				   }
				  }
			 }
			}

}
