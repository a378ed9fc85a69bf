/*
 * MIDlet entry point that builds one GameScreen and shows it on the device display each time the
 * application manager starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AstralMobile extends MIDlet
{
  public Display display;
  public GameScreen screen;
	
  public AstralMobile()
  {
    // Created once here, so a restart after pause shows the same screen object.
    this.screen = new GameScreen(this);
  }

  public void startApp()
  {
    this.display = Display.getDisplay(this);
    this.display.setCurrent(this.screen);
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }
}
