/**
 * A stand-in for the phone's SMS billing, which is not part of this program: it always answers
 * unpaid. Only test code sets paid, by reflection; nothing in the game does.
 */
public class SmsBilling
{
    private static boolean paid = false;

    /**
     * Asks the billing to charge for the pay item; true when it was paid.
     */
    static boolean pay(int itemId)
    {
        return paid;
    }
}
