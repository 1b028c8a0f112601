/*
 * Loads the game's images, sprites, particle effects, billboards and localized text one step at a
 * time, and provides shared menu drawing helpers: text wrapping, outlined and fading scrolling
 * text, soft-key labels, scroll easing and a starfield backdrop. Callers invoke runLoadStep
 * repeatedly, and its counter loadStep also decides when the starfield starts moving. Text goes
 * from the language stream through wrapText or wrapTextToWidth into layoutWrappedLines. That
 * method leaves its result in the shared wrappedLines field, which drawScrollingText draws. Key
 * presses are static flags that the consume methods read and clear, and all state is static.
 */
package com.melnobex.SpaceHulk;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuView {
	/**
	 * When true, the select action moves to the left soft key and back to the right;
	 * drawSoftKeyLabels and the consume methods both follow it.
	 */
	public static boolean softKeysSwapped = false;

	/**
	 * In this file it serves only as the class handle for getResourceAsStream when the language
	 * file is opened.
	 */
	public static Constants textData = new Constants();
	public static GameStateController appController = new GameStateController();
	public static ParticleSystem particleConfig = new ParticleSystem();
	/**
	 * Indices returned by particleConfig.addEffect in load step 17, kept so other code can name an
	 * effect.
	 */
	public static int sparkEffectId, flameEffectId, smokeEffectId, bloodEffectId, laserEffectId;

	/**
	 * Current eased scroll offsets, moved toward targetScrollX/targetScrollY by updateScroll and
	 * never left below 0 by it.
	 */
	public static int scrollX = 0, scrollY = 0;

	/**
	 * Billboard slots are filled by index in load steps 36 to 43; the indices are not contiguous.
	 */
	public static RaycastEngine billboardStore = new RaycastEngine();

	public static Image wallTex02, wallTex02Alt;
	public static Image wallTex03, wallTex03Alt;
	public static Image wallTex04, wallTex04Alt;
	public static Image floorTex02;
	public static Image boltOverlay1, boltOverlay2;
	public static AnimatedSprite[] clawSwipeSprites = new AnimatedSprite[3];

	public static Image marineBorderBottom, marineBorderTop, stealerBorderTop;
	public static Image marineLevelIcon, stealerLifeIcon, marineLifeIcon;

	public static AnimatedSprite scoreFont;
	public static AnimatedSprite[] marineSprites        = new AnimatedSprite[3];
	public static AnimatedSprite[] tsmStandingSprites   = new AnimatedSprite[3];
	public static AnimatedSprite genestealerSprite;
	public static AnimatedSprite genestealerStandingSprite;
	public static AnimatedSprite blipSprite;
	public static AnimatedSprite catSprite;
	public static AnimatedSprite iconsOnSprite, iconsOffSprite;
	public static AnimatedSprite capIconSprite;
	public static AnimatedSprite tsmBorderSprite, gsBorderSprite;
	public static AnimatedSprite apcpSprite;

	public static Image            tacmapBackground;
	public static AnimatedSprite   tacCrosshairSprite;
	public static AnimatedSprite   tacmapIconSprite;
	public static AnimatedSprite   tacmapFlameSprite;

	public static AnimatedSprite   campaignSprite;
	public static AnimatedSprite   campaignExtrasSprite;

	public static Image splashTHQImage, splash40KImage, reserveImage;
	public static Image splashLogoImage;
	public static AnimatedSprite   arrowSprite;

	/**
	 * Output of the latest layoutWrappedLines call; each call replaces it with a new array, so
	 * arrays returned earlier stay intact.
	 */
	public static String[] wrappedLines;
	public static boolean soundEnabled   = true;
	public static boolean vibrationEnabled = true;
	public static boolean musicEnabled = false;

	/**
	 * Seeded from the clock, so the sequence differs between runs.
	 */
	static Random random = new Random(System.currentTimeMillis() | 0xFACE0FFL);
	/**
	 * Returns a value in 0..bound-1 for a positive bound, and 0 for a bound of 0.
	 */
	public static final int nextRandom(int bound) {
		if (bound == 0) return 0;
		// The remainder of a negative nextInt() is negative or zero, e.g. -7 % 5 = -2, which the
		// next line shifts to 3.
		int value = random.nextInt() % bound;
		return value < 0 ? value+bound : value;
	}

	/**
	 * A target of -1 is idle; targets hold 0 until first set, so an early updateScroll eases
	 * toward 0.
	 */
	public static int targetScrollX, scrollStepX, scrollDistanceX;
	public static int targetScrollY, scrollStepY, scrollDistanceY;

	// Eases scrollX/scrollY toward their targets; a target of -1 means idle.
	public static final void updateScroll() {
		if (targetScrollX > -1) {
			// The step shrinks as the distance shrinks and is always smaller than the distance, or
			// 1 when the distance is 2 or less, so the scroll never overshoots. From 0 to 150 it
			// moves by 28, 28, 16, 14, 12, 12, 10, 10, 8, 6, 4, 1, 1.
			scrollDistanceX = Math.abs(scrollX - targetScrollX);
			if (scrollDistanceX > 112) scrollStepX = 28;
			else if (scrollDistanceX > 96) scrollStepX = 20;
			else if (scrollDistanceX > 80) scrollStepX = 16;
			else if (scrollDistanceX > 64) scrollStepX = 14;
			else if (scrollDistanceX > 48) scrollStepX = 12;
			else if (scrollDistanceX > 24) scrollStepX = 10;
			else if (scrollDistanceX > 16) scrollStepX = 8;
			else if (scrollDistanceX > 8) scrollStepX = 6;
			else if (scrollDistanceX > 4) scrollStepX = 4;
			else if (scrollDistanceX > 2) scrollStepX = 2;
			else scrollStepX = 1;
			if (scrollX > targetScrollX) scrollX -= scrollStepX;
			else if (scrollX < targetScrollX) scrollX += scrollStepX;
			// Keeps the offset from going negative even if it started below 0.
			if (scrollX < 0) scrollX = 0;
			// Only an exact match clears the target, which the step table guarantees is reached.
			if (scrollX == targetScrollX) targetScrollX = -1;
		}
		// The vertical axis uses the same step table and stopping rule as the horizontal one.
		if (targetScrollY > -1) {
			scrollDistanceY = Math.abs(scrollY - targetScrollY);
			if (scrollDistanceY > 112) scrollStepY = 28;
			else if (scrollDistanceY > 96) scrollStepY = 20;
			else if (scrollDistanceY > 80) scrollStepY = 16;
			else if (scrollDistanceY > 64) scrollStepY = 14;
			else if (scrollDistanceY > 48) scrollStepY = 12;
			else if (scrollDistanceY > 24) scrollStepY = 10;
			else if (scrollDistanceY > 16) scrollStepY = 8;
			else if (scrollDistanceY > 8) scrollStepY = 6;
			else if (scrollDistanceY > 4) scrollStepY = 4;
			else if (scrollDistanceY > 2) scrollStepY = 2;
			else scrollStepY = 1;
			if (scrollY > targetScrollY) scrollY -= scrollStepY;
			else if (scrollY < targetScrollY) scrollY += scrollStepY;
			if (scrollY < 0) scrollY = 0;
			if (scrollY == targetScrollY) targetScrollY = -1;
		}
	}

	/**
	 * Index of the next step to run; the last step is 100, and it ends at 101. drawStarfield reads
	 * it to tell whether loading has finished.
	 */
	public static int loadStep   = 0;
	/**
	 * Set when a step throws; loading still continues with the next step.
	 */
	public static boolean loadFailed = false;
	/**
	 * Guards runLoadStep against being re-entered while a step is running.
	 */
	private static boolean loadingInProgress = false;
	public static boolean langLoaded = false;
	/**
	 * Label pieces read in step 70 and joined around each outro and intro slide text; step 97
	 * clears them.
	 */
	private static String labelPrefixA;
    private static String labelPrefixB;
    private static String labelSuffix;

	public static InputStream langStream;
	/**
	 * Read in strict sequence by steps 45 to 96, so the .lng file must hold its strings in exactly
	 * the order and count those steps consume.
	 */
	public static DataInputStream langReader;

	// Performs one step of the incremental resource/text loading; returns true once all steps are done.
	public static final boolean runLoadStep() {
		// A re-entrant call does nothing and reports that loading is unfinished.
		if (loadingInProgress) return false;
		loadingInProgress = true;
		try {
			// Step numbers with no case go to default and only advance loadStep.
			switch (loadStep) {
			case 0:
				SystemUtil.init();
				splashTHQImage = Image.createImage("/splashTHQ.png");
				splash40KImage = Image.createImage("/splash40K.png");
				break;
			case 1:
				splashLogoImage = Image.createImage("/splashLogo.png");
				break;
			case 3:
				arrowSprite = new AnimatedSprite("/arrows.png",2,1,8,8);
				break;
			case 4:
				// The sprite is created but not stored in any field.
				new AnimatedSprite("/tickcross.png", 1,3,16,16);
				break;
			case 5:
				TiledBackground.tileImage = Image.createImage("/tiles.png");
				break;
			case 6:
				tsmStandingSprites[0] = new AnimatedSprite("/spriteTSM_STANDING.png", 1, 1, 40, 40, 20, 20);
				tsmStandingSprites[1] = new AnimatedSprite("/spriteTSM_STANDING2.png", 1, 1, 40, 40, 20, 20);
				tsmStandingSprites[2] = new AnimatedSprite("/spriteTSM_STANDING3.png", 1, 1, 40, 40, 20, 20);
				break;
			case 7:
				marineSprites[0] = new AnimatedSprite("/spriteTSM_MARINE.png", 4, 4, 40, 40, 20, 20);
				// Each inner array lists frame indices for one animation sequence; all three
				// marine variants use the same layout.
				marineSprites[0].frameSequences = new int[][]{
					{0, 1, 2, 3, 4, 5, 6, 7},
					{7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9},
					{10, 10, 11, 11, 12, 12, 13, 13}
				};
				marineSprites[1] = new AnimatedSprite("/spriteTSM_SERGEANT.png", 4, 4, 40, 40, 20, 20);
				marineSprites[1].frameSequences = new int[][]{
					{0, 1, 2, 3, 4, 5, 6, 7},
					{7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9},
					{10, 10, 11, 11, 12, 12, 13, 13}
				};
				marineSprites[2] = new AnimatedSprite("/spriteTSM_FLAMER.png", 4, 4, 40, 40, 20, 20);
				marineSprites[2].frameSequences = new int[][]{
					{0, 1, 2, 3, 4, 5, 6, 7},
					{7, 7, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9},
					{10, 10, 11, 11, 12, 12, 13, 13}
				};
				break;
			case 8:
				genestealerStandingSprite = new AnimatedSprite("/spriteGS_STANDING.png", 1, 1, 40, 40, 20, 20);
				genestealerSprite = new AnimatedSprite("/spriteGS.png", 4, 4, 40, 40, 20, 20);
				genestealerSprite.frameSequences = new int[][]{
					{0, 0, 1, 2, 3, 4, 5, 6, 7, 7},
					{8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15}
				};
				break;
			case 9:
				blipSprite = new AnimatedSprite("/blip.png", 2, 2, 40, 40, 20, 20);
				blipSprite.frameSequences = new int[][]{
					{3, 3, 3, 3, 3, 0, 0, 1, 1, 2, 2}
				};
				break;
			case 10:
				tsmBorderSprite = new AnimatedSprite("/tsmBorderTOP.png",1,1,88,24,0,0);
				break;
			case 11:
				gsBorderSprite = new AnimatedSprite("/gsBorderTOP.png",1,1,88,24,0,0);
				break;
			case 12:
				tacmapBackground = Image.createImage("/tacmapBG.png");
				break;
			case 13:
				tacCrosshairSprite = new AnimatedSprite("/sh_tacscrcrosshair.png",7,1,32,32,16,16);
				// Sequence 0 is a single still frame, selected right away on the next line.
				tacCrosshairSprite.frameSequences = new int[][]{{0}, {1,1,2,2,3,3}, {4,4,5,5,6,6}};
				tacCrosshairSprite.setSequence(0);
				break;
			case 14:
				apcpSprite = new AnimatedSprite("/apcp.png",2,1,17,20,16,19);
				break;
			case 16:
				capIconSprite = new AnimatedSprite("/iconsCAP.png",2,1,32,7,0,0);
				capIconSprite.frameSequences = new int[][]{
					{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1}
				};
				break;
			case 17:
				// Set before the effects are added; the returned ids are stored for the effect
				// types named by these fields.
				particleConfig.effectCount = 23;
				sparkEffectId = particleConfig.addEffect(3,4,5,50, 153, 42, 253, 70,0,137, 10);
				flameEffectId = particleConfig.addEffect(3,4,5,50, 220, 220, 255, 75,75,100, 10);
				laserEffectId = particleConfig.addEffect(3,1,9,3, 255, 0, 0, 255,255,0, 10);
				smokeEffectId = particleConfig.addEffect(3,0,9,3, 153, 42, 253, 0,20,40, 10);
				bloodEffectId = particleConfig.addEffect(3,0,9,3, 150, 25, 25, 50,10,10, 10);
                particleConfig.addEffect(3,0,5,2, 200, 50, 0, 100,100,0, 10);
				break;
			case 18:
				iconsOnSprite = new AnimatedSprite("/iconsON.png",4,4,32,32,0,0);
				break;
			case 19:
				iconsOffSprite = new AnimatedSprite("/iconsOFF.png",4,4,32,32,0,0);
				break;
			case 20:
				tacmapIconSprite = new AnimatedSprite("/tacmapIcons.png",5,1,16,16,0,0);
				break;
			case 21:
				tacmapFlameSprite = new AnimatedSprite("/tacmapFlames.png",3,1,40,40,0,0);
				tacmapFlameSprite.frameSequences = new int[][]{
					{0,0,0,0, 1,1,1,1, 2,2,2,2}
				};
				break;
			case 22:
				catSprite = new AnimatedSprite("/CAT.png",1,1,40,40,20,20);
				break;
			case 23:
				campaignSprite = new AnimatedSprite("/campaign.png",6,1,16,16,0,0);
				break;
			case 24:
				campaignExtrasSprite = new AnimatedSprite("/campaignExtras.png",3,1,8,8,0,0);
				break;
			case 25:
				scoreFont = new AnimatedSprite("/sh_raycast_scorefont.png",10,1,8,16,0,0);
				break;
			case 26:
				marineBorderBottom = Image.createImage("/sh_raycast_marineborderbottom.png");
				break;
			case 27:
				marineBorderTop = Image.createImage("/sh_raycast_marinebordertop.png");
				marineLevelIcon = Image.createImage("/sh_raycast_marinelevelicon.png");
				break;
			case 28:
				stealerBorderTop = Image.createImage("/sh_raycast_bordertop_stealericon.png");
				break;
			case 29:
				wallTex02 = Image.createImage("/sh_walltex01_var02_test.png");
				wallTex02Alt = Image.createImage("/sh_walltex01_var02a_test.png");
				break;
			case 30:
				wallTex03 = Image.createImage("/sh_walltex01_var03_test.png");
				wallTex03Alt = Image.createImage("/sh_walltex01_var03a_test.png");
				break;
			case 31:
				wallTex04 = Image.createImage("/sh_walltex01_var04_test.png");
				wallTex04Alt = Image.createImage("/sh_walltex01_var04a_test.png");
				break;
			case 32:
				floorTex02 = Image.createImage("/sh_floortex02_var02.png");
				break;
			case 33:
				stealerLifeIcon = Image.createImage("/sh_raycast_stealerlifeicon.png");
				marineLifeIcon = Image.createImage("/sh_raycast_marinelifeicon.png");
				boltOverlay1 = Image.createImage("/sh_marine_bolter_overlay01.png");
				boltOverlay2 = Image.createImage("/sh_marine_bolter_overlay02.png");
				break;
			case 34:
				clawSwipeSprites[0] = new AnimatedSprite("/sh_stealer_clawswipe_overlay03.png",1,1,128,96,64,0);
				clawSwipeSprites[1] = new AnimatedSprite("/sh_stealer_clawswipe_overlay02.png",1,1,128,96,64,0);
				clawSwipeSprites[2] = new AnimatedSprite("/sh_stealer_clawswipe_overlay01.png",1,1,128,96,64,0);
				break;
			case 35:
				// Step 99 calls RaycastEngine.release, so anything depending on this init must
				// expect that call once loading ends.
				RaycastEngine.init();
				break;
			case 36:
				// Each billboard step catches its own exception, so a missing billboard file does
				// not set loadFailed.
				try {
					billboardStore.loadBillboard("sh_flame_billboard_01.msbin", 0);
					billboardStore.loadBillboard("sh_flame_billboard_02.msbin", 1);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 37:
				try {
					billboardStore.loadBillboard("sh_marine_billboard_front.msbin", 3);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 38:
				try {
					billboardStore.loadBillboard("sh_marine_billboard_attack01.msbin", 7);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 39:
				try {
					billboardStore.loadBillboard("sh_marine_billboard_death01.msbin", 9);
					billboardStore.loadBillboard("sh_marine_billboard_death02.msbin", 17);
					billboardStore.loadBillboard("sh_marine_billboard_walk01.msbin", 18);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 40:
				try {
					billboardStore.loadBillboard("sh_marine_billboard_walk03.msbin", 20);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 41:
				try {
					billboardStore.loadBillboard("sh_stealer_billboard_walk01.msbin", 12);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 42:
				try {
					billboardStore.loadBillboard("sh_stealer_billboard_walk02.msbin", 13);
					billboardStore.loadBillboard("sh_stealer_billboard_walk03.msbin", 14);
					billboardStore.loadBillboard("sh_stealer_billboard_walk04.msbin", 15);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 43:
				try {
					billboardStore.loadBillboard("sh_stealer_billboard_death01.msbin", 16);
					billboardStore.loadBillboard("sh_stealer_billboard_death02.msbin", 22);
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 44:
				try {
					// Opens /lang/<code>.lng for the selected language code and falls back to
					// /lang/en.lng if that throws.
					langStream = textData.getClass().getResourceAsStream(
						new StringBuffer().append("/lang/").append(MainCanvas.languageCodes[MainCanvas.languageIndex]).append(".lng").toString());
					new InputStreamReader(langStream);
					langReader = new DataInputStream(langStream);
				} catch (Exception e) {
					langStream = textData.getClass().getResourceAsStream("/lang/en.lng");
					new InputStreamReader(langStream);
					langReader = new DataInputStream(langStream);
				}
				// Steps 50 and 66 also request garbage collection.
				System.gc();
				break;
			case 45:
				// The first string in the file is read and discarded, which keeps the stream
				// aligned with the entries that follow.
				wrapText(langReader.readUTF());
				// Reads 28 more strings into seven menus of 8, 3, 1, 5, 5, 4 and 3 entries; menu 0
				// starts with a blank entry.
				Constants.menuItems = new String[][][]{
					{
						{""},
						wrapText(langReader.readUTF()),
						wrapText(langReader.readUTF()),
						wrapText(langReader.readUTF()),
						wrapText(langReader.readUTF()),
						wrapText(langReader.readUTF()),
						wrapText(langReader.readUTF()),
						wrapText(langReader.readUTF())
					},
					{wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF())},
					{wrapText(langReader.readUTF())},
					{wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF())},
					{wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF())},
					{wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF())},
					{wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF())}
				};
				// Keep only the first line of the first and third entries of menu 1.
				String[] firstEntry = new String[]{Constants.menuItems[1][0][0]};
				String[] thirdEntry = new String[]{Constants.menuItems[1][2][0]};
				Constants.menuItems[1] = new String[2][];
				Constants.menuItems[1][0] = firstEntry;
				Constants.menuItems[1][1] = thirdEntry;
				break;
			case 46:
				// Reads 15 strings: 3 difficulty names, 11 button labels used by
				// drawSoftKeyLabels, and the quit prompt.
				Constants.difficultyNames = new String[]{langReader.readUTF(),langReader.readUTF(),langReader.readUTF()};
				buttonLabels = new String[]{langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF()};
				Constants.quitGamePrompt = wrapText(langReader.readUTF());
				break;
			case 47:
				Constants.controlsHelp = wrapText(langReader.readUTF());
				Constants.rulesHelp = wrapText(langReader.readUTF());
				Constants.missionsHelp = wrapText(langReader.readUTF());
				break;
			case 48:
				Constants.firstPersonHelp = wrapText(langReader.readUTF());
				// Appends the program version to the about text before it is wrapped.
				Constants.aboutText = wrapText(
					new StringBuffer().append(langReader.readUTF()).append(SpaceHulkMidlet.version).toString());
				break;
			case 49:
				// Built from literals, not the language file; each '^' forces a line break, so
				// "^^" yields an empty line.
				Constants.publisherCredits = wrapText("PUBLISHER^^Mark Ellison^General Manager EMEA^^Helen Varga^Head of Production^^Paula Grint^Producer^^Owen Tarrant^Producer^^Gavin Holt^Producer^^Ray Lindqvist^Producer^^Peter Ansell^Marketing Manager^^Clara Whitby^PR Manager^^Martin Hale^Product Marketing Manager^^Ian Corbett^QA Lead^^Victor Lamm^QA Technician^^Kevin Doyle^QA Technician^^Philip Arno^QA Technician^^QA PARTNER^Neil Fraser^Hugh Barron^Colin Reid^^Special thanks to Tom Ashby");
				Constants.licensorCredits = wrapText("LICENSOR^^Licensing Manager^Lars Vikberg^^Product Manager - Licensing^Harper^^Licensing Coordinator^Duncan Pryce");
				break;
			case 50:
				// Until the splash time limit has passed, the step returns early without advancing
				// loadStep, so the same step runs again on the next call.
				if (System.currentTimeMillis() - MainCanvas.loadStartTime < MainCanvas.splashLimitMs) {
					loadingInProgress = false;
					return false;
				}
				Constants.developerCredits = wrapText(langReader.readUTF());
				System.gc();
				// Switches to screen 2 only when langLoaded is false.
				if (!langLoaded) {
					MainCanvas.screen = 2;
					System.gc();
				}
				break;
			case 51:
				MissionState.statusMessage = langReader.readUTF();
				break;
			case 52:
				MissionState.resumeText = langReader.readUTF();
				break;
			case 53:
				MissionState.turnLabel = langReader.readUTF();
				break;
			case 54:
				MissionState.killLabel = langReader.readUTF();
				break;
			case 55:
				MissionState.moveLabel = langReader.readUTF();
				break;
			case 56:
				// Reads 17 strings, each wrapped to 112 pixels instead of the default 152.
				MissionState.menuLabels = new String[][]{
					wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),
					wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),
					wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),
					wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),wrapTextToWidth(langReader.readUTF(),112),
					wrapTextToWidth(langReader.readUTF(),112)
				};
				break;
			case 57:
				MissionState.popupTexts = new String[][]{
					wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),
					wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF()),wrapText(langReader.readUTF())
				};
				break;
			case 58:
				// Allocates the three rows here; steps 59 and 60 fill rows 1 and 2, so they must
				// run after this step.
				MissionState.rowTexts = new String[3][];
				MissionState.rowTexts[0] = wrapText(langReader.readUTF());
				break;
			case 59:
				MissionState.rowTexts[1] = wrapText(langReader.readUTF());
				break;
			case 60:
				MissionState.rowTexts[2] = wrapText(langReader.readUTF());
				break;
			case 61:
				MissionState.rowTitles = new String[]{langReader.readUTF(),langReader.readUTF(),langReader.readUTF()};
				break;
			case 62:
				// Reads 18 descriptions, in rows of 4, 7 and 7.
				MissionState.cellDescriptions = new String[][]{
					{langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF()},
					{langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF()},
					{langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF(),langReader.readUTF()}
				};
				break;
			case 63:
				// Slide texts from here on are wrapped to 164 pixels.
				MissionState.winSlides = wrapTextToWidth(langReader.readUTF(),164);
				MissionState.failSlides = wrapTextToWidth(langReader.readUTF(),164);
				break;
			case 64:
				MissionState.marinesWinSlide = wrapTextToWidth(langReader.readUTF(),164);
				MissionState.stealersWinSlide = wrapTextToWidth(langReader.readUTF(),164);
				break;
			case 65:
				MissionState.marineVictorySlide = wrapTextToWidth(langReader.readUTF(),164);
				MissionState.marineDefeatSlide = wrapTextToWidth(langReader.readUTF(),164);
				break;
			case 66:
				MissionState.stealerVictorySlide = wrapTextToWidth(langReader.readUTF(),164);
				MissionState.stealerDefeatSlide = wrapTextToWidth(langReader.readUTF(),164);
				System.gc();
				break;
			case 67:
				// Step 67 allocates outroSlides and row 0; steps 68 and 69 fill the rest of row 0,
				// so this order must hold.
				MissionState.outroSlides = new String[3][][];
				MissionState.outroSlides[0] = new String[3][];
				MissionState.outroSlides[0][0] = wrapTextToWidth(langReader.readUTF(),164);
				break;
			case 68:
				MissionState.outroSlides[0][1] = wrapTextToWidth(langReader.readUTF(),164);
				break;
			case 69:
				MissionState.outroSlides[0][2] = wrapTextToWidth(langReader.readUTF(),164);
				break;
			case 70:
				// The three label pieces must be read before the first slide text, because they
				// precede it in the file.
				labelPrefixA = langReader.readUTF();
				labelPrefixB = langReader.readUTF();
				labelSuffix = langReader.readUTF();
				MissionState.outroSlides[1] = new String[6][];
				// Each slide is labelPrefixA, one string, labelSuffix, then a second string, so it
				// consumes two strings.
				MissionState.outroSlides[1][0] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 71:
				MissionState.outroSlides[1][1] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 72:
				MissionState.outroSlides[1][2] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 73:
				MissionState.outroSlides[1][3] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 74:
				MissionState.outroSlides[1][4] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 75:
				MissionState.outroSlides[1][5] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 76:
				// Row 2 is allocated here before steps 77 to 81 fill entries 1 to 5.
				MissionState.outroSlides[2] = new String[6][];
				MissionState.outroSlides[2][0] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 77:
				MissionState.outroSlides[2][1] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 78:
				MissionState.outroSlides[2][2] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 79:
				MissionState.outroSlides[2][3] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 80:
				MissionState.outroSlides[2][4] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 81:
				MissionState.outroSlides[2][5] = wrapTextToWidth(new StringBuffer().append(labelPrefixA).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 82:
				// Intro slides follow the same pattern as outro slides, but rows 1 and 2 use
				// labelPrefixB instead of labelPrefixA.
				MissionState.introSlides = new String[3][][];
				MissionState.introSlides[0] = new String[2][];
				MissionState.introSlides[0][0] = wrapTextToWidth(langReader.readUTF(),164);
				break;
			case 83:
				MissionState.introSlides[0][1] = wrapTextToWidth(langReader.readUTF(),164);
				break;
			case 84:
				MissionState.introSlides[1] = new String[6][];
				MissionState.introSlides[1][0] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 85:
				MissionState.introSlides[1][1] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 86:
				MissionState.introSlides[1][2] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 87:
				MissionState.introSlides[1][3] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 88:
				MissionState.introSlides[1][4] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 89:
				MissionState.introSlides[1][5] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 90:
				MissionState.introSlides[2] = new String[6][];
				MissionState.introSlides[2][0] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 91:
				MissionState.introSlides[2][1] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 92:
				MissionState.introSlides[2][2] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 93:
				MissionState.introSlides[2][3] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 94:
				MissionState.introSlides[2][4] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 95:
				MissionState.introSlides[2][5] = wrapTextToWidth(new StringBuffer().append(labelPrefixB).append(langReader.readUTF()).append(labelSuffix).append(langReader.readUTF()).toString(),164);
				break;
			case 96:
				// Reads the last four strings of the file: two slot names and two wrapped
				// descriptions.
				MissionState.slotNames = new String[]{langReader.readUTF(),langReader.readUTF()};
				MissionState.slotDescriptions = new String[][]{wrapText(langReader.readUTF()),wrapText(langReader.readUTF())};
				break;
			case 97:
				// Drops the label pieces and splash images once they are no longer needed, and
				// closes the language stream.
				labelPrefixB = null;
				labelPrefixA = null;
				labelSuffix = null;
				langReader.close();
				splashTHQImage = null;
				splash40KImage = null;
				// Quit prompts in five languages, taken from literals rather than the language
				// file.
				MainCanvas.textTable[0] = wrapText("Really quit?");
				MainCanvas.textTable[1] = wrapText("Tu veux arr\u00eater ?");
				MainCanvas.textTable[2] = wrapText("Uscire?");
				MainCanvas.textTable[3] = wrapText("Wirklich beenden?");
				MainCanvas.textTable[4] = wrapText("\u00bfAbandonar?");
				break;
			case 99:
				RaycastEngine.release();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any exception ends the step early, so fields that step had not yet assigned stay
			// unset.
			loadFailed = true;
		}
		loadingInProgress = false;
		// After step 100 runs, loadStep becomes 101. The controller then goes to state 2, the
		// screen to 3, and true is returned; later calls keep returning true.
		if (++loadStep > 100) {
			appController.setState(2);
			MainCanvas.screen = 3;
			return true;
		}
		return false;
	}

	/**
	 * Wraps to the default width of 152 pixels in the menu font and returns the array made by this
	 * call.
	 */
	public static final String[] wrapText(String text) {
		layoutWrappedLines(text,152,Constants.menuFont);
		return wrappedLines;
	}

	public static final String[] wrapTextToWidth(String text, int width) {
		layoutWrappedLines(text,width,Constants.menuFont);
		return wrappedLines;
	}

	/**
	 * Lines are spaced by the font height plus 2 pixels, the same spacing drawScrollingText uses.
	 */
	public static final void drawOutlinedLines(Graphics g, String[] lines, Font font,
			int x, int y, int anchor, int color, int outlineColor) {
		for (int i = 0; i < lines.length; i++)
			drawOutlinedString(g, lines[i], font, x, y + i * (font.getHeight() + 2), anchor, color, outlineColor);
	}

	/**
	 * The eight neighbouring pixel offsets: four diagonals, then up, down, left and right.
	 */
	private static int[][] directionOffsets = {{-1,-1},{1,-1},{-1,1},{1,1},{0,-1},{0,1},{-1,0},{1,0}};

	// Draws the text in the outline colour at the eight surrounding offsets, then in the main colour on top.
	public static final void drawOutlinedString(Graphics graphics, String text, Font font,
			int x, int y, int anchor, int color, int outlineColor) {
		// A null font falls back to the menu font.
		if (font == null) font = Constants.menuFont;
		graphics.setFont(font);
		graphics.setColor(outlineColor);
		// Uses the shared static textLineIndex as its loop counter, so any value a caller left
		// there is overwritten.
		for (textLineIndex = 0; textLineIndex < directionOffsets.length; textLineIndex++)
			graphics.drawString(text, x + directionOffsets[textLineIndex][0], y + directionOffsets[textLineIndex][1], anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	public static int textLineIndex;
	/**
	 * With the defaults the centre is 24 + ((184 - 24) >> 1) = 104; subtraction binds tighter than
	 * the shift.
	 */
	public static int creditStartY = 24, creditScrollEnd = 184, creditLineY, creditScrollY,
	scrollCenterY = creditStartY + (creditScrollEnd - creditStartY >> 1), creditLineAlpha;
	private static int wrapPos,wrapLastBreak,wrapLineStart;
	private static boolean wrapDone = false;
	private static boolean wrapMustBreak, wrapForcedBreak;
	private static int[] wrapMarks = new int[400];
	private static int wrapMarkIndex, wrapLineCount;

	/**
	 * Sets the vertical band and its centre, then draws as drawScrollingText; drawScrollingText
	 * alone uses whatever band was last set.
	 */
	public static final void drawScrollingTextInArea(Graphics g,boolean resetOnly, int top, int bottom) {
		creditStartY = top;
		creditScrollEnd = bottom;
		scrollCenterY = creditStartY + (creditScrollEnd - creditStartY >> 1);
		drawScrollingText(g,resetOnly);
	}

	// Scrolls wrappedLines upward inside the clip area, fading lines away from the centre.
	public static final void drawScrollingText(Graphics g, boolean resetOnly) {
		// A reset puts the first line at the bottom edge of the band, ready to scroll up again.
		if (resetOnly) {
			creditScrollY = creditScrollEnd;
			return;
		}
		g.setFont(Constants.menuFont);
		try {
			// Drawing is clipped to the band across the 176-pixel width and restored to the full
			// 176x208 area afterwards.
			g.setClip(0, creditStartY,176,creditScrollEnd - creditStartY);
			creditLineY = creditScrollY;
			// The text advances one pixel per call only while neither up nor down is held.
			if (!keyUp && !keyDown)
				creditScrollY--;
			for (int i = 0; i < wrappedLines.length; i++) {
				// A line is drawn only if its top lies between 20 pixels above the band and the
				// band's bottom edge.
				if (creditLineY > creditStartY - 20 && creditLineY < creditScrollEnd) {
					// Bands taller than 156 fade more slowly. With the default band of 24..184
					// (centre 104), a line at y 64 gets 255 - 80 = 175.
					if (creditScrollEnd - creditStartY > 156)
						creditLineAlpha = 255-(Math.abs(scrollCenterY - creditLineY) << 1);
					else
						creditLineAlpha = 255-(Math.abs(scrollCenterY-creditLineY) << 2);
					// A floor of 5 keeps far lines faintly visible instead of letting the value go
					// negative.
					if (creditLineAlpha < 5) creditLineAlpha = 5;
					g.setColor(creditLineAlpha, creditLineAlpha, creditLineAlpha);
					// Anchor 17 is TOP|HCENTER, so each line is centred on x 88.
					g.drawString(wrappedLines[i], 88, creditLineY, 17);
				}
				creditLineY += Constants.menuFont.getHeight() + 2;
				// Once the last line has passed above the band, scrolling restarts from the
				// bottom, so the text loops.
				if (i == wrappedLines.length - 1 && creditLineY < creditStartY - 20)
					creditScrollY = creditScrollEnd;
				// Lines below the band are skipped by stopping the loop early.
				if (creditLineY > creditScrollEnd) break;
			}
		} catch(Exception e) {}
		g.setClip(0, 0, 176, 208);
	}

	// Splits text into wrappedLines; '^' forces a break, over-long words are cut with a hyphen.
	// wrapMarks holds start/end index pairs, -5 marks a hyphenated cut and -1 ends the list.
	public static final void layoutWrappedLines(String text, int width, Font font) {
		try {
			// The first pass records line boundaries in wrapMarks; the second pass turns them into
			// strings. An empty text makes the first substring throw, giving the single line
			// ERROR.
			wrapPos = 0;
			wrapLastBreak = 0;
			wrapLineStart = 0;
			wrapDone = false;
			wrapLineCount = 0;
			wrapMarkIndex = 0;
			while (!wrapDone) {
				// A space is remembered as the last place a line may break; a trailing space is
				// measured like any other character.
				if (text.substring(wrapPos,wrapPos+1).equals(" ") && wrapPos + 1 < text.length()) {
					wrapLastBreak = wrapPos;
					wrapPos++;
				} else if (text.substring(wrapPos,wrapPos+1).equals("^")) {
					wrapLastBreak = wrapPos;
					wrapForcedBreak = true;
				} else if (font.stringWidth(text.substring(wrapLineStart, wrapPos)) < width) {
					// Text from the line start up to wrapPos still fits, so scanning continues; at
					// the last character the final line is closed.
					if (wrapPos + 1 < text.length()) wrapPos++;
					else {
						wrapMustBreak = true;
						wrapDone = true;
					}
				} else wrapMustBreak = true;
				// At every break the start of the current line is recorded first; the end mark
				// depends on the kind of break.
				if (wrapMustBreak || wrapForcedBreak) {
					wrapMarks[wrapMarkIndex++] = wrapLineStart;
					wrapLineCount++;
					if (wrapForcedBreak) {
						// A forced line ends just before the '^', and the next line starts after
						// it.
						wrapMarks[wrapMarkIndex++] = wrapPos;
						if (wrapPos + 1 < text.length()) wrapPos++;
						wrapForcedBreak = false;
						wrapLineStart = wrapPos;
					} else if (wrapDone) {
						// The final line includes the last character, and -1 ends the mark list.
						wrapMarks[wrapMarkIndex++] = wrapPos + 1;
						wrapMarks[wrapMarkIndex++] = -1;
					} else {
						// With no space since the line start, the word is cut at wrapPos and a -5
						// mark requests a hyphen. wrapPos is not advanced, so scanning resumes
						// from the cut.
						if (wrapLastBreak <= wrapLineStart) {
							wrapMarks[wrapMarkIndex++] = wrapPos;
							wrapMarks[wrapMarkIndex++] = -5;
							wrapLineStart = wrapPos;
						} else {
							// Otherwise the line ends at the last space; the next line starts on
							// that space, which trim removes later.
							wrapMarks[wrapMarkIndex++] = wrapLastBreak;
							wrapLineStart = wrapLastBreak;
						}
					}
					wrapMustBreak = false;
				}
			}
			// The array is sized from the line count taken in the first pass, so hyphen marks add
			// no lines.
			wrappedLines = new String[wrapLineCount];
			wrapLineCount = 0;
			wrapMarkIndex = 0;
			wrapDone = false;
			// Marks are read as start/end pairs until -1; a lone -5 after a pair adds a hyphen to
			// the line just made.
			while (wrapMarks[wrapMarkIndex] != -1) {
				if (wrapMarks[wrapMarkIndex] == -5) {
					StringBuffer sb = new StringBuffer();
					wrappedLines[wrapLineCount - 1] = sb.append(wrappedLines[wrapLineCount - 1]).append("-").toString();
					wrapMarkIndex++;
				} else {
					// Each line is trimmed, which drops the leading space a normal break leaves.
					wrappedLines[wrapLineCount++] = text.substring(wrapMarks[wrapMarkIndex], wrapMarks[wrapMarkIndex + 1]).trim();
					wrapMarkIndex += 2;
				}
			}
		} catch (Exception e) {
			// Any failure, including more than 400 marks, replaces the result with a single ERROR
			// line.
			wrappedLines = new String[]{"ERROR"};
		}
	}

	/**
	 * A proportional, plain, small system font for the soft-key labels.
	 */
	public static Font softKeyFont = Font.getFont(64, 0, 8);
	public static String[] buttonLabels;
	public static int spareCounter;
	/**
	 * Star positions are kept relative to the screen centre; the depth divides them during
	 * projection.
	 */
	static int[] starX = new int[80];
	static int[] starY = new int[80];
	static int[] starDepth = new int[80];
	static int starScreenX1, starScreenY1;
	static int starScreenX2, starScreenY2;
	static boolean starfieldReady = false;
	/**
	 * Fixed dust points scattered over the 176x208 screen.
	 */
	static int[][] dustPositions = new int[64][2];

	/**
	 * Arguments are indices into buttonLabels, and -1 hides that label. Labels sit at y 206:
	 * anchor 36 (BOTTOM|LEFT) at x 2, or 8|32 (RIGHT|BOTTOM) at x 174.
	 */
	public static final void drawSoftKeyLabels(Graphics graphics, int backLabel, int selectLabel) {
		// When swapped, select is drawn on the left and back on the right.
		if (softKeysSwapped) {
			if (selectLabel != -1) drawOutlinedString(graphics, buttonLabels[selectLabel], softKeyFont, 2, 206, 36, 0x9999FF, 0x000044);
			if (backLabel != -1) drawOutlinedString(graphics, buttonLabels[backLabel], softKeyFont, 174, 206, 8 | 32, 0x9999FF, 0x000044);
		} else {
			if (selectLabel != -1) drawOutlinedString(graphics, buttonLabels[selectLabel], softKeyFont, 174, 206, 8 | 32, 0x9999FF, 0x000044);
			if (backLabel != -1) drawOutlinedString(graphics, buttonLabels[backLabel], softKeyFont, 2, 206, 36, 0x9999FF, 0x000044);
		}
	}

	static boolean keyLeft, keyRight, keyUp, keyDown, keyFire, key0;
	static boolean key1, key3, key4, key2, key6, key7;
	static boolean leftSoftKey, rightSoftKey, keyStar, keyPound, keyBack, key8, key9;

	/**
	 * Each consume method returns true once for a set flag and clears it, so one press is handled
	 * once.
	 */
	public static final boolean consumeLeftSoftKey() {
		if (leftSoftKey) { leftSoftKey = false; return true; }
		return false;
	}

	public static final boolean consumeRightSoftKey() {
		if (rightSoftKey) { rightSoftKey = false; return true; }
		return false;
	}

	/**
	 * Select is the right soft key unless softKeysSwapped makes it the left.
	 */
	public static final boolean consumeSelectSoftKey() {
		if (softKeysSwapped) {
			if (leftSoftKey) { leftSoftKey = false; return true; }
		} else {
			if (rightSoftKey) { rightSoftKey = false; return true; }
		}
		return false;
	}

	/**
	 * Back is the opposite soft key from select.
	 */
	public static final boolean consumeBackSoftKey() {
		if (softKeysSwapped) {
			if (rightSoftKey) { rightSoftKey = false; return true; }
		} else {
			if (leftSoftKey) { leftSoftKey = false; return true; }
		}
		return false;
	}

	public static final void initStarfield() {
		for (int i = 0; i < 80; i++) {
			// Stars start in x -176..175 and y -208..207 relative to the centre, at depth
			// 102..161.
			starX[i] = nextRandom(352) - 176;
			starY[i] = nextRandom(416) - 208;
			starDepth[i] = 100 + (nextRandom(60) + 2);
		}
		for (int i = 0; i < 64; i++) {
			dustPositions[i][0] = nextRandom(176);
			dustPositions[i][1] = nextRandom(208);
		}
		// drawStarfield draws nothing until this has run.
		starfieldReady = true;
	}

	static int[] starColors = {0x0FFFFFF, 0x0AAAAFF, 0x0DDDDFF, 0x0FFEEEE, 0x0FFFFBB};

	/**
	 * Dust is drawn every frame in a color picked at random, so it twinkles. Stars move only after
	 * loading has finished.
	 */
	public static final void drawStarfield(Graphics graphics) {
		if (!starfieldReady) return;
		for (int i = 0; i < 64; i++) {
			graphics.setColor(starColors[nextRandom(starColors.length)]);
			graphics.drawLine(dustPositions[i][0], dustPositions[i][1], dustPositions[i][0], dustPositions[i][1]);
		}
		if (MenuView.loadStep > 100) {
			for (int i = 0; i < 80; i++) {
				try {
					// Projects the star before and after moving it one depth unit closer and joins
					// the two points with a streak. For x 150, depth 102 gives 150/102 + 88 = 89,
					// and depth 10 gives 103.
					starScreenX1 = starX[i] / starDepth[i] + 88;
					starScreenY1 = starY[i] / starDepth[i] + 104;
					starDepth[i]--;
					starScreenX2 = starX[i] / starDepth[i] + 88;
					starScreenY2 = starY[i] / starDepth[i] + 104;
					// A star stays in play while its new point is on screen and its depth is at
					// least 2. Otherwise it is given a new position at depth 60.
					if (starScreenX2 >= 0 && starScreenX2 <= 176 && starScreenY2 >= 0 && starScreenY2 <= 208 && starDepth[i] >= 2) {
						// Stars deeper than 70 are dark grey and brighten as they approach. Depth
						// 20 gives the color (150, 150, 195).
						if (starDepth[i] * 3 > 210) graphics.setColor(50, 50, 50);
						else graphics.setColor(210 - starDepth[i] * 3, 210 - starDepth[i] * 3, 255 - starDepth[i] * 3);
						graphics.drawLine(starScreenX1, starScreenY1, starScreenX2, starScreenY2);
					} else {
						// Respawned stars start at depth 60 rather than the 102..161 range used by
						// initStarfield.
						starX[i] = nextRandom(352) - 176;
						starY[i] = nextRandom(416) - 208;
						starDepth[i] = 60;
					}
				} catch (Exception e) {}
			}
		}
	}
}
