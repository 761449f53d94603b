package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 레이싱 트랙 주위의 타워. */
public final class Tower {
	/** 타워 이미지 경로. */
	public static String towerPath = "/obj_tower.png";
	public static String lightPath = "/fx_light_tower.png";
	public static Image towerImage;
	public static Image lightImage;
	/** 각 단의 클립 너비 (픽셀). */
	public static int clipWidth;
	/** 각 단의 클립 높이 (픽셀). */
	public static int clipHeight;
	/** 그려질 타워 단 개수. */
	public int towerCount;
	/** 타워의 X 위치. */
	public int posX;
	/** 타워의 Y 위치. */
	public int posY;
	
	private int stepX;
	private int stepY;

	public Tower(int x, int y, int width, int height, int count) {
		posX = x;
		posY = y;
		clipWidth = width;
		clipHeight = height;
		try {
			// A count of zero or less defaults to 5 levels.
			if (count <= 0) {
				towerCount = 5;
			} else {
				towerCount = count;
			}
			towerImage = GameUtil.loadCachedImage(towerPath, "TOWER_IMG");
			lightImage = GameUtil.loadCachedImage(lightPath, "TOWER_LIGHT");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 타워를 렌더링합니다. 각 단을 step만큼 어긋나게 겹쳐 그립니다. */
	public final void draw(Graphics g) {
		// 카메라 기준 상대 좌표 계산
		int gx = posX - GameUtil.cameraX;
		int gy = posY - GameUtil.cameraY;

		// 타워 단을 차례로 그리기
		int i;
		// The first towerCount-1 levels each shift one step further up and left, and the light
		// level is drawn last at index towerCount-1. stepX and stepY stay 0 until setStep is
		// called, so all levels overlap.
		for (i = 0; i < towerCount - 1; i++) {
			// 1. 설정된 크기만큼 클리핑
			g.setClip(gx - (i + 1) * stepX, gy - (i + 1) * stepY, clipWidth, clipHeight);
			
			// 2. 프레임 이미지를 클리핑 영역 위치에 그리기
			// (클리핑으로 인해 화면엔 정해진 크기만큼만 표시됨)
			g.drawImage(towerImage,
					gx - (i + 1) * stepX,
					gy - (i + 1) * stepY,
					Graphics.LEFT | Graphics.TOP);
		}
		
		// 마지막 단: 검은 바탕에 네 모서리 조명
		g.setColor(0x000000);
		int vx = gx - (i + 1) * stepX;
		int vy = gy - (i + 1) * stepY;
		int lWidth = lightImage.getWidth();
		int lHeight = lightImage.getHeight();
		
		// The clip is set to this level first, so the fill covers all of it and not only where
		// the level below overlaps it.
		g.setClip(vx, vy, clipWidth, clipHeight);
		g.fillRect(vx, vy, clipWidth, clipHeight);
		
		g.drawImage(lightImage, vx + 4, vy + 4, Graphics.LEFT | Graphics.TOP);
		g.drawImage(lightImage, vx + clipWidth - (lWidth + 4), vy + 4, Graphics.LEFT | Graphics.TOP);
		g.drawImage(lightImage, vx + 4, vy + clipHeight - (lHeight + 4), Graphics.LEFT | Graphics.TOP);
		g.drawImage(lightImage, vx + clipWidth - (lWidth + 4), vy + clipHeight - (lHeight + 4), Graphics.LEFT | Graphics.TOP);
	}

	public final void setStep(int dx, int dy) {
		// Step is 1/16 of the offset from the tower centre to the player centre, for example
		// 160 px gives 10.
		stepX = dx >> 4;
		stepY = dy >> 4;
	}
}
