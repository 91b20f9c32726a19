import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    /**
     * Public and static, so any class can reach the display and canvas through Main.
     */
    public static Display dis;
    public static MelodyGame canv;

    public Main() {
        dis = Display.getDisplay(this);
        canv = new MelodyGame();
    }

    public void startApp() {
        dis.setCurrent(canv);
        // The canvas drives its own loop on a separate thread
        new Thread(canv).start();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
