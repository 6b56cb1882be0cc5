/*
 * Runs the base management screen for BattleScene.instance.players[1], with four tabs: build,
 * train, shop and tech upgrades. Each render call draws the tiled background, the tab strip, five
 * visible rows of the current tab and a wrapped description box, then handleInput applies the key
 * code stored in key. The selected data row is always scroll + cursor: cursor is the highlighted
 * slot (0..4) and scroll is the first row shown, which the keys keep within 7..8 on the tech tab.
 * The actions construct, tryTrain, buyItem and tryUpgrade check costs, change gold, wood and flags
 * on players[1], and report through GameCanvas.showDialog and log. refreshAvailability rebuilds
 * canBuild, canTrain and reasons from those fields; it runs at construction and after each
 * successful action, and both the drawing and the select checks read its results.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game data comes from BattleScene.instance and GameCanvas statics; the screen itself holds
 * only navigation state, images and text, so players[1] must be set up before construction.
 */
public final class BaseScreen {
  public static BaseScreen instance;
  /**
   * Current tab, one of TAB_BUILD..TAB_TECH (0..3); render's switch draws no rows for other
   * values, and drawTabHeader uses it to pick the highlighted tab.
   */
  public byte tab;
  /**
   * Highlighted visible slot, kept in 0..DISPLAY_ROWS-1 by handleInput; the selected data row is
   * scroll + cursor.
   */
  public byte cursor;
  /**
   * Data row shown in the first visible slot. It is 0 on entering the build, train and shop tabs
   * and 7 on entering the tech tab, where upgrade rows begin.
   */
  public byte scroll;
  /**
   * Key code handed to render for this frame and read by handleInput: 1 moves up, 2 down, 3 to the
   * previous tab, 4 to the next, 5 acts on the selected row.
   */
  public byte key;
  /**
   * Per-row text read from string tables 2030, 2032 and 2031. Build and train texts are indexed by
   * row number, upgrade texts by row - 7.
   */
  public String[] buildDescriptions, trainDescriptions, upgradeDescriptions;
  /**
   * Nine sprite sheets; the constructor loads slot i from resource name 4001 + i. The IMAGE_
   * constants name the slots this class draws from.
   */
  public Image[] images = new Image[9];

  private static final byte IMAGE_unit_portraits = 0;
  private static final byte IMAGE_tab_icons = 1;
  private static final byte IMAGE_bottom_panel = 2;
  private static final byte IMAGE_background_tile = 5;
  private static final byte IMAGE_building_icons = 6;
  private static final byte IMAGE_header_back = 7;
  /**
   * Rows print the gold, wood and population costs beside icons 0, 1 and 2 of this sheet, in that
   * order; each icon is 15 px wide (layout[28]) and is shown by clipping to one cell and shifting
   * the sheet left by j * 15.
   */
  private static final byte IMAGE_cost_icons = 8;
  /**
   * The anchor of every draw call on this screen.
   */
  private static final byte ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;
  /**
   * Pixel layout by index. 0/1 are the y of the bottom panel and the tab strip. 2/3 are the tab cell
   * size. 4..15 hold x, y and strip offset per tab (tab 2 -> 43, 17, 43). 16/17 are the icon cell.
   * 18/24 are visible rows (5). 19/20 are the list origin and 21 the row pitch. 22/23 and 25..27
   * are the unit portrait cell, origin and pitch. 28/29 are the 15x10 cost icon. 30/31 are the
   * number offset. 32..34 and 35..37 are the three-cost and two-cost columns. 38/39 are the title
   * text. 40..43 are the description box.
   */
  public static final short[] layout =
      new short[] {
        230, 16, 43, 43, 1, 17, 0, 22, 17, 86, 43,
        17, 43, 64, 17, 129, 31, 31, 5, 5, 68, 32,
        31, 31, 5, 5, 68, 32, 15, 10, 30, 2, 199,
        68, 10, 199, 70, 15, 130, 28, 5, 240, 230, 70
      };

  /**
   * Tab cell height, equal to layout[2] and layout[3]; the title clip uses one pixel less (42).
   */
  private static final short TAB_HEIGHT = 43;
  /**
   * Visible row count for handleInput's cursor limit; it must stay equal to layout[18] and
   * layout[24], which the draw loops and scroll limits use.
   */
  private static final byte DISPLAY_ROWS = 5;
  private static final byte TAB_BUILD = 0;
  private static final byte TAB_TRAIN = 1;
  private static final byte TAB_SHOP = 2;
  private static final byte TAB_TECH = 3;

  /**
   * Message shown when a build row is selected but canBuild is false, indexed by row 0..7 and
   * filled by refreshAvailability.
   */
  public String[] reasons;
  /**
   * Wrapped lines of the selected row's text, drawn by drawDescription; each cursor move or tab
   * change replaces it.
   */
  public String[] description;

  public BaseScreen() {
    for (byte i = 0; i < images.length; i++) {
      // StringBuffer builds the decimal resource name, so slot 5 loads "4006".
      images[i] = ResourceUtil.loadSprite(new StringBuffer().append(4001 + i).toString());
    }
    tab = TAB_BUILD;
    cursor = 0;
    scroll = 0;
    reasons = new String[8];
    buildDescriptions = new StringTable("2030").readLines();
    upgradeDescriptions = new StringTable("2031").readLines();
    StringTable st = new StringTable("2032");
    trainDescriptions = st.readLines();
    st.close();
    // Opens on the first build row's text, matching tab 0, cursor 0 and scroll 0 set above.
    description = GameCanvas.wrapText(buildDescriptions[0], 230);
    GameCanvas.instance.stateStep = 1;
    // Fills canBuild, canTrain and reasons before the first render, which reads them to pick icon
    // bands and messages.
    refreshAvailability();
  }

  /**
   * Drops the images and text arrays; render and handleInput read them, so neither may run after
   * this.
   */
  public final void release() {
    images = null;
    reasons = null;
    description = null;
    buildDescriptions = null;
    trainDescriptions = null;
    upgradeDescriptions = null;
  }

  public final void render(Graphics g, byte key) {
    // Stored for handleInput, which runs after drawing within this same call.
    this.key = key;
    GameCanvas.clearScreen(g, 0);
    drawBackground(g);
    drawTabHeader(g);

    // Each tab draws its rows first, then the shared description box below them.
    switch (tab) {
      case TAB_BUILD:
        drawBuildRows(g);
        drawDescription(g);
        break;
      case TAB_TRAIN:
        drawTrainRows(g);
        drawDescription(g);
        break;
      case TAB_SHOP:
        drawShopRows(g);
        drawDescription(g);
        break;
      case TAB_TECH:
        drawUpgradeRows(g);
        drawDescription(g);
        break;
    }

    // Input is applied after the rows are drawn, so a key's effect on cursor, tab or data first
    // shows in the next frame.
    handleInput();

    // Row and icon drawing leave a narrow clip behind; the pointer animation needs the full
    // 240x320 screen.
    g.setClip(0, 0, 240, 320);
    // draw returns the next frame index, which is stored back so the animation advances one step
    // per render.
    GameCanvas.pointFrame =
        GameCanvas.instance.pointAnim.draw(
            g,
            (byte) 0,
            GameCanvas.pointFrame,
            (short) 216,
            (short) 312);
  }

  // ---------- Drawing methods ----------

  public final void drawBackground(Graphics g) {

    short bw = (short) images[IMAGE_background_tile].getWidth();
    short bh = (short) images[IMAGE_background_tile].getHeight();
    // The tile counts use integer division, so with a 50-px tile 4 columns are drawn (200 px) and
    // the last 40 px keep the cleared colour.
    for (byte i = 0; i < 240 / bw; i++) {
      for (byte j = 0; j < 320 / bh; j++) {
        g.drawImage(images[IMAGE_background_tile], i * bw, j * bh, ANCHOR_TOP_LEFT);
      }
    }
    // Header strip at y = layout[1] (16) and bottom panel at y = layout[0] (230) go over the
    // tiles, then BattleScene draws the player stats on top.
    g.drawImage(images[IMAGE_header_back], 0, layout[1], ANCHOR_TOP_LEFT);
    g.drawImage(images[IMAGE_bottom_panel], 0, layout[0], ANCHOR_TOP_LEFT);
    BattleScene.instance.drawPlayerStats(g);
  }

  /**
   * Training rows. Row numbers 0..6 map to unit types 4, 5, 8, 7, 9, 10, 6. Rows 7 and up are
   * units[row - 6]. The same mapping feeds placeUnit in tryTrain, so both must change together.
   */
  public final void drawTrainRows(Graphics g) {

    // The layout[24] (5) slots show data rows scroll..scroll+4; unitType maps each row to the type
    // whose name is printed.
    for (byte i = 0; i < layout[24]; i++) {
      byte unitType = 0;
      // Rows 7, 8 and 9 give unitType 1, 2 and 3, the same units index used for their costs below.
      if (scroll + i >= 7) unitType = (byte) (scroll + i - 6);
      else
        switch (scroll + i) {
          case 0:
            unitType = 4;
            break;
          case 1:
            unitType = 5;
            break;
          case 2:
            unitType = 8;
            break;
          case 3:
            unitType = 7;
            break;
          case 4:
            unitType = 9;
            break;
          case 5:
            unitType = 10;
            break;
          case 6:
            unitType = 6;
            break;
        }
      g.setClip(0, 0, 240, 320);
      g.setColor(0xFFFFFF);
      // unitTypeNames is 0-based while unitType starts at 1, hence the -1; the name sits 20 px
      // right of the portrait cell, at x = 5 + 31 + 20 = 56.
      g.drawString(
          BattleScene.instance.unitTypeNames[unitType - 1],
          layout[19] + layout[16] + 20,
          layout[20] + i * layout[21] + 2,
          ANCHOR_TOP_LEFT);
      // cursor is already within 0..4, so the modulo only matches it to slot i; the red frame
      // spans the row from y = 68 + i * 32 - 1 with height 32.
      if (cursor % layout[24] == i) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFF0000);
        g.drawRect(2, layout[20] + i * layout[21] - 1, 240 - 5, layout[17] + 1);
      }
      // 画兵种图片
      if (BattleScene.instance.players[1].canTrain[scroll + i]) {
        // The portrait sheet has one 31-px column per row number (scroll + i, not unitType). The
        // top band is used when the row can be trained and the band 31 px lower when it cannot;
        // the clip leaves only one cell visible.
        g.setClip(layout[25], layout[26] + i * layout[27], layout[22], layout[23]);
        g.drawImage(
            images[IMAGE_unit_portraits], layout[25] - (scroll + i) * layout[22], layout[26] + i * layout[27], ANCHOR_TOP_LEFT);
      } else {
        g.setClip(layout[25], layout[26] + i * layout[27], layout[22], layout[23]);
        g.drawImage(
            images[IMAGE_unit_portraits],
            layout[25] - (scroll + i) * layout[22],
            layout[26] + i * layout[27] - layout[23],
            ANCHOR_TOP_LEFT);
      }
      // 画花费
      for (byte j = 0; j < 3; j++) {
        // Three cost icons stacked 10 px apart at x = 199; shifting the sheet left by j * 15
        // selects icon j.
        g.setClip(layout[32], layout[33] + i * layout[27] + j * layout[34], layout[28], layout[29]);
        g.drawImage(
            images[IMAGE_cost_icons],
            layout[32] - j * layout[28],
            layout[33] + i * layout[27] + j * layout[34],
            ANCHOR_TOP_LEFT);
      }
      // Rows 0..6 take costs from trainTable columns 2, 3 and 4, the same columns tryTrain charges
      // and handleInput checks as population.
      if (scroll + i < 7) {
        BattleScene.instance.drawSmallNumber(
            g,
            BattleScene.instance.players[1].trainTable[scroll + i][2],
            0,
            layout[32] + layout[30],
            layout[33] + i * layout[27] + layout[31]);
        BattleScene.instance.drawSmallNumber(
            g,
            BattleScene.instance.players[1].trainTable[scroll + i][3],
            0,
            layout[32] + layout[30],
            layout[33] + i * layout[27] + layout[34] + layout[31]);
        BattleScene.instance.drawSmallNumber(
            g,
            BattleScene.instance.players[1].trainTable[scroll + i][4],
            0,
            layout[32] + layout[30],
            layout[33] + i * layout[27] + 2 * layout[34] + layout[31]);
      } else {
        // Rows 7 and up print the hero unit's own goldCost, woodCost and popCost from units[row -
        // 6]; each number sits 30 px right of and 2 px below its icon.
        BattleScene.instance.drawSmallNumber(
            g,
            BattleScene.instance.units[scroll + i - 6].goldCost,
            0,
            layout[32] + layout[30],
            layout[33] + i * layout[27] + layout[31]);
        BattleScene.instance.drawSmallNumber(
            g,
            BattleScene.instance.units[scroll + i - 6].woodCost,
            0,
            layout[32] + layout[30],
            layout[33] + i * layout[27] + layout[34] + layout[31]);
        BattleScene.instance.drawSmallNumber(
            g,
            BattleScene.instance.units[scroll + i - 6].popCost,
            0,
            layout[32] + layout[30],
            layout[33] + i * layout[27] + 2 * layout[34] + layout[31]);
      }
    }
  }

  /**
   * Tab icons are 43 px wide but placed 21 px apart, so they overlap; tabs are drawn
   * farthest-first from the selected tab so that the selected one lands on top. Each pass picks,
   * among the entries not yet drawn, order[0..3-drawn], the one farthest from tab, draws it, then
   * swaps it to the end of that range. For tab 1 the draw order is 3, 2, 0, 1.
   */
  public final void drawTabHeader(Graphics g) {
    byte[] order = new byte[4];
    order[1] = 1;
    order[2] = 2;
    order[3] = 3;
    byte farthest = 0, farthestDistance = 0, drawn;
    String title = null;
    for (drawn = 0; drawn < 4; drawn++) {
      for (byte i = 0; i < 4 - drawn; i++) {
        // A distance is never below 0, so the >= test below always picks some entry in each pass.
        byte distance = (byte) Math.abs(tab - order[i]);
        // With >=, ties go to the later index; for tab 1, tabs 0 and 2 are both 1 away and tab 2
        // is drawn first.
        if (distance >= farthestDistance) {
          farthestDistance = distance;
          farthest = i;
        }
      }
      // Only the selected tab gets the title text and the top band of the tab sheet.
      if (tab == order[farthest]) {
        switch (tab) {
          case TAB_BUILD:
            title = "建造建筑";
            break;
          case TAB_TRAIN:
            title = "训练兵种";
            break;
          case TAB_SHOP:
            title = "购买道具";
            break;
          case TAB_TECH:
            title = "升级攻防";
            break;
        }
        // The title is drawn at (130, 28) inside a 100 x 42 clip.
        g.setClip(layout[38], layout[39], 100, TAB_HEIGHT - 1);
        g.setColor(0xffffff);
        g.drawString(title, layout[38], layout[39], ANCHOR_TOP_LEFT);
        // Clips to the tab's 43x43 cell at layout[4 + 3t], layout[5 + 3t] and shifts the sheet
        // left by layout[6 + 3t]; for tab 1 the image goes to x = 22 - 86 = -64, showing sheet
        // columns 86..128.
        g.setClip(
            layout[4 + order[farthest] * 3],
            layout[5 + order[farthest] * 3],
            layout[2],
            layout[3]);
        g.drawImage(
            images[IMAGE_tab_icons],
            layout[4 + order[farthest] * 3] - layout[6 + order[farthest] * 3],
            layout[5 + order[farthest] * 3],
            ANCHOR_TOP_LEFT);
      } else {
        g.setClip(
            layout[4 + order[farthest] * 3],
            layout[5 + order[farthest] * 3],
            layout[2],
            layout[3]);
        // Unselected tabs show the band 43 px (layout[3]) lower in the same sheet column.
        g.drawImage(
            images[IMAGE_tab_icons],
            layout[4 + order[farthest] * 3] - layout[6 + order[farthest] * 3],
            layout[5 + order[farthest] * 3] - layout[3],
            ANCHOR_TOP_LEFT);
      }
      // Reset so the next pass compares from zero; farthest itself is reassigned because every
      // distance passes >= 0.
      farthestDistance = 0;
      // Moves the drawn entry to position 3 - drawn, just past the range the next pass scans.
      byte t = order[3 - drawn];
      order[3 - drawn] = order[farthest];
      order[farthest] = t;
    }
  }

  /**
   * Build rows: each slot shows the building icon, a status text, and gold and wood costs for data
   * row scroll + i. Row 7 is the base upgrade and shows its level and next-level cost instead.
   */
  public final void drawBuildRows(Graphics g) {

    for (byte i = 0; i < layout[18]; i++) {
      if (cursor % layout[18] == i) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFF0000);
        g.drawRect(2, layout[20] + i * layout[21] - 1, 240 - 5, layout[17] + 1);
      }
      // Icon sheet columns are 31 px per row; the top band marks canBuild true, the band 31 px
      // lower marks it false.
      if (BattleScene.instance.players[1].canBuild[scroll + i]) {
        g.setClip(layout[19], layout[20] + i * layout[21], layout[16], layout[17]);
        g.drawImage(
            images[IMAGE_building_icons],
            layout[19] - (scroll + i) * layout[16],
            layout[20] + i * layout[21],
            ANCHOR_TOP_LEFT);
      } else {
        g.setClip(layout[19], layout[20] + i * layout[21], layout[16], layout[17]);
        g.drawImage(
            images[IMAGE_building_icons],
            layout[19] - (scroll + i) * layout[16],
            layout[20] + i * layout[21] - layout[17],
            ANCHOR_TOP_LEFT);
      }
      // Row 7 prints the level text; other rows print the built label only when built[row] is 1.
      if (scroll + i == 7) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString(
            new StringBuffer().append("等级").append(BattleScene.instance.players[1].baseLevel).toString(),
            layout[19] + layout[16] + 20,
            layout[20] + i * layout[21] + 2,
            ANCHOR_TOP_LEFT);
      } else if (BattleScene.instance.players[1].built[scroll + i] == 1) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString(
            "已建造",
            layout[19] + layout[16] + 20,
            layout[20] + i * layout[21] + 2,
            ANCHOR_TOP_LEFT);
      }
      // Two cost icons 15 px apart vertically at x = 199 (layout[35], layout[37]); icon j is shown
      // by shifting the sheet j * 15 left.
      for (byte j = 0; j < 2; j++) {
        g.setClip(layout[35], layout[36] + i * layout[21] + j * layout[37], layout[28], layout[29]);
        g.drawImage(
            images[IMAGE_cost_icons],
            layout[35] - j * layout[28],
            layout[36] + i * layout[21] + j * layout[37],
            ANCHOR_TOP_LEFT);
      }
      if (scroll + i == 7) {
        // baseUpgradeCost is indexed by baseLevel - 1, so level 1 shows entry 0; at level 3 only
        // the icons are drawn, with no numbers.
        if (BattleScene.instance.players[1].baseLevel < 3) {
          BattleScene.instance.drawSmallNumber(
              g,
              BattleScene.instance.players[1].baseUpgradeCost[BattleScene.instance.players[1].baseLevel - 1][0],
              0,
              layout[35] + layout[30],
              layout[36] + i * layout[21] + layout[31]);
          BattleScene.instance.drawSmallNumber(
              g,
              BattleScene.instance.players[1].baseUpgradeCost[BattleScene.instance.players[1].baseLevel - 1][1],
              0,
              layout[35] + layout[30],
              layout[36] + i * layout[21] + layout[37] + layout[31]);
        }
      } else {
        // Other rows print buildTable columns 2 and 3, the gold and wood that construct deducts.
        BattleScene.instance.drawSmallNumber(
            g,
            BattleScene.instance.players[1].buildTable[scroll + i][2],
            0,
            layout[35] + layout[30],
            layout[36] + i * layout[21] + layout[31]);
        BattleScene.instance.drawSmallNumber(
            g,
            BattleScene.instance.players[1].buildTable[scroll + i][3],
            0,
            layout[35] + layout[30],
            layout[36] + i * layout[21] + layout[37] + layout[31]);
      }
    }
  }

  /**
   * Upgrade rows print a name, an upgraded label, and gold and wood costs from upgradeTable
   * columns 1 and 2, the same values tryUpgrade checks and charges. No row icon is drawn, so the
   * name starts at x = layout[19] (5).
   */
  public final void drawUpgradeRows(Graphics g) {

    for (byte i = 0; i < layout[18]; i++) {
      if (cursor % layout[18] == i) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFF0000);
        g.drawRect(2, layout[20] + i * layout[21] - 1, 240 - 5, layout[17] + 1);
      }
      String name;
      // Rows 7..12 are the six fixed tiers that tryUpgrade handles by number, odd rows for
      // attackLevel and even rows for defenseLevel.
      switch (scroll + i) {
        case 7:
          name = "铜剑术";
          break;
        case 8:
          name = "铜甲术";
          break;
        case 9:
          name = "铁剑术";
          break;
        case 10:
          name = "铁甲术";
          break;
        case 11:
          name = "钢剑术";
          break;
        case 12:
          name = "钢甲术";
          break;
        default:
          // Rows outside 7..12 take their name from skillNames using upgradeTable[row][0] as a
          // 1-based index.
          name = BattleScene.instance.skillNames[BattleScene.instance.players[1].upgradeTable[scroll + i][0] - 1];
          break;
      }
      // The upgraded label sits 60 px right of the name start, at x = 65.
      if (BattleScene.instance.players[1].upgraded[scroll + i] == 1) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString("已升级", layout[19] + 60, layout[20] + i * layout[21], ANCHOR_TOP_LEFT);
      }
      g.setClip(0, 0, 240, 320);
      g.setColor(0xffffff);
      g.drawString(name, layout[19], layout[20] + i * layout[21], ANCHOR_TOP_LEFT);
      // The gold icon (cell 0) is drawn unshifted; its number goes 30 px right and 2 px down.
      g.setClip(layout[35], layout[36] + i * layout[21], layout[28], layout[29]);
      g.drawImage(images[IMAGE_cost_icons], layout[35], layout[36] + i * layout[21], ANCHOR_TOP_LEFT);
      BattleScene.instance.drawSmallNumber(
          g,
          BattleScene.instance.players[1].upgradeTable[scroll + i][1],
          0,
          layout[35] + layout[30],
          layout[36] + i * layout[21] + layout[31]);
      // The wood icon sits 15 px lower and shows the second cell by shifting the sheet 15 px left.
      g.setClip(layout[35], layout[36] + layout[37] + i * layout[21], layout[28], layout[29]);
      g.drawImage(
          images[IMAGE_cost_icons],
          layout[35] - layout[28],
          layout[36] + layout[37] + i * layout[21],
          ANCHOR_TOP_LEFT);
      BattleScene.instance.drawSmallNumber(
          g,
          BattleScene.instance.players[1].upgradeTable[scroll + i][2],
          0,
          layout[35] + layout[30],
          layout[36] + i * layout[21] + layout[37] + layout[31]);
    }
  }

  /**
   * Shop rows print the item name from itemNames at shopTable[row][0], with gold and wood prices
   * from columns 1 and 2, the values buyItem checks and deducts. handleInput caps scroll at 8, so
   * rows 0..12 can be shown.
   */
  public final void drawShopRows(Graphics g) {

    for (byte i = 0; i < layout[18]; i++) {
      if (cursor % layout[18] == i) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFF0000);
        g.drawRect(2, layout[20] + i * layout[21] - 1, 240 - 5, layout[17] + 1);
      }
      g.setClip(0, 0, 240, 320);
      g.setColor(0xffffff);
      g.drawString(
          BattleScene.instance.itemNames[
              BattleScene.instance.players[1].shopTable[scroll + i][0]],
          layout[19],
          layout[20] + i * layout[21],
          ANCHOR_TOP_LEFT);
      g.setClip(layout[35], layout[36] + i * layout[21], layout[28], layout[29]);
      g.drawImage(images[IMAGE_cost_icons], layout[35], layout[36] + i * layout[21], ANCHOR_TOP_LEFT);
      BattleScene.instance.drawSmallNumber(
          g,
          BattleScene.instance.players[1].shopTable[scroll + i][1],
          0,
          layout[35] + layout[30],
          layout[36] + i * layout[21] + layout[31]);
      g.setClip(layout[35], layout[36] + layout[37] + i * layout[21], layout[28], layout[29]);
      g.drawImage(
          images[IMAGE_cost_icons],
          layout[35] - layout[28],
          layout[36] + layout[37] + i * layout[21],
          ANCHOR_TOP_LEFT);
      BattleScene.instance.drawSmallNumber(
          g,
          BattleScene.instance.players[1].shopTable[scroll + i][2],
          0,
          layout[35] + layout[30],
          layout[36] + i * layout[21] + layout[37] + layout[31]);
    }
  }

  // ---------- Input handling ----------

  public final void handleInput() {
    // Population the selected training row adds, filled only for key 5 on the train tab.
    byte popCost = 0;

    // A back tap returns to the build tab's first row and hands control back through revertState;
    // the flag is cleared so the tap is handled once. The key switches below still run in the same
    // call, now against the build tab.
    if (GameCanvas.backTapped) {

      tab = TAB_BUILD;
      cursor = 0;
      scroll = 0;
      description = GameCanvas.wrapText(buildDescriptions[0], 180);
      GameCanvas.instance.revertState();
      GameCanvas.backTapped = false;
    }
    // Keys 3 and 4 change tab, resetting cursor and scroll and loading the first description of
    // the new tab.
    switch (key) {
      case 3:
        if (tab > TAB_BUILD) {
          tab--;
          cursor = 0;
          scroll = 0;
        }
        // Shop text comes from itemDescriptions via shopTable[0][0], the item id of row 0.
        switch (tab) {
          case TAB_BUILD:
            description =
                GameCanvas.wrapText(
                    buildDescriptions[0], 180);
            break;
          case TAB_TRAIN:
            description =
                GameCanvas.wrapText(
                    trainDescriptions[0], 180);
            break;
          case TAB_SHOP:
            description =
                GameCanvas.wrapText(
                    BattleScene.instance.itemDescriptions[BattleScene.instance.players[1].shopTable[0][0]], 180);
            break;
          case TAB_TECH:
            // Upgrade rows start at 7, and upgradeDescriptions is indexed by scroll + cursor - 7, so scroll
            // must never drop below 7 on this tab.
            scroll = 7;
            description =
                GameCanvas.wrapText(
                    upgradeDescriptions[0], 180);
            break;
          default:
            break;
        }

        break;
      case 4:
        // Tab is capped at TAB_TECH; moving onto the tech tab sets scroll to 7 in the switch
        // below, before any upgrade row is read.
        if (tab < TAB_TECH) {
          tab++;
          cursor = 0;
          scroll = 0;
        }
        switch (tab) {
          case TAB_BUILD:
            description =
                GameCanvas.wrapText(
                    buildDescriptions[0], 180);
            break;
          case TAB_TRAIN:
            description =
                GameCanvas.wrapText(
                    trainDescriptions[0], 180);
            break;
          case TAB_SHOP:
            description =
                GameCanvas.wrapText(
                    BattleScene.instance.itemDescriptions[BattleScene.instance.players[1].shopTable[0][0]], 180);
            break;
          case TAB_TECH:
            scroll = 7;
            description =
                GameCanvas.wrapText(
                    upgradeDescriptions[0], 180);
            break;
        }
        break;
    }
    // List keys: 1 and 2 move the highlight, 5 acts on row scroll + cursor.
    switch (tab) {
      case TAB_BUILD:

        switch (key) {
          case 1:
            // Up moves the highlight first and scrolls only when it is already in the top slot;
            // scroll stops at 0.
            if (cursor != 0) cursor--;
            else if (scroll > 0) scroll--;

            description =
                GameCanvas.wrapText(
                    buildDescriptions[scroll + cursor], 180);
            break;
          case 2:
            // Down moves the highlight to slot 4, then scrolls until the bottom slot shows the
            // last canBuild row; with 8 rows, scroll stops at 3 and the bottom slot shows row 7.
            if (cursor != DISPLAY_ROWS - 1) cursor++;
            else if (scroll < BattleScene.instance.players[1].canBuild.length - layout[18]) scroll++;

            description =
                GameCanvas.wrapText(
                    buildDescriptions[scroll + cursor], 180);
            break;
          case 5:

            // A row needs canBuild true and no building built yet this round; builtThisTurn is set
            // by construct and cleared at the round's end.
            if (BattleScene.instance.players[1].canBuild[scroll + cursor]) {
              if (!BattleScene.instance.players[1].builtThisTurn) {
                construct((byte) (scroll + cursor));
              } else {
                GameCanvas.showDialog("本回合已建造过建筑");
                GameCanvas.log("本回合已建造过建筑");
              }
            } else {

              // At level 3 refreshAvailability leaves row 7 unavailable without writing a reason,
              // so the max-level message is shown instead.
              if (scroll + cursor == 7 && BattleScene.instance.players[1].baseLevel == 3) {
                GameCanvas.showDialog("基地已最高级");
                GameCanvas.log("基地已最高级");
              } else {
                // For rows 0..6 the reason is the build check's, since refreshAvailability runs it
                // after the train check and writes a reason on each failed build branch.
                GameCanvas.showDialog(reasons[scroll + cursor]);
                GameCanvas.log(reasons[scroll + cursor]);
              }
            }
            break;
        }
        break;
      case TAB_TRAIN:
        switch (key) {
          case 1:
            if (cursor != 0) cursor--;
            else if (scroll > 0) scroll--;

            description =
                GameCanvas.wrapText(
                    trainDescriptions[scroll + cursor], 180);
            break;
          case 2:
            if (cursor != DISPLAY_ROWS - 1) cursor++;
            else if (scroll < BattleScene.instance.players[1].canTrain.length - layout[24]) scroll++;

            description =
                GameCanvas.wrapText(
                    trainDescriptions[scroll + cursor], 180);
            break;
          case 5:
            // Training needs canTrain for the row, then room under populationCap; gold and wood
            // are checked later, in tryTrain.
            if (BattleScene.instance.players[1].canTrain[scroll + cursor]) {
              // popCost is the population the unit adds; it must fit under populationCap.
              if (scroll + cursor >= 7)
                popCost = BattleScene.instance.units[scroll + cursor - 6].popCost;
              else popCost = (byte) (BattleScene.instance.players[1].trainTable[scroll + cursor][4]);
              // With population 8, cap 10 and popCost 3, 8 + 3 = 11 exceeds 10 and the unit is
              // refused; a popCost of 2 gives 10 and passes.
              if ((BattleScene.instance.players[1].population + popCost
                  <= BattleScene.instance.players[1].populationCap)) {
                tryTrain((byte) (scroll + cursor));
              } else {
                GameCanvas.showDialog("人口超过上限");
                GameCanvas.log("人口超过上限");
              }
            } else {
              GameCanvas.showDialog("无法建造");
              GameCanvas.log("无法建造");
            }
            break;
        }
        break;
      case TAB_SHOP:
        switch (key) {
          case 1:
            if (cursor != 0) cursor--;
            else if (scroll > 0) scroll--;

            description =
                GameCanvas.wrapText(
                    BattleScene.instance.itemDescriptions[BattleScene.instance.players[1].shopTable[(scroll + cursor)][0]], 180);
            break;
          case 2:
            // 13 is the shop row count; see drawShopRows.
            if (cursor != DISPLAY_ROWS - 1) cursor++;
            else if (scroll < 13 - layout[18]) scroll++;

            description =
                GameCanvas.wrapText(
                    BattleScene.instance.itemDescriptions[BattleScene.instance.players[1].shopTable[(scroll + cursor)][0]], 180);
            break;
          case 5:
            // Buying needs building 2 built (built[2] == 1); prices are checked inside buyItem.
            if (BattleScene.instance.players[1].built[2] == 1) {
              buyItem((byte) (scroll + cursor));
            } else {
              GameCanvas.showDialog("商店未建造");
              GameCanvas.log("商店未建造");
            }
            break;
        }

        break;
      case TAB_TECH:
        switch (key) {
          case 1:
            // At scroll 7 with cursor 0 the row is 7, which is index 0 of upgradeDescriptions.
            if (cursor != 0) cursor--;
            else if (scroll > 7) scroll--;

            description =
                GameCanvas.wrapText(
                    upgradeDescriptions[scroll + cursor - 7], 180);
            break;
          case 2:
            // Down scrolls at most to 13 - 5 = 8, so the slots show rows 8..12 and the text index
            // reaches 5.
            if (cursor != DISPLAY_ROWS - 1) cursor++;
            else if (scroll < 13 - layout[18]) scroll++;

            description =
                GameCanvas.wrapText(
                    upgradeDescriptions[scroll + cursor - 7], 180);
            break;
          case 5:
            // tryUpgrade gets the absolute row, which indexes upgradeTable and upgraded directly.
            tryUpgrade((byte) (scroll + cursor));
            break;
        }
    }

    // Clears the canvas command at the end of each call, whichever branch ran.
    GameCanvas.instance.command = 0;
  }

  /**
   * row is a building row. Row 7 upgrades the base; the others build once. Availability is
   * refreshed afterwards because gold, wood and built changed.
   */
  public final void construct(byte row) {
    // From handleInput, row 7 arrives only with canBuild[7] true, which refreshAvailability sets
    // only when both costs are affordable, so gold and wood are not checked again here.
    if (row == 7) {
      if (BattleScene.instance.players[1].baseLevel < 3) {
        // The cost row is baseLevel - 1: going from level 1 to level 2 charges baseUpgradeCost[0].
        BattleScene.instance.players[1].gold -=
            BattleScene.instance.players[1].baseUpgradeCost[BattleScene.instance.players[1].baseLevel - 1][0];
        BattleScene.instance.players[1].wood -=
            BattleScene.instance.players[1].baseUpgradeCost[BattleScene.instance.players[1].baseLevel - 1][1];
        // The post-increment stores the old level in built[7] and then raises baseLevel; from
        // level 2, built[7] becomes 2 and baseLevel 3. builtThisTurn is left unchanged for the
        // base.
        BattleScene.instance.players[1].built[row] = ((BattleScene.instance.players[1].baseLevel)++);
        GameCanvas.showDialog("基地升级完成");
        GameCanvas.log("基地升级完成");
      }
    } else if (BattleScene.instance.players[1].built[scroll + cursor] == 0) {
      // row equals scroll + cursor here because handleInput passes that value. Gold and wood are
      // not checked again, since canBuild[row] was true, and for an unbuilt row that requires both
      // to be affordable.
      BattleScene.instance.players[1].built[row] = 1;
      BattleScene.instance.players[1].builtThisTurn = true;
      BattleScene.instance.players[1].gold -= BattleScene.instance.players[1].buildTable[row][2];
      BattleScene.instance.players[1].wood -= BattleScene.instance.players[1].buildTable[row][3];
      GameCanvas.showDialog("建造完成");
      GameCanvas.log("建造完成");
    } else {
      // Built rows stay selectable because refreshAvailability sets their canBuild true, so
      // selecting one ends here.
      GameCanvas.showDialog("此建筑已建造");
      GameCanvas.log("此建筑已建造");
    }
    // Runs on every path, including refused ones, so the flags follow the new gold, wood, built
    // and baseLevel.
    refreshAvailability();
  }

  /**
   * row is a training row; unitType is the unit type passed to placeUnit. Population is checked by
   * the caller, not here.
   */
  public final void tryTrain(byte row) {
    // Type and costs come from units for hero rows and from trainTable for rows 0..6.
    short goldCost = 0, woodCost = 0;
    byte unitType = 0;
    // Rows 7, 8 and 9 give unitType 1, 2 and 3 and read that hero's costs from units[unitType].
    if (row >= 7) {
      unitType = (byte) (row - 6);
      goldCost = BattleScene.instance.units[unitType].goldCost;
      woodCost = BattleScene.instance.units[unitType].woodCost;
    } else {
      switch (row) {
        case 0:
          unitType = 4;
          break;
        case 1:
          unitType = 5;
          break;
        case 2:
          unitType = 8;
          break;
        case 3:
          unitType = 7;
          break;
        case 4:
          unitType = 9;
          break;
        case 5:
          unitType = 10;
          break;
        case 6:
          unitType = 6;
          break;
      }
      goldCost = BattleScene.instance.players[1].trainTable[row][2];
      woodCost = BattleScene.instance.players[1].trainTable[row][3];
    }
    // Gold is checked first, so a unit short of both resources reports only the gold message.
    if (BattleScene.instance.players[1].gold - goldCost >= 0) {
      if (BattleScene.instance.players[1].wood - woodCost >= 0) {
        // placeUnit places unitType near (baseRow, baseCol); gold and wood are deducted only when
        // it returns true, so a failed placement costs nothing.
        if (BattleScene.instance.placeUnit(
            unitType,
            (byte) 1,
            BattleScene.instance.baseRow,
            BattleScene.instance.baseCol,
            true) == true) {
          BattleScene.instance.players[1].gold -= goldCost;
          BattleScene.instance.players[1].wood -= woodCost;
          GameCanvas.showDialog("建造完成");
          GameCanvas.log("建造完成");
          // The refresh runs only on success, since only then did resources change.
          refreshAvailability();
        } else {
          GameCanvas.showDialog("周围无空间");
          GameCanvas.log("周围无空间");
        }
      } else {
        GameCanvas.showDialog("木材不足");
        GameCanvas.log("木材不足");
      }
    } else {
      GameCanvas.showDialog("金钱不足");
      GameCanvas.log("金钱不足");
    }
  }

  /**
   * Checks run in a fixed order: gold, wood, row not yet upgraded, building 4 built, then the
   * per-row tier rule. The first failure shows its message and nothing is charged; the costs in
   * upgradeTable[row] columns 1 and 2 are deducted only once succeeded is set.
   */
  public final void tryUpgrade(byte row) {
    boolean succeeded = false;
    if (BattleScene.instance.players[1].gold
        >= BattleScene.instance.players[1].upgradeTable[row][1]) {
      if (BattleScene.instance.players[1].wood
          >= BattleScene.instance.players[1].upgradeTable[row][2]) {
        // upgraded[row] == 1 stops the same row from being bought twice, before the tier rules
        // run.
        if (BattleScene.instance.players[1].upgraded[row] != 1) {
          if (BattleScene.instance.players[1].built[4] == 1) {
            // Rows 7, 9, 11 raise attackLevel to 1, 2, 3, and rows 8, 10, 12 raise defenseLevel the
            // same way. Each tier needs the previous one. Tier 2 needs baseLevel above 1, and tier
            // 3 above 2.
            switch (row) {
              case 7:
                if (BattleScene.instance.players[1].attackLevel == 0) {
                  BattleScene.instance.players[1].attackLevel = 1;
                  succeeded = true;
                  BattleScene.instance.players[1].upgraded[row] = 1;
                } else {
                  GameCanvas.showDialog("已升级");
                  GameCanvas.log("已升级");
                }
                break;
              case 8:
                if (BattleScene.instance.players[1].defenseLevel == 0) {
                  BattleScene.instance.players[1].defenseLevel = 1;
                  succeeded = true;
                  BattleScene.instance.players[1].upgraded[row] = 1;
                } else {
                  GameCanvas.showDialog("已升级");
                  GameCanvas.log("已升级");
                }
                break;
              case 9:
                if (BattleScene.instance.players[1].attackLevel == 1) {
                  if (BattleScene.instance.players[1].baseLevel > 1) {
                    BattleScene.instance.players[1].attackLevel = 2;
                    succeeded = true;
                    BattleScene.instance.players[1].upgraded[row] = 1;
                  } else {
                    GameCanvas.showDialog("基地等级太低");
                    GameCanvas.log("基地等级太低");
                  }
                } else if (BattleScene.instance.players[1].attackLevel < 1) {
                  // attackLevel 0 means tier 1 is missing; a level of 2 or more falls to the
                  // already-upgraded message.
                  GameCanvas.showDialog("不可升级");
                  GameCanvas.log("不可升级");
                } else {
                  GameCanvas.showDialog("已升级");
                  GameCanvas.log("已升级");
                }
                break;
              case 10:
                if (BattleScene.instance.players[1].defenseLevel == 1) {
                  if (BattleScene.instance.players[1].baseLevel > 1) {
                    BattleScene.instance.players[1].defenseLevel = 2;
                    succeeded = true;
                    BattleScene.instance.players[1].upgraded[row] = 1;
                  } else {
                    GameCanvas.showDialog("基地等级太低");
                    GameCanvas.log("基地等级太低");
                  }
                } else if (BattleScene.instance.players[1].defenseLevel < 1) {
                  GameCanvas.showDialog("不可升级");
                  GameCanvas.log("不可升级");
                } else {
                  GameCanvas.showDialog("已升级");
                  GameCanvas.log("已升级");
                }
                break;
              case 11:
                if (BattleScene.instance.players[1].attackLevel == 2) {
                  if (BattleScene.instance.players[1].baseLevel > 2) {
                    BattleScene.instance.players[1].attackLevel = 3;
                    succeeded = true;
                    BattleScene.instance.players[1].upgraded[row] = 1;
                  } else {
                    GameCanvas.showDialog("基地等级太低");
                    GameCanvas.log("基地等级太低");
                  }
                } else if (BattleScene.instance.players[1].attackLevel < 3) {
                  // Here attackLevel is 0 or 1, so tier 2 is missing; only level 3 reaches the
                  // already-upgraded message.
                  GameCanvas.showDialog("不可升级");
                  GameCanvas.log("不可升级");
                } else {
                  GameCanvas.showDialog("已升级");
                  GameCanvas.log("已升级");
                }
                break;
              case 12:
                if (BattleScene.instance.players[1].defenseLevel == 2) {
                  if (BattleScene.instance.players[1].baseLevel > 2) {
                    BattleScene.instance.players[1].defenseLevel = 3;
                    succeeded = true;
                    BattleScene.instance.players[1].upgraded[row] = 1;
                  } else {
                    GameCanvas.showDialog("基地等级太低");
                    GameCanvas.log("基地等级太低");
                  }
                } else if (BattleScene.instance.players[1].defenseLevel < 3) {
                  GameCanvas.showDialog("不可升级");
                  GameCanvas.log("不可升级");
                } else {
                  GameCanvas.showDialog("已升级");
                  GameCanvas.log("已升级");
                }
                break;
              default:
                // Rows outside 7..12 succeed only when canTrain[row] is set.
                if (BattleScene.instance.players[1].canTrain[row]) {
                  succeeded = true;
                  BattleScene.instance.players[1].upgraded[row] = 1;
                } else {
                  GameCanvas.showDialog("不可升级");
                  GameCanvas.log("不可升级");
                }
            }
          } else {
            GameCanvas.showDialog("铁匠铺未建造");
            GameCanvas.log("铁匠铺未建造");
          }
          // Charging happens only here, after a tier or default branch set succeeded; a refused
          // tier leaves gold and wood unchanged.
          if (succeeded) {
            BattleScene.instance.players[1].gold -= BattleScene.instance.players[1].upgradeTable[row][1];
            BattleScene.instance.players[1].wood -= BattleScene.instance.players[1].upgradeTable[row][2];
            GameCanvas.showDialog("升级成功");
            GameCanvas.log("升级成功");
          }
        } else {
          GameCanvas.showDialog("已升级");
          GameCanvas.log("已升级");
        }
      } else {
        GameCanvas.showDialog("木材不足");
        GameCanvas.log("木材不足");
      }
    } else {
      GameCanvas.showDialog("金钱不足");
      GameCanvas.log("金钱不足");
    }
    // Availability is refreshed only when resources changed.
    if (succeeded) refreshAvailability();
  }

  /**
   * The clip is the 230 x 70 box at (5, 240), and lines are 21 px apart.
   */
  public final void drawDescription(Graphics g) {
    g.setClip(layout[40], layout[41], layout[42], layout[43]);
    for (byte i = 0; i < description.length; i++) {
      // Lines start at y 240, 261, 282 and 303; with the clip ending at 310, three lines show
      // whole and a fourth shows only its top 7 px.
      short y = (short) (layout[41] + i * 21);
      g.setColor(0xFFFFFF);
      g.drawString(description[i], layout[40], y, ANCHOR_TOP_LEFT);
    }
  }

  /**
   * The item goes to the nearest of units[1..3] by Manhattan distance from (attacking, baseCol).
   * Nothing is charged unless addItem returns true.
   */
  public final void buyItem(byte row) {
    // nearestDistance starts at 10, above the 4 limit, so with no unit in range nearest is never used.
    byte nearest = -1, nearestDistance = 10;
    // Gold and wood are checked before a target is searched for; nothing is charged until addItem
    // succeeds.
    if (BattleScene.instance.players[1].gold
        >= BattleScene.instance.players[1].shopTable[row][1]) {
      if (BattleScene.instance.players[1].wood
          >= BattleScene.instance.players[1].shopTable[row][2]) {
        // 找到当前点最近的单位
        for (byte j = 1; j < 4; j++) {
          // Empty hero slots are skipped.
          if (BattleScene.instance.units[j] == null) {
            continue;
          }
          // Manhattan distance: a unit 2 rows and 1 column away scores 3.
          byte distance =
              (byte)
                  (Math.abs(BattleScene.instance.baseRow - BattleScene.instance.units[j].row)
                      + Math.abs(BattleScene.instance.baseCol - BattleScene.instance.units[j].col));
          // Strict < keeps the lower index on ties, so units[1] wins over units[3] at equal
          // distance.
          if (distance < nearestDistance) {
            nearestDistance = distance;
            nearest = j;
          }
        }
        // 找不到目标返回
        if (nearestDistance > 4) {

          // A distance of exactly 4 still counts; 5 or more, or no unit at all, ends here with no
          // charge.
          GameCanvas.showDialog("找不到目标");
          GameCanvas.log("找不到目标");
          return;
        }
        // addItem gets the chosen hero index and the item id from shopTable column 0; only a true
        // result takes the price.
        if (BattleScene.instance.addItem(
            nearest, (byte) BattleScene.instance.players[1].shopTable[row][0])
            == true) {
          BattleScene.instance.players[1].gold -= BattleScene.instance.players[1].shopTable[row][1];
          BattleScene.instance.players[1].wood -= BattleScene.instance.players[1].shopTable[row][2];
          GameCanvas.showDialog("购买成功");
          GameCanvas.log("购买成功");
          refreshAvailability();
        } else if (BattleScene.instance.bagSize != 6) {
          // When addItem fails, the long message is shown while bagSize is not 6, and the short
          // one when it is 6.
          GameCanvas.showDialog(
              "道具栏已满,无法获得物品!请到＂特殊服务＂选项中购买背包扩充宝物栏使所有英雄可以携带更多的物品");
          GameCanvas.log("道具已满");
        } else {
          GameCanvas.showDialog("道具已满");
          GameCanvas.log("道具已满");
        }
      } else {
        GameCanvas.showDialog("木材不足");
        GameCanvas.log("木材不足");
      }
    } else {
      GameCanvas.showDialog("金钱不足");
      GameCanvas.log("金钱不足");
    }
  }

  /**
   * Recomputes, for players[1], canBuild[0..7], canTrain[0..9] and reasons[0..7] from baseLevel,
   * gold, wood, built, heroCount and the deployed flags of units[1..3]. Call it after anything
   * that changes those values so the drawn rows and the select checks stay in step.
   */
  public final void refreshAvailability() {
    System.out.println("isbuild");
    // Row 7 is the base upgrade: it is available only below level 3 with both costs affordable; at
    // level 3 it stays false and no reason is written.
    BattleScene.instance.players[1].canBuild[7] = false;
    if (BattleScene.instance.players[1].baseLevel < 3) {
      if (BattleScene.instance.players[1].baseUpgradeCost[BattleScene.instance.players[1].baseLevel - 1][0]
          <= (BattleScene.instance.players[1].gold)) {
        if (BattleScene.instance.players[1].baseUpgradeCost[BattleScene.instance.players[1].baseLevel - 1][1]
            <= (BattleScene.instance.players[1].wood)) {
          BattleScene.instance.players[1].canBuild[7] = true;
        } else {
          reasons[7] = "木材不足";
        }
      } else {
        reasons[7] = "金钱不足";
      }
    }
    // Rows 0..6 use table column 0 as the base level needed and column 1 as the building needed;
    // build rows also need the gold and wood in columns 2 and 3.
    for (byte i = 0; i < 7; i++) {
      BattleScene.instance.players[1].canBuild[i] = false;
      BattleScene.instance.players[1].canTrain[i] = false;

      if (BattleScene.instance.players[1].trainTable[i][0]
          <= BattleScene.instance.players[1].baseLevel) {
        // A column 1 value equal to the table's row count means no building is needed; any other
        // value indexes built, and a nonzero entry there satisfies it. With 7 rows, 7 means no
        // requirement and 2 needs built[2].
        if (BattleScene.instance.players[1].trainTable[i][1]
                == (BattleScene.instance.players[1].trainTable.length)
            || BattleScene.instance.players[1].built[
                    BattleScene.instance.players[1].trainTable[i][1]]
                != 0) {
          BattleScene.instance.players[1].canTrain[i] = true;
        } else {
          reasons[i] = "建造条件不满足";
        }
      } else {
        reasons[i] = "基地等级太低";
      }

      // The build check runs after the train check and, on each failed branch, overwrites
      // reasons[i].
      if (BattleScene.instance.players[1].buildTable[i][0]
          <= (BattleScene.instance.players[1].baseLevel)) {
        if (BattleScene.instance.players[1].buildTable[i][1]
                == (BattleScene.instance.players[1].buildTable.length)
            || BattleScene.instance.players[1].built[
                    BattleScene.instance.players[1].buildTable[i][1]]
                != 0) {
          if (BattleScene.instance.players[1].buildTable[i][2]
              <= (BattleScene.instance.players[1].gold)) {
            if (BattleScene.instance.players[1].buildTable[i][3]
                <= (BattleScene.instance.players[1].wood)) {
              BattleScene.instance.players[1].canBuild[i] = true;
            } else {
              reasons[i] = "木材不足";
            }
          } else {
            reasons[i] = "金钱不足";
          }
        } else {
          reasons[i] = "建造条件不满足";
        }
      } else {
        reasons[i] = "基地等级太低";
      }

      // A finished building is marked canBuild true with an already-built reason, so the row draws
      // in its available band and selecting it reaches construct's already-built message.
      if (BattleScene.instance.players[1].built[i] == 1) {
        if (i != 7) {
          BattleScene.instance.players[1].canBuild[i] = true;
          reasons[i] = "建筑已建造";
        }
      }
    }
    // Heroes on rows 7..9 are offered only while heroCount is below baseLevel, and each only if
    // its units[] entry is not deployed. At baseLevel 2 with one hero counted, each undeployed
    // hero is trainable; with two, none are.
    if (BattleScene.instance.players[1].heroCount
        < BattleScene.instance.players[1].baseLevel) {
      if (BattleScene.instance.units[1].deployed) {
        BattleScene.instance.players[1].canTrain[7] = false;
      } else {
        BattleScene.instance.players[1].canTrain[7] = true;
      }
      if (BattleScene.instance.units[2].deployed) {
        BattleScene.instance.players[1].canTrain[8] = false;
      } else {
        BattleScene.instance.players[1].canTrain[8] = true;
      }
      if (BattleScene.instance.units[3].deployed) {
        BattleScene.instance.players[1].canTrain[9] = false;
      } else {
        BattleScene.instance.players[1].canTrain[9] = true;
      }
    } else {
      BattleScene.instance.players[1].canTrain[7] = false;
      BattleScene.instance.players[1].canTrain[8] = false;
      BattleScene.instance.players[1].canTrain[9] = false;
    }
  }
}
