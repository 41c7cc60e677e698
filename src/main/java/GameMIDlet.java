/*
 * Drives the game's frame loop and the hand-off to paid requests. The constructor publishes the
 * static instance and starts a thread that sleeps frameDelay milliseconds, repaints the canvas and
 * bumps the shared frameCount that animation code reads. Purchases fill params through
 * loadOperatorConfig, give the platform a request built from those values, then end the app with
 * exitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
    static final short defaultFrameDelay = 50;
    static short frameDelay = defaultFrameDelay;
    static GameMIDlet instance;
    GameCanvas canvas = new GameCanvas();
    Thread thread;
    static int frameCount;
    /**
     * Slot 0 holds the terminal code, slot 1 the brand string, and slots 2 to 5 the pay codes that
     * purchaseItem picks by index.
     */
    static String[] params = new String[7];
    char operatorCode = '\0';

    public GameMIDlet()
    {
        new SmsPayPage();
        instance = this;
        thread = new Thread(this);
        thread.start();
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
        canvas.showNotify();
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void exitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                Thread.sleep(frameDelay);
                canvas.repaint();
                // At the default 50 ms delay the counter grows at most about twenty times a
                // second; any exception is swallowed and the loop goes on.
                frameCount++;
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void openPaymentPage()
    {
        try
        {
            loadOperatorConfig();
            platformRequest("http://pay.example" + params[1] + "&series=" + params[0]);
            exitApp();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void loadOperatorConfig()
    {
        params[0] = getAppProperty("Term");
        params[2] = "PAY_CODE_0";
        params[3] = "PAY_CODE_1";
        params[4] = "PAY_CODE_2";
        params[5] = "PAY_CODE_3";
        // the brand is picked from the terminal code
        operatorCode = params[0].charAt(0);
        // The K1 suffix test runs before the K/S test, so a code starting with K and ending in K1
        // gets the second brand; a code matching no branch leaves params[1] as it was.
        if (operatorCode == 'N')
        {
            params[1] = "Nokia";
        }
        else if (operatorCode == 'E' || operatorCode == 'C'
                 || operatorCode == 'L' || operatorCode == 'V')
        {
            params[1] = "Moto";
        }
        else if (params[0].endsWith("K1"))
        {
            params[1] = "Moto";
        }
        else if (operatorCode == 'K' || operatorCode == 'S')
        {
            params[1] = "Sonyericsson";
        }
    }

    public void purchaseItem(int index)
    {
        loadOperatorConfig();
        try
        {
            // Index 0 to 3 selects params[2] to params[5]; a failed request is only printed and
            // the app stays open.
            platformRequest("http://pay.example" + params[2 + index]
                            + "&chargeMethod=S&feeType=F&brand=" + params[1] + "&series=" + params[0]);
            exitApp();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
