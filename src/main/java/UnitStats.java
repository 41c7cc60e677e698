/**
 * Stats for one unit; the constants name unit kinds, modes and sizes.
 */
public class UnitStats extends BaseRecord
{
    int attack;
    int defense;
    int speed;

    int hp;
    int mp;
    int critRate;
    int evasion;
    int level;
    int exp;
    int gold;
    int maxHp;
    int maxMp;
    int luck;

    public static final int KIND_HUMAN = 0;
    public static final int KIND_BEAST = 1;
    public static final int KIND_UNDEAD = 2;
    public static final int KIND_DRAGON = 3;
    public static final int MODE_NONE = 0;
    public static final int MODE_ACTIVE = 1;
    public static final int MODE_PASSIVE = 2;
    /**
     * Both size constants hold 2, so comparing them cannot tell medium from large.
     */
    public static final int SIZE_MEDIUM = 2;
    public static final int SIZE_LARGE = 2;
}
