/*
 * Draws and runs an upgrade shop screen where credits buy ship, shield, engine, armor, hull, radar
 * and other items, one tab per category. run decodes the byte array state into level fields, then
 * repaints in a loop while timer stays above zero, advancing frame for blinking effects. FIRE on
 * the menu tab sets timer to zero, after which run encodes the levels back into state and calls
 * the listener. Keys move row within a tab's itemCounts and tab within tabCount, and FIRE buys the
 * selected item if credits cover its cost.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class UpgradeShopCanvas extends Canvas implements Runnable {
	
	/**
	 * Static, so each constructor call overwrites it for all instances.
	 */
	private static galaxyHero gameMidlet;
	public boolean inputEnabled = true;
	private int canvasWidth,canvasHeight;
	public int timer;
	/**
	 * Tab titles, item names, the currency suffix and other labels are taken from this array by
	 * fixed index.
	 */
	private static String[] texts = ResourceStrings.messages;//Textresource
	public Image upgradeImage = loadImage("upgrade");
	
	private Font valueFont, normalFont, boldFont, titleFont;
	
	/**
	 * loadState and saveState use indices 0 to 11, so the caller must supply at least twelve bytes
	 * before run.
	 */
	public byte state[];
	/**
	 * Number of tabs reachable with left and right: 9 (tabs 0 to 8) by default, raised by
	 * loadState to 12 for shipClass 1 and to all 14 titles for shipClass 2.
	 */
	private int tabCount=9;
	/**
	 * Indexed by tab number; the case labels in paint and purchase give each tab's category.
	 */
	private String[] tabTitles = { texts[23], texts[24], texts[25], texts[26], texts[27], texts[28], texts[29], texts[30], texts[31], texts[32],
									texts[33], texts[34], texts[35], texts[36] };
	private String[] shipNames = { texts[37], texts[38], texts[39] };
	private int[] shipCosts = {1000, 2000, 3000};
	
	private String[] shieldNames = { texts[40], texts[41] };
	private int[] shieldCosts = {800, 1500, 2000};
	
	private String[] engineNames = {texts[42], texts[43]};
	private int[] engineCosts = {700, 2000};
	
	private String[] armorNames = {texts[44], texts[45]};
	private int[] armorCosts = {250, 500};
	
	private String[] hullNames = {texts[46], texts[47]};
	private int[] hullCosts = {250, 300};
	
	private String[] radarNames = {texts[48], texts[49], texts[50]};
	private int[] radarCosts = {500, 1500, 2500};
	
	private String[] repairNames = {texts[51]};
	private int[] repairCosts = {100};
	
	private String[] cannonNames = {texts[52]};
	private int[] cannonCosts = {1000};
	
	private String[] thrusterNames = {texts[53]};
	private int[] thrusterCosts = {1900};
	
	private String[] sensorNames = {texts[54]};
	private int[] sensorCosts = {2500};
	
	private String[] lockNames = {texts[55]};
	private int[] lockCosts = {600};
	
	private String[] scannerNames = {texts[56]};
	private int[] scannerCosts = {400};
	
	private String[] autoNames = {texts[57]};
	private int[] autoCosts = {1000};
	
	private String coinSuffix = texts[58];
	private String maxLabel = texts[59];
	
	
	/**
	 * engineHullLevel packs two tiers: engine tier times 3 plus hull tier, so engine tier 2 with
	 * hull tier 1 is 7, and the hull tier is read back with %3.
	 */
	int shieldLevel,engineHullLevel,radarLevel,armorLevel,repairCount,cannonBought,thrusterBought,sensorBought,shipType,lockBought,scannerBought,autoLevel;
	/**
	 * tab selects the category and row the item within it, counted from 1; frame cycles 0 to 7
	 * inside run.
	 */
	private int tab=1,row=1,frame;
	public int credits, shipClass;
	/**
	 * Selectable rows per tab, indexed like tabTitles and filled by loadState.
	 */
	private int[] itemCounts = new int[tabTitles.length];
	/**
	 * Static scratch string reused by paint for the credits and the price text.
	 */
	public static String label;
	private Command command;
	private CommandListener listener;
	
  	/**
  	 * Returns null when reading the image throws IOException; paint checks for that before
  	 * drawing.
  	 */
  	private Image loadImage(String name) {
    	Image image = null;
		try {
  	   		image = com.siemens.mp.ui.Image.createImageWithoutScaling("/r/"+name+".png");
    	} catch (IOException e) { }
		return image;
		
	}	

	public UpgradeShopCanvas(galaxyHero gameMidlet) {
		this.gameMidlet = gameMidlet;
		
		
		// Locales starting with "zh" get medium fonts for normal, bold and title text, others get
		// small ones; the credits font is small in both cases.
		if(System.getProperty("microedition.locale").startsWith("zh")){
			normalFont = Font.getFont( Font.FACE_SYSTEM ,Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			boldFont = Font.getFont( Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			titleFont = Font.getFont( Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM); 
		} else {
			normalFont = Font.getFont( Font.FACE_SYSTEM ,Font.STYLE_PLAIN, Font.SIZE_SMALL );
			boldFont = Font.getFont( Font.FACE_SYSTEM ,Font.STYLE_BOLD, Font.SIZE_SMALL );
			titleFont = Font.getFont( Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL); 
		}
		valueFont = Font.getFont( Font.FACE_SYSTEM ,Font.STYLE_PLAIN, Font.SIZE_SMALL );
		canvasWidth = getWidth();
		canvasHeight = getHeight()-10;
		
	}
	
	public void loadState() {
			
		// Shield level, stored as level*2+1
		shieldLevel=(state[0]-1)/2;
		if (shieldLevel<0) shieldLevel=0;
		// Engine/hull level, stored plus one
		engineHullLevel=state[1]-1;
		// Radar level
		radarLevel=state[2];
		// Lock bought
		lockBought=state[3];
		// Scanner bought
		scannerBought=state[4];
		// Armor level, stored times 8
		armorLevel=state[5]/8;
		// Anzahl Repairs
		repairCount=state[6];	
		// Autolevel
		autoLevel=state[7];	
		// Cannon bought
		cannonBought=state[8];
		// Thruster bought
		thrusterBought=state[9];
		// Sensor bought
		sensorBought=state[10];
		// Ship bought
		shipType=state[11];	
		
		// The menu tab has no item rows, so nextTab and previousTab clamp row to 0 there.
		itemCounts[0] = 0;

		if(shipClass == 1 ) tabCount=12;
		if(shipClass == 2 ) tabCount=tabTitles.length;
		
		itemCounts[1] = 1;
		itemCounts[3] = 1;
		itemCounts[4] = 1;
		// Ships above class 1 get both shield, engine, armor and hull rows; lower classes see only
		// the first row of each.
		if(shipClass > 1 ) {
			itemCounts[2] = shieldNames.length;
			itemCounts[5] = engineNames.length;
			itemCounts[6] = armorNames.length;
			itemCounts[7] = hullNames.length;
		}
		else {
			itemCounts[2] = 1;
			itemCounts[5] = 1;
			itemCounts[6] = 1;
			itemCounts[7] = 1;
		}
		// Radar rows grow with shipClass: one for class 0, three for class 2, matching radarNames.
		itemCounts[8] = shipClass + 1;
		itemCounts[9] = 1;
		itemCounts[10] = 1;
		itemCounts[11] = 1;
		itemCounts[12] = 1;
		itemCounts[13] = 1;
		
	}
	public byte[] saveState() {
		
		try {
			// Shield level, stored as level*2+1
			if(shieldLevel>0) {
				// Level 2 is stored as (2<<1)+1 = 5; level 0 is stored as 0, which loadState
				// decodes back to 0.
				state[0]=(byte)((shieldLevel<<1)+1);
			}
			else {
				state[0]=0;
			}
			// Engine/hull level, stored plus one
			state[1]=(byte)(engineHullLevel+1);
			// Radar level
			state[2]=(byte)radarLevel;
			// Lock bought
			state[3]=(byte)lockBought;
			// Scanner bought
			state[4]=(byte)scannerBought;
			// Armor level, stored times 8
			state[5]=(byte)(armorLevel<<3);
			// Anzahl Repairs
			state[6]=(byte)repairCount;		
			// Autoprog Level
			state[7]=(byte)autoLevel;	
			// Cannon bought
			state[8]=(byte)cannonBought;
			// Thruster bought
			state[9]=(byte)thrusterBought;
			// Sensor bought
			state[10]=(byte)sensorBought;
			// Ship bought
			state[11]=(byte)shipType;	
					
		}
		catch(Exception e) {
			// Catches a null or too short state array; the array is still returned unchanged.
			System.out.println("Exception: Kein Array übergeben ! ("+e+")");
		}
		return state;
	}
	protected void paint(Graphics g) {
		if(upgradeImage != null) g.drawImage(upgradeImage,0,0,Graphics.TOP | Graphics.LEFT);
		g.setColor(-1);
		g.setFont(titleFont);
		g.drawString(texts[60], 2, 1,Graphics.LEFT | Graphics.TOP);

		// Credits are drawn right-aligned two pixels from the canvas edge.
		label = Integer.toString(credits)+coinSuffix;

		g.setFont(valueFont);
		g.drawString(label, canvasWidth-2, 1,Graphics.RIGHT | Graphics.TOP);		
		g.setColor(0);
		g.setFont(normalFont);
		g.drawString(shipNames[shipType], 2, 14,Graphics.LEFT | Graphics.TOP);		
		
		// Each loop draws level+1 small marks, so level 0 still shows one; shield marks step left
		// from x 33, armor and engine-hull marks step right from x 3.
		for(int i = 0; i <= shieldLevel; i++) {
			g.drawRect(33 -i*5, 54, 1, 1);
		}
		
		for(int i = 0; i <= armorLevel; i++) {
			g.drawRect(3+i*5, 54, 1, 1);
		}
		
		// Uses the packed value, so engineHullLevel 7 draws eight marks.
		for(int i = 0; i <= engineHullLevel; i++) {
			g.drawRect(3+i*5, 59, 1, 1);
		}
		
		g.setColor(0);
		// Row 0 occurs only on the menu tab, whose title is then drawn bold.
		if(row==0) {
			g.setFont(boldFont);
		}
		else {
			g.setFont(normalFont);
		}

		g.drawString(tabTitles[tab], 68, 14,Graphics.HCENTER | Graphics.TOP);
		
		// Default label, kept when the current tab sets no price.
		label = texts[61];

		switch(tab) {
			case 0: // Menu
				// frame runs 0 to 7, so frame>>2 is 0 only for frames 0 to 3 and each effect
				// blinks on for half of every cycle.
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawString(texts[62], 68, 30,Graphics.HCENTER | Graphics.TOP);	
				}
				break;
			
			case 1: // Ship
				if((frame>>2)==0) {
					g.setColor(-1);
					g.fillRect(8,29,23,14);
				}
				g.setColor(0);
				g.setFont(boldFont);
				if(row-1==0) {
					g.setFont(boldFont);
					// The price of the current class's ship shows until shipType equals shipClass,
					// meaning it is owned.
					if(shipClass != shipType) {
						label = Integer.toString(shipCosts[shipClass])+coinSuffix;
					}
					else {
						label = maxLabel;
					}
				}
				else {
					g.setFont(normalFont);
				}
				
				// Draws only the name of the current shipClass; values outside 0 to 2 draw
				// nothing.
				switch(shipClass) {
					case 0:
						g.drawString(shipNames[0], 40,27,Graphics.LEFT | Graphics.TOP);
						break;
					case 1:
						g.drawString(shipNames[1], 40,27,Graphics.LEFT | Graphics.TOP);
						break;
					case 2:
						g.drawString(shipNames[2], 40,27,Graphics.LEFT | Graphics.TOP);
						break;
					default:
						break;
				}
										
				break;
				
			case 2: // Shields
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawLine(32, 35, 31,31);
					g.drawLine(32, 36, 31,40);
				}
				g.setColor(0);
				for (int i = 0; i != itemCounts[2]; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
						// Cost shows while shieldLevel is below the row's tier: row 2 at level 1
						// shows shieldCosts[1], at level 2 the max label.
						if(shieldLevel<=row-1) {
							label = Integer.toString(shieldCosts[row-1])+coinSuffix;
						}
						else {
							label = maxLabel;
						}
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(shieldNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				break;
				
			case 3: // Lock
				if((frame>>2)==0) {
					g.setColor(0);					
					g.drawLine(32, 35, 36,35-frame);
					g.drawLine(32, 36, 36,36+frame);					
				}
				g.setColor(0);
				for (int i = 0; i != lockNames.length; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(lockNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				if(row != 0) {
					if(lockBought==0) {
						label = Integer.toString(lockCosts[0])+coinSuffix;
					}
					else {
						label = maxLabel;
					}
				}									
				break;

				case 4: // Scanner
					if((frame>>2)==0) {
						g.setColor(0);
						g.drawLine(32, 34, 36, 34);
						g.drawLine(32, 37, 36, 37);
						g.drawLine(36-frame, 35, 36-frame,36);
					}
					g.setColor(0);
					for (int i = 0; i != scannerNames.length; i++) {
						if(row-1==i) {
							g.setFont(boldFont);
						}
						else {
							g.setFont(normalFont);
						}
						g.drawString(scannerNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
					}
					if(row != 0) {
						if(scannerBought==0) {
							label = Integer.toString(scannerCosts[0])+coinSuffix;
						}
						else {
							label = maxLabel;
						}
					}
					break;

			case 5: // Engine
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawRect(14, 28, 11, 4);
					g.drawRect(14, 39, 11, 4);
					g.setColor(-1);
					g.drawRect(13, 27, 13, 6);
					g.drawRect(13, 38, 13, 6);
				}
				g.setColor(0);
				for (int i = 0; i != itemCounts[5]; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
						// Engine tier is engineHullLevel/3, so row r is buyable while the level is
						// below r*3; level 4 (engine 1, hull 1) on row 2 shows engineCosts[1].
						if(engineHullLevel<row*3) {
							label = Integer.toString(engineCosts[row-1])+coinSuffix;
						}
						else {
							label = maxLabel;
						}
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(engineNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				break;

			case 6: // Armor
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawLine(25+frame, 30, 28+frame,30);
					g.drawLine(25+frame, 41, 28+frame,41);					
				}
				g.setColor(0);
				for (int i = 0; i != itemCounts[6]; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
						if(armorLevel<=row-1) {
							label = Integer.toString(armorCosts[row-1])+coinSuffix;
						}
						else {
							label = maxLabel;
						}
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(armorNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				break;

			case 7: // Hull
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawRect(25+frame, 29, 3,1);
					g.drawRect(25+frame, 41, 3,1);
					g.drawRect(14, 28, 11, 4);
					g.drawRect(14, 39, 11, 4);
					g.setColor(-1);
					g.drawRect(13, 27, 13, 6);
					g.drawRect(13, 38, 13, 6);
				}
				g.setColor(0);
				for (int i = 0; i != itemCounts[7]; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
						// Hull tier is the remainder engineHullLevel%3, compared against the
						// selected row.
						if(engineHullLevel%3<row) {
							label = Integer.toString(hullCosts[row-1])+coinSuffix;
						}
						else {
							label = maxLabel;
						}
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(hullNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				break;

			case 8: // Radar
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawRect(14, 32, 8, 1);
					g.drawRect(14, 38, 8, 1);
					g.setColor(-1);
					g.drawRect(13, 31, 10, 3);
					g.drawRect(13, 37, 10, 3);
				}
				g.setColor(0);
				for (int i = 0; i != itemCounts[8]; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
						
						// radarLevel holds a tier number, so rows at or below it show the max
						// label.
						if(radarLevel<row) {
							label = Integer.toString(radarCosts[row-1])+coinSuffix;
						}
						else {
							label = maxLabel;
						}
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(radarNames[i], 40,26+i*9,Graphics.LEFT | Graphics.TOP);
				}
				break;
 			case 9: // Repair
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawRect(32, 31, 2, 2);
					g.drawRect(32, 38, 2, 2);
				}
				g.setColor(0);
				for (int i = 0; i != repairNames.length; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(repairNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				g.setFont(boldFont);

				// The current repair count is drawn beside the price; this tab never shows the max
				// label.
				if(row != 0) {
					label = Integer.toString(repairCount);
					g.drawString(label, 42,52,Graphics.LEFT | Graphics.TOP);		
					label = Integer.toString(repairCosts[row-1])+coinSuffix;
				}									
				break;

			case 10: // AutoPlay
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawRect(32, 31+frame, 3, 3);
					g.drawLine(32, 32+frame, 36,32+frame);
				}
				g.setColor(0);
				for (int i = 0; i != autoNames.length; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(autoNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				if(row != 0) {
					if(autoLevel==0) {
						label = Integer.toString(autoCosts[0])+coinSuffix;
					}
					else {
						label = maxLabel;
					}
				}									
				break;

			case 11: // Cannon
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawRect(25+frame%2, 28, 3,3);
					g.drawRect(25+frame%2, 40, 3,3);
				}
				g.setColor(0);
				for (int i = 0; i != cannonNames.length; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(cannonNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				if(row != 0) {
					if(cannonBought==0) {
						label = Integer.toString(cannonCosts[0])+coinSuffix;
					}
					else {
						label = maxLabel;
					}
				}									
				break;

			case 12: // Thruster
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawRect(25+frame%2, 31-frame%4, 3,1);
					g.drawRect(25+frame%2, 39+frame%4, 3,1);
				}
				g.setColor(0);
				for (int i = 0; i != thrusterNames.length; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(thrusterNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				if(row != 0) {
					if(thrusterBought==0) {
						label = Integer.toString(thrusterCosts[0])+coinSuffix;
					}
					else {
						label = maxLabel;
					}
				}									
				break;

			case 13: // Sensor
				if((frame>>2)==0) {
					g.setColor(0);
					g.drawLine(25, 30, 28+frame,30);
					g.drawLine(25, 41, 28+frame,41);
				}
				g.setColor(0);
				for (int i = 0; i != sensorNames.length; i++) {
					if(row-1==i) {
						g.setFont(boldFont);
					}
					else {
						g.setFont(normalFont);
					}
					g.drawString(sensorNames[i], 40,27+i*10,Graphics.LEFT | Graphics.TOP);
				}
				if(row != 0) {
					if(sensorBought==0) {
						label = Integer.toString(sensorCosts[0])+coinSuffix;
					}
					else {
						label = maxLabel;
					}
				}									
				break;


			default:
		}		// Preis-Label	
		g.setFont(boldFont);
		// The menu tab draws no price.
		if(tab>0) g.drawString(label, 97, 52,Graphics.RIGHT | Graphics.TOP);
	}

	public void keyPressed(int keyCode) { 
		if (inputEnabled) {
			// Up and down move the row, left and right change the tab, and fire buys the
			// selection.
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					moveUp();
					break;
	
				case Canvas.DOWN:
					moveDown();
					break;
				case Canvas.LEFT:
					previousTab();
					break;
	
				case Canvas.RIGHT:
					nextTab();
					break;
				case Canvas.FIRE:
					purchase();
					break;
				default:
			}
		}

	}
	/**
	 * Each case checks row, credits and the current level before deducting the cost, so FIRE with
	 * too few credits or an owned item changes nothing.
	 */
	private void purchase() {

		switch(tab) {
			case 0: // Menu
				// A zero timer ends the loop in run, which then saves state and notifies the
				// listener.
				timer=0;
			break;
			case 1: // Ship
				if (row==1 && (credits) >= (shipCosts[shipClass])&&shipType!=shipClass) {
					shipType=shipClass;
					credits-=shipCosts[shipClass];
				}
				break;

			case 2: // Shields
				if(row>0) {
					if ((credits) >= (shieldCosts[row-1])) {
						switch(row) {
							case 1:
								// Row 2 can be bought straight from level 0 and charges only
								// shieldCosts[1].
								if (shieldLevel<1) {
									shieldLevel=1;
									credits-=shieldCosts[0];
								}
								break;
							case 2: 
								if (shieldLevel<2) {
									shieldLevel=2;
									credits-=shieldCosts[1];
								}
								break;
						}
					}
				}
				break;

			case 3: // Lock
				if (row==1 && (credits) >= (lockCosts[0])&&lockBought==0) {
					lockBought=1;
					credits-=lockCosts[0];
				}				
				break;

			case 4: // Scanner
				if (row==1 && (credits) >= (scannerCosts[0])&&scannerBought==0) {
					scannerBought=1;
					credits-=scannerCosts[0];
				}				
				break;

			case 5: // Engine
				if (row>0) {
					if ((credits) >= (engineCosts[row-1])) {
						switch(row) {
							case 1:
								// Engine purchases keep the hull part: level 1 buying row 1
								// becomes 4, and row 2 sets 6 plus level%3, so 4 becomes 7.
								if (engineHullLevel<3) {
									engineHullLevel+=3;
									credits-=engineCosts[0];
								}
								break;
							case 2:
								if (engineHullLevel<6) {
									engineHullLevel=6+engineHullLevel%3;
									credits-=engineCosts[1];
								}
								break;
						}
					}
				}
				break;

			case 6: // Armor
				if (row>0) {
					if ((credits) >= (armorCosts[row-1])) {
						switch(row) {
							case 1:
								// Armor tiers go in order: row 2 needs level 1.
								if (armorLevel==0) {									
									armorLevel++;
									credits-=armorCosts[0];
								}
								break;
							case 2: 
								if (armorLevel==1) {
									armorLevel++;
									credits-=armorCosts[1];
								}
								break;
						}
					}
				}
				break;

			case 7: // Hull
				if (row>0) {
					if ((credits) >= (hullCosts[row-1])) {
						switch(row) {
							case 1:
								// Hull tiers go in order: row 1 needs hull tier 0, row 2 needs
								// tier 1, each adding one.
								if (engineHullLevel%3==0) {
									engineHullLevel++;
									credits-=hullCosts[0];
								}
								break;
							case 2: 
								if (engineHullLevel%3==1) {
									engineHullLevel++;
									credits-=hullCosts[1];
								}
								break;
						}
					}
				}
				break;

			case 8: // Radar
				// Radar can jump straight to the selected tier, paying only that tier's price.
				if (row>0&&radarLevel<row) {
					if ((credits) >= (radarCosts[row-1])) {
						radarLevel=row;
						credits-=radarCosts[row-1];
					}
				}
				break;
 			case 9: // Repair
				// Repairs stack up to nine.
				if (row==1 && (credits) >= (repairCosts[0])&&repairCount<9) {
					repairCount++;
					credits-=repairCosts[0];
				}
				break;
			case 10: // AutoPlay
				// Works like radar; with itemCounts[10] at 1 only row 1 is reachable.
				if (row>0&&autoLevel<row) {
					if ((credits) >= (autoCosts[row-1])) {
						autoLevel=row;
						credits-=autoCosts[row-1];
					}
				}
				break;
			case 11: // Cannon
				if (row==1 && (credits) >= (cannonCosts[0])&&cannonBought==0) {
					cannonBought=1;
					credits-=cannonCosts[0];
				}				
				break;
			case 12: // Thruster
				if (row==1 && (credits) >= (thrusterCosts[0])&&thrusterBought==0) {
					thrusterBought=1;
					credits-=thrusterCosts[0];
				}				
				break;

			case 13: // Sensor
				if (row==1 && (credits) >= (sensorCosts[0])&&sensorBought==0) {
					sensorBought=1;
					credits-=sensorCosts[0];
				}				
				break;

			
			default:
				break;
		}
	}	
	
	/**
	 * Row never goes below 1, even on the menu tab.
	 */
	private void moveUp() {	
		row--;
		
		if (row < 1) {
			row =1;
		}
		
	}
	
	/**
	 * Clamps the row to the current tab's itemCounts.
	 */
	private void moveDown() {
		row++;
		if (row > (itemCounts[tab])) {
			row = itemCounts[tab];
		}
	}
	/**
	 * Wraps past the last reachable tab back to 0 and resets row to 1, or to 0 on the menu tab.
	 */
	private void nextTab() {
		tab++;
		row=1;
		if (tab >= tabCount) {
			tab = 0;
		}
		if (row > (itemCounts[tab])) {
			row = itemCounts[tab];
		}
	}
	
	/**
	 * Wraps from tab 0 to the last reachable tab, tabCount-1.
	 */
	private void previousTab() {		
		tab--;
		row=1;
		if (tab < 0) {
			tab = tabCount-1;
		}
		if (row > (itemCounts[tab])) {
			row = itemCounts[tab];
		}
		
	}

	public void keyReleased(int keyCode) {
        if (inputEnabled) switch(getGameAction( keyCode )) {
		}
	}
	public void setCommand(Command command) {
		this.command = command;
	}
	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}
	/**
	 * synchronized because wait(1) must hold this object's monitor. state and shipClass must be
	 * set before loadState, timer must be above zero or the loop is skipped, and listener must be
	 * set because commandAction is called on it at the end.
	 */
	public synchronized void run() {
		loadState();
		while(timer>0){
			frame++;
			// Keeps frame within 0 to 7 for the blink test in paint.
			frame %= 8;
			repaint();
			try { wait(1); } catch(InterruptedException e) { }
		}
		saveState();
		listener.commandAction(command, this);
	}
}
