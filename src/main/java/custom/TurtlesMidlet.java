/*
 * Concrete game MIDlet that registers its four screens under keys 0 to 3 and starts with the
 * intro. It also holds game-wide settings and progress in static fields that other classes read.
 * The loading helpers forward briefing updates to MissionScreen, and on resume the briefing is
 * repainted once it has been loaded.
 */
package custom;

import com.garmevo.terrix.Application.GMidlet;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.GameScreen;
import unnamed.GameUtil;
import unnamed.GameplayState;
import unnamed.MissionScreen;
import unnamed.SplashScreen;

public class TurtlesMidlet extends GMidlet{
    /**
     * Registration keys passed to registerState() and activateState(); each must be unique or
     * registration fails.
     */
    public static final int STATE_INTRO=0;
    public static final int STATE_MENU=1;
    public static final int STATE_GAMEROAD=2;
    public static final int STATE_GAMEENGINE=3;

    public static BitmapFont font=null;

    public static boolean GamePaused=false;
    public static int mainTurtle=0;
    public static int mateTurtle=-1;
    public static boolean missionFailed=true;
    public static int mission=0;
    public static int stage=0;

    public static boolean sound=false;
    public static boolean music=false;
    public static boolean unlimitedLives=false;
    public static boolean unlimitedHealth=false;

    public TurtlesMidlet(){
    }

    public static void loadingUpdate(boolean redraw){
        // Updates the briefing first, then calls GameScreen.flush().
        MissionScreen.updateBriefing(redraw);
        GameScreen.flush();
    }

    public static void loadingUpdateFull(){
        MissionScreen.paintBriefing();
    }

    public static int getJADProperty(String name,int defValue){
        return defValue;
    }

    public boolean lInitapp(GameScreen gameScreen){
        boolean err=false;
        // Failures are OR-ed into err, so every later state is still registered after one fails;
        // any failure makes initialization return false.
        err|=!registerState(STATE_INTRO,new SplashScreen());
        err|=!registerState(STATE_MENU,new MissionScreen());
        err|=!registerState(STATE_GAMEROAD,new GameUtil());
        err|=!registerState(STATE_GAMEENGINE,new GameplayState());

        // Stops before activating anything if a state failed; the activateState() call below is
        // the synchronous form, waiting for the switch or its 2000 ms timeout.
        if(err)
            return false;

        //activate the first state
        activateState(STATE_INTRO);

        return true;
    }

    public void lExitapp(){
    }

    public void lSuperPauseapp(){
    }

    public void lSuperUnpauseapp(){
        // Repaints the briefing on resume only once MissionScreen has it loaded.
        if(MissionScreen.briefingLoaded)
            MissionScreen.paintBriefing();
    }

    public boolean lSuperKeypress(int numericKey,int gameKey){
        return false;
    }

    public boolean lSuperKeyrelease(int numericKey,int gameKey){
        return false;
    }

    public void lSuperUpdate(int frameDelta){
    }

    public void lSuperDraw(Graphics g){
        g.setClip(0,0,GameScreen.lastWidth,GameScreen.lastHeight);
        g.setClip(0,0,1000,1000);
        g.setColor(255,0,0);
    }

}
