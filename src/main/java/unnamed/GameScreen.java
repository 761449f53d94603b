/*
 * Drives the game on a GameCanvas. run initializes the application through the midlet, then loops
 * while running is set and exiting is not. Each pass waits until minFrameTime ms have passed,
 * applies any pending state switch, updates the midlet and the active GState, paints, and flushes.
 * Loop and key state are static, so the constructor resets them for each new canvas. Key events
 * are mapped to GMidlet key codes in keyStates, and only changes are passed on: first to the
 * midlet, then to the active state if the midlet's handler returns false.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  public static Thread thread = null;
  public static boolean running = false;
  public static boolean paused = false;
  public static boolean switchRequested = false;
  public static Graphics graphics = null;
  public static boolean exiting = false;
  public static int canvasWidth = 0;
  public static int canvasHeight = 0;
  public static int lastWidth = 0;
  public static int lastHeight = 0;
  public static GMidlet midlet = null;

  public static boolean[] keyStates;
  public static long lastFrameTime = 0L;
  public static long sleepUntil = 0L;
  public static int accumulatedTime = 0;
  public static int frameDelta = 0;
  /**
   * Minimum frame period in ms; because frameDelta adds 1, a frame runs once 24 ms have elapsed at
   * the default 25.
   */
  public static int minFrameTime = 25;
  /**
   * Frame time saved when a state is switched on; 0 means nothing is saved.
   */
  public static int savedMinFrameTime = 0;
  /**
   * When true the loop leaves the off-screen buffer unflushed; the static flush can push it.
   */
  public static boolean skipFlush = false;
  /**
   * Codes from the last handleKey call, 0 when the event maps to none; keyPressed and keyReleased
   * read them right after.
   */
  public static int numericKey,gameKey;

  /**
   * Static helpers reach the canvas instance through GMidlet.canvas.
   */
  private static GameScreen getCanvas()
  {
    return GMidlet.canvas;
  }

  public static void flush(){
    getCanvas().flushGraphics();
  }

  public GameScreen(GMidlet midlet){
    // Passing false keeps game keys flowing to keyPressed and keyReleased rather than suppressing
    // them.
    super(false);
    thread = null;
    graphics = null;
    running = false;
    paused = false;
    switchRequested = false;
    exiting = false;
    lastFrameTime = 0L;
    accumulatedTime = 0;
    frameDelta = 0;
    canvasWidth = 0;
    lastWidth = 0;
    canvasHeight = 0;
    lastHeight = 0;
    // Indexed directly by GMidlet key codes, so each code used must be below 51.
    keyStates = new boolean[51];
    GameScreen.midlet = midlet;
  }

  public static void releaseKeys(){
    // Key handling indexes keyStates, so it must be reassigned before further key events arrive.
    keyStates = null;
  }

  public final void run(){
    // Fetches graphics and the canvas size before lInitapp runs.
    sizeChanged(getWidth(), getHeight());
    try{
      // Any Throwable during initialization counts as failure, and the frame loop then does not
      // run.
      running = midlet.lInitapp(this);
    }catch (Throwable t) {
      running = false;
      t.printStackTrace();
      showError(null, new StringBuffer().append("Initialization Failed:\n").append(t.toString()).toString());
    }
    if (!running) {
      midlet.error("SYSTEM::Initialization failed.");
    }
    else
    {
      System.gc();
      delay(200);
      lastFrameTime = System.currentTimeMillis();
    }

    sleepUntil = 0L;

    while ((running) && (!exiting))
    {
      // A paused loop spins without sleeping until paused is cleared.
      if (paused) {
        continue;
      }
      try
      {
        long now = System.currentTimeMillis();

        // Elapsed time plus one; at minFrameTime 25, 24 ms elapsed gives 25 and runs a frame,
        // while 23 ms gives 24 and keeps waiting.
        frameDelta = (int)(now - lastFrameTime) + 1;
        if (frameDelta < minFrameTime) {
          continue;
        }
        lastFrameTime = now;
        // The old state is switched off before the new one is switched on. If switchOn returns
        // false, an error is reported and no state is active afterwards.
        if (switchRequested) {
          GMidlet.stateSwitching = true;
          if (GMidlet.active != null) {
            if (GMidlet.active.focused) {
              GMidlet.active.switchOff();
              GMidlet.active.focused = false;
              if (savedMinFrameTime != 0) {
                minFrameTime = savedMinFrameTime;
                savedMinFrameTime = 0;
              }
            }
            GMidlet.active = null;
          }
          if (GMidlet.currentState != null) {
            if (!GMidlet.currentState.focused) {
              // The frame time is saved before the new state's switchOn runs and put back when that
              // state is later deactivated, so a state may change minFrameTime while it is active.
              savedMinFrameTime = minFrameTime;
              GMidlet.currentState.focused = GMidlet.currentState.switchOn();
              System.gc();
            }
            if (GMidlet.currentState.focused) {
              GMidlet.killKeys();
              GMidlet.active = GMidlet.currentState;
            } else {
              showError(null, "failed to switch on GState.");
            }
          }
          GMidlet.currentState = null;
          switchRequested = false;
          // Restarting the clock gives the new state a zero delta, so time spent in switchOn is
          // not passed to its first update.
          lastFrameTime = System.currentTimeMillis();
          frameDelta = 0;
          GMidlet.stateSwitching = false;
        }
        sleepUntil = 0L;

        accumulatedTime += frameDelta;

        // The midlet updates before the active state, and lSuperDraw paints after the state's
        // paint.
        midlet.lSuperUpdate(frameDelta);
        if ((GMidlet.active != null) && (GMidlet.active.focused))
        {
          GMidlet.active.update(frameDelta);
          GMidlet.active.paint(graphics);
        }
        midlet.lSuperDraw(graphics);
        if (!skipFlush) {
          flushGraphics();
        }

        Thread.sleep(0);
      }
      catch (Throwable t)
      {
        // An exception ends only the current frame; the loop goes on, and a switch cut short
        // leaves stateSwitching cleared.
        GMidlet.stateSwitching = false;
        t.printStackTrace();
        showError(null, t.toString());
      }
    }
    running = false;
    midlet.destroyApp(true);
  }

  public static void requestStateSwitch()
  {
    sleepUntil = 1L;
  }

  /**
   * Busy-waits for the given ms without yielding, overwriting sleepUntil with the start time.
   */
  public static void delay(int delay)
  {
    sleepUntil = System.currentTimeMillis();
    while (System.currentTimeMillis() - sleepUntil < delay);
  }

  public static void showError(String title, String msg){
    String messg = new StringBuffer().append(new StringBuffer().append("ALERT:").append(title).append("\n").toString()).append(msg).append("\n\n").toString();
  }

  public final void showNotify()
  {
    // Visibility events before initialization succeeds, or while exiting, are ignored.
    if ((!running) || (exiting)) {
      return;
    }
    midlet.startApp();
  }

  public final void hideNotify()
  {
    if ((!running) || (exiting)) {
      return;
    }
    // Key flags are cleared before pausing so keys held when the canvas was hidden do not read as
    // down afterwards.
    for (int i = 0; i < keyStates.length - 1; i++) {
      keyStates[i] = false;
    }
    midlet.pauseApp();
  }

  public final void sizeChanged(int w, int h)
  {
    // Takes a fresh Graphics and clears it to black before recording the size in both size pairs.
    graphics = getGraphics();
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    int fh = graphics.getFont().getHeight();
    lastWidth = (canvasWidth = getWidth());
    lastHeight = (canvasHeight = getHeight());
  }

  /**
   * Returns whether any recorded key flag changed. Codes 1 and -1 map to the first soft key, and 4
   * and -4 to the second, returning at once. Otherwise digits, star and pound set numericKey, and
   * a mapped game action sets gameKey.
   */
  private boolean handleKey(int keyCode, boolean state)
  {
    boolean change = false;
    numericKey = 0;
    gameKey = 0;

    if(Math.abs(keyCode) == 1){
      gameKey = GMidlet.GKEY_SOFTKEY1;
      change = change | setKeyState(gameKey, state);
      return change;
    }
    if(Math.abs(keyCode) == 4){
      gameKey = GMidlet.GKEY_SOFTKEY2;
      change = change | setKeyState(gameKey, state);
      return change;
    }

    if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
      numericKey = (GMidlet.GKEY_NUM0 + keyCode - KEY_NUM0);
      change = change | setKeyState(numericKey, state);
    }
    if (keyCode == KEY_STAR) {
      numericKey = GMidlet.GKEY_STAR;
      change = change | setKeyState(numericKey, state);
    }
    if (keyCode == KEY_POUND) {
      numericKey = GMidlet.GKEY_HASH;
      change = change | setKeyState(numericKey, state);
    }
    switch (getGameAction(keyCode))
    {
    case LEFT:
      gameKey = GMidlet.GKEY_LEFT;
      break;
    case RIGHT:
      gameKey = GMidlet.GKEY_RIGHT;
      break;
    case UP:
      gameKey = GMidlet.GKEY_UP;
      break;
    case DOWN:
      gameKey = GMidlet.GKEY_DOWN;
      break;
    case FIRE:
      gameKey = GMidlet.GKEY_FIRE;
    }

    // a mapped game action decides the result on its own
    if (gameKey != 0) {
      // A digit that also maps to UP thus reports a change only if the UP flag flipped, even when
      // its digit flag flipped too.
      return setKeyState(gameKey, state);
    }
    return change;
  }

  /**
   * True only when the flag actually changes, so a second press without a release in between is
   * not forwarded.
   */
  private static boolean setKeyState(int key, boolean state)
  {
    if (keyStates[key] != state) {
      keyStates[key] = state;
      return true;
    }
    return false;
  }

  public final void keyPressed(int keyCode)
  {
    try
    {
      if (!handleKey(keyCode, true)) {
        return;
      }
      // Only when lSuperKeypress returns false does the active state receive the key.
      if (!midlet.lSuperKeypress(numericKey, gameKey)) {
        if (GMidlet.active != null) {
          GMidlet.active.keyPressed(numericKey, gameKey);
        }
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
      showError(null, t.toString());
    }
  }

  public final void keyReleased(int keyCode)
  {
    try
    {
      if (!handleKey(keyCode, false)) {
        return;
      }
      if (!midlet.lSuperKeyrelease(numericKey, gameKey)) {
        if (GMidlet.active != null) {
          GMidlet.active.keyReleased(numericKey, gameKey);
        }
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
      showError(null, t.toString());
    }
  }
}
