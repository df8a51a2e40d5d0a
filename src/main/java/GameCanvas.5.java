/*
 * Runs a J2ME game canvas. It draws the game-over screen, a scrolling text screen over a
 * wave-distorted splash image, floating experience labels, digit-strip numbers and sprites chosen
 * from an action table, and it keeps progress in a record store. State is shared through static
 * fields that other code reads and writes. The main ones are frameOffsets for the player's stats,
 * expFloats for the labels, and a single Player for music. Every drawing method uses the static
 * graphics, which must be set before any of them is called.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	private String[] optionItems;
	private int scrollOffset;
	public static int levelIndex;
	public boolean initialized = false;
	private static boolean scriptLoaded;
	private static Image[] menuImages = new Image[4];
	private static int[] levelThresholds;
	private int screenState;
	private int scrollTarget;
	private long waveTick;
	private int menuIndex2;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static Graphics graphics;
	public static int gameKeyState;
	public static int gameKeyMask;
	public static int screenState2 = 995;
	public static int tileSize = 16;
	public static Image npc1Image, npc2Image, npc3Image;
	public static int cameraX;
	public static int cameraY;
	private static Scene scene;
	private static Font font;
	private static short fontHeight;
	private int optionIndex;
	public static boolean started = false;
	public static boolean loaded;
	public static int[] mapColumns;
	public static int[] mapRows;
	/**
	 * Player stats by index, as the code's comments show: 0 level, 1/2 current/max HP, 3/4
	 * current/max MP, 5 attack, 6 defence, 7 experience, 8 experience needed for the next level.
	 */
	public static int[] frameOffsets;
	private static int expAnimTick;
	private static boolean expActive;
	private static int[] levelBonus;
	/**
	 * Groups of four ints per floating label: amount, world x, world y, rise so far; an amount of
	 * 0 marks a free slot.
	 */
	private static int[] expFloats;
	public static DirectGraphics directGraphics;
	public static int counterZ;
	private static int counterS;
	private static Player music;
	private static String[] musicTypes;
	private static int actionState;
	private static String currentMusic;
	private static int actionIndex;
	private static int cycleCount;
	private static int bannerLevel;

	/**
	 * Writes levelIndex, then every frameOffsets entry, then bannerLevel as ints; loadProgress
	 * reads them back in exactly this order, so both methods and the length of frameOffsets must
	 * stay in step.
	 */
	private static void saveProgress() {
		int savedLevel = levelIndex;
		byte[] data = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			System.out.println("开始记录关卡数" + levelIndex);
			out.writeInt(levelIndex);
			for (int i = 0; i < frameOffsets.length; i++) {
				out.writeInt(frameOffsets[i]);
			}
			out.writeInt(bannerLevel);
			data = buffer.toByteArray();
			buffer.close();
			out.close();
		} catch (Exception ignored) {
		}

		try {
			// Opening with create set to true makes the first save create the store.
			RecordStore rms, store = rms = RecordStore.openRecordStore(
					"wudangkkkk999", true);

			// 3. 写入第一条记录（序列化数据）
			if (rms.getNumRecords() > 0) {
				// Record IDs start at 1, so record 1 is the first one ever added, and later saves
				// overwrite it.
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}

			rms.closeRecordStore();
		} catch (Exception ignored) {
		}

		levelIndex = savedLevel;

	}

	/**
	 * Returns true only when the store exists and holds a record; opening with create set to false
	 * throws when there is no store, and the catch turns that into false.
	 */
	private static boolean loadProgress() {
		RecordStore rms;
		byte[] data = null;
		try {
			if ((rms = RecordStore.openRecordStore("wudangkkkk999", false))
					.getNumRecords() > 0) {
				data = rms.getRecord(1);

				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);

				levelIndex = dis.readInt();
				for (int i = 0; i < frameOffsets.length; i++) {
					frameOffsets[i] = dis.readInt();
				}
				// Current HP is set to max after loading, so a loaded game always resumes at full
				// health.
				frameOffsets[1] = frameOffsets[2]; // 满血状态

				bannerLevel = dis.readInt();
				dis.close();
				rms.closeRecordStore();
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * When scriptLoaded is false this shows the map and status bar with one confirm label. When it
	 * is true it draws the actors over a tinted screen, adds an outlined centred message and
	 * offers two choices.
	 */
	private void drawMenu() {
		int i;
		String line;
		setClipRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		drawMap(Scene.mapX, Scene.mapY);
		if (!scriptLoaded) {
			Scene.drawActors();
		}
		drawStatusBar();
		if (scriptLoaded) {
			Scene.drawActors();
			fillScreen(9198344);

			String msg = "宝藏...我的宝藏...!";

			optionItems = wrapText(msg, screenWidth >> 1);
			for (i = 0; i < optionItems.length; i++) {
				line = optionItems[i];
				// Lines stack from one eighth of the height down, e.g. 320 >> 3 = 40, then 40 +
				// font height, and so on.
				int lineY = (screenHeight >> 3) + i * font.getHeight();
				int lineX = (screenWidth - font.stringWidth(line)) / 2;
				// 红色描边，白色正文
				graphics.setFont(font);
				graphics.setColor(0xff0000);
				graphics.drawString(line, lineX + 1, lineY, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(line, lineX - 1, lineY, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(line, lineX, lineY + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(line, lineX, lineY - 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xffffff);
				graphics.drawString(line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (!scriptLoaded) {
			drawSoftKeys("确认", null);
		} else {
			drawSoftKeys("回主菜单", "重新开始");
		}
		// Key bits 0x10000 and 0x8000 are the two actions shown by the labels above.
		boolean left = (gameKeyState & 0x10000) != 0;
		boolean right = (gameKeyState & 0x8000) != 0;
		if (left) {
			counterZ = 0;
			// At level 20 or below, HP and MP are refilled and levelIndex is rounded down to a
			// multiple of 7; e.g. 17 gives cycleCount 2 and levelIndex 14, then state 2.
			if (levelIndex <= 20) {
				screenState2 = 2;
				frameOffsets[1] = frameOffsets[2]; // 满血状态
				frameOffsets[3] = frameOffsets[4]; // 满魔状态
				cycleCount = levelIndex / 7;
				levelIndex = cycleCount * 7;
			} else {
				startGame();
			}
		} else if (right) {
			counterZ = 0;
			startGame();
		}
	}

	/**
	 * Waits 60 frames (menuIndex2), then scrolls msgs up by screenState pixels per frame until the
	 * text has passed. Once optionIndex becomes 1 it resets and either starts the game (state 13)
	 * or goes to state 2 and drops the splash image.
	 */
	private void drawScrollText(String[] msgs) {

		try {
			if (menuImages[0] == null) {
				loadSplashImage(0, "/cn.png");
			}
		} catch (Exception ignored) {
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		fillScreen(0);
		if (optionIndex == 0) {
			if (menuIndex2 >= 60) {
				graphics.setClip(0, 6, screenWidth, screenHeight - 60);
				graphics.setFont(font);
				for (int i = 0; i < msgs.length; i++) {
					graphics.setColor(0xFFFFFF);
					int textY = screenHeight - 30 - scrollOffset + i
							* (fontHeight + 3);
					int rgb = 0xFFFFFF;
					// Lines fade near the edges: textY 300 gives 20/7 = 2, so 0x111111 + 2 *
					// 0x111111 = 0x333333; textY 80 gives 10, so 0x111111 + 0xA0A0A0 = 0xB2B2B2.
					if (textY >= 280 && textY <= 320) {
						rgb = 0x111111 + (Math.abs(textY - 320) / 7) * 0x111111;
					} else if (textY >= 0 && textY <= 200) {
						rgb = 0x111111 + (textY / 8) * 0x101010;
					}
					drawText(msgs[i], -1, textY, rgb, 0);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				// The black band over the top 30 rows hides text that has scrolled up under it.
				graphics.fillRect(0, 0, screenWidth, 30);
				scrollOffset += screenState;
				// Scrolling ends past the text height plus a margin; e.g. 10 lines, fontHeight 16
				// and height 320 end after 11 * 16 + 160 = 336 pixels.
				if (scrollOffset > (msgs.length + 1) * fontHeight
						+ screenHeight - 160) {
					optionIndex = 1;
				}
			} else {
				menuIndex2++;
			}
		} else {
			menuIndex2 = -2;
			if (menuIndex2 > 0) {
				menuIndex2--;
			} else {
				optionIndex = 0;
				scrollOffset = 0;
				if (screenState2 == 13) {
					screenState2 = 5;
					startGame();
				} else {
					screenState2 = 2;
					menuImages[0] = null;
				}
			}
		}
		// Key bit 0x10000 skips straight to the end.
		if ((gameKeyState & 0x10000) != 0) {
			optionIndex = 1;
		}
		// Holding any key in mask 0x900 speeds the scroll from 1 to 8 pixels a frame.
		if ((gameKeyMask & 0x900) != 0) {
			screenState = 8;
		} else {
			screenState = 1;
		}
		if (screenState2 != 13 && menuImages[0] != null) {
			graphics.drawImage(menuImages[0], 0 - menuIndex2, 30,
					Graphics.TOP | Graphics.LEFT);
		}
		if (menuImages[0] != null) {
			Image image = menuImages[0];
			int waveX = 0 - menuIndex2;
			if (360 <= image.getWidth()) {
				image.getHeight();
			}
			this.waveTick++;
			// 逐行按正弦偏移绘制，形成波动效果
			for (int r = 0; r < 20; r++) {
				int delta = (int) (2 * (r + 20)
						* Math.sin(2.0 * (20 - r) / (r + 1) + waveTick) / 20.0);
				if (r + delta < 0) {
					delta = -r;
				} else if (r + delta >= 20) {
					delta = 20 - r - 1;
				}
				graphics.setClip(waveX, r + 140, 360, 1);
				graphics.drawImage(image, waveX, 30 - delta,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// The top and bottom 30-pixel bars are painted black again so that the image and wave
		// never show in the label areas.
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, 30);
		graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
		if (screenState2 != 13) {
			drawSoftKeys(null, "跳过");
		} else {
			drawSoftKeys(null, "结束");
		}
	}

	public static void loadNpcImages() {
		try {
			if (npc1Image == null) {
				npc1Image = Image.createImage("/npc1.png");
			}
			if (npc2Image == null) {
				npc2Image = Image.createImage("/npc2.png");
			}
			if (npc3Image == null) {
				npc3Image = Image.createImage("/npc3.png");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the part of src starting at (xx, yy) at dstX, dstY by clipping; width and height both
	 * -1 mean the whole image. The clip is left set for the caller to reset.
	 */
	public static void drawImageClipped(Image src, int dstX, int dstY,
			int width, int height, int xx, int yy) {
		if (width == -1 && height == -1) {
			width = src.getWidth();
			height = src.getHeight();
		}
		graphics.setClip(dstX, dstY, width, height);
		graphics.drawImage(src, dstX - xx, dstY - yy, 0);
	}

	/**
	 * The image is a strip with digit d at x = d * xx. Values outside 0..99999999 show as 0.
	 * Alignment a: 1 puts the right edge at x, 2 centres on x, anything else puts the left edge at
	 * x.
	 */
	final public static void drawNumber(Image image, int number, int x, int y,
			int xx, int yy, int a) {
		if (number > 99999999 || number < 0) {
			number = 0;
		}
		int i = 0;
		final byte numbernum = (byte) 8;
		int[] digits = new int[numbernum];
		digits[7] = number / 10000000 % 10;
		digits[6] = number / 1000000 % 10;
		digits[5] = number / 100000 % 10;
		digits[4] = number / 10000 % 10;
		digits[3] = number / 1000 % 10;
		digits[2] = number / 100 % 10;
		digits[1] = number / 10 % 10;
		digits[0] = number % 10;
		// i becomes the count of significant digits, never below 1: for 305 it is 3, for 0 it is
		// 1, so a single 0 is drawn.
		for (i = numbernum; i > 1; i--) {
			if (digits[i - 1] > 0) {
				break;
			}
		}
		int dx;
		if (a == 1) {
			// e.g. 305 with xx 8 and a = 1 starts at x - 24.
			dx = x - i * xx;
		} else if (a == 2) {
			dx = x - i * xx / a;
		} else {
			dx = x;
		}
		for (int n = 0; n < i; n++) {
			graphics.setClip(dx + n * xx, y, xx, yy);
			graphics.drawImage(image,
					dx + (n - digits[i - 1 - n]) * xx, y, Graphics.TOP
							| Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

	}

	/**
	 * 画经验
	 */
	private static void drawExpFloats() {
		// Each live slot is drawn relative to the map and rises 3 pixels per frame. It is cleared
		// once the rise passes 30, i.e. after 11 frames starting from 0. expActive turns off when
		// no slot was drawn and slot 4 is empty.
		String text;
		int num = 0;
		if (!expActive) {
			return;
		}
		if (expFloats[3] == 1) {
			expAnimTick = 1;
		}
		for (int b = 0; b < 5; b++) {
			if (expFloats[b << 2] != 0) {
				text = "经验：" + expFloats[b << 2];

				int textX = expFloats[(b << 2) + 1] - Scene.mapX;
				int textY = expFloats[(b << 2) + 2] - Scene.mapY
						- expFloats[(b << 2) + 3];
				drawText(text, textX - 30, textY, 0xFFFFFF, 0xFFFFFF);
				num++;
				System.out.println("画几遍？ = " + b);
				expFloats[(b << 2) + 3] += 3;
				expAnimTick += 2;
				if (expFloats[(b << 2) + 3] > 30) {
					for (int a = 0; a < 4; a++) {
						expFloats[(b << 2) + a] = 0;
					}
				}
			} else if (b == 4 && num == 0) {
				expActive = false;
			}
		}
	}

	/**
	 * 加经验
	 */
	public static void addExperience(int exp, int x, int y) {

		// Takes the first free slot among the first four, or slot 4 when all four are in use. The
		// label starts 60 above y, with rise 1 instead of 0 while actors[0].flags[0] is set, and
		// the experience is then applied.
		int emptyPos;
		System.out.println("加经验");
		expActive = true;

		for (emptyPos = 0; emptyPos < 4; emptyPos++) {
			if (expFloats[emptyPos << 2] == 0) {
				break;
			}
		}
		System.out.println("a = " + emptyPos);
		expFloats[emptyPos << 2] = exp;
		expFloats[(emptyPos << 2) + 1] = x;
		expFloats[(emptyPos << 2) + 2] = y - 60;
		expFloats[(emptyPos << 2) + 3] = 0;
		if (Scene.actors[0].flags[0]) {
			expFloats[(emptyPos << 2) + 3] = 1;
		}
		advanceStage(exp);
		if (levelIndex == 4) {
			counterS++;
			if (counterS == 6) {
				counterS = 0;
			}
		}
		if (levelIndex == 10) {
			counterS++;
			if (counterS == 1) {
				counterS = 0;
			}
		}
		if (levelIndex == 16) {
			counterS++;
			if (counterS == 1) {
				counterS = 0;
			}
		}
	}

	/**
	 * 进阶
	 */
	private static void advanceStage(int exp) {
		// Adds exp to frameOffsets[7]. On reaching the threshold, the excess carries over, the
		// level goes up and the stats are rebuilt. E.g. 90 of 100 plus 30 reaches level up with 20
		// carried, and the next pass adds those 20 to the cleared total.
		do {
			frameOffsets[7] += exp;
			if (frameOffsets[7] < frameOffsets[8]) {
				break;
			}
			int overflow = frameOffsets[7] - frameOffsets[8];
			frameOffsets[7] = 0;
			// The next threshold is read with the level before it is incremented, so
			// levelThresholds needs an entry for every level reached.
			frameOffsets[8] = levelThresholds[frameOffsets[0]];
			frameOffsets[0]++;
			frameOffsets[2] = 120 + 18 * (frameOffsets[0] - 1)
					+ levelBonus[0]; // 血量
			frameOffsets[4] = 100 + 15 * (frameOffsets[0] - 1)
					+ levelBonus[1]; // 魔量

			frameOffsets[1] = frameOffsets[2]; // 满血状态
			frameOffsets[3] = frameOffsets[4]; // 满魔状态

			// e.g. at level 2 attack is 30 + 16 + 2 + levelBonus[2] = 48 + levelBonus[2].
			frameOffsets[5] = 30 + 16 * (frameOffsets[0] - 1)
					+ frameOffsets[0] + levelBonus[2]; // 攻
			frameOffsets[6] = 5 + 9 * (frameOffsets[0] - 1) + frameOffsets[0]
					+ levelBonus[3]; // 防
			// Every third level raises levelBonus[4].
			if (frameOffsets[0] % 3 == 0) {
				levelBonus[4]++;
			}
			exp = overflow;
		} while (exp > 0);
	}

	/**
	 * 播放音乐
	 */
	private void playMusic(String name, boolean loop, int type) {
		// Switches only when name differs from currentMusic. pauseGame releases the old player and
		// clears the name, and the name is set again only after start succeeds, so a failed load
		// is retried on the next call. currentMusic must be non-null.
		if (!currentMusic.equals(name)) {
			pauseGame();
			loadMusic(name, loop, 1);
			try {
				if (music != null) {
					music.realize();
					music.prefetch();
					music.start();
					currentMusic = name;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads "/" + name + ".mid". If that resource is absent, music is left as it was, which after
	 * pauseGame is null. A loop count of -1 repeats the track forever.
	 */
	private void loadMusic(String name, boolean loop, int type) {
		try {
			InputStream is;
			if ((is = this.getClass().getResourceAsStream(
					"/" + name + ".mid")) != null) {
				music = Manager.createPlayer(is, musicTypes[type]);
				music.realize();
				if (loop) {
					music.setLoopCount(-1);
				}
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void pauseGame() {
		try {
			// The player is stopped, deallocated and closed in that order, then nulled so that
			// later calls do nothing.
			if (music != null) {
				music.stop();
				music.deallocate();
				music.close();
				music = null;
				currentMusic = "";
				System.gc();
			}
		} catch (Exception e) {
		}
	}

	public static void setActionState(int actionState1, int base) {
		actionState = actionState1;
		// Cases 0 and 1 give the six actors after base the same actions. Case 2 puts actor base +
		// 1 10240 units left of actor 0 at the same y and takes cameraY from it.
		switch (actionState1) {
		case 0:
		case 1: {
			Scene.actors[base + 1].setAction(1, 1);
			Scene.actors[base + 2].setAction(3, 1);
			Scene.actors[base + 3].setAction(1, 1);
			Scene.actors[base + 4].setAction(3, 1);
			Scene.actors[base + 5].setAction(4, 1);
			Scene.actors[base + 6].setAction(5, 1);
			break;
		}
		case 2: {
			Scene.actors[base + 1].x = Scene.actors[0].x - 10240;
			Scene.actors[base + 1].y = Scene.actors[0].y;
			cameraY = Scene.actors[base + 1].cameraY;
			break;
		}
		}
	}

	private Image background;
	private Image[] logoImages;
	private int canvasWidth;
	private int canvasHeight;
	private int[] buttonX;
	private int[] spriteTypes;
	private int baseY;
	private int[][] actionTable;
	private Image bannerImage;
	private Image gemImage;

	/**
	 * Centres the background (anchor 3 is HCENTER | VCENTER) and reads three (kind, value) pairs
	 * from row actionIndex. Kind -1 is skipped, and kinds 3 and 4 use buttonX[0] and buttonX[2].
	 * Kind 5 picks an image by matching value against spriteTypes; any other kind indexes
	 * logoImages, with value as a vertical offset.
	 */
	private void paintSprites(Graphics g) {
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(background, canvasWidth / 2, canvasHeight / 2, 3);
		for (int a = 0; a < 3; a++) {
			if (actionTable[actionIndex][a << 1] == -1) {
				continue;
			}
			int nw = buttonX[a];
			if (actionTable[actionIndex][a << 1] == 3) {
				nw = buttonX[0];
			} else if (actionTable[actionIndex][a << 1] == 4) {
				nw = buttonX[2];
			}
			if (actionTable[actionIndex][a << 1] == 5) {
				int[] offset = {0, -1, -1};
				if (actionTable[actionIndex][(a << 1) + 1] == spriteTypes[0]) {
					g.drawImage(bannerImage, nw + offset[a], baseY + 55,
							Graphics.TOP | Graphics.HCENTER);
				} else if (actionTable[actionIndex][(a << 1) + 1] == spriteTypes[1]) {
					// Here the kind is 5, so logoImages[5] is drawn and the array needs at least
					// six entries.
					g.drawImage(logoImages[actionTable[actionIndex][a << 1]],
							nw, baseY + 28 + 55,
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (actionTable[actionIndex][(a << 1) + 1] == spriteTypes[2]) {
					g.drawImage(gemImage, nw + offset[a], baseY + 55,
							Graphics.TOP | Graphics.HCENTER);
				}

			} else {
				g.drawImage(logoImages[actionTable[actionIndex][a << 1]], nw,
						actionTable[actionIndex][(a << 1) + 1] + baseY + 28
								+ 55, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

	}
}
