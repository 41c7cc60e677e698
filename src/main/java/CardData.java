/**
 * Flat card record; iconData holds the raw icon bytes.
 */
public class CardData
{
    String name;
    String description;
    short hp;
    short mp;
    short attack;
    short defense;
    short speed;
    short luck;
    short cost;
    short rank;
    int id;
    short element;
    short range;
    short cooldown;
    short spriteId;
    short width;
    short height;
    short frames;
    short offsetX;
    short offsetY;
    short sound;
    short type;
    byte[] iconData;
}
