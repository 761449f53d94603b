package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 코스의 동적 오브젝트 (아이템, 기름 웅덩이, 파일론, 진흙, 트럭, 바리케이드 등).
 */
public class TrackObject extends Entity {
	public static String oilIconPath = "/item_oil_turbo.png";

	public int type;
	private Image[] frames; // 그려질 이미지 프레임
	public boolean visible = true; // 화면에 보이는지 여부
	public long hitTime; // 충돌 시작 시간
	public boolean hit; // 충돌 여부
	public int[] hitOffsets; // 충돌 마커 오프셋 좌표 배열

	// 평판 트럭(22) 전용 오프셋
	private int trailerOffsetX; // 트레일러(top) 프레임의 X 오프셋
	private int bedOffsetY; // 트레일러 베드의 Y 오프셋 (바텀에 대한 상대적 위치)

	// 밀려남(push) 상태 관련 필드
	private long pushStartTime;
	private boolean pushing;
	private int pushX;
	private int pushY;
	private int pushTick;

	// 실제 그려지는 화면 좌표 (카메라 오프셋 적용)
	private int screenX;
	private int screenY;

	public TrackObject(int worldX, int worldY, int objType) {
		x = worldX;
		y = worldY;
		spawnX = worldX;
		spawnY = worldY;
		type = objType;
		loadImages();
		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	public TrackObject(int worldX, int worldY, int hitboxW, int hitboxH, int objType) {
		x = worldX;
		y = worldY;
		spawnX = worldX;
		spawnY = worldY;
		type = objType;
		width = hitboxW;
		height = hitboxH;
		loadImages();
		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	public TrackObject() {
	}

	/**
	 * Type 14 has no break, so it falls through to 15 and ends with the big spill frame; the small
	 * crop is overwritten. Unknown types leave frames null and width/height unchanged.
	 */
	public final void loadImages() {
		try {
			switch (type) {
			case 5: { // LIFE
				frames = new javax.microedition.lcdui.Image[1];
				javax.microedition.lcdui.Image lifeSource = Image.createImage(
						"/item_life_health.png");

				frames[0] = GameUtil.getCachedSubImage(lifeSource, 13, 0, 13, 12, 0, "RO_LIFE");

				width = frames[0].getWidth();
				height = frames[0].getHeight();
				break;
			}
			case 6: { // HEALTH
				frames = new javax.microedition.lcdui.Image[1];
				javax.microedition.lcdui.Image healthSource = Image.createImage(
						"/item_life_health.png");

				frames[0] = GameUtil.getCachedSubImage(healthSource, 0, 0, 13, 12, 0, "RO_HEALTH");

				width = frames[0].getWidth();
				height = frames[0].getHeight();
				break;
			}
			case 7: { // OIL_CAN
				frames = new javax.microedition.lcdui.Image[1];
				javax.microedition.lcdui.Image oilCanSource = Image.createImage(oilIconPath);

				frames[0] = GameUtil.getCachedSubImage(oilCanSource, 0, 0, 13, 12, 0, "RO_OIL_CAN");

				width = frames[0].getWidth();
				height = frames[0].getHeight();
				break;
			}
			case 8: { // TURBO
				frames = new javax.microedition.lcdui.Image[1];
				javax.microedition.lcdui.Image turboSource = Image.createImage(oilIconPath);

				frames[0] = GameUtil.getCachedSubImage(turboSource, 13, 0, 13, 12, 0, "RO_TURBO");

				width = frames[0].getWidth();
				height = frames[0].getHeight();
				break;
			}

			case 14:
				frames = new javax.microedition.lcdui.Image[1];
				javax.microedition.lcdui.Image oil = Image.createImage(
						"/fx_oil.png");
						
				int ow = oil.getWidth();
				int oh = oil.getHeight();
				
				frames[0] = GameUtil.getCachedSubImage(oil, 0, 0, ow/2, oh, 0, "RO_OIL_SPILL_SMALL");
				
				width = frames[0].getWidth();
				height = frames[0].getHeight();
				// break 없음: case 15로 이어져 큰 기름 웅덩이 프레임으로 덮어씀
			case 15: // OIL_SPILL
				frames = new javax.microedition.lcdui.Image[1];

				javax.microedition.lcdui.Image source = Image.createImage(
						"/fx_oil.png");
						
				int sw = source.getWidth();
				int sh = source.getHeight();
				
				frames[0] = GameUtil.getCachedSubImage(source, sw/2, 0, sw/2, sh, 0,"RO_OIL_SPILL_BIG");

				width = frames[0].getWidth();
				height = frames[0].getHeight();
				break;

			case 20: // PYLON
				frames = new javax.microedition.lcdui.Image[1];
				frames[0] = GameUtil.loadCachedImage("/obj_pylon.png", "RO_PYLO");

				width = frames[0].getWidth();
				height = frames[0].getHeight();
				break;

			case 21: // MUD_PUDDLE
				frames = new javax.microedition.lcdui.Image[1];
				frames[0] = GameUtil.loadCachedImage("/obj_mud.png",
						"RO_MUD_PUDDLE");

				width = frames[0].getWidth();
				height = frames[0].getHeight();
				break;

			case 67: { // ROADBLOCK_VERT
				frames = new javax.microedition.lcdui.Image[1];
				javax.microedition.lcdui.Image roadblockSource = Image.createImage(
						"/obj_roadblock.png");
						
				int srcW = roadblockSource.getWidth();
				int srcH = roadblockSource.getHeight();

				// 목표 영역: 원본 이미지 크기에 대한 백분율
				int targetX = (52 * srcW) / 100;
				int targetY = (11 * srcH) / 100;
				int targetW = (49 * srcW) / 100;
				int targetH = (82 * srcH) / 100;

				// crop 실행
				frames[0] = GameUtil.getCachedSubImage(roadblockSource, targetX, targetY,
						targetW, targetH, 0,"RO_ROADBLOCK_VERT");

				// 크롭 영역 크기로 width/height 설정
				width = targetW;
				height = targetH;
				break;
			}
			// Entity x is shifted right by trailerOffsetX at load time, and draw shifts the
			// trailer back left by the same amount, so the trailer stays at the original x.
			// Example: trailer image 100 px wide gives offset 19.
			case 22: { // FLATBED_TRUCK
				frames = new javax.microedition.lcdui.Image[2];
				javax.microedition.lcdui.Image truckSource = Image.createImage(
						"/#PAL_car_generic_red.png");
				int srcW = truckSource.getWidth();
				int srcH = truckSource.getHeight();
				
				int targetX = (14 * srcW) / 100;
				int targetY = (3 * srcH) / 100;
				int targetW = (25 * srcW) / 100;
				int targetH = (98 * srcH) / 100;
				
				frames[0] = GameUtil.getCachedSubImage(truckSource, targetX, targetY,
						targetW, targetH, 0,"RO_FLATBED_TRUCK");

				frames[1] = GameUtil.loadCachedImage("/car_flatbed_truck.png",
						"RO_FLATBED_TRUCK_TOP");
						
				// 트레일러 이미지 너비의 19%만큼 트레일러를 왼쪽으로 어긋나게 배치
				int trailerWidth = frames[1].getWidth();
				trailerOffsetX =  (19 * trailerWidth)/100;
				x += trailerOffsetX; // 트럭 전체를 오른쪽으로 이동
				
				// 트레일러 베드 위치: 원본 이미지 높이의 44%
				bedOffsetY = (44 * srcH) / 100;
				
				// Hitbox width is 87% of the cab crop and height runs from the top to the bottom
				// of the trailer, so collision covers the trailer bed rather than the whole
				// sprite.
				width = (87 * targetW) / 100;
				height = bedOffsetY + frames[1].getHeight();
				break;
			}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before draw each frame, since draw uses the cached screen coordinates.
	 */
	public void update() {
	    // 스크린 좌표 미리 계산 (카메라 오프셋 적용)
	    screenX = x - GameUtil.cameraX;
	    screenY = y - GameUtil.cameraY;

		// hit 시 25ms 후 자동 해제
		if (hit) {
			long now = System.currentTimeMillis();
			if (now - hitTime > 25) {
				hitTime = 0L;
				hit = false;
				visible = false;
			}
		}

		// 밀려남 업데이트
		if (pushing) {
			pushTick++;
			if (pushTick > 1) { // 2틱마다 밀림 속도 감쇠
				// X 보정
				if (pushX > 0)
					pushX--;
				else if (pushX < 0)
					pushX++;
				// Y 보정
				if (pushY > 0)
					pushY--;
				else if (pushY < 0)
					pushY++;
				pushTick = 0;
			}

			long now = System.currentTimeMillis();
			if ((now - pushStartTime) > 25) {
				pushStartTime = 0L;
				pushing = false;
			} else {
				x += pushX;
				y += pushY;
			}
		}
	}

	/**
	 * Type 22 resets the clip and draws without a null check on frames, so a failed truck load
	 * would throw here.
	 */
	public void draw(Graphics g) {
		if (!visible)
			return;

		switch (type) {

		case 22: // 평판 트럭 : 베이스(frames[0]) 다음 트레일러(frames[1]) 순서로 합성
			// clip 리셋
			g.setClip(0, 0, GameUtil.screenWidth,
					GameUtil.screenHeight);
			g.drawImage(frames[0], screenX, screenY,
					javax.microedition.lcdui.Graphics.LEFT
							| javax.microedition.lcdui.Graphics.TOP);
			// 트레일러: trailerOffsetX만큼 왼쪽으로 확장
			g.drawImage(frames[1], screenX - trailerOffsetX,
					screenY + bedOffsetY,
					javax.microedition.lcdui.Graphics.LEFT
							| javax.microedition.lcdui.Graphics.TOP);
			break;

		default:
			// 자신의 영역으로 clip 지정
			g.setClip(screenX, screenY, width + 1, height + 1);
			if (frames != null) {
				g.drawImage(frames[0], screenX, screenY,
						javax.microedition.lcdui.Graphics.LEFT
								| javax.microedition.lcdui.Graphics.TOP);

			} else {
				// 이미지가 없으면 clip만 리셋
				g.setClip(0, 0, GameUtil.screenWidth,
						GameUtil.screenHeight);
			}
			break;
		}

		// clip을 전체 화면으로 리셋
		g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

		// Hit markers
		if (hit) {
			for (int i = 0; i < hitOffsets.length; i += 2) {
				GameUtil.paintExplosion(screenX + hitOffsets[i],
						screenY + hitOffsets[i + 1], false, g);
			}
		}
	}

	/**
	 * Returns four edge vectors in order 0-1, 1-2, 2-3, 3-0 as (dx, dy) pairs from the inset
	 * corners.
	 */
	public final int[] getEdgeDeltas() {
		int[] d = new int[8];
		int[] c = getCorners();

		// 앞의 세 변 계산
		int i;
		for (i = 0; i < 6; i += 2) {
			d[i] = c[i + 2] - c[i];
			d[i + 1] = c[i + 3] - c[i + 1];
		}

		// 마지막 변 계산 (0 - 6)
		d[i] = c[0] - c[6];
		d[i + 1] = c[1] - c[7];
		return d;
	}

	/**
	 * Corners are clockwise from top-left as x,y pairs, shrunk inward by a per-type percentage.
	 * Example: width 50 at 18% gives an inset of 9 on each side.
	 */
	public int[] getCorners() {
		int[] c = new int[8];
		c[0] = x;
		c[1] = y;
		c[2] = x + width;
		c[3] = y;
		c[4] = x + width;
		c[5] = y + height;
		c[6] = x;
		c[7] = y + height;

		// 타입 22, 8, 7, 6, 5는 여백 없음, 0과 1은 12%, 67은 21%, 나머지는 18% 여백
		int marginPct;
		if (type == 22 || type == 8 || type == 7 || type == 6 || type == 5) {
			marginPct = 0;
		} else if (type == 0 || type == 1) {
			marginPct = 12;
		} else if (type == 67) {
			marginPct = 21;
		} else {
			marginPct = 18;
		}

		int hDrop = (marginPct * width) / 100;
		int vDrop = (marginPct * height) / 100;

		// 가로 여백 적용
		c[0] += hDrop;
		c[2] -= hDrop;
		c[4] -= hDrop;
		c[6] += hDrop;

		// 세로 여백 적용
		c[1] += vDrop;
		c[3] += vDrop;
		c[5] -= vDrop;
		c[7] -= vDrop;
		
		return c;
	}

	public void startExplosion() {
		// 숨겨진 오브젝트에는 히트 마커를 표시하지 않음
		if (!visible)
			return;

		hit = true;
		hitTime = System.currentTimeMillis();

		// 5개 마커 좌표 (X, Y 쌍)
		hitOffsets = new int[10];

		// Each marker is offset by -12 so it can start up to 12 px before the left or top edge.
		// nextRandom receives width and height, which are expected to be positive.
		for (int i = 0; i < hitOffsets.length; i += 2) {
			// x축 랜덤화 (폭 전체 사용)
			hitOffsets[i] = GameUtil.nextRandom(width) - 12;
			// y축 랜덤화 (높이 전체 사용)
			hitOffsets[i + 1] = GameUtil.nextRandom(height) - 12;
		}
	}

	public final void push(int dx, int dy) {
		pushing = true;
		pushStartTime = System.currentTimeMillis();
		this.pushX = dx;
		this.pushY = dy;
	}

	/**
	 * 다른 오브젝트를 자신의 중심에서 멀어지도록 밀어냅니다.
	 */
	public final void repelFrom(TrackObject other) {
		int offsetX = other.x
				+ other.halfWidth - getCenterX();
		int offsetY = other.y
				+ other.halfHeight - getCenterY();

		// 0 나누기 방지
		if (offsetY == 0)
			offsetY = -4;
		if (offsetX == 0)
			offsetX = -2;

		// Ratio is an integer major/minor axis ratio, so it is at least 1 and scales the major
		// axis. Example: offset (3, 10) gives ratio 3 and push (±d, ±3d), offset (10, 3) gives
		// (±3d, ±d), with d in 4..8.
		int ratio = Math.abs(offsetX / offsetY);
		if (ratio < 1)
			ratio = Math.abs(offsetY / offsetX);

		// 밀어내는 절대값
		int absDist = GameUtil.nextRandom(5) + 4;

		int finalX = (offsetX > 0) ? absDist : -absDist;
		int finalY = (offsetY > 0) ? absDist : -absDist;
		if (Math.abs(offsetX) > Math.abs(offsetY))
			finalX *= ratio;
		else
			finalY *= ratio;

		// finalX is always at least absDist (4) in size, so this branch cannot run.
		if (finalX == 0) {
			other.push(-2, finalY);
			return;
		}
		other.push(finalX, finalY);
	}

	/**
	 * Centers use the inset corners, so they stay at the box middle up to integer rounding.
	 */
	public int getCenterX() {
		int c[] = getCorners();
		return ((c[0] + c[4])) / 2;
	}

	public int getCenterY() {
		int c[] = getCorners();
		return ((c[7] + c[3])) / 2;
	}
}
