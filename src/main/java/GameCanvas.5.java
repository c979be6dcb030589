/*
 * Holds the static state and per-frame steps of a 128x160 game screen. Level records in frameData
 * are decoded into BattleUnit objects chained from boxSprite. setMode and resetLevel2 set up each
 * mode's counters and a bitmask of renderer slots to load. spawnEnemies runs every frame on the
 * map, filling unit quotas, moving units, and handing off to startWave, which loads the level
 * under the cursor. render then draws the map view, timer and units. Scene changes go through the
 * pushState/popState stack, and nearly all values are static fields shared with BattleUnit.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Each record is one length byte followed by that many little-endian 16-bit values, read into
	 * s. s is reused across records, and a record longer than 20 values would overrun it.
	 */
	private static void loadLevel(int levelId)
	{
		if(currentPlay == levelId)		// 如果要读取的关卡&游戏中的关卡相同,就不需要再读取,直接返回

			return;
		
		// Set before the null check, so a level id with no data still counts as loaded, and a
		// repeat call returns early.
		currentPlay = levelId;
		
		clearEntities();								// 清除场景中剩余的对象

		short[] s = new short[20];

		int index = 0;
		byte[] b = null;
		int len;


		if((b = frameData[levelId]) == null)
		{
			return;
		}
		while(index < b.length)
		{
			// Example: bytes 02 34 12 05 00 give len 2, s[0] = 0x1234 and s[1] = 5.
			if((len = b[index++] & 0xff) == 0)		// 长度为0的记录直接跳过
			{
				continue;
			}

			for(int i = 0; i < len; i++)
			{
				// Low byte first; & 0xff stops a negative byte from sign-extending into the high
				// byte. The two index++ run left to right.
				s[i] = (short)((b[index++] & 0xff) | (b[index++] & 0xff) << 8);
			}	
			
			switch(s[0])
			{
			// Records of type 1 create nothing here.
			case 0x01:
				continue;
			default:
				if((s[9] & 0x10) != 0)
				{
					continue;
				}
				// An existing kind-8 base is reused rather than duplicated. The flag bits under
				// 0x4c0 are saved before reloading and OR-ed back afterwards, so they survive
				// whatever loadParams and applyStats write.
				if((s[10]) == 8 && baseSprite != null)	// 已有的base对象只更新参数，保留部分标志位
				{
					int t = baseSprite.flags & 0x4c0;
					baseSprite.loadParams(s);
					baseSprite.applyStats(s);
					baseSprite.flags |= t;
				}
				else
				{
					// The reference is discarded here.
					new BattleUnit(s);		//得到对应的对象
				}
				break;
			}
		}
	}
	
	/**
	 * Removes every unit whose kind bit is clear in 0x1c4 and keeps the rest. For example, kind 2
	 * gives 1<<2 = 4 and 0x1c4 & 4 != 0, so it is kept; kind 0 gives 1 & 0x1c4 == 0, so it is
	 * removed. It reads ss.next after removeSprite, so removeSprite must leave that link readable.
	 */
	private static void clearEntities()
	{
		BattleUnit ss = boxSprite;
		while(ss != null)
		{
			if((0x1c4 & (1 << ss.kind)) == 0)
			{
				removeSprite(ss);
			}
			ss = ss.next;
		}
		targetSprite = null;
		return;
	}

	/**
	 * Resets per-battle counters on every call. When flag is true it also rebuilds the level's
	 * weapon clips, reserves and items, and then applies the settings for the current mode.
	 */
	private static void resetLevel2(boolean flag)
	{
		gameState = 0;
		
		hasSaved = false;
		gameOver = false;
		reserveCount = 0;
		messageTimer = 0;
		lastTime = -1;
		fireCount = 0;
		combo = 0;
		
		if(flag)
		{
			if(difficulty == 18)
			{
				levelStartScore = bestScore;
			}
			else
			{
				levelStartScore = 0;
			}
			
			pendingBonus = 0;
			timeLeft = 100;
			bulletCount = 100;
			if(hardMode)
			{
				activeMask = 0;
			}
			// Runs from slot 3 down to 0, so currentWeapon ends as the lowest active slot with
			// ammo. Example: reserves {0,10,5,0} with all slots active set 2 and then 1. If no
			// slot qualifies, currentWeapon keeps its old value.
			for(loopIndex = 3; loopIndex >= 0; loopIndex--)
			{
				if(hardMode)
				{
					weaponAmmo[loopIndex] = stageConfig[levelIndex][2+loopIndex];
				}
				else
				{
					weaponAmmo[loopIndex] = slotStartReserve[loopIndex];
				}
				if(hardMode)
				{
					activeMask |= 1 << loopIndex;
				}
				if((activeMask & 1 << loopIndex) != 0 && weaponAmmo[loopIndex] > 0)
				{
					currentWeapon = loopIndex;
				}
				if(weaponAmmo[loopIndex] > 0)
				{
					// Moves one clip of chanceWeights[slot] from reserve to clip; slot 0 outside
					// hardMode starts with reserve 80, clip 4 and reserve 76.
					ammoCounts[loopIndex] = chanceWeights[loopIndex];
					weaponAmmo[loopIndex] -= ammoCounts[loopIndex];
				}
				else
				{
					ammoCounts[loopIndex] = 0;
				}
			}
			
			for(loopIndex = 0; loopIndex < 5; loopIndex++)
			{
				// The chained assignment zeroes all three item arrays.
				itemLimits[loopIndex] = itemCounts[loopIndex] = itemPrices[loopIndex] = 0;
			}
			
			currentTime = -1;
			fadeTimer = -1;
			nextTransition = 3;
		}
		
		// These run whether or not flag is set.
		BattleUnit.enemyCount = 0;
		BattleUnit.waveCount = 0;
		BattleUnit.activeCount = 0;
		BattleUnit.trackedCount = 0;
		cooldownA = 40;
		awaitingConfirm = false;
		
		accelX = 0;
		scrollX = 0;
		scrollXFixed = 0;
		cameraY2 = 0;
		
		if(difficulty == 11)
		{
			// Mode 11 is replaced by the mode saved in lastMenu before the switch.
			difficulty = lastMenu;
		}
		
		switch(difficulty)
		{
		case 6:
			bulletX = 5;
			break;
		case 4:
			hardMode2 = false;
			bulletX = stageConfig[levelIndex][11];
			break;
		case 0:
			weaponAmmo[0] = 99;
			// 80 - 76 = 4 and 36 - 34 = 2 match chanceWeights for slots 0 and 1. activeMask 3
			// enables exactly those two slots.
			ammoCounts[0] = slotStartReserve[0] - 76;
			weaponAmmo[1] = 99;
			ammoCounts[1] = slotStartReserve[1] - 34;
			activeMask = 3;
			hardMode2 = false;
			bulletX = 1;
			ammoMode = 4;
			break;
		case 5:
		{
			// Levels 0–5 give 8; later levels give 14.
			byte bi = (byte)(levelIndex / 6);
			if(bi == 0)
			{
				bulletX = 8;
			}
			else
			{
				bulletX = 14;
			}
			accelX = 48;
			alertLevel = currentTime;
		}
		break;
		case 1:
			bulletX = 1;
			break;
		case 3:
			cooldownA = 40;
			break;
		case 7:
			bulletX = 5;
			break;
		case 18:
			cooldownA = 24;
			bonusTimer = 0;
			bonusCount = 0;
			comboCount = 0;
			enemiesLeft = 0;
			deaths = 0;
			enemiesSpawnable = 0;
			coins2 = 0;
			break;
		case 9:
			bulletX = 3;
			break;
		case 2:
			bulletY = 12;
			break;
		}
	}

	/**
	 * Drops renderer slots 3–10 and 18–23, clearing each cache before releasing the reference.
	 * These are the slot ranges setMode marks in lastSaveTime.
	 */
	private static void releaseSprites()
	{
	   	
	   	for(int q = 3; q < 5; q++)
	   	{
	   		if(SpriteRenderer.instances[q] != null)
	   		{
	   			SpriteRenderer.instances[q].clearCache();
	   		}
	   		SpriteRenderer.instances[q] = null;	
	   	}
	   	for(int q = 5; q < 11; q++)
	   	{
	   		if(SpriteRenderer.instances[q] != null)
	   		{
	   			SpriteRenderer.instances[q].clearCache();
	   		}	   		
	   		SpriteRenderer.instances[q] = null;	
		}
	   	for(int q = 18; q < 24; q++)
	   	{
	   		if(SpriteRenderer.instances[q] != null)
	   		{
	   			SpriteRenderer.instances[q].clearCache();
	   		}	   		
	   		SpriteRenderer.instances[q] = null;	
		}
	   	
	   	backdrop = null;
	}

	private static void releaseAll()
	{
		arrowSprite = null;
		labelSprite = null;
		BattleUnit.lastFallen = null;
		
		releaseLevelData();
		// next is read before it is cleared; clearing it first would end the walk after one node.
		for(BattleUnit q = boxSprite; q != null; )
		{
			BattleUnit sprite = q;
			q = q.next;
			sprite.next = null;
		}
		
		boxSprite = null;
		labelSprite = null;
		arrowSprite = null;
		player = null;
		cursor = null;
		activeSprite = null;
		targetSprite = null;
		baseSprite = null;
		bonusActor = null;
		boss = null;
		cursorSprite = null;
		BattleUnit.leader = null;
		BattleUnit.drawing = null;
		BattleUnit.lastFallen = null;
		for(int q = 0; q < actors.length; q++)
		{
			actors[q] = null;
		}

		clearSprites();
		enemyFrames = null;
		frameData = null;
		spawnX = spawnY = spawnType = null;
		tileData = null;
		// Runs only after every static reference to level data and units has been dropped.
		System.gc();
	}

	/**
	 * Drops renderer slots 16 and 17 and the dialog panel.
	 */
	private static void releaseOverlay()
	{
		for(int q = 16; q < 18; q++)
	   	{
	   		if(SpriteRenderer.instances[q] != null)
	   		{
	   			SpriteRenderer.instances[q].clearCache();
	   		}	   		
	   		SpriteRenderer.instances[q] = null;
		}

		dialogPanel = null;
		return;
	}

	/**
	 * Records the mode and picks ammoMode and hardMode2. It then builds in lastSaveTime a bitmask
	 * of renderer slots for the mode. Example: 0x8000 | bits 3–5 = 0x8038, and any mode except 18
	 * clears bit 4, giving 0x8028.
	 */
	private static void setMode(int mode)
	{
		difficulty = mode;
		lastMenu = difficulty;
		if(hardMode)
		{
			ammoMode = (byte)stageConfig[levelIndex][6];
			hardMode2 = stageConfig[levelIndex][7] == 0;
		}
		else if(difficulty == 18)
		{
			hardMode2 = false;
			ammoMode = 2;
		}
		else
		{
			hardMode2 = true;
		}
		if(difficulty == 0)
		{
			ammoMode = 4;
		}
		// 按模式计算需要加载的资源位
		lastSaveTime = 0;
		lastSaveTime |= 0x8000;
		for(int q = 3; q <= 5; q++)
		{
			lastSaveTime |= (1 << q);
		}
		if(difficulty != 18)
		{
			lastSaveTime &= ~16;
		}
		if(difficulty == 18)
		{
			// Must come before the stageConfig lookup below, which then reads level 1 for mode 18.
			levelIndex = 1;
		}
		int i;
		// Same test spawnEnemies uses to decide whether kind-6 units are spawned.
		if(stageConfig[levelIndex][13] != 2048 && stageConfig[levelIndex][13] != 2 && difficulty != 0)
		{
			i = 1;
		}
		else
		{
			i = 0;
		}
		// i = 0 marks bits 5–10 and i = 1 marks bits 18–23, matching the ranges released by
		// releaseSprites.
		for(int q = (1-i) * 5 + i * 18; q < (1-i) * 11 + i * 24; q++)
		{
			lastSaveTime |= (1 << q);
		}
		if(difficulty != 12)
		{		
			// 0x02<<20 is bit 21, kept only in mode 12.
			lastSaveTime &= ~(0x02<<20);
		}
		switch(difficulty)
		{
		case 18:
			lastSaveTime &= ~(0x08);
			break;
		case 12:
			lastSaveTime &= ~(0x08);
			break;
		case 5:
			lastSaveTime &= ~(32 + 64);
			break;
		case 3: 
			 
			lastSaveTime &= ~(32 + 64);
			break;
		}
	}

	/**
	 * Only while slot 0 is empty, loads "/su" once and builds renderers 0, 1 and 24 and the string
	 * tables from entries 0–6 of enemyFrames, then calls clearResource. On later calls it only
	 * watches introPhase, which drawIntro advances.
	 */
	private static void initSprites()
	{
		if(SpriteRenderer.instances[0] == null)
		{
			loadResource("/su", -1);
			SpriteRenderer.instances[0] = new SpriteRenderer();
			SpriteRenderer.instances[0].loadBitmap(enemyFrames[0], 0, 0);

			SpriteRenderer.instances[1] = new SpriteRenderer();
			SpriteRenderer.instances[1].loadBitmap(enemyFrames[1], 0, 1);

			SpriteRenderer.instances[24] = new SpriteRenderer();
			SpriteRenderer.instances[24].loadBitmap(enemyFrames[2], 0, 24);
			
			initStringIndex(0, enemyFrames[3], enemyFrames[4]);
			getString(0);
			SpriteRenderer.charIndex = enemyFrames[5];
			textRenderer = new SpriteRenderer();
			textRenderer.parseCompact(enemyFrames[6]);
			clearResource();
		}
		if(introPhase == 22)
		{
			clearResource();
			setScene(3);
		}
		frameCount++;
		return;
	}
	

	/**
	 * Clears to white on the first frame and on phase 10, and draws part 0 at (64, 80), the screen
	 * centre. It paints black on phase 22, the phase at which initSprites switches to scene 3.
	 */
	private static void drawIntro()
	{
		if(introPhase == 10 || frameCount == 0)
		{
			screenGraphics.setColor(0xffffff);
			screenGraphics.fillRect(0, 0, 128, 160);
		}
		if(SpriteRenderer.instances[0] != null)
		{
			SpriteRenderer.instances[0].drawParts(0, 64, 80, 0);
		}
		if(introPhase == 22)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 160);
		}
		introPhase++;
		drawCenterBox(screenGraphics, 44, 44);
	}

	/**
	 * Returns the cursor to worldWidth/worldHeight, the spot startWave saved, and resets every
	 * unit.
	 */
	private static void clearBoard()
	{
		blinkTimer = 48;
		selectedIndex = -1;
		cursor.posX = (short)worldWidth;
		cursor.posY = (short)worldHeight;
		BattleUnit.activeCount = 0;
		for(BattleUnit q = boxSprite; q != null; q = q.next)
		{
			q.reset();
		}
		if(bonusActor != null)
		{
			bonusActor.setState(0);
			bonusActor.partner = null;
		}
	}

	/**
	 * Saves the cursor position, then picks the level from the tile under it. A kind-8 unit within
	 * the 56*56 test overrides the tile with its stats[27]. It then loads the level and decides
	 * which kind-2/6 units take part.
	 */
	public static void startWave()
	{
		worldWidth = cursor.posX;
		worldHeight = cursor.posY;
		byte bi = tileAt(worldWidth, worldHeight);
		for(BattleUnit q = boxSprite; q != null; q = q.next)
		{
			if(q.kind == 8 && distanceCells(q.posX, q.posY, cursor.posX, cursor.posY) < 56 * 56)
			{
				baseSprite = q;
				baseSprite.alive = true;
				bi = (byte)baseSprite.stats[27];
				if(difficulty == 12)
				{
					hasBase = true;
					hardMode2 = false;
				}
				break;
			}
		}

		fireHeld2 = true;
		if(difficulty == 0 && introStep == 8)
		{
			bi = 0;
		}
		loadLevel(bi);
		// This branch needs at least one alive kind-2 unit, or activeSprite stays null below.
		if(difficulty == 0 && messageId == 67)
		{
			scrollX = 128;
			scrollXFixed = scrollX << 4;
			activeSprite = null;
			currentWeapon = 0;
			for(BattleUnit q = boxSprite; q != null; q = q.next)
			{
				if(q.kind != 2 || !q.alive)
				{
					continue;
				}
				if(activeSprite == null)
				{
					activeSprite = q;
				}
				else
				{
					q.alive = false;
					BattleUnit.activeCount--;
				}
			}
			activeSprite.stats[0] = (short)BattleUnit.toWorldCoord(-32);
			activeSprite.flags &= ~1;
			activeSprite.setState(14);
			activeSprite.stateDuration = 0x7fffffff;
			activeSprite.setLane(1);
			activeSprite.stats[4] = 1;
			// Lane y is shifted left 4 into the same fixed-point scale as stats[0].
			activeSprite.stats[1] = (short)(BattleUnit.laneY[activeSprite.stats[4]] << 4);
			activeSprite.clampLane();
			updateFrame();
			
			cursor.posX = 13;
			cursor.posY = 156;
			
			cameraY2 = 0;
			tick();
			return;
		}
		// Two passes: first every alive kind-2/6 unit is turned off. Then other kinds are turned
		// on, and kind-2/6 units within range are revived and placed at the entrance.
		for(BattleUnit q = boxSprite; q != null; q = q.next)
		{
			if(!q.alive || (q.kind != 2 && q.kind != 6))
			{
				continue;
			}
			q.alive = false;
		}

		for(BattleUnit q = boxSprite; q != null; q = q.next)
		{
			if(q.kind != 2 && q.kind != 6)
			{
				q.alive = true;	
				continue;
			}
			long i = distanceCells(q.posX, q.posY, cursor.posX, cursor.posY);
			if(i < 56 * 56)
			{
				q.alive = true;
				q.spawnAtEntrance();
			}
		}
		
		//无论是否有角色在活动范围内都进行设置。
		cursor.posX = 13;
		cursor.posY = 156;
		
		cameraY2 = 0;

		if(difficulty == 8)
		{
			scrollX = 0;
		}
		else if(difficulty == 12 && baseSprite != null)
		{
			scrollX = (baseSprite.stats[0] >> 4) - 64;
		}

		
		alertPending = false;
		
		// 补满当前武器的弹匣
		if(ammoCounts[currentWeapon] < chanceWeights[currentWeapon] && weaponAmmo[currentWeapon] > 0)
		{
			int i = chanceWeights[currentWeapon] - ammoCounts[currentWeapon];
			if(i > weaponAmmo[currentWeapon])
			{
				i = weaponAmmo[currentWeapon];
			}
			ammoCounts[currentWeapon] += i;
			weaponAmmo[currentWeapon] -= i;
		}

		tick();	

		return;
	}

	/**
	 * One map-screen frame: opens page 16 on key 0x8000, fills unit quotas, may enter battle,
	 * otherwise moves the cursor and units.
	 */
	private static void spawnEnemies()
	{
		++frameCount;
		++currentTime;
		if((heldKeys & (0x8000)) != 0)
		{
			pushState();
			setScene(10);
			loadPage(16, 1);
			clearKeys();
		}

		int n1 = 0;
		int n2 = 0;
		int n3 = 0;
		// Default quotas are 10 enemies and 4 kind-6 units; hardMode takes them from stageConfig.
		int n4 = 10;
		int n5 = 4;
		
		if(difficulty == 0)
		{
			n4 = 6;									//敌人总数为6
		}
		else if(hardMode)
		{
			n1 = stageConfig[levelIndex][8];
			n2 = stageConfig[levelIndex][9];
			n4 = n1 + n2 + stageConfig[levelIndex][10];	// 总数
			n5 = stageConfig[levelIndex][11];
		}
		
		// The loop ends only when enemyCount + trackedCount reach n4, so it relies on spawnEntity
		// or reset raising one of them.
		while(BattleUnit.enemyCount + BattleUnit.trackedCount < n4)
		{
			BattleUnit spawn;
			int ammo;
			if(hardMode)
			{
				if(n1 > 0)
				{
					ammo = 0;
					--n1;
				}
				else if(n2 > 0)
				{
					ammo = 1;
					--n2;
				}
				else
				{
					ammo = 2;
				}
			}
			else
			{
				int t;
				// Draws below 20 give type 3, above 50 give 0, and 20–50 give 1 or 2.
				if((t = randomInt(100)) < 20)
				{
					ammo = 3;
				}
				else if(t > 50)
				{
					ammo = 0;
				}
				else
				{
					ammo = randomRange(1, 2);
				}
			}
			if(difficulty == 3 && ammo >= 2)
			{
				ammo = 1;
			}
			spawn = spawnEntity(2, -1, -1, ammo);
			do
			{
				// Rejection sampling: positions are redrawn until they fall outside the cursor's
				// range.
				spawn.posX = (short)randomRange(80, 4144);
				spawn.posY = (short)randomRange(560, 2960);
			}
			while(distanceCells(spawn.posX, spawn.posY, cursor.posX, cursor.posY) < 56 * 56);	//不允许在活动范围内产生
			spawn.alive = false;
			spawn.reset();
		}
		if(stageConfig[levelIndex][13] != 2048 && stageConfig[levelIndex][13] != 2 && difficulty != 0)
		{
			while(BattleUnit.waveCount < n5)
			{
				BattleUnit spawn;
				spawn = spawnEntity(6, -1, 0, 0);
				do
				{
					spawn.posX = (short)randomRange(80, 4144);
					spawn.posY = (short)randomRange(560, 2960);
				}
				while(distanceCells(spawn.posX, spawn.posY, cursor.posX, cursor.posY) < 56 * 56);	//不允许在活动范围内产生
				spawn.alive = false;
				spawn.reset();
			}
		}
		
		// Enters battle when an input bit in 0xc020 is held and an update or alert is pending; in
		// mode 0 this waits until messageId reaches 67.
		if((inputBits & 0xc020) != 0 && (needsUpdate || isAlert) && (difficulty != 0 || messageId >= 67))
		{
			// 计算可活动区域的边界
			bounds[0] = (cursor.posX - 224 - 0) / 5;
			bounds[1] = (cursor.posY - 224 - 464) / 5;
			bounds[2] = (2048 - (cursor.posX + 224)) / 5;
			bounds[3] = (2048 - (cursor.posY + 224)) / 5;
			
			bounds[0] = (bounds[0] < 0 ? 0 : bounds[0]);
			bounds[1] = (bounds[1] < 0 ? 0 : bounds[1]);
			// [2] and [3] become end = start + length. Example: cursor.posX 1000 gives [0] = 776/5
			// = 155, 824/5 = 164, and [2] = 319.
			bounds[2] = (bounds[2] < 0 ? 0 : bounds[0] + bounds[2]);
			bounds[3] = (bounds[3] < 0 ? 0 : bounds[1] + bounds[3]);
			bonusTimer2 = 0;
			startWave();
			player.posX = 64;
			cameraX = 64;
			player.posY = 95;
			cameraY = 95;
			setScene(7);
			dirtyFlags = -1;
			return;
		}
		
		// The alert lasts one frame unless it is raised again.
		isAlert = false;

		cursor.updateMovement();
		for(BattleUnit q = boxSprite; q != null; q = q.next)
		{
			q.updateMovement();
		}
		
		updateMessage();

		updateState();
	}

	/**
	 * Computes the time left in units of 8 ticks per second, or time elapsed when the limit is 0
	 * or less. Example: mode 20 gives a limit of 2400; at currentTime 400 that leaves 2000 ticks,
	 * 250 s, so minutes 4 and jumpCount 10.
	 */
	private static void updateTimer()
	{
		maxPower = (difficulty == 20 ? 1920 + 480 : stageConfig[levelIndex][1]);
		bounce = currentTime;
		if(maxPower > 0)
		{
			bounce = maxPower - currentTime;
		}
		if(bounce < 0)
		{
			bounce = 0;
		}
		jumpCount = bounce / 8;
		
		minutes = jumpCount / 60;
		jumpCount %= 60;
		
		return;
	}

	/**
	 * Draws the top bar (rows 0–27), the map view clipped to rows 29–127, and the bottom panel
	 * (130–159), which is repainted only while dirtyFlags is non-zero.
	 */
	private static void render()
	{

		screenGraphics.setClip(0, 0, 128, 160);
		int hpX = (cursor.posX >> 4) - 15;
		int hpY = (cursor.posY >> 4) - (15 + 15);
		int clipX = (cursor.posX >> 4) + 15;
		int clipY = (cursor.posY >> 4);
		
		int[] a = {hpX, hpY, clipX, clipY};
		int[] b = {0, 29, 128, 128};
		
		// Negated for updateView and negated back after the background, so the stored offsets keep
		// their sign between frames.
		bufferX = -bufferX;
		bufferY = -bufferY;
		updateView(bufferX, bufferY);
		
		SpriteRenderer.setGraphics(screenGraphics);
		textRenderer.setPalette(4);
		if(dirtyFlags != 0)
		{
			screenGraphics.setColor(0xff000000);
			screenGraphics.fillRect(0, 130, 128, 30);
			drawDividerLines(screenGraphics, 27, -40928, -1129114);
			drawDividerLines(screenGraphics, 128, -1129114, -40928);
			textRenderer.setPalette(4);
			textRenderer.drawString(getString(180), 64, 146, 3);
		}

		screenGraphics.setColor(0xff000000);
		screenGraphics.fillRect(0, 0, 128, 27);
		
		// Visible for 4 of every 7 ticks, which makes it blink.
		if((needsUpdate || isAlert) && (frameTick % 7) < 4)
		{
			textRenderer.setPalette(4);
			textRenderer.drawString(getString(27), 64, 6, 3);
		}

		screenGraphics.setClip(0, 29, 128, 99);

		drawWrappedBackground();
		
		bufferX = -bufferX;
		bufferY = -bufferY;
		if(difficulty != 0)
		{
			updateTimer();
			SpriteRenderer.setGraphics(screenGraphics);
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.setColor(0xff000000);
			screenGraphics.fillRect(5, 2, 22, 9);
			textRenderer.setPalette(4);
			// Pads seconds to two digits, e.g. 4:05.
			textRenderer.drawString(minutes + ":" + (jumpCount < 10 ? "0" + jumpCount : "" + jumpCount), 5, 6, 6);	
		}
		
		SpriteRenderer.instances[12].drawParts(21, centerX, centerY, 0);
		needsUpdate = false;

		BattleUnit ss;
		ss = boxSprite;
	
		screenGraphics.setClip(0, 29, 128, 99);
		
		for(; ss != null; ss = ss.next)
		{
			ss.drawPath(screenGraphics);
		}
		cursor.drawPath(screenGraphics);
		
		screenGraphics.setClip(0, 0, 128, 160);
		
		drawMessage2();
		drawCenterBox(screenGraphics, 12, 44);
		
		dirtyFlags = 0;
	}

	/**
	 * Positions are fixed point (>> 4 gives pixels). Map cells are 11 pixels, and the map starts
	 * at screen row 29. Example: px 352 gives pixel 22 and column 2. Indices outside the map
	 * return 0.
	 */
	private static byte tileAt(int px, int py)
	{
		int x = ((px >> 4) - 0) / 11;
		int y = ((py >> 4) - 29) / 11;
		int i = y * mapWidth2 + x;
		
		if(i >= 0 && i < mapWidth2 * mapHeight)
		{
			int r = mapIndex[i] & 0xffff;
			int s = packedSprites[r] & 0xff;
			return (byte) s;
		}
		return 0;
	}

	/**
	 * The stacks hold 8 entries and lastMode2 starts at -1, so at most 8 pushes can be
	 * outstanding.
	 */
	private static void pushState()
	{
		lastMode2++;
		sceneStack[lastMode2] = scene;
		modeStack[lastMode2] = pageMode;
		subStack[lastMode2] = pageSub;
		pageSub = 1;
		frameCount = 0;
		return;
	}
	
	/**
	 * Restores the saved scene; only scenes 2 and 10 also reload their page.
	 */
	private static void popState()
	{
		setScene(sceneStack[lastMode2]);
		if(scene == 2 || scene == 10)
		{
			loadPage(modeStack[lastMode2], subStack[lastMode2]);
		}
		lastMode2--;
		return;
	}


	private static void pushMode(int mode)
	{
		
		pushState();									// 存储原来的游戏状态
		
		loadPage(mode, 1);

		selectedIndex = -1;

		return;
	}

	public static boolean actionPending = false;
	public static boolean paused = false;
	public static boolean alarmed = false;
	public static boolean canPassMiddle = false;
	public static int bossHp = 0;
	public static int difficulty2 = 6;
	public static int hudX = 50;
	public static int groundY = 116;
	public static int cooldown = 0;
	public static GameCanvas instance;
	public static Random random = new Random();	//随机数
	public static int frameCount;
	public static int bonusTimer2;
	public static int frameTick;
	public static byte[][] tileData;
	public static BattleUnit player;
	public static int cameraX;
	public static int cameraY;
	public static int targetX;
	public static int targetY;
	public static int scrollX;
	public static int cameraY2;
	public static int accelX;
	public static int scrollXFixed;

	/**
	 * Eight directions starting west and turning clockwise on screen, with y growing downward.
	 */
	public static final byte[] dirX = {-1, -1, 0, +1, +1, +1, +0, -1};
	public static final byte[] dirY = {0, -1, -1, -1, 0, +1, +1, +1};

	public static int messageTimer;
	/**
	 * Rounds loaded into a clip per reload for each weapon slot.
	 */
	public static final int[] chanceWeights = {4, 2, 1, 1};
	public static String errorMessage;
	public static SpriteRenderer textRenderer;
	public static int loopIndex;
	public static int fireCount;
	public static int combo;
	public static int killCount;
	public static int hitCount;
	public static int shotCount;
	public static int activeMask;
	public static int[] itemCounts = new int[5];
	public static int[] itemLimits = new int[5];
	public static int[] itemPrices = new int[5];
	public static int cooldownA;
	public static int cooldownB;
	public static int reserveCount;
	public static int reloadTimer;
	public static int reloadDelay;
	public static int pendingBonus;
	public static int flashTimer;
	public static boolean hasSaved;
	public static boolean awaitingConfirm;
	public static int nextWeapon;
	public static int currentWeapon;
	public static int[] ammoCounts = new int[4];
	public static int[] weaponAmmo = new int[4];
	/**
	 * Starting reserve per weapon slot outside hardMode.
	 */
	public static final int[] slotStartReserve = {80, 36, 12, 20};
	public static int levelStartScore;
	public static int blinkTimer = 48;
	public static int currentTime;
	public static int lastTime;
	public static int alertLevel;
	public static int scene;
	public static int introStep;
	public static int difficulty;
	public static int lastMenu = -1;
	public static int fadeTimer;
	public static int bulletCount;
	public static int timeLeft;
	public static BattleUnit targetSprite;
	public static BattleUnit baseSprite;
	public static BattleUnit bonusActor;
	public static BattleUnit boss;
	public static BattleUnit activeSprite;
	public static BattleUnit cursor;
	public static BattleUnit cursorSprite;
	public static int bulletX;
	public static int bulletY;
	public static int bulletType;
	public static int[] bounds = new int[4];
	public static byte[][] grid = new byte[9][13];
	public static boolean fireHeld2 = false;
	public static int gameState = 0;
	public static byte[][] packedSpritesPlaceholder = {
		{0,-1, -1,  3, -1, -1,  4,  1,  -1 },
		{0, -1,-1,  0, -1,-1,  0,   -1,-1,  0,   -1,-1,  0,   -1,-1,  1,  -1,-1},
	};
	public static byte levelIndex;
	public static byte ammoMode;
	public static byte nextTransition;
	public static SpriteRenderer backdrop;
	/**
	 * Bitmask of renderer slots to load for the current mode, built by setMode.
	 */
	public static long lastSaveTime;
	public static boolean hardMode2;
	public static boolean alertPending;
	public static boolean isAlert;
	/**
	 * -1 means no level loaded, so the first loadLevel always runs.
	 */
	public static int currentPlay = -1;	
	public static int[] spawnX;
	public static int[] spawnY;
	public static int[] spawnType;
	public static byte[][] frameData;
	public static int mapWidth2;
	public static int mapHeight;
	public static byte[] mapIndex;
	public static byte[] packedSprites;
	public static int introPhase;
	/**
	 * Cursor position saved by startWave, in fixed point (x16).
	 */
	public static int worldWidth = 1024;
	public static int worldHeight = 1248;
	public static boolean needsUpdate;
	public static boolean hasBase = false;
	public static int jumpCount;
	public static int minutes;
	public static int maxPower;
	public static int bounce;
	public static int bufferX = 0;
	public static int bufferY = 0;
	/**
	 * Computed once at class initialization from the initial worldWidth/worldHeight: 64 and 78.
	 */
	public static int centerX = worldWidth >> 4;
	public static int centerY = worldHeight >> 4;
	public static int pageMode;
	public static int pageSub;
	public static int[] sceneStack = new int[8];
	public static int[] modeStack = new int[8];
	public static int[] subStack = new int[8];
	/**
	 * Top index of sceneStack/modeStack/subStack; -1 means empty.
	 */
	public static int lastMode2 = -1;
	public static boolean hardMode;
	public static int messageId;
	public static Graphics screenGraphics;
	public static int dirtyFlags;
	public static int selectedIndex;
	public static SpriteRenderer dialogPanel;
	public static int bonusTimer;
	public static int comboCount;
	public static int bonusCount;
	public static int enemiesSpawnable;
	public static int enemiesLeft;
	public static int deaths;
	public static int coins2;
	public static int bestScore;
	public static int heldKeys;
	public static int inputBits;
	public static BattleUnit boxSprite;				//对象链表的头
	public static BattleUnit labelSprite;
	public static BattleUnit arrowSprite;
	public static BattleUnit actors[] = new BattleUnit[20];
	public static byte[][] enemyFrames;
	public static boolean gameOver;

}
