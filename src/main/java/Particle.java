/**
 * Shared text and price fields for records; quest items are plain instances with only the two
 * strings loaded, items and equipment extend it.
 */
public class Particle
{
    String name;
    String desc;
    /**
     * Loaded with items and equipment; quest items leave it 0.
     */
    short price;
}
