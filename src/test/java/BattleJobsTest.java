import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;

/** Battles: the bandit's script battle in scene 56 and the wandering enemy of scene 57. */
public class BattleJobsTest {
    static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT,
            RIGHT = GameRunner.RIGHT, FIRE = GameRunner.FIRE, BACK = GameRunner.SOFT_RIGHT;

    /** New game, then the bandit at (2,9): up, left x2, fire, through his line into the battle. */
    static GameRunner banditBattle() {
        GameRunner g = GameRunner.newGame();
        g.press(UP, LEFT, LEFT, FIRE);
        g.awaitState(10);
        for (int i = 0; i < 10 && g.state() == 10; i++) {
            g.press(FIRE);
        }
        g.awaitState(22);
        commandBar(g);
        return g;
    }


    static int bstate(GameRunner g) {
        return g.getInt("BattleScene", "battleState");
    }

    /** Waits for a hero's command bar, the victory box, or the end of the battle screen. */
    static void commandBar(GameRunner g) {
        g.await("command bar", () -> g.state() != 22 || bstate(g) == 10 || bstate(g) == 11
                || bstate(g) == 4 && g.getInt("BattleScene", "nextBattleState") == 4);
    }

    /** Moves the command cursor right to entry n and confirms it. */
    static void command(GameRunner g, int n) {
        Object battle = g.get("BattleScene", "instance");
        while ((Integer) g.get(battle, "commandCursor") != n) {
            g.press(RIGHT);
        }
        g.press(FIRE);
    }

    /** The party in battle (BattleScene.party) and the enemies (BattleScene.enemies). */
    static Object party(GameRunner g, int i) {
        return ((Object[]) g.get("BattleScene", "party"))[i];
    }

    static Object enemy(GameRunner g, int i) {
        return ((Object[]) g.get("BattleScene", "enemies"))[i];
    }

    static void put(Object o, String f, int v) throws Exception {
        Field fd = o.getClass().getDeclaredField(f);
        fd.setAccessible(true);
        fd.setInt(o, v);
    }

    static int call(Object o, String m) throws Exception {
        return (Integer) o.getClass().getMethod(m).invoke(o);
    }

    static String[] messages(GameRunner g) {
        return (String[]) g.get("BattleScene", "messageLines");
    }

    /** The pay item shown on the pay page (state 100). */
    static int payItem(GameRunner g) {
        int slot = g.getInt(g.get("GameCanvas", "payPage"), "slot");
        return ((int[]) g.get("SmsPayPage", "itemIds"))[slot];
    }

    /** The party down to 林月 at 1 HP, who defends until the bandit beats her. */
    static void loseByDefending(GameRunner g) throws Exception {
        put(party(g, 0), "hp", 0);
        put(party(g, 2), "hp", 0);
        put(party(g, 1), "hp", 1);
        while (g.state() == 22 && bstate(g) == 4) {
            command(g, 3);
            commandBar(g);
        }
    }

    @Test
    public void scriptBattleSkillDefendAttackThenVictoryGivesExpGoldAndLevels() throws Exception {
        GameRunner g = banditBattle();
        Object bandit = enemy(g, 0), lin = party(g, 1), li = party(g, 0);
        command(g, 1); // skill: 重击 (5 MP) on the bandit
        g.press(FIRE, FIRE);
        commandBar(g);
        assertEquals(55, g.getInt(lin, "mp"));
        assertTrue(g.getInt(bandit, "hp") < 80);
        command(g, 3); // defend
        commandBar(g);
        assertTrue((Boolean) g.get(li, "defending"));
        command(g, 0); // attack
        g.press(FIRE);
        commandBar(g);
        command(g, 6); // 林月 again: the special skill, free while event flag 180 is 0
        g.press(FIRE);
        commandBar(g);
        assertEquals(10, bstate(g)); // "战斗胜利", 100 exp each, 50 gold
        assertEquals("经验奖励：100", messages(g)[1]);
        assertEquals(50, g.getInt("GameScreen", "gold"));
        assertEquals(100, g.getInt(li, "exp"));
        g.await("the box", () -> g.getInt("BattleScene", "stateCounter") >= 3);
        g.press(FIRE);
        g.await("level-up text", () -> messages(g)[0].equals("李青升到2级"));
        assertEquals(2, g.getInt(li, "level"));
        assertEquals(20, g.getInt(li, "exp")); // 100 - 80 carried over
        assertTrue(g.getInt(li, "hp") > 120); // stats up, HP refilled to the new maximum
        while (g.state() == 22) {
            g.press(FIRE);
        }
        g.awaitState(10); // back on the map, the bandit gives in
        for (int i = 0; i < 10 && g.state() == 10; i++) {
            g.press(FIRE);
        }
        g.awaitState(7);
        assertEquals(1, ((short[]) g.get("Settings", "flags"))[180]); // special skill now paid
    }

    /** New game, out of the door to scene 57, then towards the bomb at (6,10) into its battle. */
    static GameRunner wanderingBattle(boolean strongOnly) {
        GameRunner g = GameRunner.newGame();
        g.press(UP, UP, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        g.awaitState(1);
        g.awaitState(7);
        assertEquals(57, g.getInt("GameScreen", "sceneId"));
        byte[] groups = (byte[]) g.get(g.get("GameScreen", "map"), "enemyIds");
        assertEquals("[5, 7]", java.util.Arrays.toString(groups)); // the scene's enemy list
        if (strongOnly) {
            groups[0] = 7; // every pick is the strong group
        }
        g.press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
        g.await("the bomb's battle", () -> g.state() == 22);
        commandBar(g);
        return g;
    }

    @Test
    public void confirmingInTheSkillMenuOfAHeroWithoutSkillsDoesNothing() throws Exception {
        GameRunner g = banditBattle();
        Object lin = g.get("BattleScene", "currentUnit");
        for (byte skill : (byte[]) g.get(lin, "skillList")) {
            lin.getClass().getMethod("removeSkill", byte.class).invoke(lin, skill);
        }
        assertEquals(null, g.get(lin, "skillList"));
        command(g, 1);
        g.press(FIRE);
        assertEquals(5, bstate(g));
        assertTrue(GameRunner.errors().toString(), GameRunner.errors().isEmpty());
        g.press(BACK);
        g.await("the command bar", () -> bstate(g) == 4);
    }

    @Test
    public void wanderingEnemyStartsBattleAndFleeReturnsToMap() throws Exception {
        GameRunner g = wanderingBattle(false);
        assertTrue((Boolean) g.get("BattleScene", "canEscape"));
        int foe = g.getInt(enemy(g, 0), "roleId");
        assertTrue(foe == 5 || foe == 7); // from the scene's enemy list
        for (int i = 0; i < 3; i++) {
            put(party(g, i), "hp", 10000); // the strong group can't end the party first
        }
        for (int i = 0; i < 30 && g.state() == 22; i++) {
            command(g, 5); // flee: succeeds half of the time
            commandBar(g);
        }
        g.awaitState(7);
        assertEquals(57, g.getInt("GameScreen", "sceneId"));
    }

    @Test
    public void battleShopSellsAtOneAndAHalfPriceAndThePotionHeals() throws Exception {
        GameRunner g = banditBattle();
        Object lin = g.get("BattleScene", "currentUnit");
        g.set("GameScreen", "gold", 1000);
        command(g, 4);
        g.awaitState(49);
        g.press(FIRE); // 大回血药, price 60
        g.awaitState(29);
        g.press(RIGHT, FIRE); // two of them
        g.awaitState(49);
        assertEquals(1000 - 2 * 90, g.getInt("GameScreen", "gold"));
        Vector<?> bag = (Vector<?>) g.get("GameScreen", "skillBag");
        assertEquals("[2, 2]", java.util.Arrays.toString((short[]) bag.elementAt(0)));
        while (g.state() != 22) {
            g.press(BACK); // the first may only close the message
        }
        assertEquals(4, bstate(g));
        assertEquals(lin, g.get("BattleScene", "currentUnit")); // buying uses no turn
        put(lin, "hp", 30);
        command(g, 2);
        g.press(FIRE, DOWN, FIRE); // the potion, on 林月 herself
        commandBar(g);
        assertEquals(100, g.getInt(lin, "hp"));
        assertEquals("[2, 1]", java.util.Arrays.toString((short[]) bag.elementAt(0)));
    }

    @Test
    public void strongWanderersBeatADefendingNewPartyThenGameOver() throws Exception {
        GameRunner g = wanderingBattle(true); // a wandering battle has no "lost" flag
        for (int i = 0; i < 30 && g.state() == 22 && bstate(g) == 4; i++) {
            command(g, 3); // about ten rounds of three heroes at most
            commandBar(g);
        }
        g.awaitState(100);
        assertEquals(9, payItem(g));
        g.press(BACK);
        g.awaitState(8); // "游戏失败"
        g.press(FIRE);
        g.awaitState(2);
    }

    @Test
    public void specialSkillAndLevelCapOfferPayPagesAndTheBattleGoesOn() throws Exception {
        GameRunner g = banditBattle();
        ((short[]) g.get("Settings", "flags"))[180] = 1; // the free special skill is used up
        command(g, 6);
        g.awaitState(100);
        assertEquals(11, payItem(g));
        g.press(FIRE); // pay: the billing answers unpaid
        g.awaitState(22);
        assertEquals(4, bstate(g));
        assertEquals(1, ((byte[]) g.get("SmsPayPage", "purchaseFlags"))[7]); // 11 still locked
        Object li = party(g, 0);
        put(li, "level", 40); // at the level cap
        put(enemy(g, 0), "hp", 1);
        command(g, 0);
        g.press(FIRE);
        commandBar(g);
        g.await("the box", () -> g.getInt("BattleScene", "stateCounter") >= 3);
        for (int i = 0; i < 10 && g.state() == 22; i++) {
            g.press(FIRE);
        }
        g.awaitState(100);
        assertEquals(5, payItem(g));
        g.press(BACK);
        g.awaitState(10); // the battle ended: the bandit gives in on the map
        assertEquals(40, g.getInt(li, "level"));
        assertEquals(40, g.getInt("BattleScene", "levelCap"));
    }

    @Test
    public void attackDamageFollowsTheFormulaAndTurnsGoBySpeed() throws Exception {
        GameRunner g = banditBattle();
        // speeds: 林月 12, 李青 10, 赵武 8, bandit 6; party slots are 10 + index
        short[][] order = (short[][]) g.get(g.get("BattleScene", "instance"), "turnOrder");
        int[] slots = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            slots[i] = order[i][1];
        }
        assertEquals("[11, 10, 12, 0]", java.util.Arrays.toString(slots));
        Object lin = party(g, 1), bandit = enemy(g, 0);
        assertEquals(lin, g.get("BattleScene", "currentUnit"));
        int base = call(lin, "getAttack") - call(bandit, "getDefense");
        command(g, 0);
        g.press(FIRE);
        commandBar(g);
        int damage = 80 - g.getInt(bandit, "hp");
        assertTrue(damage + " of " + base, damage >= Math.max(1, base * 90 / 100)
                && damage <= Math.max(1, base * 110 / 100));
        assertEquals(party(g, 0), g.get("BattleScene", "currentUnit")); // 李青 next
    }

    @Test
    public void fleeRefusedWhenNotAllowedAndLostFlagDefeatGoesBackToMap() throws Exception {
        GameRunner g = banditBattle();
        assertFalse((Boolean) g.get("BattleScene", "canEscape")); // setBattle true,...
        Object first = g.get("BattleScene", "currentUnit");
        command(g, 5);
        g.press(RIGHT, LEFT); // "不可逃跑": the menu stays with the same hero
        assertEquals(4, bstate(g));
        assertEquals(first, g.get("BattleScene", "currentUnit"));
        g.set("BattleScene", "playerLost", true); // setBattle ...,true
        loseByDefending(g);
        assertEquals(11, bstate(g));
        assertEquals("战斗失败！", messages(g)[0]);
        g.press(FIRE);
        g.awaitState(7); // no pay page, no game over: the story goes on
        Object li = ((Object[]) g.get("GameScreen", "heroes"))[0];
        assertEquals(call(li, "maxHp"), g.getInt(li, "hp")); // HP refilled after the loss
        assertFalse(g.state() == 8);
    }
}
