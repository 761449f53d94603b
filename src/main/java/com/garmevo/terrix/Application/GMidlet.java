/*
 * Base MIDlet that owns a single GameScreen canvas and a registry of Widget states addressed by
 * integer keys. Subclasses register states, and activateState() hands a target to GameScreen by
 * setting currentState and switchRequested, optionally spinning until that flag is cleared.
 * startApp() creates the canvas and its thread once, and later calls only resume from pause.
 * destroyApp() only asks a running loop to exit, and it tears down only once GameScreen.running is
 * false. Static fields share this state with GameScreen and with subclasses through self, canvas
 * and display.
 */
package com.garmevo.terrix.Application;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.Widget;

public abstract class GMidlet extends MIDlet{
    /**
     * Head of the state stack built by registerState(); only releaseStates() empties it.
     */
    private static Widget stateList=null;
    /**
     * Target state set by activateState() with a known key, or nulled by deactivateState().
     */
    public static Widget currentState=null;
    public static GameScreen canvas=null;
    public static boolean debugmode=true;
    /**
     * While true, activateState() shows an error, refuses to change state and returns true.
     */
    public static boolean stateSwitching=false;
    /**
     * Reference point for timer(); each timer() call moves it to the current time.
     */
    public static long timerBase=0;

    //Input keys
    public static final int GKEY_NONE=0;
    /**
     * Key codes index GameScreen.keyStates; the highest, GKEY_BACK at 50, is why killKeys() and
     * isKeyPressed() work on indices 0 to 50.
     */
    public static final int GKEY_NUM0=10;
    public static final int GKEY_NUM1=11;
    public static final int GKEY_NUM2=12;
    public static final int GKEY_NUM3=13;
    public static final int GKEY_NUM4=14;
    public static final int GKEY_NUM5=15;
    public static final int GKEY_NUM6=16;
    public static final int GKEY_NUM7=17;
    public static final int GKEY_NUM8=18;
    public static final int GKEY_NUM9=19;
    public static final int GKEY_STAR=20;
    public static final int GKEY_HASH=21;
    public static final int GKEY_LEFT=24;
    public static final int GKEY_RIGHT=25;
    public static final int GKEY_UP=26;
    public static final int GKEY_DOWN=27;
    public static final int GKEY_FIRE=32;
    public static final int GKEY_SOFTKEY1=48;
    public static final int GKEY_SOFTKEY2=49;
    public static final int GKEY_BACK=50;

    public GMidlet(){
    }

    /**
     * Registered states form a singly linked stack threaded through Widget.next, newest first;
     * Widget.stateKey holds the state key. A null state is refused without an error message.
     */
    public boolean registerState(int key,Widget state){
        if(state==null)
            return false;

        //Check if key available.. check if state already used
        Widget list=stateList;
        // One pass rejects both a state object already in the stack and a key already taken by
        // another state.
        while(list!=null){
            if(list==state){
                GameScreen.showError(null,"GMidlet::registerState()\nsame state registered twice.");
                return false;
            }

            if(list.stateKey==key){
                GameScreen.showError(null,"GMidlet::registerState()\nkey "+key+" already used.");
                return false;
            }

            list=list.next;
        }

        // The state is pushed onto the stack before initialize() runs, so a state that fails to
        // initialize stays registered and its key cannot be reused.
        state.next=null;
        state.stateKey=key;

        // Pushes onto the head, so after registering keys 0 then 1 the stack reads 1 then 0.
        if(stateList!=null)
            state.next=stateList;
        stateList=state;

        if(state.initialize())
            return true;
        GameScreen.showError(null,"GMidlet::registerState()\nstate of key "+key+" failed to initialize.");
        return false;
    }

    /**
     * Consumes the stack: stateList ends up null, so every registered state is dropped and the
     * keys must be registered again. Focused states are switched off first, then every state gets
     * release().
     */
    public static void releaseStates(){
        // Dropping active first keeps pauseApp() and startApp() from calling pause() or resume()
        // on a released state.
        active=null;

        while(stateList!=null){
            if(stateList.focused){
                stateList.switchOff();
                stateList.focused=false;
            }
            stateList.release();

            stateList=stateList.next;
        }
    }

    public static void deactivateState(){
        // Raises the same switchRequested flag that activateState() sets, but with no target
        // state.
        currentState=null;
        GameScreen.switchRequested=true;
    }

    public static boolean activateState(int stateKey){
        return activateState(stateKey,false);
    }

    /**
     * Returns whether the state with this key is focused; an already focused state is returned as
     * is without calling switchOn() again.
     */
    public static boolean precacheState(int stateKey){
        Widget list=stateList;
        while(list!=null){
            if(list.stateKey==stateKey){
                if(!list.focused){
                    // Copies minFrameTime into savedMinFrameTime before switchOn() so the next
                    // frame keeps the minimum frame time.
                    GameScreen.savedMinFrameTime=GameScreen.minFrameTime;
                    list.focused=list.switchOn();
                }
                    return list.focused;
            }
            list=list.next;
        }

        GameScreen.showError(null,"GMidlet::precacheState()\nstate key "+stateKey+" unknown.");
        return false;
    }

    public static boolean activateState(int stateKey,boolean immediate){
        if(stateSwitching){
            GameScreen.showError(null,"GMidlet::activateState()\ncannot swap state in\nswitchon()/switchoff() call.");
            return true;
        }

        Widget list=stateList;
        while(list!=null){
            if(list.stateKey==stateKey){
                currentState=list;
                GameScreen.switchRequested=true;
                // With immediate set, the call returns true at once without knowing whether the
                // target gets focus.
                if(immediate)//switch asap, dont wait
                    return true;

                //stall until switch
                long startMs=System.currentTimeMillis();

                // Busy-waits until switchRequested is cleared or GameScreen stops running; after
                // 2000 ms it gives up with an error that points to a call from update() or draw(),
                // and still returns true.
                while(GameScreen.switchRequested&&GameScreen.running){
                    if(System.currentTimeMillis()-startMs>2000){
                        GameScreen.showError(null,"synchronous activateState()\nused in update()/draw()\n\nuse immediate activateState()\ninstead");
                        return true;
                    }
                }

                // Reports whether the switched-in state ended up focused.
                return list.focused;
            }
            list=list.next;
        }

        GameScreen.showError(null,"GMidlet::activateState()\nstate key "+stateKey+" unknown.");
        return false;
    }

    public static void killKeys(){
        // Clears every key index from 0 to 50, whether or not a canvas exists.
        for(int i=0;i<51;i++){
            GameScreen.keyStates[i]=false;
        }
    }

    public static boolean isKeyPressed(int key){
        // Out-of-range keys and calls made before a canvas exists read as not pressed.
        if(canvas==null||key<0||key>=51)
            return false;
        return GameScreen.keyStates[key];
    }

    public void startApp(){
        // self doubles as the first-start flag: it stays null until the canvas, display and game
        // thread are set up here.
        if(self==null){
            canvas=new GameScreen(this);
            canvas.setFullScreenMode(true);
            display=Display.getDisplay(this);
            display.setCurrent(canvas);
            self=this;

            GameScreen.delay(200);

            GameScreen.thread=new Thread(canvas);
            GameScreen.thread.start();

            return;
        }else if(!GameScreen.paused)
            return;

        // Later calls resume only after pauseApp(); the subclass hook runs before the active
        // state's resume().
        GameScreen.paused=false;
        lSuperUnpauseapp();
        if(active!=null)
            active.resume();
    }

    public void pauseApp(){
        // The guard makes repeated pause notifications no-ops until startApp() clears paused.
        if(GameScreen.paused)
            return;

        GameScreen.paused=true;
        if(active!=null)
            active.pause();
        lSuperPauseapp();
        if(active!=null)
            active.pause();
    }

    public void destroyApp(boolean unconditional){
        // While the game loop runs, destruction is only requested through terminate(); the
        // teardown below happens on a call made once running is false.
        if(GameScreen.running){
            terminate();
            return;
        }
        try{
            if(canvas!=null)
                GameScreen.running=false;

            debug("SYSTEM::destroying resources..");

		    //release all registered states
            releaseStates();
            // States are released before the subclass exit hook, and canvas and display are nulled
            // only after both.
            lExitapp();

            if(canvas!=null){
                GameScreen.thread=null;
                GameScreen.releaseKeys();
            }
            canvas=null;
            display=null;
            notifyDestroyed();
            // Clearing self lets a later startApp() rebuild everything as on first start.
            self=null;
        }catch(Throwable pE){
            // Any Throwable from teardown is printed and passed to error() instead of propagating.
            pE.printStackTrace();
            error(pE.toString());
        }
    }

    public void terminate(){
        debug("SYSTEM::waiting for application to terminate..");
        // Only sets the exiting flag; it does not wait for the loop to stop.
        GameScreen.exiting=true;
    }

    public static GameScreen getCanvas(){
        return canvas;
    }

    public void error(String shit){
    }

    public void debug(String message){
        if(!debugmode)
            return;
    }

    /**
     * This and the other frame timing getters return 0 while no canvas exists.
     */
    public static long getLastDtms(){
        if(canvas==null)
            return 0;
        return GameScreen.frameDelta;
    }

    public static long timer(){
        // Returns the milliseconds since the previous call: with timerBase at 1000 and a clock of
        // 1250 it returns 250 and moves timerBase to 1250; the first call, with timerBase 0,
        // returns the raw clock.
        long t=System.currentTimeMillis()-timerBase;
        timerBase+=t;
        return t;
    }

    public static long getLastTime(){
        if(canvas==null)
            return 0;
        return GameScreen.lastFrameTime;
    }

    public static int getTotalTime(){
        if(canvas==null)
            return 0;
        return GameScreen.accumulatedTime;
    }

    public static void resetTotalTime(){
        if(canvas==null)
            return;
        GameScreen.accumulatedTime=0;
    }

    /**
     * Subclass hooks; the ones called here are lSuperPauseapp() from pauseApp(),
     * lSuperUnpauseapp() from startApp() and lExitapp() from destroyApp().
     */
    public abstract boolean lInitapp(GameScreen screen);

    public abstract void lExitapp();

    public abstract void lSuperPauseapp();

    public abstract void lSuperUnpauseapp();

    public abstract boolean lSuperKeypress(int numericKey,int gameKey);

    public abstract boolean lSuperKeyrelease(int numericKey,int gameKey);

    public abstract void lSuperUpdate(int frameDelta);

    public abstract void lSuperDraw(Graphics g);

    /**
     * Set on the first startApp() and cleared at the end of destroyApp().
     */
    public static GMidlet self=null;
    public static Display display=null;
    /**
     * Receives pause() and resume() calls; releaseStates() clears it.
     */
    public static Widget active=null;
}
