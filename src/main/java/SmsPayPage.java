import javax.microedition.lcdui.Graphics;

/**
 * The SMS pay page (canvas state 100) and the table of pay items. Slot i holds the pay item
 * itemIds[i], its name and its purchase flag; the flag is 1 until the item is bought and 0 after,
 * and the flags are saved as record 4 of the "bs" store. Paying goes through SmsBilling.
 */
public class SmsPayPage
{
    /**
     * Pay-item id of each slot. A script's chargePoint n offers itemIds[n]. Ids 1 and 2 double the
     * gold and experience of a battle, 3 is the flight key, 4 raises the level, 5 lifts the level
     * cap from 40 to 99; the battle offers 9 on a defeat and 11 for the special skill.
     */
    static int[] itemIds = {0, 1, 2, 3, 4, 5, 9, 11};
    /**
     * Names by slot. Ids 0 to 5 sit in slots 0 to 5, so the mall reads them by item id.
     */
    static String[] names = {"开通服务", "双倍金钱", "双倍经验", "飞行技能", "提升等级", "等级上限99", "战斗复活", "必杀技"};
    /**
     * 1 while the item of the slot is not bought, so every item starts locked.
     */
    static byte[] purchaseFlags = {1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * The slot shown on the page.
     */
    int slot;
    /**
     * The returnState of the screen the page was opened over, given back when the page closes, so
     * that screen still knows where it came from (the shop's quantity box reads it).
     */
    byte back;

    /**
     * The slot of a pay-item id; the id must be one of itemIds.
     */
    static int flagIndex(int itemId)
    {
        int i = 0;
        while (itemIds[i] != itemId)
        {
            i++;
        }
        return i;
    }

    static boolean isLocked(int itemId)
    {
        return purchaseFlags[flagIndex(itemId)] > 0;
    }

    /**
     * Shows the page for the pay item of the slot. setState keeps the state the player came from
     * in returnState, where the page goes back to.
     */
    void apply(int slot)
    {
        this.slot = slot;
        back = GameCanvas.returnState;
        GameCanvas.setState((byte) 100);
    }

    /**
     * Shows the page for a pay item chosen in the mall.
     */
    void buy(int itemId)
    {
        apply(flagIndex(itemId));
    }

    void drawItemView(Graphics g, int x, int y)
    {
        GameCanvas.fillBackground(g, 0);
        SpriteRenderer.addRectCulled((byte) 1, x + 8, y + 50, 160, 100, false, 20, 0xffffff, 1);
        SpriteRenderer.addText((byte) 4, names[slot], x + 88, y + 70, Graphics.TOP | Graphics.HCENTER, 0xffff00, 1);
        SpriteRenderer.addText((byte) 4, "是否发送短信开通?", x + 88, y + 110, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
        SpriteRenderer.addText((byte) 4, "确定", x + 5, y + 200, Graphics.TOP | Graphics.LEFT, 0xffffad, 1);
        SpriteRenderer.addText((byte) 4, "返回", x + 171, y + 200, Graphics.TOP | Graphics.RIGHT, 0xffffad, 1);
    }

    /**
     * Left soft key or fire pays; the right soft key backs out. Either way the page goes back to
     * the state the player came from, with that state's own returnState.
     */
    void handleKey(int keyCode)
    {
        switch (keyCode)
        {
            case -6:
            case -5:
            case '5':
                if (SmsBilling.pay(itemIds[slot]))
                {
                    purchaseFlags[slot] = 0;
                    GameCanvas.saveSettings();
                    // The doubled gold and experience and the level cap follow the flags.
                    GameCanvas.instance.loadOptions();
                    GameCanvas.showMessage(names[slot] + "已开通", 1);
                }
                else
                {
                    GameCanvas.showMessage("支付未成功", 1);
                }
                GameCanvas.setState(GameCanvas.returnState);
                GameCanvas.returnState = back;
                break;

            case -7:
                GameCanvas.setState(GameCanvas.returnState);
                GameCanvas.returnState = back;
                break;

            default:
                break;
        }
    }
}
