import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BattleScene
{
	public static BattleScene instance;
	public WorldMap worldMap;
	public byte gameMode;
	public boolean running;
	public byte subState;
	public byte step;
	public short[] tileCosts;
	public int[] values;
	public byte chapter;
	public byte hoverUnit;
	public byte targetUnit;
	public static byte stageId;
	private Player bgmPlayer;
	public Entity[] entities;
	public byte[] tileFlags;
	public String[] descriptions;
	public String[] itemNames;
	public String[] choices;
	public short curX;
	public short curY;
	public byte cursorDir;
	public byte attacking;
	public byte actionCode;
	public byte hidden;
	public byte menuCursor;
	public byte focusUnit;
	public byte phase;
	public RoleData[] units;
	public PlayerData[] players;
	public Image bgImage2;
	public Image creditsImage;
	public byte bonusA;
	public byte bonusB;
	public String[] creditLines;
	public short creditsX;
	public short creditsTop;
	public short creditsOffset;
	public byte audioSetting;
	public short frameTimer;
	public short eventTimer;
	public Command audio;
	public byte menuLevel;
	public byte bagLevel;
	public byte brightness;
	public byte expPoints;
	public String[] hintTexts;
	public byte hintIndex;
	public byte cursor;
	public byte dialogChoice;
	public String[] helpNames;
	public byte helpIndex;
	public String message;
	public byte[] selections;
	public byte autoMode;
	public byte autoStep;
	public short tickLimit;
	public short maxTicks;
	public byte debugLevel;
	public static byte playerSide;

public final boolean drawResultScreen(Graphics g, char a)
	{
		boolean c = false;

		// frameTimer is a frame counter: 0 loads the image and music, 1-12 and 13 show the image,
		// 14 plays the blinds. This method never resets frameTimer, so it must be set back to 0
		// before the next result screen.
		switch (frameTimer)
		{
			case 0: //初始化
				switch (a)
				{
					case 'g': //胜利
						bgImage2 = ResourceUtil.loadSprite("chenggong.ps");
						//播放胜利音乐

						//音乐播放
						if (bgmPlayer != null)
						{
							bgmPlayer.close();
							bgmPlayer = null;
						}

						if (audioSetting == 0)
						{
							try
							{
								bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/5003"), "audio/midi");
								bgmPlayer.setLoopCount(-1);
								bgmPlayer.start();
							}
							catch (Exception e)
							{GameCanvas.log("music:" + e.toString());}
						}

						break;

					case 'o': //失败
						bgImage2 = ResourceUtil.loadSprite("shibai.ps");
						//播放失败音乐

						//音乐播放
						if (bgmPlayer != null)
						{
							bgmPlayer.close();
							bgmPlayer = null;
						}

						if (audioSetting == 0)
						{
							try
							{
								bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/5004"), "audio/midi");
								bgmPlayer.setLoopCount(-1);
								bgmPlayer.start();
							}
							catch (Exception e)
							{GameCanvas.log("music:" + e.toString());}

						}

						break;
				}
				break;

			case 13: //初始化百叶窗
				g.setClip(0, 0, 240, 320);
				g.drawImage(bgImage2, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				eventTimer = 0;
				break;

			case 14: //百叶窗
				g.setClip(0, 0, 240, 320);
				g.setColor(0);

				// There are 13 strips 24 px apart, each eventTimer - i*2 tall. Lower strips start
				// later, because a negative height draws nothing. At eventTimer 44, strip 0 is 44
				// px tall and strip 12 is 20 px.
				for (short i = 12; i >= 0; i--)
				{
					g.fillRect(0, i * 24, 240, eventTimer - i * 2);
				}
				break;

			default: //图片显示
				g.setClip(0, 0, 240, 320);
				g.drawImage(bgImage2, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				break;
		}

		// Frame 14 runs the blinds: eventTimer grows by 4 per call, so the blinds last 12 calls
		// and finish at 48. The image reference is then dropped and true is returned.
		if (frameTimer == 14) //百叶窗
		{
			if ((eventTimer += 4) == 48) //百叶窗结束
			{
				c = true;
				bgImage2 = null;
			}
		}
		else //图片画完进入下一帧
		{frameTimer++;}

		return c;
	}

	/** 滚动显示文字列表，按键或滚动结束时返回true*/
	public final boolean drawCredits(Graphics g, byte key)
	{
		// In chapter 10 keys are ignored, so the credits cannot be skipped.
		if (chapter == 10)
		{key = 0;}

		boolean c = false;

		g.drawImage(creditsImage, 0, 12, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, creditsTop, 240, 63);

		for (byte i = 0; i < creditLines.length; i++)
		{
			short y;
			// Lines are 21 px apart in a 63 px window. Only the line that is strictly inside the
			// middle third is white.
			if ((y = (short) (i * 21 + creditsOffset)) > creditsTop - 21 && y < creditsTop + 63)
			{
				if (y > creditsTop + 21 && y < creditsTop + 42) //中间行高亮
				{
					g.setColor(0xffffff);
					g.drawString(creditLines[i], creditsX, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setColor(125, 125, 125);
					g.drawString(creditLines[i], creditsX, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		if (key != 0)
		{c = true;}

		// The credits end when the last line has scrolled above the window top. They move 1 px per
		// call.
		if ((creditLines.length - 1) * 21 + creditsOffset < creditsTop)
		{c = true;}

		creditsOffset--;

		return c;
	}

	public final void collectResource(byte grid)
	{
		switch (getMineType(grid))
		{
			case 3: //如果占领金矿
				bonusA++;
				GameCanvas.showDialog("金矿已占领");
				break;

			case 4: //如果占领伐木场
				bonusB++;
				GameCanvas.showDialog("伐木场已占领");
				break;
		}
	}

	public final boolean moveCursorToward(short x, short y)
	{
		// The cursor moves 28 px per axis per call. The target must be a multiple of 28 away on
		// each axis, or the cursor overshoots and never arrives.
		if (x < curX)
		{curX -= 28;}
		else if (x > curX)
		{curX += 28;}

		if (y < curY)
		{curY -= 28;}
		else if (y > curY)
		{curY += 28;}

		if (curX == x && curY == y)
		{return true;}
		else
		{
			centerCamera(curX, curY);
			return false;
		}
	}

	public final short getTableValue(byte row, byte col)
	{
		final short v;
		// The table has 6 columns. For example, row 2, col 3 gives index 8.
		return v = tileCosts[(row - 1) * 6 + (col - 1)]; //1-based 2 0-based
	}

	public final byte classifyTile(byte tileType)
	{
		switch (tileType)
		{
			case 34:
			case 35:
			case 36:
				return 0;

			case 11:
			case 12:
			case 13:
			case 14:
				return 2;

			default:
				return 1;
		}
	}

	public final boolean isSolidTile(byte tileType)
	{
		switch (tileType)
		{
			case 1:
			case 2:
			case 3:
			case 15:
			case 16:
			case 17:
				return true;
		}

		return false;
	}

	public final byte getZoneAt(int x, int y)
	{
		// The zones are 2x2 blocks. If they overlap, zone 1 wins.
		if ( (x == cursorDir || x == cursorDir + 1) &&
			(y == attacking || y == attacking + 1))
		{return 1;}
		else if ( (x == actionCode || x == actionCode + 1) &&
				 (y == hidden || y == hidden + 1))
		{return 2;}

		return 0;
	}

	public final boolean isSpecialTile(byte tileType)
	{
		switch (tileType)
		{
			case 11:
			case 12:
			case 13:
			case 14:
			case 25:
			case 26:
			case 27:
			case 28:
				return true;
		}

		return false;
	}

	public final byte getMineType(byte tileType)
	{
		switch (tileType)
		{
			case 2:
				return 2;

			case 3: //金矿
				return 3;

			case 4: //伐木场
				return 4;
		}

		return 0;
	}

	public final boolean isTrapTile(byte tileType)
	{
		switch (tileType)
		{
			case 7:
			case 8:
				return true;
		}

		return false;
	}

	public final boolean isEventTile(byte tileType)
	{
		switch (tileType)
		{
			case 9:
			case 10:
			case 11:
			case 12:

			case 19:
			case 20:
			case 21:
			case 22:

			case 71:
			case 72:
			case 73:
			case 74:
				return true;
		}

		return false;
	}
	
	public final boolean isHighId(byte id){
		// Any id of 0x26 or above counts as high.
		if (id < 0x26)
		{
			return false;
		}

		return true;
	}

	public final void enterScene(byte var, byte param){
		audio = new Command();
		// helpIndex holds the phase that exitScene returns to. Phase 6 is never restored, and 0 is
		// used instead.
		if(phase == 6){
			helpIndex = 0;
		}else{
			helpIndex = phase;
		}
		dialogChoice = 1;
		autoMode = 0;
		autoStep = 0;
		cursor=0;
		helpNames = new StringTable("2022").readAll();
		StringTable tbl = new StringTable("2023");
		hintTexts = tbl.readAll();
		tbl.close();
		switch (var)
		{
					case 1:
						menuLevel = 1;
						cursor = 0;

						phase = 87;

						updateSelection();
						break;

					case 2:
						// These shortcuts skip the menu and go straight to confirmation with a
						// preset message and hintIndex.
						switch (param)
						{
							case 1:
								menuLevel = 1;
								message = helpNames[7];
								hintIndex = 6;
								phase = 88;
								GameCanvas.instance.command=0;
								return;

							case 2:
								menuLevel = 1;
								message = helpNames[10];
								hintIndex = 11;
								phase = 88;
								GameCanvas.instance.command=0;
								return;

							case 3:
								menuLevel = 1;
								message = helpNames[9];
								hintIndex = 10;
								phase = 88;
								GameCanvas.instance.command=0;
								return;
						}

						break;
				}
		GameCanvas.instance.command=0;
	}
	public final void exitScene()
	{audio = null;
			phase = helpIndex;
			tickLimit = 240;
			menuCursor = 0;
			GameCanvas.instance.command=0;
		hintTexts = null;
		helpNames = null;
	}
	public final void drawScrollingMessage(Graphics g, String msg)
  {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 21);
    g.setColor(0xffffff);
    g.drawString(msg, tickLimit, 0, Graphics.TOP | Graphics.LEFT);

    // The text width is estimated at 20 px per character. The text moves 6 px left per call and
    // restarts at x=240 once it is fully off screen. For example, 10 characters wrap after x
    // reaches -200.
    if (tickLimit + (msg.length() * 20) > 0)
    {
      tickLimit -= 6;
    }
    else
    {
      tickLimit = 240;
    }
  }
  public final void updateSelection()
  {
    tickLimit = 240;
    switch (menuLevel)
    {
      case 1:
        switch (cursor)
        {
          case 0:
            hintIndex = 0;
            break;
          case 1:
            // With expPoints 0..4 this gives hints 1..5. Confirming is blocked once expPoints
            // reaches 4.
            hintIndex = (byte)(1 + expPoints);
            break;

          case 2:
            hintIndex = 6;
            break;
          case 3:
            if(brightness==5){
              hintIndex=7;
            }else if(brightness==9){
              hintIndex=8;
            }else{
              hintIndex=9;
            }
            break;
          case 4:
            hintIndex = 10;
            break;
        }
        break;
      case 2:
        autoStep = cursor;
        break;
      case 3:
        // autoMode is the unit index that equipBuff and the slot check use, so choice 0 means unit
        // 1.
        autoMode = (byte)(1 + cursor);
        break;
    }
  }
  public final void updateMessage()
  {
    switch(menuLevel){
      case 1:switch(cursor){
        case 0:
          break;
        case 3:
          if(brightness==5){
            message="使等级上限从5级提升至9级";
            break;
          }else if(brightness==9){
            message="使等级上限从9级提升至14级";
            break;
          }
          break;
        default:
          if(cursor==4){
            message="使背包从3格提高到6格";
            break;
          }else{
          message=helpNames[5+cursor];
          break;
          }
      }
      break;
      case 3:message=helpNames[5]+itemNames[selections[autoStep]];
    }
  }
  public final void confirmSelection()
  {
    if (menuLevel == 1) //加点
    {
      switch (cursor)
      {
        case 0:
          // Cursor 0 is only left at level 1 when enterScene opened the dialog directly. In that
          // case hintIndex (6, 10 or 11) picks the effect.
          switch (hintIndex)
          {
            case 10: //扩充背包
              bagLevel = 6;
              System.out.println("道具");
              break;
            case 11: //技能等级+1
              units[focusUnit].frameTable[units[focusUnit].frameTable.length - 1][1]++;
              helpIndex=0;
              System.out.println("技能");
              break;
            case 6: //资源
              players[1].hp += 1000;
              players[1].mp += 300;
              System.out.println("资源");
          }
          break;
        case 1: //加点
          expPoints++;
          break;
        case 2: //资源

          players[1].hp += 1000;
          players[1].mp += 300;
          break;
        // The level cap only steps 5 -> 9 -> 14. Other values are left unchanged.
        case 3: //加等级上限
          if(brightness==5){
            brightness=9;
          }else if(brightness==9){
            brightness=14;
          }
          break;

        case 4: //背包
          bagLevel = 6;
          break;
      }
      return;
    }
    equipBuff(autoMode, selections[autoStep]);
  }
	//--------绘制玩家操作界面--------
	/** 绘制边框*/
	public final void drawTileFrame(Graphics g, byte colNum, byte rowNum)	{
		// The frame is centred on 120,160 with 20 px tiles. colNum 4 and rowNum 5 give an interior
		// from 80,120 to 160,220, which matches the option boxes. Odd counts sit half a tile low
		// or right.
		final short LEFT = (short) (120 - ( (colNum >> 1) * 20));
		final short TOP = (short) (160 - ( (rowNum >> 1) * 20));

		for (byte i = 0; i < rowNum; i++) {
			for (byte j = 0; j < colNum; j++) {
				//画中间的背景
				GameCanvas.instance.drawFrameTile(g,
					(byte) 4,
					LEFT + (20 * j),
					TOP + (20 * i));
				//画上边框
				if (i == 0) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 3,
						LEFT + (20 * j),
						TOP - 20);
				}
				//画下边框
				else if (i == (rowNum - 1)) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 5,
						LEFT + (20 * j),
						TOP + (20 * rowNum));
				}
				//画左边框
				if (j == 0) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 1,
						LEFT - 20,
						TOP + (20 * i));
				}
				//画右边框
				else if (j == (colNum - 1)) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 7,
						LEFT + (20 * colNum),
						TOP + (20 * i));
				}
			}
			//画四个角落
			GameCanvas.instance.drawFrameTile(g,
				(byte) 0,
				LEFT - 20,
				TOP - 20);
			GameCanvas.instance.drawFrameTile(g,
				(byte) 2,
				LEFT - 20,
				TOP + (20 * rowNum));
			GameCanvas.instance.drawFrameTile(g,
				(byte) 6,
				LEFT + (20 * colNum),
				TOP - 20);
			GameCanvas.instance.drawFrameTile(g,
				(byte) 8,
				LEFT + (20 * colNum),
				TOP + (20 * rowNum));
		}
	}

	public final void drawMenuAndInput(Graphics g, byte key) {
		switch (menuLevel) {
			case 1: {
					drawScrollingMessage(g, hintTexts[hintIndex]);

					drawTileFrame(g, (byte) 4, (byte) 5);

					short height = 0;
					short width = 0;

					//画状态选项
					for (byte i = 0; i < 5; i++) {
						g.setClip(80 + width,
								  120 + (i * 20),
								  80,
								  20);

						//画文本
						g.setColor(0xffffff);
						g.drawString(helpNames[i],
									 120 + width,
									 120 + height,
									 Graphics.TOP | Graphics.HCENTER);

						if (i == cursor) //如果是当前项
						{
							//画红框
							g.setColor(0xff0000);
							g.drawRect(80 + width,
									   120 + height,
									   79,
									   19);
						}

						//文本纵坐标下移
						height += 20;
					}

					break;
				}

			case 2: {
					drawScrollingMessage(g,
										 descriptions[selections[autoStep]]);

					drawTileFrame(g, (byte) 4, (byte) 5); //画边框

					short height = 0;
					short width = 0;

					//画状态选项
					for (byte i = 0; i < selections.length; i++) {
						g.setClip(80 + width,
								  120 + (i * 20),
								  80,
								  20);

						//画文本
						g.setColor(0xffffff);
						g.drawString(itemNames[selections[i]],
									 120 + width,
									 120 + height,
									 Graphics.TOP | Graphics.HCENTER);

						if (i == cursor) //如果是当前项
						{
							//画红框
							g.setColor(0xff0000);
							g.drawRect(80 + width,
									   120 + height,
									   79,
									   19);
						}

						//文本纵坐标下移
						height += 20;
					}

					break;
				}

			case 3: {
					drawScrollingMessage(g,
										 itemNames[selections[autoStep]] +
										 hintTexts[12]);

					drawTileFrame(g, (byte) 4, (byte) 3); //画边框

					short height = 0;
					short width = 0;

					//画状态选项
					for (byte i = 0; i < 3; i++) {
						g.setClip(80 + width,
								  140 + (i * 20),
								  80,
								  20);

						//画文本
						g.setColor(0xffffff);
						g.drawString(choices[i],
									 120 + width,
									 140 + height,
									 Graphics.TOP | Graphics.HCENTER);

						if (i == cursor) //如果是当前项
						{
							//画红框
							g.setColor(0xff0000);
							g.drawRect(80 + width,
									   140 + height,
									   79,
									   19);
						}

						//文本纵坐标下移
						height += 20;
					}

					break;
				}
		}

		switch (key) {
			case 1: //上

				if (cursor > 0) {
					cursor--;
					updateSelection(); //选择改变后目标进行更新
				}

				break;

			case 2: //下

				if (menuLevel == 1) {
					if (cursor < 4) {
						cursor++;
						updateSelection(); //选择改变后目标进行更新
					}

				}
				else if (menuLevel == 2) {
					if (cursor < selections.length - 1) {
						cursor++;
						updateSelection(); //选择改变后目标进行更新
					}

				}
				else {
					if (cursor < 2) {
						cursor++;
						updateSelection(); //选择改变后目标进行更新
					}
				}

				break;

			//阶段流程
			case 5: //进入下一阶段
			case 21:
				if (menuLevel == 1) //加点或道具
				{
					if (cursor == 0)
					{
						menuLevel = 2;

						updateSelection(); //进行选择
						cursor = 0;
					}
					else if (cursor == 1) //加一点
					{
						// expPoints is capped at 4 purchases.
						if (expPoints < 4) {
							updateSelection(); //选择改变后目标进行更新

							updateMessage();
							phase = 88;
						}
						else {
							GameCanvas.showDialog(hintTexts[5]); //弹出信息显示加点满了
						}
					}
					else if (cursor == 3) //加等级上限
					{
						// The cap is already at its top value of 14.
						if (brightness != 14) {
							updateSelection(); //选择改变后目标进行更新

							updateMessage();
							phase = 88;
						}
						else {
							GameCanvas.showDialog(hintTexts[9]);
						}
					}
					else if (cursor == 4) {
						if (bagLevel != 6) {
							updateSelection(); //选择改变后目标进行更新

							updateMessage();
							phase = 88;
						}
						else {
							GameCanvas.showDialog(hintTexts[13]);
						}
					}
					else {
						updateSelection(); //选择改变后目标进行更新

						updateMessage();
						phase = 88;
					}
				}
				else if (menuLevel == 2) //替换道具
				{
					menuLevel = 3;
					cursor = 0;

					updateSelection(); //选择改变后目标进行更新
				}
				else {
					// Equipping needs a free slot (-1) among the unit's first bagLevel slots.
					boolean fhas = false;
					for (byte i = 0; i < bagLevel; i++) {
						if (units[autoMode].equipLevels[i] == -1) {
							fhas = true;
						}
					}
					if (fhas) {
						updateSelection(); //选择改变后目标进行更新

						updateMessage();
						phase = 88;
					}
					else {
						if (bagLevel != 6) {
							GameCanvas.showDialog("道具栏已满,无法获得物品!请到＂特殊服务＂选项中购买背包扩充宝物栏使所有英雄可以携带更多的物品"); //弹出信息显示
							GameCanvas.log("道具栏已满");
						}
						else {
							GameCanvas.showDialog("该英雄物品已满"); //弹出信息显示
						}
					}
				}
				GameCanvas.instance.command=0;

				break;
		}
		//返回上一级菜单
		if (GameCanvas.touchPressed) {
			if (menuLevel > 1) {
				menuLevel--;
				cursor = 0;
				//相关变量复位
				updateSelection(); //选择改变后目标进行更新
			}
			else {
				exitScene();
			}

			GameCanvas.touchPressed = false;
		}
	}

	public final void drawWaitScreen(Graphics g) {
	maxTicks++;
    g.setColor(0xffffff);
    g.drawString("请稍等", 80, 160, Graphics.TOP | Graphics.LEFT);
    // Draws 1 to 3 dots, advancing with each failed poll.
    byte l = (byte)((debugLevel%3)+1);
    for(byte i = 0; i < l; i++){
      g.drawString(".", 140+10*i, 160, Graphics.TOP | Graphics.LEFT);
    }
    if(debugLevel<10){
      if(maxTicks%8==0){
      // Polled every 8 frames. debugLevel counts failed polls, so the wait gives up after 10
      // polls, about 80 frames.
      if(audio.finished&&audio.succeeded){
        // The purchase is applied and the dialog shown before exitScene, because exitScene clears
        // helpNames and restores phase from helpIndex, which confirmSelection may set to 0.
        confirmSelection();
        menuCursor=0;
        GameCanvas.showDialog(helpNames[11]);
        GameCanvas.instance.saveSettings();

        exitScene();
        // Each successful purchase flips playerSide between 0 and 1.
        if(BattleScene.playerSide==0){
						BattleScene.playerSide = 1;
        }else{
						BattleScene.playerSide = 0;}
		return;
      }else{
        debugLevel++;
      }
      }
    }else{
      menuCursor=0;
			GameCanvas.showDialog(helpNames[12]);
			exitScene();

    }

  }
	//--------绘制确认菜单--------
	public final void drawConfirmDialog(Graphics g, byte key) {
		if (menuLevel == 1) //加点
		{
			drawScrollingMessage(g, hintTexts[hintIndex]);
		}
		else {
			drawScrollingMessage(g, descriptions[selections[autoStep]]);
		}

		// This is a full-width band with a top border at y=100, three rows from 120, and a bottom
		// border at 180.
		for (byte i = 0; i < 3; i++) {
			for (short j = 0; j < 240;
				 j += 20) {
				//画中间的背景
				GameCanvas.instance.drawFrameTile(g,
					(byte) 4,
					j,
					120 + (i * 20));

				if (i == 0) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 3,
						j,
						100);
				}

				if (i == 2) {
					GameCanvas.instance.drawFrameTile(g,
						(byte) 5,
						j,
						180);
				}
			}
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("是否花费2元", 120, 120, Graphics.TOP | Graphics.HCENTER);

		g.drawString(message, 120, 140, Graphics.TOP | Graphics.HCENTER);

		g.drawString("是", 70, 160, Graphics.TOP | Graphics.HCENTER);

		g.drawString("否", 170, 160, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xff0000);

		// dialogChoice 1 is "yes" and 2 is "no". The chosen option is redrawn in red over the
		// white text.
		if (dialogChoice == 1) //选择是
		{
			g.drawString("是", 70, 160, Graphics.TOP | Graphics.HCENTER);
		}
		else { //选择否
			g.drawString("否", 170, 160, Graphics.TOP | Graphics.HCENTER);
		}

		switch (key) {
			case 3: //左
				dialogChoice = 1;
				break;

			case 4: //右
				dialogChoice = 2;
				break;

			case 5: //确认是否
			case 21:
				if (dialogChoice == 1) {
					//确认购买
					maxTicks=0;
					debugLevel=0;
					phase = 89;
					// The two arrays are paired by index and must keep the same length.
					String[] i=new String[] {
	              "10660000001", "10660000002"
						};
					String[] k=new String[] {"PAYMENT_CODE_1","PAYMENT_CODE_2"
						};
					audio.send(k,i);
				}
				else {
					exitScene();
				}

				break;
		}
	}
	
}
