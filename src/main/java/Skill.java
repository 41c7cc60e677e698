/**
 * Flat skill record, declared in the order skill.dat holds it; hitFrames holds the animation frames
 * on which the hits land.
 */
public class Skill
{
    String name;
    String description;
    // the targets the skill picks
    short rule;
    // 1 usable only in battle, 3 passive
    short type;
    short animType;
    short damageMode;
    short damageRate;
    short hpCost;
    short mpCost;
    short damageBonus;
    int castEffect;
    short hitEffect;
    short attackBuff;
    short defenseBuff;
    short speedBuff;
    short luckBuff;
    short statusType;
    short statusChance;
    short statusDuration;
    short cureType;
    short critBonus;
    byte[] hitFrames;
}
