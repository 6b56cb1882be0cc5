import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BattleScene {
  public static BattleScene instance;

  public MapData stage;
  public byte areaNo;
  public byte chapterIndex;
  public boolean active;

  public byte level;
  public byte cost;
  public byte[] tileTypes;
  public short[] tileCosts;
  public int[] counts;
  public byte chapter;
  public byte index;
  public static byte defaultSpeed;
  private Player bgmPlayer;

  public SpriteData[] events;
  public byte[] tileFlags;
  public byte selectedUnit;
  public String[] unitNames;
  public String[] descriptions;
  public String[] descTable;
  public String[] itemNames;
  public String[] choices;
  public short curX;
  public short curY;
  public byte cursorDir;

  public byte attacking;
  public byte actionCode;
  public byte hidden;
  public short[] damageTable;
  public Animation[] attackAnims;
  public Animation[] effectSets;
  public Animation[] anims;
  public short[] expTable;
  public byte[] flags;
  public Image[] images;
  public Image bgImage;
  public int offsetX2;
  public int offsetY2;
  public byte activeUnit;

  public byte difficulty;
  public byte archerCount;
  public byte animPhase;
  public RoleData[] units;
  public StatsData[] players;
  public byte[][] mapData;
  public String[] dialogLines;
  public byte[][] moveMap;
  public byte[][] attackMaps;
  public byte[][] attackRange;
  public byte[][] unitGrid;
  public byte[][] blockGrid;
  public Image[] iconImages;
  public short mapPixelWidth;
  public short mapPixelHeight;
  public short gridCols;
  public short gridRows;
  public byte tileWidth;
  public byte tileHeight;
  public short cameraRow;
  public short cameraCol;
  public short offsetX;
  public short offsetY;
  public Image grassImage;
  public Image imgHighlight;
  public Image imgMoveRange;
  public Image imgChest;
  public Image flagImage;
  public Image[] portraits;
  public Animation cameraSprite;
  public short timer;
  public byte audioSetting;
  public byte[][] battleLog;

  public byte animFrame3;

  // Loads the stage one step at a time; the step is chosen by index.
  public final void loadStage(boolean hasUnits) {
   
    switch (index) {
    case 0:
      stage = new MapData("m/" + chapter + ".map");
      stage.loadSprites();
      grassImage = ResourceUtil.loadSprite("2001");
      imgHighlight = ResourceUtil.loadSprite("2002");
      imgMoveRange = ResourceUtil.loadSprite("2003");
      GameCanvas.log("地图基础数据处理");
      break;
    case 1:
      stage.buildRenderers();
      tileWidth = (byte) stage.tileWidth;
      tileHeight = (byte) stage.tileHeight;
      mapPixelWidth = (short) stage.originX;
      mapPixelHeight = (short) stage.originY;
      // Example: a 480-pixel-wide map with 24-pixel tiles gives 20 columns. The loops below use
      // byte counters, so each axis must stay under 128 cells.
      gridCols = (short) (mapPixelWidth / tileWidth);
      gridRows = (short) (mapPixelHeight / tileHeight);
      GameCanvas.log("载入地图图片");
      unitGrid = new byte[gridCols][gridRows];
      attackMaps = new byte[gridCols][gridRows];
      attackRange = new byte[gridCols][gridRows];
      blockGrid = new byte[gridCols][gridRows];
      players = new StatsData[4];
      break;
    case 2:
      {
        int imgCount = MapRenderer.images.length;
        // Slot 0 stays null so that tile type 0 means no tile. findCharIndex returns 1-based
        // positions to match.
        iconImages = new Image[imgCount + 1];

        for (int i = 1; i < imgCount + 1; i++) {
          iconImages[i] = MapRenderer.images[i - 1];
        }

        moveMap = new byte[gridCols][gridRows];

        for (short col = 0; col < gridCols; ++col) {
          for (short row = 0; row < gridRows; ++row) {
            // The mask reads the cell byte as 0 to 255. cellBuffer is indexed [row][col] and
            // copied transposed into moveMap.
            moveMap[col][row] = findCharIndex(stage.renderers[0].cellBuffer[row][col] & 0xFF);
          }
        }

        // Layer 0 is released only after its contents have been copied into moveMap.
        stage.renderers[0].cellBuffer = null;
        stage.renderers[0].release();
        stage.renderers[0] = null;
        GameCanvas.log("地图图片资源整理");
      }
      break;
    case 3:
      effectSets = new Animation[4];
      expTable = new short[4];
      flags = new byte[4];

      for (int i = 0; i < 4; i++) {
        effectSets[i] = new Animation("ui/" + i + ".ani");
        effectSets[i].setBasePath("ui/");
      }

      bgImage = ResourceUtil.loadSprite("1011");
      break;
    case 4:
      if (!hasUnits) {
        int length = stage.anchors[0].length;
        for (int i = 0; i < length; i++) {
          blockGrid[stage.anchors[0][i].row][stage.anchors[0][i].col] = stage.anchors[0][i].value;
        }
      }

      players[1] = new StatsData();
      players[2] = new StatsData(defaultSpeed);
      players[3] = new StatsData(defaultSpeed);
      break;
    case 5:
      // Entries 1 to 3 are fixed units. Map sprites with ids above 3 are stored at their own id,
      // so ids must stay below 62.
      units = new RoleData[62];

      for (int i = 1; i < 4; i++) {
        units[i] = new RoleData((byte) i, isSolidTile((byte) i));
        units[i].baseDef = 1;
        units[i].baseSpd = (byte) i;
        units[i].flagC = false;
        units[i].align = -10;
        units[i].moveType = -10;
      }

      if (!hasUnits) {
        for (int i = 0; i < stage.grid[0].length; i++) {
          byte idx = 0;
          if ((idx = (byte) Integer.parseInt(stage.grid[0][i].getString("id"))) > 3) {
            GameCanvas.log("精灵 " + idx + " 号已初始化");
            unitGrid[stage.grid[0][i].row / tileWidth][stage.grid[0][i].col / tileHeight] = idx;
            byte b1 = (byte) stage.grid[0][i].getInt("zy");
            byte b2 = (byte) stage.grid[0][i].getInt("sx");
            units[idx] = new RoleData(b2, isSolidTile(b2));
            units[idx].baseDef = b1;
            units[idx].baseSpd = b2;
            units[idx].align = (byte) (stage.grid[0][i].row / tileHeight);
            units[idx].moveType = (byte) (stage.grid[0][i].col / tileWidth);
            // Each consumed grid entry is dropped, and step 11 drops the whole grid.
            stage.grid[0][i] = null;

            switch (b1) {
            case 1:
              difficulty++;
              break;
            case 2:
              archerCount++;
              break;
            case 3:
              animPhase++;
              break;
            default:
              break;
            }
          } else {
            units[idx].flagC = true;
            units[idx].flagA = false;
            units[idx].flagB = false;
            unitGrid[stage.grid[0][i].row / tileWidth][stage.grid[0][i].col / tileHeight] = idx;
            units[idx].align = (byte) (stage.grid[0][i].row / tileHeight);
            units[idx].moveType = (byte) (stage.grid[0][i].col / tileWidth);
            stage.grid[0][i] = null;

            applyGrowth(idx, true, false);
          }
        }
      }

      if (!GameCanvas.playMusic) {
        GameCanvas.instance.loadHeroes();
      }

      // The save is restored after the units array exists, since step 6 leaves battleLog and the
      // equip slots to it.
      if (hasUnits) {
        restoreSave(GameCanvas.instance.saveBuffer);
        GameCanvas.instance.saveBuffer = null;
      }
      break;
    case 6:
      {
        StringTable table = new StringTable("2013");
        unitNames = table.readStrings();
        table = new StringTable("2014");
        descriptions = table.readStrings();
        table = new StringTable("2016");
        descTable = table.readStrings();
        table = new StringTable("2017");
        itemNames = table.readStrings();
        table = new StringTable("2018");
        choices = table.readStrings();

        table = new StringTable("2020");
        counts = table.readInts((byte) 0);
        table = new StringTable("2021");
        tileCosts = table.readShorts((byte) 0);

        table = new StringTable("event");
        // The chapter number is 1-based and the event table rows are 0-based.
        short[] eventData = table.readShorts((byte) (chapter - 1));

        // The event row is laid out as four header values, the event count, a pair count t, then t
        // pairs of unit id and equip slot, then the cursor column and row. Example: 1,0,2,0,5,2,
        // 4,1, 6,3, 3,2 gives five events, two pairs, and cursor cell column 3, row 2.
        int pos = 0;
        cursorDir = (byte) eventData[pos++];
        attacking = (byte) eventData[pos++];
        actionCode = (byte) eventData[pos++];
        hidden = (byte) eventData[pos++];
        events = new SpriteData[eventData[pos++]];
        byte t = (byte) eventData[pos++];
        battleLog = new byte[t][2];

        // Both values of each pair are read even when restoring, so pos still reaches the cursor
        // column and row at the end.
        for (int i = 0;  i < t; i++) {
          byte unitId = (byte) eventData[pos++];
          byte slot = (byte) eventData[pos++];
          if (!hasUnits) {
            battleLog[i][0] = unitId;
            battleLog[i][1] = slot;
            if (units[unitId] != null) {
              units[unitId].equipSlot = slot;
              applyGrowth(unitId, true, false);
            }
          }
        }

        // With 28-pixel tiles, column 3 gives curX = 14 + 84 = 98. The 14 offset matches the +14
        // used when drawing range overlays.
        curX = (short) (14 + eventData[pos++] * tileWidth);
        curY = (short) (14 + eventData[pos++] * tileHeight);
        table.close();
      }
      break;
    case 7:
      anims = new Animation[40];
      portraits = new Image[40];

      // Animations and portraits are shared by baseSpd and loaded once per distinct value. baseSpd
      // must stay below 40.
      for (int i = 1; i < units.length; i++) {
        if (units[i] != null) {
          byte spdType = units[i].baseSpd;
          if (anims[spdType] == null) {
            anims[spdType] = new Animation("c/" + spdType + ".ani");
            anims[spdType].setBasePath("c/");
            portraits[spdType] = ResourceUtil.loadSprite("c/" + spdType + ".ps");
          }
        }
      }

      attackAnims = new Animation[3];
      damageTable = new short[3];

      for (int i = 0; i < attackAnims.length; i++) {
        attackAnims[i] = new Animation("c/dead" + (i + 1) + ".ani");
        attackAnims[i].setBasePath("c/");
      }

      cameraSprite = new Animation("s/lvup.ani");
      cameraSprite.setBasePath("s/");
      timer = 1;
      break;
    case 8:
      if (!hasUnits) {
        tileFlags = new byte[events.length];
        for (int i = 0; i < events.length; i++) {
          try {
            events[i] = new SpriteData((byte) i);
            // A flag of 1 marks an event that was built without error. On restore, only flagged
            // events are rebuilt.
            tileFlags[i] = 1;
          } catch (Exception e) {
            System.out.println((i + 1) + "号事件出错");
          }
        }

        StringTable table = new StringTable("m/" + chapter + "t");
        dialogLines = table.readStrings();
        table.close();
      } else {
        for (int i = 0; i < events.length; i++) {
          try {
            if (tileFlags[i] == 1) {
              events[i] = new SpriteData((byte) i);
            }
          } catch (Exception e) {
            System.out.println((i + 1) + "号事件出错");
          }
        }

        StringTable table = new StringTable("m/" + chapter + "t");
        dialogLines = table.readStrings();
        table.close();
      }
      break;
    case 9:
      images = new Image[19];

      for (int i = 0; i < 19; i++) {
        images[i] = ResourceUtil.loadSprite("" + (3001 + i));
      }
      break;
    case 10:
      // Any player left from an earlier load is closed before a new one is created.
      if (bgmPlayer != null) {
        bgmPlayer.close();
        bgmPlayer = null;
      }

      try {
        bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/5002"), "audio/midi");
        if (audioSetting == 0) {
          // A loop count of -1 repeats the track indefinitely. Playback starts only when
          // audioSetting is 0. A failure is logged and loading carries on.
          bgmPlayer.setLoopCount(-1);
          bgmPlayer.start();
        }
      } catch (Exception e) {
        GameCanvas.log("music:" + e.toString());
      }
      break;
    case 11:
      updateMoveRange();
      players[1].index = sumUnitValues();
      // Raw stage data is dropped last, after every step that reads it.
      stage.frames = null;
      stage.attrs = null;
      stage.grid = null;

      if (hasUnits) {
        setState((byte) 11);
      } else {
        setState((byte) 14);
      }
      GameCanvas.savePending = false;
      centerCamera(curX, curY);
      break;
    }
 
    System.gc();
  }

  /**
   * Returns the 1-based position of ch in imageIds, or 0 when it is absent.
   */
  public final byte findCharIndex(int ch) {
    int length = MapRenderer.imageIds.length;
    for (short i = 0; i < length; i++) {
      if (ch == MapRenderer.imageIds[i]) {
        return (byte) (i + 1);
      }
    }
    return 0;
  }

  public final void drawTerrain(Graphics g) {
    short row = cameraRow;

    for (int screenY = offsetY; screenY < 240 + 12; screenY += tileHeight) {
      short col = cameraCol;
      for (int screenX = offsetX; screenX < 225 + 15; screenX += tileWidth) {
        if (row >= 0 && row < gridCols) {
          if (col >= 0 && col < gridRows) {
            byte tileType = 0;
            if ((tileType = moveMap[row][col]) > 0) {
              g.drawImage(iconImages[tileType], screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }

            int spriteIndex = 0;
            // Cells outside every unit's range (value 0) get the grass overlay drawn over them.
            if ((spriteIndex = attackMaps[row][col]) == 0) {
              g.drawImage(grassImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }

            if (getMineType((byte) blockGrid[row][col]) == 2 && attackMaps[row][col] == 1) {
              g.drawImage(imgChest, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
          }
        }

        ++col;
      }

      ++row;
    }
  }

  public final void drawUnits(Graphics g) {
    short screenX = offsetX;
    short col = cameraCol;
    // Units start one tile lower because their sprites are placed relative to the bottom of the
    // cell and drawn at screenY - tileHeight.
    short screenY = (short) (offsetY + tileHeight);
    short row = cameraRow;

    for (; screenY < 234 + 46; screenY += tileHeight) {
      for (; screenX < 225 + 15; screenX += tileWidth) {
        if (row >= 0 && row < gridCols) {
          if (col >= 0 && col < gridRows) {
            byte unitId = 0;
            if ((unitId = unitGrid[row][col]) > 0 && unitId < 15) {
              if (!units[unitId].flagA) {
                // drawFrame returns the next frame counter, so it is stored back into baseHp for
                // the next paint.
                units[unitId].baseHp = anims[units[unitId].baseSpd].drawFrame(g, units[unitId].baseAtk, units[unitId].baseHp, (short) (screenX + tileWidth / 2), screenY);
              } else if (isSolidTile(units[unitId].baseSpd)) {
                g.drawImage(portraits[units[unitId].baseSpd], screenX - 5, screenY - tileHeight - 5, Graphics.TOP | Graphics.LEFT);
              } else {
                g.drawImage(portraits[units[unitId].baseSpd], screenX, screenY - tileHeight, Graphics.TOP | Graphics.LEFT);
              }
            }

            // Ids of 15 and above are drawn only on cells marked in attackMaps, unless
            // lookup[3][0] is 81, which draws flagImage instead.
            if (unitId >= 15 && unitId < units.length) {
              if (units[unitId].lookup[3][0] == 81) {
                g.drawImage(flagImage, screenX, screenY - tileHeight, Graphics.TOP | Graphics.LEFT);
              } else if (attackMaps[row][col] != 0) {
                if (!units[unitId].flagA) {
                  units[unitId].baseHp = anims[units[unitId].baseSpd].drawFrame(g, units[unitId].baseAtk, units[unitId].baseHp, (short) (screenX + tileWidth / 2), screenY);
                } else if (isSolidTile(units[unitId].baseSpd)) {
                  g.drawImage(portraits[units[unitId].baseSpd], screenX - 5, screenY - tileHeight - 5, Graphics.TOP | Graphics.LEFT);
                } else {
                  g.drawImage(portraits[units[unitId].baseSpd], screenX, screenY - tileHeight, Graphics.TOP | Graphics.LEFT);
                }
              }
            }
          }
        }

        ++col;
      }

      ++row;
      screenX = offsetX;
      col = cameraCol;
    }
  }

  /**
   * areaNo 1 to 4 moves the cursor one tile up, down, left or right, and never past the map edges.
   */
  public final void scrollByDirection() {
    switch (areaNo) {
    case 1:
      if (curY > tileHeight) {
        curY -= tileHeight;
      }
      break;
    case 2:
      if (curY + tileHeight < mapPixelHeight) {
        curY += tileHeight;
      }
      break;
    case 3:
      if (curX > tileWidth) {
        curX -= tileWidth;
      }
      break;
    case 4:
      if (curX + tileWidth < mapPixelWidth) {
        curX += tileWidth;
      }
    }
  }

  /**
   * Centres a 240 x 252 view on the point and clamps it to the map edges. Example: on a 480-wide
   * map, x = 400 gives offsetX2 = 240 and x = 200 gives 80.
   */
  public final void centerCamera(short x, short y) {
    if (x < 0) {
      offsetX2 = 0;
    } else if (x <= 120) {
      offsetX2 = 0;
    } else if (x + 120 >= mapPixelWidth) {
      offsetX2 = mapPixelWidth - 240;
    } else {
      offsetX2 = x - 120;
    }

    if (y < 0) {
      offsetY2 = 0;
    } else if (y <= 126) {
      offsetY2 = 0;
    } else if (y + 126 >= mapPixelHeight) {
      offsetY2 = mapPixelHeight - 252;
    } else {
      offsetY2 = y - 126;
    }

    cameraCol = (short) (offsetX2 / tileWidth);
    cameraRow = (short) (offsetY2 / tileHeight);
    // offsetX is the sub-tile shift, zero or negative. Example: 24-pixel tiles and offsetX2 = 80
    // give cameraCol 3 and offsetX -8. offsetY adds 16 for the top band.
    offsetX = (short) (cameraCol * tileWidth - offsetX2);
    offsetY = (short) (cameraRow * tileHeight - offsetY2 + 16);
  }


  public final void drawUiAnim(Graphics g, int x, int y, byte type) {
    y += 16;
    // Types 1 to 4 use effect sets 2, 3, 0 and 1. Other types draw nothing.
    switch (type) {
    case 1:
      expTable[2] = effectSets[2].drawFrame(g, flags[2], expTable[2], (short) x, (short) y);
      break;
    case 2:
      expTable[3] = effectSets[3].drawFrame(g, flags[3], expTable[3], (short) x, (short) y);
      break;
    case 3:
      expTable[0] = effectSets[0].drawFrame(g, flags[0], expTable[0], (short) x, (short) y);
      break;
    case 4:
      expTable[1] = effectSets[1].drawFrame(g, flags[1], expTable[1], (short) x, (short) y);
    }
  }

  public final void drawAttackOverlay(Graphics g) {
    short x = offsetX;
    short col = cameraCol;
    short y = offsetY;
    short row = cameraRow;

    for (; y < 240 + 12; y += tileHeight) {
      for (; x < 225 + 15; x += tileWidth) {
        if (row >= 0 && row < gridCols) {
          if (col >= 0 && col < gridRows) {
            byte overlay = 0;
            if ((overlay = attackRange[row][col]) == 1) {
              effectSets[2].drawFrame(g, flags[2], expTable[2], (short) (x + 14), (short) (y + 14));
            } else if (overlay == 2) {
              effectSets[3].drawFrame(g, flags[3], expTable[3], (short) (x + 14), (short) (y + 14));
            }
          }
        }

        ++col;
      }

      ++row;
      x = offsetX;
      col = cameraCol;
    }

    // Frame counters advance once per paint, after all cells are drawn, so every cell shows the
    // same frame. They stop at 2.
    if (expTable[2] < 2) {
      ++expTable[2];
    }

    if (expTable[3] < 2) {
      ++expTable[3];
    }

  }

  public final boolean advanceMove() {
    // Moves the active unit one node of the mapData path per call. Each node is [x, y, flag]. It
    // returns false while moving and true once the unit has stopped.
    if (animFrame3 + 1 == mapData.length) {
      units[activeUnit].align = mapData[animFrame3][0];
      units[activeUnit].moveType = mapData[animFrame3][1];
      // animFrame3 is reset to 0 so the next path starts from its first node.
      animFrame3 = 0;
      clearPathNodes();
      units[activeUnit].flagB = true;

      if (units[activeUnit].baseDef == 1) {
        collectResource(blockGrid[units[activeUnit].align][units[activeUnit].moveType]);
      }

      return true;
    } else if (mapData[animFrame3 + 1][2] != 0) {
      if (unitGrid[mapData[animFrame3 + 1][0]][mapData[animFrame3 + 1][1]] == 0) {
        unitGrid[mapData[animFrame3][0]][mapData[animFrame3][1]] = 0;
        unitGrid[mapData[animFrame3 + 1][0]][mapData[animFrame3 + 1][1]] = activeUnit;
        ++animFrame3;
        return false;
      } else {
        units[activeUnit].align = mapData[animFrame3][0];
        units[activeUnit].moveType = mapData[animFrame3][1];
        animFrame3 = 0;
        clearPathNodes();
        units[activeUnit].flagB = true;

        if (units[activeUnit].baseDef == 1) {
          collectResource(blockGrid[units[activeUnit].align][units[activeUnit].moveType]);
        }

        return true;
      }
    } else {
      units[activeUnit].align = mapData[animFrame3][0];
      units[activeUnit].moveType = mapData[animFrame3][1];
      animFrame3 = 0;
      clearPathNodes();
      units[activeUnit].flagB = true;

      if (units[activeUnit].baseDef == 1) {
        collectResource(blockGrid[units[activeUnit].align][units[activeUnit].moveType]);
      }

      return true;
    }
  }

  public final void updateMoveRange() {
    for (byte x = 0; x < attackMaps.length; x++) {
      for (byte y = 0; y < attackMaps[x].length; y++) {
        attackMaps[x][y] = 0;
        // Only units 1 to 14 reveal cells. Ids of 15 and above never mark attackMaps.
        for (byte i = 1; i < 15; i++) {
          if (units[i] != null) {
            // Manhattan distance strictly below actionE. With actionE 3, cells at distance 0 to 2
            // from the unit are marked 1 and distance 3 is not.
            if (Math.abs(x - units[i].align) + Math.abs(y - units[i].moveType) < units[i].actionE) {
              attackMaps[x][y] = 1;
            }
          }
        }
        // getZoneAt takes its arguments in (y, x) order, the reverse of the array indices.
        int type = getZoneAt((int) y, (int) x);
        if (type == 1) {
          attackMaps[x][y] = 1;
        }
      }
    }
  }

  public final boolean computeAttackRange(byte moveRange, byte startX, byte startY, byte type) {
    boolean found = false;
    switch (type) {
    case 1:
      for (byte x = 0; x < attackRange.length; x++) {
        for (byte y = 0; y < attackRange[x].length; y++) {
          attackRange[x][y] = 0;
          if (Math.abs(x - startX) + Math.abs(y - startY) <= moveRange) {
            attackRange[x][y] = 2;
            // units[0] is never assigned here, so an empty cell (id 0) reads null and never
            // counts. found is set only when a unit with a different baseDef is in range.
            if (units[unitGrid[x][y]] != null && units[activeUnit].baseDef != units[unitGrid[x][y]].baseDef) {
              found = true;
            }
          }
        }
      }
      break;
    // Type 2 marks only the ring at exactly moveRange and skips cells whose blockGrid value is 1.
    case 2:
      for (byte x = 0; x < attackRange.length; x++) {
        for (byte y = 0; y < attackRange[x].length; y++) {
          attackRange[x][y] = 0;
          if (Math.abs(x - startX) + Math.abs(y - startY) == moveRange && blockGrid[x][y] != 1) {
            attackRange[x][y] = 2;
            if (units[unitGrid[x][y]] != null && units[activeUnit].baseDef != units[unitGrid[x][y]].baseDef) {
              found = true;
            }
          }
        }
      }
      break;
    // Type 3 marks reachable cells with 1 instead of 2. It never sets found.
    case 3:
      for (byte x = 0; x < attackRange.length; x++) {
        for (byte y = 0; y < attackRange[x].length; y++) {
          attackRange[x][y] = 0;
          if (Math.abs(x - startX) + Math.abs(y - startY) < moveRange && blockGrid[x][y] != 1) {
            if (findPath(activeUnit, x, y, moveRange)) {
              attackRange[x][y] = 1;
            }
          }
        }
      }
    }

    // Path nodes are cleared after every type because type 3 leaves them set through findPath.
    clearPathNodes();
    return found;
  }

}
