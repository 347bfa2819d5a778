/*
 * MIDlet entry point that takes the Display when constructed and, on each start or resume, shows
 * whichever screen MainCanvas last made current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart extends MIDlet
{
  private MainCanvas    mainCanvas;
  private Display       display = null;

  public Heart ()
  {
    display = Display.getDisplay (this);
  }

  /**
   * 应用程序结束时被调用，例如应用程序要被销毁
   * @param unconditional: 指示是否无条件销毁应用程序
   */
  protected void destroyApp (boolean unconditional)
  {
  }

  /**
   * 当另一个应用程序需要运行或没有焦点时调用此方法
   */
  protected void pauseApp ()
  {
  }

  /**
   * 当启动应用程序或应用程序恢复启动时调用此方法
   */
  protected void startApp ()
  {
    // The canvas is built only on the first start; later resumes reuse it and the loop it already
    // started.
    if (mainCanvas == null)
      mainCanvas = new MainCanvas (this, display);
    display.setCurrent (MainCanvas.currentScreen);
  }
}
