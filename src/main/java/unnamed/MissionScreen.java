/*
 * Runs the menu and mission-selection front end. switchOn loads a SceneManager from a resource,
 * fills its widgets from the shared game state in TurtlesMidlet and picks the opening scene.
 * keyPressed, keyReleased and update then drive navigation, turning polled actions and scene
 * results into changes of mission, stage, mate turtle and options; update finally starts the game
 * state after a short delay. Mission and stage persist in a record store, read by initialize and
 * written by release and on a completed mission. switchOn must run before any key, update or paint
 * call, since those dereference the static sceneManager that switchOff nulls.
 */
package unnamed;

import com.garmevo.terrix.Application.GMidlet;

import custom.TurtlesMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MissionScreen extends Widget {
	// reference to our MIDlet
	public GMidlet midlet = null;
	/**
	 * Filled from GMidlet.canvas in the constructor.
	 */
	public GameScreen screen = null;

	// used for background screen
	public static SceneManager sceneManager = null;

	// state ids per mission
	public int[] stateIds = {TurtlesMidlet.STATE_GAMEENGINE, TurtlesMidlet.STATE_GAMEENGINE, TurtlesMidlet.STATE_GAMEROAD, TurtlesMidlet.STATE_GAMEENGINE};

	// mission maps --> [mission, stage]
	public int[] missionTable = {0,0, 0,1, 1,0, 1,1, 2,0, 3,0, 3,1};

	//Turtles turtle names
	public String[] turtleNames = new String[] {
		"Leonardo",
		"Michaelangelo",
		"Donatello",
		"Raphael"
	};

	//action names
	public String[] actionNames = new String[] {
		"Run (Key3)",
		"Jump (Key3)",
		"Block (Key3)",
		"Throw Sais (Key3)"
	};

	//Turtle stats: attack, defense, speed, action per turtle
	public int[] turtleStats = {4,3,3,0, 3,2,5,1, 3,5,2,2, 5,3,3,3};

	//Main turtle per mission
	public int[] mainTurtleByMission = {0, 1, -1, 3};

	// mate choice pair per mission
	public int[] mateByMission = {1,2, 2,3, -1,-1, 1,2};
	/**
	 * Copied from mateByMission by action 12; update assigns one of them to
	 * TurtlesMidlet.mateTurtle when left or right is pressed.
	 */
	public int mateLeft, mateRight;

	// other vars
	public boolean firstRun = true;
	/**
	 * Set by scene result 10; update then counts loadDelay down and starts the game state once it
	 * runs out.
	 */
	public boolean pendingLoad = false;
	/**
	 * Counted down by update's _delta. Result 10 sets it to 500.
	 */
	public int loadDelay = 0;
	/**
	 * A scene result of 11 to 14 is stored here and carried out on the next fire or soft-key-1
	 * release that follows a button press; -1 means nothing is pending.
	 */
	public int pendingAction = -1;
	public boolean showBriefing = true;
	/**
	 * Mission just finished, or -1. switchOn sets it when returning from a successful mission;
	 * action 1004 uses it for the retry briefing, and action 11 uses it to route onward.
	 */
	public int completedMission;
	/**
	 * Set when going back and consumed by the default scene-result branch, which then refreshes
	 * the scene.
	 */
	public boolean needsRefresh;
	/**
	 * Y of widget 4411 cached in switchOn; the bobbing mate-choice arrows are offset from it.
	 */
	public int baseY = 0;
	/**
	 * When true, saveProgress returns at once and switchOn disables the save button; it is reset
	 * to false after a failed mission.
	 */
	public boolean saveDisabled = false;

	// SPECIAL STUFF
	public UiWidget selectedWidget = null;
	/**
	 * Hides the focus arrows on help, about and briefing scenes.
	 */
	public boolean arrowsVisible = true;
	/**
	 * Counts up in update until it exceeds 600, then shows overlay layer 0 and parks at -1 so this
	 * happens once per first run.
	 */
	public int idleTimer = 0;
	/**
	 * Wraps to 0 once it exceeds 500.
	 */
	public int cycleTimer = 0;
	/**
	 * While positive, paint draws only the black background; action 11 sets it to 1000 before the
	 * next briefing.
	 */
	public int introTimer = 0;
	/**
	 * Negative means up, down, left or right may act; each accepted press sets it to switchDelay,
	 * and every key release resets it to -1.
	 */
	public int switchCooldown = -1;
	/**
	 * Auto-repeat delay. A key press resets it to MAX_SWITCH_DELAY, and each frame in which the
	 * cooldown has run out takes off 10 down to MIN_SWITCH_DELAY: 200 reaches 80 after 12 such
	 * frames.
	 */
	public int switchDelay = 200;
	public int MIN_SWITCH_DELAY = 80;
	public int MAX_SWITCH_DELAY = 200;

	/**
	 * Copies the static MIDlet and canvas references so later calls can use them.
	 */
	public MissionScreen() {
		midlet = GameScreen.midlet;
		screen = GMidlet.canvas;
	}

	/**
	 * Swaps in shorter labels on canvases narrower than 132 (two become empty), then reads saved
	 * progress; it always reports success.
	 */
	public final boolean initialize() {
		// shorter names on small screens
		if( GameScreen.canvasWidth < 132 ) {
			turtleNames[0] = "";
			turtleNames[1] = "MIKE";
			turtleNames[2] = "";
			turtleNames[3] = "RAPH";
		}
		// Sets TurtlesMidlet.mission from the record store and leaves stage at 0.
		loadProgress();
		return true;
	}

	// save progress and free font and briefing images
	public final void release() {
		// save progress
		saveProgress();

		// dealloc stuff
		TurtlesMidlet.font = null;
		// Frees the briefing images together with the font.
		topImage = null;
		bottomImage = null;
	}

	/**
	 * Runs each time the menu becomes active, both at start-up and after a mission ends.
	 */
	public final boolean switchOn() {
		// Sets the frame-time floor used by GameScreen while the menu is shown.
		GameScreen.minFrameTime = 33;
		// clear keys
		GMidlet.killKeys();

		// clear images
		updateBriefing(false);

		// create scene manager
		sceneManager = new SceneManager();
		// All widget, string, font and scene ids used below come from this resource.
		sceneManager.load("/turtles_menu_mmf");
		// A 130-pixel-wide canvas selects an alternative layout; paint also draws extra border
		// lines for this width.
		if(GameScreen.canvasWidth == 130) {
			sceneManager.selectIndex(1, 1);
		}

		UiWidget widget = null;
		// When widget 401 exists it is disabled, and the save button 115 is moved to its y so it
		// takes its slot.
		if((widget = sceneManager.findWidget( 401 )) != null ) {
			widget.setEnabled(false);
			UiWidget continueButton;
			if((continueButton = sceneManager.getWidget( 115 )) != null) {
				continueButton.setPosition( continueButton.posX, widget.posY );
			}
		}

		// Load action strings
		actionNames[0] = sceneManager.getString(21);
		// Replace the default action labels with resource strings 21 to 24; entries are indexed by
		// the fourth column of turtleStats.
		actionNames[1] = sceneManager.getString(22);
		actionNames[2] = sceneManager.getString(23);
		actionNames[3] = sceneManager.getString(24);

		// Load big font
		TurtlesMidlet.font = sceneManager.loadFont(-1);
		// The font is static so updateBriefing and paintBriefing can draw with it after this
		// screen is switched off.
		TurtlesMidlet.font.spacing = -1;
		// set default visiblity to false
		sceneManager.visible = false;

		// get default scenemanager focus
		sceneManager.setFocus( sceneManager.getWidget( 88000 ) );
		// Widgets 88000 and 88001 get the primary and secondary focus; later scene changes restore
		// the secondary focus to 88001.
		sceneManager.setSecondaryFocus( sceneManager.getWidget(88001) );

		// disable save scene if there is no progress yet
		widget = sceneManager.getWidget( 115 );
		// Saving is offered only once mission is above 0.
		widget.setEnabled(TurtlesMidlet.mission > 0 && !saveDisabled);

		// update music checkbox
		widget = sceneManager.findWidget(402);
		// Keeps the music checkbox in step with the stored setting.
		widget.setProperty(33554433,(TurtlesMidlet.music)?1:0);
		
		// On the first run the menu opens on layer 1 and scene 9 without an overlay; otherwise
		// music resumes and scene 1 is shown.
		if( firstRun ) {
			sceneManager.setOverlay(null);
			idleTimer = 0;
			sceneManager.setLayer(sceneManager.getLayer(1));
			sceneManager.goTo( 9 );
		} else {
			if( TurtlesMidlet.music ) SoundPlayer.play( 0 );
			sceneManager.goTo( 1 );
		}

		// Must run after the scene is loaded, since widget 4411 comes from it.
		baseY = sceneManager.getWidget(4411).posY;
		pendingAction = -1;
		completedMission = -1;

		// If mission failed, goto first stage!
		if( TurtlesMidlet.missionFailed ) {
			// A failed mission restarts from its first stage.
			TurtlesMidlet.stage = 0;
		}

		// Display 'retry' screen
		if( !firstRun && !TurtlesMidlet.missionFailed ) {
			// Success path: advance to the next table entry. With mission 1, stage 1 (index 3) the
			// next is index 4, which is mission 2, stage 0.
			completedMission = TurtlesMidlet.mission;

			// find next position
			int i = findMissionIndex();
			// Index 6 (mission 3, stage 1) becomes 7, which is past the seven entries, so progress
			// wraps to index 0 and the mission is marked failed.
			i = i + 1;

			// has mission?
			if( i >= missionTable.length/2 ) {
				// mission complete, restart
				i = 0;
				TurtlesMidlet.missionFailed = true;
			}

			// load mission
			setMissionFromIndex( i );

			// Save progress
			if( TurtlesMidlet.stage == 0 ) {
				// Progress is written only when a new mission begins, not between stages.
				saveProgress();
			}

			// Display retry screen
			sceneManager.postAction( 1004 );
			// Posting action 1004 and calling keyReleased with no key makes the handler poll and
			// carry out the retry action at once.
			keyReleased( GMidlet.GKEY_NONE, GMidlet.GKEY_NONE );
		} else if( TurtlesMidlet.missionFailed ) {
			// After a failure the save button and both unlimited options are reset.
			saveDisabled = false;
			TurtlesMidlet.unlimitedHealth	= false;
			TurtlesMidlet.unlimitedLives	= false;
		}

		// Select mission
		sceneManager.findWidget( 1000 ).setProperty( 33554433, findMissionIndex() );

		// lives and health checkboxes
		sceneManager.findWidget( 1001 ).setProperty( 33554433, (TurtlesMidlet.unlimitedLives) ? 1 : 0);
		// Widgets 1000 to 1002 show the mission index and the two option flags; keyReleased copies
		// their values back when they change.
		sceneManager.findWidget( 1002 ).setProperty( 33554433, (TurtlesMidlet.unlimitedHealth) ? 1 : 0);

		// create version string
		widget = sceneManager.getWidget( 2002 );
		// Appends the MIDlet-Version attribute of the application descriptor to the about text.
		widget.setText(widget.getText() + "Build Version:\nV" + GameScreen.midlet.getAppProperty("MIDlet-Version"));

		// From here on switchOn takes the non-first-run paths.
		firstRun = false;
		needsRefresh = false;

		return true;
	}

	// mission table functions
	private int findMissionIndex() {
		// Linear search over mission and stage pairs; the result is the pair index, not the array
		// index. When no pair matches, it also resets mission and stage to 0 and returns 0.
		for(int i = 0; i < missionTable.length; i += 2) {
			if(missionTable[i + 0] == TurtlesMidlet.mission &&
				missionTable[i + 1] == TurtlesMidlet.stage) {
				return (i/2); // match!
			}
		}

		// Return default
		TurtlesMidlet.mission	= 0;
		TurtlesMidlet.stage		= 0;
		return 0;
	}
	private void setMissionFromIndex( int _index ) {
		// _index is a pair index from 0 to 6, so its entries sit at 2*_index and 2*_index+1.
		TurtlesMidlet.mission	= missionTable[_index + _index + 0];
		TurtlesMidlet.stage		= missionTable[_index + _index + 1];
	}

	// release scene manager
	public final void switchOff() {
		// After this call no key, update or paint call may run until switchOn builds a new scene
		// manager.
		selectedWidget	= null;
		sceneManager.release();
		sceneManager = null;
	}
	public final void pause() {
		// Stops playback while paused; resume restarts it only when music is on.
		SoundPlayer.stop();
	}
	public final void resume() {
		if( TurtlesMidlet.music ) SoundPlayer.play( 0 );
	}

	// on key press event
	public final void keyPressed( int _numericKey, int _gameKey ) {
		// Any key press restores the slow repeat rate.
		switchDelay = MAX_SWITCH_DELAY;

		// Fire and soft key 1 pick button 87001, soft key 2 picks 87002; the chosen button is
		// shifted down 2 pixels as a pressed look, which keyReleased undoes.
		if( _gameKey == GMidlet.GKEY_FIRE || _gameKey == GMidlet.GKEY_SOFTKEY1 ) {
			selectedWidget = sceneManager.currentScene.getWidget(87001);
		} else if( _gameKey == GMidlet.GKEY_SOFTKEY2 ) {
			selectedWidget = sceneManager.currentScene.getWidget(87002);
		}

		if( selectedWidget != null ) {
			selectedWidget.setPosition( selectedWidget.posX, selectedWidget.posY+2 );
		}
	}
	/**
	 * Handles the pressed button first, then polls and handles any pending scene action, then any
	 * scene result.
	 */
	public final void keyReleased( int _numericKey, int _gameKey) {
		// reset cooldown
		switchCooldown = -1;

		// Returns early when no scene is active.
		if( sceneManager.currentScene == null ) {
			return;
		}

		// on soft1 press
		if( _gameKey == GMidlet.GKEY_FIRE || _gameKey == GMidlet.GKEY_SOFTKEY1 ) {
			if( selectedWidget != null ) {
				// Carries out the focused choice through the scene manager.
				sceneManager.navigate( 2 );

				UiWidget helpPage	= sceneManager.currentScene.getWidget(2001);
				UiWidget aboutPage	= sceneManager.currentScene.getWidget(2002);

				// Help and about pages get property 16777219 set to 0 and hide the focus arrows.
				if( helpPage != null ) {
					helpPage.setProperty( 16777219, 0 );
					arrowsVisible = false;
				} else if( aboutPage != null ) {
					aboutPage.setProperty( 16777219, 0 );
					arrowsVisible = false;
				} else {
					arrowsVisible = true;
				}

				// final actions
				switch( pendingAction ) {
					// Action 11 follows a briefing: it goes on to the next briefing, the
					// main-turtle card or straight into the game.
					case 11: {
						String s = "BRIEFING. mission=" + TurtlesMidlet.mission;

						// goto retry screen
						if(completedMission >= 0) {
							// A set completedMission means this briefing was the retry screen.
							// After a full wrap it returns to the main menu scene; otherwise it
							// posts 1003 to brief the next mission.
							completedMission = -1;

							if( TurtlesMidlet.missionFailed ) {
								sceneManager.clearHistory();
								sceneManager.goTo( 1 );
								sceneManager.setSecondaryFocus(sceneManager.getWidget(88001));
								sceneManager.refresh();
								pendingAction = -1;
								return;
							}
							sceneManager.postAction(1003);
							keyReleased( GMidlet.GKEY_NONE, GMidlet.GKEY_NONE );
							introTimer = 1000;
							return;
						}

						// Display main turtle?
						if( TurtlesMidlet.mainTurtle >= 0 ) {
							// Show main turtle
							showTurtleRow( 4000, TurtlesMidlet.mainTurtle );

							// Stats are four per turtle: attack, defense, speed, action. Turtle 3
							// uses entries 12 to 15, which are 5, 3, 3 and 3, so its label is
							// actionNames[3].
							sceneManager.getWidget(4100).setText(turtleNames[TurtlesMidlet.mainTurtle]);
							sceneManager.getWidget(4102).setText(sceneManager.getString(31) + " " + turtleStats[(TurtlesMidlet.mainTurtle * 4) + 0]);
							sceneManager.getWidget(4103).setText(sceneManager.getString(32) + " " + turtleStats[(TurtlesMidlet.mainTurtle * 4) + 1]);
							sceneManager.getWidget(4104).setText(sceneManager.getString(33) + " " + turtleStats[(TurtlesMidlet.mainTurtle * 4) + 2]);

							// Display right special action
							sceneManager.getWidget(4101).setText( actionNames[turtleStats[(TurtlesMidlet.mainTurtle * 4) + 3]] );

							// display character
							sceneManager.setLayer(sceneManager.currentScene);
							// Scene 12 shows the main-turtle card on the current scene as its
							// layer.
							sceneManager.goTo( 12 );
							break;
						}

						// goto normal mission
						sceneManager.setOverlay( null );
						sceneManager.clearHistory();
						// Mission 2 has main turtle -1, so it skips the card and goes straight to
						// game scene 10.
						sceneManager.goTo( 10 );
						break;
					}

					case 12: {
						// Mate pair from entries 2*mission and 2*mission+1: mission 0 gives 1 and
						// 2, mission 2 gives -1 and -1, which skips the choice.
						mateLeft	= mateByMission[(TurtlesMidlet.mission * 2) + 0];
						mateRight	= mateByMission[(TurtlesMidlet.mission * 2) + 1];

						// Default mate is the left one
						TurtlesMidlet.mateTurtle = mateLeft;

						// select mate turtle
						if( mateLeft < 0 || mateRight < 0 ) {
							// goto normal mission
							sceneManager.setOverlay( null );
							sceneManager.clearHistory();
							sceneManager.goTo( 10 );
						} else {
							// Allow user to select between two
							sceneManager.getWidget(4411).setEnabled( true );
							// Only the left arrow is lit at first, matching the default mate.
							sceneManager.getWidget(4511).setEnabled( false );

							// Show left and right
							showTurtleRow( 4400, mateLeft );
							// Each side shows a single turtle image out of its four.
							showTurtleRow( 4500, mateRight );

							// choose mate turtle
							sceneManager.getWidget(4410).setText(turtleNames[mateLeft]);
							sceneManager.getWidget(4510).setText(turtleNames[mateRight]);

							// Scene 13 is the mate choice, shown on layer 11; update handles left
							// and right while pendingAction is 13.
							sceneManager.setLayer(sceneManager.getLayer(11));
							// display mate choice
							sceneManager.goTo( 13 );
							sceneManager.setSecondaryFocus(sceneManager.getWidget(88001));
							sceneManager.refresh();
						}
						break;
					}

					// Confirm selection
					case 13: {
						// Show mate turtle
						showTurtleRow( 4200, TurtlesMidlet.mateTurtle );

						// Action 13 confirms the mate and shows its card, using the same stat
						// layout as the main turtle.
						sceneManager.getWidget(4300).setText(turtleNames[TurtlesMidlet.mateTurtle]);
						sceneManager.getWidget(4302).setText(sceneManager.getString(31) + " " + turtleStats[(TurtlesMidlet.mateTurtle * 4) + 0]);
						sceneManager.getWidget(4303).setText(sceneManager.getString(32) + " " + turtleStats[(TurtlesMidlet.mateTurtle * 4) + 1]);
						sceneManager.getWidget(4304).setText(sceneManager.getString(33) + " " + turtleStats[(TurtlesMidlet.mateTurtle * 4) + 2]);

						// Display right special action
						sceneManager.getWidget(4301).setText( actionNames[turtleStats[(TurtlesMidlet.mateTurtle * 4) + 3]] );
						break;
					}

					// Goto game
					case 14: {
						// Action 14 clears the menu state and goes to game scene 10, whose result
						// starts the delayed load.
						sceneManager.setOverlay( null );
						sceneManager.clearHistory();
						sceneManager.goTo( 10 );
						break;
					}

					default:
					break;
				}
			}
		} else if( _gameKey == GMidlet.GKEY_SOFTKEY2 && selectedWidget != null ) {
			// go back
			arrowsVisible = true;
			// Soft key 2 drops any pending action, goes back, and asks for a refresh when the
			// result is handled.
			pendingAction = -1;
			sceneManager.goBack();
			needsRefresh = true;
		}

		// release pressed button
		if( selectedWidget != null ) {
			// Undoes the 2-pixel shift from keyPressed.
			selectedWidget.setPosition( selectedWidget.posX , selectedWidget.posY-2 );
			selectedWidget = null;
		}

		// Holds the polled action and later the polled scene result.
		int optionId;
		// process pending events
		switch( (optionId = sceneManager.pollAction()) ) {
			case 402: { // music toggle
				// Reads property 33554433 of the widget that raised the action and starts or stops
				// playback to match.
				TurtlesMidlet.music = sceneManager.actionWidget.getProperty(33554433) != 0;
				if( TurtlesMidlet.music ) {
					SoundPlayer.play(0);
					break;
				}
				SoundPlayer.stop();
				break;
			}

			case 1000: // mission selection
				// The dropdown value is the mission table's pair index.
				setMissionFromIndex( sceneManager.actionWidget.getProperty(33554433) );
				break;

			case 1001:
				// Both option flags are read from the checkbox that raised the action.
				TurtlesMidlet.unlimitedLives = sceneManager.actionWidget.getProperty(33554433) != 0;
				break;

			case 1002:
				TurtlesMidlet.unlimitedHealth = sceneManager.actionWidget.getProperty(33554433) != 0;
				break;

			case 1207: { // Clear progress
				// Clear mission / stage
				TurtlesMidlet.mission	= 0;
				// Only the in-memory progress is reset; saveProgress writes it later.
				TurtlesMidlet.stage		= 0;
				// reset dropdown for new value
				sceneManager.findWidget( 1000 ).setProperty( 33554433, findMissionIndex() );
				break;
			}

			case 1208: { // music on, sound off
				// Turns music on and sound off, updates the checkbox and starts playback.
				TurtlesMidlet.music	= true;
				TurtlesMidlet.sound	= false;
				sceneManager.findWidget(402).setProperty(33554433,(TurtlesMidlet.music)?1:0);
				SoundPlayer.play(0);
				break;
			}

			case 999:	// quit
				// Hands control to the MIDlet to exit.
				midlet.terminate();
			break;

			// When saving is disabled this shows scene 8; otherwise it runs into 1003 and starts
			// the selected mission.
			case 840: {
				if(saveDisabled) {
					sceneManager.setLayer( sceneManager.currentScene );
					sceneManager.goTo( 8 );
					break;
				}
			}
			case 1003: {
				// display mission title
				if( TurtlesMidlet.mission != 2 ) {
					// Title widget 2003 shows mission and stage numbered from 1; mission 2 has
					// only one stage, so its stage is left out. Mission 0, stage 1 shows string
					// 40, "1:", string 41, "2".
					sceneManager.getWidget( 2003 ).setText( sceneManager.getString(40) + " " + (TurtlesMidlet.mission+1) + ": " + sceneManager.getString(41) + " " + (TurtlesMidlet.stage+1) );
				} else {
					sceneManager.getWidget( 2003 ).setText( sceneManager.getString(40) + " " + (TurtlesMidlet.mission+1) );
				}

				// remove scenes
				sceneManager.clearHistory();

				// set main turtle for later
				TurtlesMidlet.mainTurtle = mainTurtleByMission[TurtlesMidlet.mission];

				// display briefings device dependant
				if( showBriefing && TurtlesMidlet.stage == 0 ) {
					// title
					if(GameScreen.canvasWidth> 136) {
						// Canvases wider than 136 get string 42 appended to the briefing title.
						sceneManager.getWidget(4999).setText
							(sceneManager.getString(40) + " " + (TurtlesMidlet.mission+1) + ": " + sceneManager.getString(42));
					} else {
						sceneManager.getWidget(4999).setText
							(sceneManager.getString(40) + " " + (TurtlesMidlet.mission+1) );
					}
					// text
					sceneManager.getWidget(4998).setText( sceneManager.getString( 50 + TurtlesMidlet.mission ) );
					// images for main turtle
					showTurtleRow( 4994, TurtlesMidlet.mainTurtle );
					// Scene 11 is the briefing on layer 1, and its result sets pendingAction to
					// 11.
					sceneManager.setLayer(sceneManager.getLayer(1));
					sceneManager.goTo( 11 );
				} else {
					// goto normal mission
					if( TurtlesMidlet.mission == 3 && TurtlesMidlet.stage == 1 ) {
						// When the briefing is skipped for mission 3, stage 1, the mate resets to
						// turtle 0.
						TurtlesMidlet.mateTurtle = 0;
					}

					sceneManager.setOverlay( null );
					// Scene 10 leads, through its result, to the delayed start of the game state.
					sceneManager.goTo( 10 );
				}
				break;
			}

			// Retry action, posted by switchOn. The title shows the next mission, while the
			// briefing uses completedMission, which must be 0 or above, for its number, its text
			// string (60 plus the mission) and its turtle image.
			case 1004: { // retry mission
				// display mission title
				sceneManager.getWidget( 2003 ).setText( sceneManager.getString(40) + " " + (TurtlesMidlet.mission+1) + ": " + sceneManager.getString(41) + " " + (TurtlesMidlet.stage+1) );

				// remove scenes
				sceneManager.clearHistory();

				// display briefings device dependant
				if( showBriefing && TurtlesMidlet.stage == 0 ) {
					// title
					if(GameScreen.canvasWidth > 136) {
						sceneManager.getWidget(4999).setText
							(sceneManager.getString(40) + " " + (completedMission+1) + ": " + sceneManager.getString(43));
					} else {
						sceneManager.getWidget(4999).setText
							(sceneManager.getString(40) + " " + (completedMission+1) );

					}
					// text
					sceneManager.getWidget(4998).setText( sceneManager.getString( 60 + completedMission ) );

					// images for main turtle
					showTurtleRow( 4994, mainTurtleByMission[completedMission] );

					sceneManager.setLayer( sceneManager.getLayer(1) );
					sceneManager.goTo( 11 );
				} else {
					// goto normal mission
					if( TurtlesMidlet.mission == 3 && TurtlesMidlet.stage == 1 ) {
						TurtlesMidlet.mateTurtle = 0;
					}
					sceneManager.setOverlay( null );
					sceneManager.goTo( 10 );
				}
				break;
			}
		}

		// process scene result
		switch( (optionId = sceneManager.pollResult()) ) {
			// pollResult returns -1 when no scene result is pending.
			case -1:
				// no special processing is required
				return;

			// Results 2 and 8 only clear focus and reset at the end.
			case 2:case 8:
			break;
			case 10:
				// Result 10 starts the 500-unit wait that update counts down before loading the
				// game.
				loadDelay = 500;
				pendingLoad = true;
			break;

			case 11:
				// Briefing result 11 hides the arrows and then runs into the handling for 12.
				arrowsVisible = false;
			case 12: {
				// The action runs on the next fire release; focus is cleared so the arrows
				// disappear.
				pendingAction = optionId;
				sceneManager.clearFocus(-1, -1);
				return;
			}
			case 13: {
				pendingAction = optionId;
				// The mate choice keeps the secondary focus, unlike 11, 12 and 14.
				sceneManager.setSecondaryFocus(sceneManager.getWidget(88001));
				return;
			}
			case 14: {
				pendingAction = optionId;
				sceneManager.clearFocus(-1, -1);
				return;
			}

			default:
				// refresh scene
				sceneManager.setSecondaryFocus(sceneManager.getWidget(88001));

				// Any other result restores the secondary focus and refreshes only after going
				// back.
				if( needsRefresh ) {
					sceneManager.refresh();
					needsRefresh = false;
				}
			return;
		}
		// Reached only for results 2, 8 and 10.
		sceneManager.clearFocus(-1, -1);
		sceneManager.reset();
	}

	/**
	 * Widgets firstId to firstId+3 hold one image per turtle. All four are hidden, then index
	 * selects one: 4400 with index 2 lights only 4402, while -1 leaves all hidden.
	 */
	private static void showTurtleRow( int firstId, int index ) {
		// disable all four
		sceneManager.getWidget(firstId).setEnabled(false);
		sceneManager.getWidget(firstId+1).setEnabled(false);
		sceneManager.getWidget(firstId+2).setEnabled(false);
		sceneManager.getWidget(firstId+3).setEnabled(false);

		// enable specific
		if( index >= 0 ) {
			sceneManager.getWidget( firstId+index ).setEnabled(true);
		}
	}

	// every frame update
	public final void update( int _delta ) {
		// Counts down the pause that keeps paint from drawing the scene.
		if( introTimer > 0 ) {
			introTimer -= _delta;
		}

		// Wraps at 500.
		cycleTimer += _delta;
		if( cycleTimer > 500 ) {
			cycleTimer = 0;
		}

		if( idleTimer != -1 ) {
			idleTimer += _delta;
			// After more than 600 units of idle time on the first run, overlay layer 0 appears
			// once.
			if( idleTimer > 600 ) {
				sceneManager.setOverlay( sceneManager.getLayer(0) );
				idleTimer = -1;
			}
		}

		// update focus arrows
		if( sceneManager.getFocus() != null && arrowsVisible ) {
			// Uses focusY when it is 0 or more, otherwise the focused widget's own y.
			int y = sceneManager.focusY;
			if( y < 0 ) y = sceneManager.getFocus().getY();

			int width = sceneManager.getWidget( 12341 ).getWidth() / 3;
			// The phase steps through 0, 1 and 2 every 120 units of total time. For a 30-pixel
			// arrow strip, width is 10 and dy runs from -15 to -13, so arrow 12341 bobs above the
			// focus and arrow 12342 mirrors it below.
			int dy = (GMidlet.getTotalTime()/120 %3) - (width>>1) - width;

			sceneManager.getWidget( 12341 ).setPosition( 0, y + dy );
			sceneManager.getWidget( 12342 ).setPosition( 0, y - dy );

			sceneManager.getWidget( 12341 ).setEnabled( true );
			sceneManager.getWidget( 12342 ).setEnabled( true );
		} else {
			sceneManager.getWidget( 12341 ).setEnabled(false);
			sceneManager.getWidget( 12342 ).setEnabled(false);
		}

		// update scene
		sceneManager.update( _delta );

		// choose mate turtle, display left or right turtle
		if( pendingAction == 13 ) {
			// Both mate arrows bob between baseY-2 and baseY in step with the same 120-unit phase.
			int y = baseY + (GMidlet.getTotalTime()/120 %3)-2;

			sceneManager.getWidget(4411).setPosition( sceneManager.getWidget(4411).posX, y );
			sceneManager.getWidget(4511).setPosition( sceneManager.getWidget(4511).posX, y );

			// Left and right switch the mate and light the matching arrow; the cooldown limits
			// repeats while the key is held.
			if( GMidlet.isKeyPressed(GMidlet.GKEY_LEFT) && switchCooldown < 0) {
				// switch mate turtle
				TurtlesMidlet.mateTurtle = mateLeft;
				switchCooldown = switchDelay;
				//paint left turtle
				sceneManager.getWidget(4411).setEnabled( true );
				sceneManager.getWidget(4511).setEnabled( false );
			} else if( GMidlet.isKeyPressed(GMidlet.GKEY_RIGHT) && switchCooldown < 0) {
				// switch mate turtle
				TurtlesMidlet.mateTurtle = mateRight;
				switchCooldown = switchDelay;
				//paint right turtle
				sceneManager.getWidget(4411).setEnabled( false );
				sceneManager.getWidget(4511).setEnabled( true );
			}
		}

		// mode switch keys
		if( GMidlet.isKeyPressed(GMidlet.GKEY_UP) && switchCooldown < 0) {
			// Up and down move the scene focus with the same repeat cooldown.
			sceneManager.navigate( 4 );
			switchCooldown = switchDelay;
		} else if( GMidlet.isKeyPressed(GMidlet.GKEY_DOWN) && switchCooldown < 0) {
			sceneManager.navigate( 5 );
			switchCooldown = switchDelay;
		}

		// update cooldown
		switchCooldown -= _delta;
		// While no move is cooling down, the repeat delay shrinks by 10 per frame, so holding a
		// key scrolls faster.
		if( switchCooldown < 0 ) {
			// speed up
			switchDelay -= 10;
			if( switchDelay < MIN_SWITCH_DELAY ) switchDelay = MIN_SWITCH_DELAY;
		}

		// Special processing
		if( pendingLoad ) {
			// check if we must wait
			if( loadDelay > 0) {
				// No game start until loadDelay has run out.
				loadDelay -= _delta;
				return;
			}
			// Copies the briefing title, text, positions and images from widgets 2003 to 2006 into
			// static fields, so the briefing can still be drawn after switchOff frees the scene
			// manager.
			pendingLoad = false;
			SoundPlayer.stop();
			// set text
			briefingTitle = sceneManager.getWidget( 2003 ).getText();
			titleX = sceneManager.getWidget( 2003 ).getX();
			titleY = sceneManager.getWidget( 2003 ).getY();

			briefingText = sceneManager.getWidget( 2004 ).getText();
			textX = sceneManager.getWidget( 2004 ).getX();
			textY = sceneManager.getWidget( 2004 ).getY();

			// set images
			topImageY = sceneManager.getWidget( 2005 ).getY();
			bottomImageY = sceneManager.getWidget( 2006 ).getY();

			topImage = sceneManager.loadImage(sceneManager.getWidget( 2005 ).getImagePath( 0 ));
			bottomImage = sceneManager.loadImage(sceneManager.getWidget( 2006 ).getImagePath( 0 ));

			briefingLoaded = true;
			// Marked failed before the game starts, so switchOn treats the return as a failure
			// unless the flag has been cleared by then.
			TurtlesMidlet.missionFailed = true;
			// Picks the game state per mission: mission 2 maps to STATE_GAMEROAD and the others to
			// STATE_GAMEENGINE.
			GMidlet.activateState( stateIds[TurtlesMidlet.mission], true );
		}
	}

	/**
	 * Always clears the screen to black, and draws the scene only once introTimer has run out.
	 */
	public final void paint( Graphics _graphics ) {
		// clear screen 1st
		_graphics.setColor(0x000000);
		_graphics.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);

		// show intro
		if( introTimer > 0 ) return;

		// render scene
		sceneManager.render( _graphics );

		// On 130-pixel-wide canvases the top row and the bottom two rows are painted black over
		// the scene.
		if(GameScreen.canvasWidth == 130) {
			_graphics.setColor(0x000000);
			_graphics.drawLine(0, 0, GameScreen.canvasWidth, 0);
			_graphics.drawLine(0, GameScreen.canvasHeight-2, GameScreen.canvasWidth, GameScreen.canvasHeight-2);
			_graphics.drawLine(0, GameScreen.canvasHeight-1, GameScreen.canvasWidth, GameScreen.canvasHeight-1);
		}
	}

	// briefing
	public static String	briefingTitle;
	/**
	 * Position of the briefing title, copied from widget 2003.
	 */
	public static int		titleX;
	public static int		titleY;

	public static String	briefingText;
	/**
	 * Position of the briefing text, copied from widget 2004.
	 */
	public static int		textX;
	public static int		textY;

	/**
	 * Vertical offsets of the two briefing images; both are drawn at x 0.
	 */
	public static int topImageY, bottomImageY;
	public static Image topImage, bottomImage;
	/**
	 * Gates both briefing draw methods; it is set when the game load begins and cleared by
	 * updateBriefing(false).
	 */
	public static boolean briefingLoaded = false;
	/**
	 * Dot animation step. Each drawing call advances it, and 4 wraps back to 0.
	 */
	public static int textFrame = 0;

	// draw briefing screen with animated dots, or release it
	public static void updateBriefing( boolean _draw ) {
		// Passing false frees the images and resets the animation; switchOn does this on every
		// entry.
		if( !briefingLoaded ) return;

		if( !_draw ) {
			// clear images 
			topImage = null;
			bottomImage = null;
			briefingLoaded = false;
			textFrame = 0;
			return;
		}

		// Draws into GameScreen.graphics, opening the clip to the whole canvas first.
		Graphics g = GameScreen.graphics;
		g.setColor( 0 );
		g.setClip(0,0,GameScreen.canvasWidth,GameScreen.canvasHeight);
		g.fillRect(0,0,GameScreen.canvasWidth,GameScreen.canvasHeight);

		g.drawImage(topImage,0,topImageY,0);
		g.drawImage(bottomImage,0,bottomImageY,0);

		TurtlesMidlet.font.drawText(g,
			titleX,titleY,
			briefingTitle,0);
		// text without its last three characters, plus the animated dots
		switch(textFrame) {
			// Frames 0 to 3 replace the last three characters of the text with "...", nothing, "."
			// and ".."; briefingText must be at least three characters long.
			case 4:
			textFrame = 0;
			case 0:
			TurtlesMidlet.font.drawText(g,
				textX,textY,
				briefingText.substring(0,briefingText.length()-3) + "...",
				0);
			break;
			case 1:
			TurtlesMidlet.font.drawText(g,
				textX,textY,
				briefingText.substring(0,briefingText.length()-3) + "",
				0);
			break;
			case 2:
			TurtlesMidlet.font.drawText(g,
				textX,textY,
				briefingText.substring(0,briefingText.length()-3) + ".",
				0);
			break;
			case 3:
			TurtlesMidlet.font.drawText(g,
				textX,textY,
				briefingText.substring(0,briefingText.length()-3) + "..",
				0);
			break;
		}
		// Moves the dot animation on by one step per call.
		textFrame++;
	}

	// draw full briefing screen
	public static void paintBriefing() {
		// Like updateBriefing, but draws the whole text with no dot animation.
		if( !briefingLoaded ) return;

		Graphics g = GameScreen.graphics;
		g.setColor( 0 );
		g.setClip(0,0,GameScreen.canvasWidth,GameScreen.canvasHeight);
		g.fillRect(0,0,GameScreen.canvasWidth,GameScreen.canvasHeight);

		g.drawImage(topImage,0,topImageY,0);
		g.drawImage(bottomImage,0,bottomImageY,0);

		TurtlesMidlet.font.drawText(g,
			titleX,titleY,
			briefingTitle,0);

		TurtlesMidlet.font.drawText(g,
			textX,textY,
			briefingText,0);
	}

	/**
	 * Record 1 holds a version byte (1), a mission byte and a stage byte. A store whose first byte
	 * is not 1 is deleted and recreated, and an empty store gets the current values written.
	 * Errors are shown through GameScreen.showError.
	 */
	private void loadProgress() {
		RecordStore rms = null;
		try {
			byte[] _data;
			rms = RecordStore.openRecordStore("turtles.terrix", true);

			// check version
			if( rms.getNumRecords() > 0 ) {
				_data = rms.getRecord(1);
				if( _data[0] != 1 ) {
					// wrong version, clear data
					rms.closeRecordStore();
					RecordStore.deleteRecordStore("turtles.terrix");
					rms = RecordStore.openRecordStore("turtles.terrix", true);
				}
			}

			// clear progress
			if( rms.getNumRecords() == 0 ) {
				// create record
				_data = new byte [24];
				int i = 0;
				while( i < _data.length )
					_data[i++] = 0;

				// save version
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeByte(1); // version (1)
				out.writeByte( TurtlesMidlet.mission ); // mission
				out.writeByte( TurtlesMidlet.stage );

				_data = bytes.toByteArray();
				bytes.close();
				out.close();

				// add record
				rms.addRecord( _data, 0, _data.length );

				rms.getNumRecords();
			} else {
				// load and parse
				ByteArrayInputStream bytes = new ByteArrayInputStream(rms.getRecord( 1 ));
				DataInputStream in = new DataInputStream(bytes);
				// Only store version 1 reaches here, since any other version was deleted above.
				in.readByte(); // ignore version

				// load mission data
				TurtlesMidlet.mission = in.readByte();
				TurtlesMidlet.stage = in.readByte();

				String s = "RMS LOADING. mission="  +TurtlesMidlet.mission+ ", stage=" +TurtlesMidlet.stage;

				bytes.close();
				in.close();
			}

			rms.closeRecordStore();
		} catch( Exception e ) {
			GameScreen.showError(null, e.toString() );
			try {
				if( rms != null ) rms.closeRecordStore();
			} catch( Exception e2 ) {
			}
		}
		// Whether read, created or failed, play resumes at the start of the mission.
		TurtlesMidlet.stage = 0;
	}

	/**
	 * Overwrites record 1 in the same three-byte layout that loadProgress reads.
	 */
	private void saveProgress() {
		// check if save was disabled 
		if( saveDisabled ) return;

		RecordStore rms = null;
		try {
			// Opens without creating, so it relies on the store and record that loadProgress made;
			// any failure is dropped.
			rms = RecordStore.openRecordStore("turtles.terrix", false);
			byte[] _data = null;

			// save version
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(1); // version (1)
			out.writeByte( TurtlesMidlet.mission ); // mission
			out.writeByte( TurtlesMidlet.stage );

			// Produces the three bytes: version, mission and stage.
			_data = bytes.toByteArray();
			bytes.close();
			out.close();

			// update record
			rms.setRecord( 1, _data, 0, _data.length );

			String s = "RMS SAVE DONE. mission="  +TurtlesMidlet.mission+ ", stage=" +TurtlesMidlet.stage;
			rms.closeRecordStore();
			return;
		} catch( Exception e ) {
			// saving is best effort; the store opened above is closed
			try {
				// Closes the store after a failure, ignoring any error from closing.
				if( rms != null ) rms.closeRecordStore();
			} catch( Exception e2 ) {
			}
		}
	}
}
