/**
 * Stats for one piece of equipment, declared in the order equip.dat holds them; the price, read
 * between heroRestriction and type, is in Particle. The constants name unit kinds, modes and sizes.
 */
public class Equip extends Particle
{
    int attack;
    int defense;
    int speed;
    // max HP and max MP bonuses
    int life;
    int magic;
    int luckBonus;
    int requiredLevel;
    // the status a weapon inflicts on a hit, and its chance
    int statusType;
    int statusChance;
    int slotType;
    // 0 anyone may wear it, k only party member k - 1
    int heroRestriction;
    // the status it guards against; 8 guards against all
    int type;

    public static final int KIND_HUMAN = 0;
    public static final int KIND_BEAST = 1;
    public static final int KIND_UNDEAD = 2;
    public static final int KIND_DRAGON = 3;
    public static final int MODE_NONE = 0;
    public static final int MODE_ACTIVE = 1;
    public static final int MODE_PASSIVE = 2;
    public static final int SIZE_MEDIUM = 2;
    public static final int SIZE_LARGE = 3;
}
