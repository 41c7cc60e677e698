import javax.microedition.lcdui.Canvas;

/**
 * Draws the status, options and party menus relative to the Viewport origin.
 */
public final class GameCanvas extends Canvas {

    protected static final byte SHADOW = 3, INSET = 14;
    /**
     * Source rectangles {x, y, width, height}; entry 0 is the highlighted button and entry 1 the
     * plain one in the options menu.
     */
    static int[][] buttonRects2 = {{0, 0, 19, 18}, {19, 0, 19, 18}, {27, 0, 22, 18}};

    /**
     * Compared against 36 and 37 to decide whether hero portraits are drawn.
     */
    static byte menuState = -3;

    TileMap tileMap;

    // Stats of the hero shown on the status screen
    int statLevel = 0;
    int statMaxHp = 0;
    int statMaxMp = 0;
    int statAttack = 0;
    int statDefense = 0;
    int statSpeed = 0;

    int statExp = 0;
    int statNextExp = 0;
    int statGrowth = 0;

    boolean cursorVisible;

    static int selectedMember = 0;

    String[] infoLines;

    public static int selectedPartyIndex;

    /**
     * Draws a party entry for roleId 0 to 4: portrait image 143 + roleId, frameRects[roleId] and
     * the level 100 px right of x. Any other roleId draws only the level marker.
     */
    public static void drawHeroEntry(int x, int y, int layer, Hero heroEntry, boolean isHighlighted, boolean unusedFlag) {
        String role = heroEntry.roleName;
        int level = heroEntry.level;

        switch (heroEntry.roleId) {
            case 0:
                // The portrait is left out while menuState is 36 or 37; the name frame and level
                // are drawn either way.
                if (menuState != 36 && menuState != 37) {
                    SpriteRenderer.drawImage(143, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.drawImageRect(237, x + 30, y + 7, frameRects[0], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            case 1:
                if (menuState != 36 && menuState != 37) {
                    SpriteRenderer.drawImage(144, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.drawImageRect(237, x + 30, y + 7, frameRects[1], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            case 2:
                if (menuState != 36 && menuState != 37) {
                    SpriteRenderer.drawImage(145, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.drawImageRect(237, x + 30, y + 7, frameRects[2], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            case 3:
                if (menuState != 36 && menuState != 37) {
                    SpriteRenderer.drawImage(146, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.drawImageRect(237, x + 30, y + 7, frameRects[3], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            case 4:
                if (menuState != 36 && menuState != 37) {
                    SpriteRenderer.drawImage(147, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.drawImageRect(237, x + 30, y + 7, frameRects[4], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            default:
                break;
        }

        // Level marker, shown only when the hero has a level
        if (heroEntry.level != -1) {
            SpriteRenderer.drawImageRect(237, x + 30 + 45, y + 9, frameRects[5], 20, (byte) 0, 10000);
        }

        if (!isHighlighted) {
            return;
        }
    }

    /**
     * Draws nothing unless highlighted. The portrait uses the caller's layer, and the label is
     * drawn with anchor 3 instead of 20.
     */
    public static void drawHeroIcon(int x, int y, int layer, Hero heroEntry, boolean isHighlighted, boolean unusedFlag) {
        if (!isHighlighted) {
            return;
        }
        String role = heroEntry.roleName;
        switch (heroEntry.roleId) {
            case 0:
                SpriteRenderer.drawImage(143, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.drawImageRect(237, x + 18, y + 5, frameRects[0], 3, (byte) 0, 10000);
                return;
            case 1:
                SpriteRenderer.drawImage(144, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.drawImageRect(237, x + 18, y + 5, frameRects[1], 3, (byte) 0, 10000);
                return;
            case 2:
                SpriteRenderer.drawImage(145, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.drawImageRect(237, x + 18, y + 5, frameRects[2], 3, (byte) 0, 10000);
                return;
            case 3:
                SpriteRenderer.drawImage(146, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.drawImageRect(237, x + 18, y + 5, frameRects[3], 3, (byte) 0, 10000);
                return;
            case 4:
                SpriteRenderer.drawImage(147, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.drawImageRect(237, x + 18, y + 5, frameRects[4], 3, (byte) 0, 10000);
                return;
            default:
                return;
        }
    }

    public void drawStatusScreen(int tab) {
        int cameraX = Viewport.originX;
        int cameraY = Viewport.originY;
        drawMenuBackground(cameraX, cameraY, 10000);

        byte[] frameIndices = {0, 1, 2, 3, 4, 5};
        // Six tabs sit 27 px apart. The selected tab takes its background from source x 0 and its
        // icon from source column 25; others use 27 and 0. Icon rows are 13 px tall, e.g. tab 2
        // reads from source y 26.
        for (int idx = 0; idx < frameIndices.length; idx++) {
            boolean selected = (idx == tab);
            SpriteRenderer.drawImageClip(174,
                    cameraX + 7 + idx * 27,
                    cameraY + 25,
                    selected ? 0 : 27, 0, 27, 19, 36, (byte) 0, 10000);
            SpriteRenderer.drawImageClip(167,
                    cameraX + 7 + idx * 27,
                    cameraY + 23,
                    selected ? 25 : 0, frameIndices[idx] * 13, 25, 13, 36, (byte) 0, 10000);
        }

        drawButtonFrame(cameraX + 30, cameraY + 31, buttonRects2[0], true, 98, 18, 10000);

        if (cursorVisible) {
            SpriteRenderer.drawImage(3, cameraX + 15, cameraY + 34, 20, (byte) 1, 10000);
            SpriteRenderer.drawImage(3, cameraX + 150, cameraY + 34, 20, (byte) 0, 10000);
        }

        int panelX = cameraX + 82;
        int panelY = cameraY + 22;
        // party maps a slot to an index into heroes; selectedPartyIndex must be a valid slot.
        Hero hero = TileMap.heroes[TileMap.party[selectedPartyIndex]];
        String role = hero.roleName;
        // The stat fields are refreshed from the selected hero on every call, before anything
        // reads them.
        statLevel = hero.level;
        this.statMaxHp = hero.getMaxHp();
        this.statMaxMp = hero.getMaxMp();
        statAttack = hero.getAttack();
        statDefense = hero.getDefense();
        this.statSpeed = hero.getSpeed();
        statExp = hero.exp;
        statNextExp = hero.nextLevelExp;
        statGrowth = hero.growthRate;
        switch (hero.roleId) {
            // Roles 0, 1, 2 and 4 place their portraits so the right edge lands at cameraX + 176.
            // Role 3 ends at cameraX + 172.
            case 0:
                // The portrait is drawn on layer 10005, not on 10000 like the rest of the screen.
                SpriteRenderer.drawImageClip(154,
                        cameraX + 96, cameraY + 49, 0, 0, 80, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            case 1:
                SpriteRenderer.drawImageClip(155,
                        cameraX + 96, cameraY + 49, 0, 0, 80, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            case 2:
                SpriteRenderer.drawImageClip(156,
                        cameraX + 104, cameraY + 49, 0, 0, 72, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            case 3:
                SpriteRenderer.drawImageClip(157,
                        cameraX + 100, cameraY + 49, 0, 0, 72, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            case 4:
                SpriteRenderer.drawImageClip(158,
                        cameraX + 104, cameraY + 49, 0, 0, 72, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            default:
                break;
        }

        // roleId indexes frameRects directly, and entry 5 is the level marker, so role ids share
        // that table with it.
        SpriteRenderer.drawImageRect(237,
                cameraX + 30 + 9, cameraY + 31 + 2,
                frameRects[hero.roleId], 20, (byte) 0, 10000);
        SpriteRenderer.drawImageRect(237,
                cameraX + 30 + 98 - 24, cameraY + 31 + 4,
                frameRects[5], 20, (byte) 0, 10000);

        // The bars of the selected hero are drawn once per party member
        for (int idx = 0; idx < TileMap.party.length; idx++) {
            drawStatusBars(cameraX, cameraY, statMaxHp, statMaxMp,
                    TileMap.heroes[TileMap.party[selectedPartyIndex]], statExp, statNextExp, 10000);
        }

        SpriteRenderer.drawImage(1, cameraX + 15, cameraY + 102, 20, (byte) 0, 10000);
        SpriteRenderer.drawImage(140, cameraX + 31, cameraY + 99, 20, (byte) 0, 10000);
        SpriteRenderer.drawImageClip(141, cameraX + 31 + 24, cameraY + 99, 0, 0, 48, 18, 20, (byte) 0, 10000);
        SpriteRenderer.drawImageClip(141, cameraX + 31 + 24 + 3, cameraY + 99 + 5, 0, 18, 37, 10, 20, (byte) 0, 10000);
        drawNumber5((short) 241, statAttack, cameraX + 31 + 24 + 10, cameraY + 99 + 6, 1, 10000, true);

        // These clips start at source y 3 and fill the gap between the top and bottom box edges.
        for (int idx = 1; idx < 3; idx++) {
            SpriteRenderer.drawImageClip(141,
                    cameraX + 31 + 24, cameraY + 99 + idx * 15, 0, 3, 48, 16, 20, (byte) 0, 10000);
        }

        // Transform 2 reuses the top edge clip as the closing bottom edge.
        SpriteRenderer.drawImageClip(141,
                cameraX + 31 + 24, cameraY + 99 + 42 + 1, 0, 0, 48, 18, 20, (byte) 2, 10000);

        // Defense, speed and growth boxes follow the attack box at 14 px steps, starting 18 px
        // below it.
        for (int idx = 0; idx < 3; idx++) {
            SpriteRenderer.drawImageClip(141,
                    cameraX + 31 + 24 + 3, cameraY + 99 + 4 + 10 + 4 + 14 * idx, 0, 18, 37, 10, 20, (byte) 0, 10000);
            if (idx == 0) {
                drawNumber5((short) 241, statDefense,
                        cameraX + 31 + 24 + 10, cameraY + 99 + 4 + 10 + 5 + 14 * idx, 1, 10000, true);
            }
            if (idx == 1) {
                drawNumber5((short) 241, this.statSpeed,
                        cameraX + 31 + 24 + 10, cameraY + 99 + 4 + 10 + 5 + 14 * idx, 1, 10000, true);
            }
            if (idx == 2) {
                drawNumber5((short) 241, statGrowth,
                        cameraX + 31 + 24 + 10, cameraY + 99 + 4 + 10 + 5 + 14 * idx, 1, 10000, true);
                // Only the growth value gets the extra 5 by 8 glyph placed after its number.
                SpriteRenderer.drawImageClip(241,
                        cameraX + 31 + 24 + 25, cameraY + 99 + 4 + 10 + 5 + 14 * idx,
                        55, 0, 5, 8, 20, (byte) 0, 10000);
            }
        }

        SpriteRenderer.drawImage(28, cameraX + 11, cameraY + 171, 20, (byte) 0, 10000);
        // The completion percentage doubles as the bar width in pixels, so a full bar is 100 px;
        // e.g. 3 of 12 items gives 300 / 12 = 25. progressItems must not be empty, or the division
        // throws.
        SpriteRenderer.drawImageClip(164,
                cameraX + 11 + 43, cameraY + 171 + 5, 0, 0,
                TileMap.progressCount * 100 / TileMap.progressItems.length, 4, 20, (byte) 0, 10000);
        drawNumber5((short) 240, TileMap.progressCount * 100 / TileMap.progressItems.length,
                cameraX + 147, cameraY + 171 + 3, 1, 10000, false);
        SpriteRenderer.drawImageClip(240, cameraX + 158, cameraY + 171 + 3, 60, 0, 5, 8, 20, (byte) 0, 10000);

        SpriteRenderer.drawImage(176, cameraX + 53, cameraY + 191, 20, (byte) 0, 10000);

        // Money is drawn on layer 10001, one above the clip that frames it.
        drawNumber7((short) 241, TileMap.money,
                cameraX + 53 + 27, cameraY + 191 + 3, 1, 10001, true);

        SpriteRenderer.drawImageClip(141,
                cameraX + 53 + 23, cameraY + 191 + 1, 0, 18, 48, 10, 20, (byte) 0, 10000);

        // Tab 0 shows the main footer, every other tab the back footer.
        if (tab == 0) {
            drawFooterMain(cameraX, cameraY, 20, true, true, 10000);
        } else {
            drawFooterBack(cameraX, cameraY, 20, true, true, 10000);
        }
    }

    // Hp, mp and exp bars with their current / maximum numbers
    public void drawStatusBars(int x, int y, int maxHp, int maxMp, Hero heroEntry, int exp, int nextExp, int layer) {
        SpriteRenderer.drawImageClip(
                151,
                x + 10,
                y + 51,
                0,
                0,
                25,
                13,
                20,
                (byte) 0,
                10000);
        // Bar width scales to 76 px at full value, e.g. hp 50 of maxHp 200 gives 76 * 50 / 200 =
        // 19 px. maxHp, maxMp and nextExp must be nonzero, or the integer division throws
        // ArithmeticException.
        SpriteRenderer.drawImageClip(
                164,
                x + 10 + 27,
                y + 51 + 11,
                0,
                4,
                76 * heroEntry.hp / maxHp,
                4,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.drawImageClip(
                151,
                x + 10,
                y + 51 + 15,
                25,
                0,
                25,
                13,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.drawImageClip(
                164,
                x + 10 + 27,
                y + 51 + 11 + 15,
                0,
                8,
                76 * heroEntry.mp / maxMp,
                4,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.drawImageClip(
                151,
                x + 10,
                y + 51 + 31,
                50,
                0,
                25,
                13,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.drawImageClip(
                164,
                x + 10 + 27,
                y + 51 + 41,
                0,
                12,
                76 * exp / nextExp,
                4,
                20,
                (byte) 0,
                10000);
        // Each current value is drawn 6 px left of the separator and its maximum 6 px right of it.
        for (int idx = 0; idx < 3; idx++) {
            SpriteRenderer.drawImageClip(
                    240,
                    x + 10 + 67,
                    y + 51 + idx * 16,
                    50,
                    0,
                    5,
                    9,
                    20,
                    (byte) 0,
                    layer);
            if (idx == 0) {
                drawNumber5((short) 240, heroEntry.hp, x + 10 + 67 - 6, y + 51, 1, 10000, false);
                drawNumber5((short) 240, maxHp, x + 10 + 67 + 6, y + 51, 1, 10000, true);
            }
            if (idx == 1) {
                drawNumber5((short) 240, heroEntry.mp, x + 10 + 67 - 6, y + 51 + idx * 16, 1, 10000, false);
                drawNumber5((short) 240, maxMp, x + 10 + 67 + 6, y + 51 + idx * 16, 1, 10000, true);
            }
            if (idx == 2) {
                drawNumber5((short) 240, exp, x + 10 + 67 - 6, y + 51 + idx * 16, 1, 10000, false);
                // The exp maximum uses drawNumber7, unlike the hp and mp maxima, which use
                // drawNumber5.
                drawNumber7((short) 240, nextExp, x + 10 + 67 + 6, y + 51 + idx * 16, 1, 10000, true);
            }
        }
    }

    public void drawOptionsMenu(int selectedRow, int tab) {
        int cameraX = Viewport.originX;
        int cameraY = Viewport.originY;
        drawOptionsBackground(cameraX, cameraY, 10000);
        byte[] frameIndices = {0, 1, 2, 3, 4, 5};
        for (int idx = 0; idx < frameIndices.length; idx++) {
            boolean isSelected = idx == tab;
            SpriteRenderer.drawImageClip(174, cameraX + 7 + idx * 27, cameraY + 25, 27 * (isSelected ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
            SpriteRenderer.drawImageClip(167, cameraX + 7 + idx * 27, cameraY + 23, 25 * (isSelected ? 1 : 0), 13 * frameIndices[idx], 25, 13, 36, (byte) 0, 10000);
        }
        for (int row = 0; row < 4; row++) {
            // The selected row is drawn as unselected whenever cursorVisible is false. Unselected
            // labels come from menuLabelRects[row + 7] and selected ones from menuLabelRects[row],
            // so the table needs at least 11 entries.
            if (row != selectedRow || !cursorVisible) {
                drawButtonFrame(cameraX + 54 + 7, cameraY + 50 + row * 30, buttonRects2[1], false, 44, 18, 10000);
                SpriteRenderer.drawImageRect(255, cameraX + 66, cameraY + 52 + row * 30, menuLabelRects[row + 7], 20, (byte) 0, 10000);
            } else {
                drawButtonFrame(cameraX + 54 + 7, cameraY + 50 + row * 30, buttonRects2[0], true, 44, 18, 10000);
                SpriteRenderer.drawImageRect(255, cameraX + 66, cameraY + 52 + row * 30, menuLabelRects[row], 20, (byte) 0, 10000);
            }
        }
        drawFooterBack(cameraX, cameraY, 20, true, true, 10000);
    }

    public void drawPartyScreen() {
        int cameraX = Viewport.originX;
        int cameraY = Viewport.originY;
        drawMenuBackground(cameraX, cameraY, 10000);
        for (int idx = 0; idx < TileMap.party.length; idx++) {
            // Slots are 52 px apart; the slot at selectedMember is drawn highlighted.
            drawPartySlot(cameraX + 22, cameraY + 22 + idx * 52, 10000, TileMap.heroes[TileMap.party[idx]], idx == selectedMember, false);
        }
        int panelX = cameraX + 82;
        int panelY = cameraY + 22;
        drawPanel(panelX, panelY, 134, 245, 10000);
        SpriteRenderer.drawText((byte) 4, "金钱:", cameraX + 22, cameraY + 175 + 8, 20, 9979666, 10000);
        SpriteRenderer.drawText((byte) 4, new StringBuffer().append("").append(TileMap.money).toString(), cameraX + 22, cameraY + 175 + 8 + 20, 20, 9979666, 10000);
        SpriteRenderer.drawText((byte) 4, "完成度:", cameraX + 22, cameraY + 175 + 8 + 40, 20, 9979666, 10000);
        SpriteRenderer.drawText((byte) 4, new StringBuffer().append("").append(TileMap.progressCount * 100 / TileMap.progressItems.length).append("%").toString(),
                cameraX + 22, cameraY + 175 + 8 + 60, 20, 9979666, 10000);
        // The panel reads its hero through partyOrder at selectedMember, while the slots above
        // index party by slot number.
        Hero hero = TileMap.heroes[TileMap.partyOrder[selectedMember]];
        infoLines[0] = hero.roleName;
        infoLines[1] = new StringBuffer().append("等级：").append(hero.level).toString();
        infoLines[2] = new StringBuffer().append("生命：").append(hero.getMaxHp()).toString();
        infoLines[3] = new StringBuffer().append("魔法：").append(hero.getMaxMp()).toString();
        infoLines[4] = new StringBuffer().append("攻击：").append(hero.getAttack()).toString();
        infoLines[5] = new StringBuffer().append("防御：").append(hero.getDefense()).toString();
        infoLines[6] = new StringBuffer().append("速度：").append(hero.getSpeed()).toString();
        infoLines[7] = new StringBuffer().append("经验：").append(hero.exp).toString();
        infoLines[8] = new StringBuffer().append("下级：").append(hero.nextLevelExp).toString();
        // Every entry of infoLines is drawn at 25 px steps, so it must hold at least the nine
        // lines filled above. Nine lines reach panelY + 208 inside the 245 px panel.
        for (int idx = 0; idx < infoLines.length; idx++) {
            SpriteRenderer.drawText((byte) 4, infoLines[idx], panelX + 10, panelY + 8 + 25 * idx, 20, 16765696, 10000);
        }
    }
}
