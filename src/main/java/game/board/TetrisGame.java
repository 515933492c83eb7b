/*
 * Acts as the game's top-level controller. It loads the settings record during the first frames
 * and keeps a cache of resource decoders indexed by screen id. It turns the numeric commands given
 * to switchScreen into screen objects pushed on the screen stack. onEvent runs a small load state
 * machine, attaches screen 37's panels once that screen has loaded, and writes settings when a
 * save was requested. switchScreen may call itself for chained commands, and it swaps the active
 * resource pack when a new screen needs a different one. Static helpers cover text fitting, time
 * formatting, rectangle overlap and reordering of widget lists.
 */
package game.board;

import app.core.Glyphs;
import app.core.Storage;
import app.engine.ByteUtil;
import app.engine.Container;
import app.engine.DataStream;
import app.engine.KeyHandler;
import app.engine.MainCanvas;
import app.engine.NullTermString;
import app.engine.ObjectDecoder;
import app.engine.Screen;
import app.engine.Sequencer;
import app.engine.Sprite;
import app.engine.TextMeasurer;
import app.engine.VibrationHelper;
import app.engine.Widget;

/**
 * Its own handleEvent and onEvent run before passing on to KeyHandler. The scene, timeline and
 * mode fields used below are inherited, not declared here.
 */
public final class TetrisGame
  extends KeyHandler
{
  // first byte of the settings record
  private static byte saveMagic = 40;
  /**
   * Value 0 of screen 37's decoder. It is null until that screen has loaded and again after a pack
   * change, and onEvent treats null as the signal to attach it.
   */
  private Container mainPanel;
  /**
   * Value 2 of screen 37. setNextPanelVisible does nothing while it is still null.
   */
  private Container nextPanel;
  /**
   * Pack id that screen 37 is built on. It starts at 34 and switchScreen replaces it with 34, 35
   * or 36 when a new screen needs another pack.
   */
  private byte activePack;
  /**
   * Sequencer value 5 of screen 37. enableHud and disableHud add it to and remove it from the
   * timeline.
   */
  private Sequencer overlayLayer;
  private Container overlayPanel;
  private boolean saveRequested;
  /**
   * 0 on the first onEvent and 1 on the second, which does the loading, then 2 for every later
   * call, where no stage work runs.
   */
  private int loadStage;
  private Glyphs glyphs;
  /**
   * Decoder cache indexed by screen id. getScreen fills a slot and releaseScreen empties it, and
   * the length 38 covers ids 0 to 37.
   */
  private ObjectDecoder[] decoders = new ObjectDecoder[38];
  /**
   * Per-screen lock counters. Each lockScreen must be matched by one unlockScreen before
   * isScreenLocked turns false again.
   */
  private byte[] lockCounts = new byte[38];
  private boolean popupOpen;
  /**
   * Settings and progress shared by the screens. It is read from and written to the settings
   * record, and switchScreen uses it to restart a mode.
   */
  private Channel gameState;
  /**
   * Created on the second onEvent and null before that, hence the null checks in freeScreens.
   */
  private SoundController ticker;
  /**
   * Nonzero only after command 55. Command 18 and resetPaused clear it.
   */
  private byte paused;
  /**
   * Ensures value 2 of screen 33 is parented only on the first setPanelsVisible(true).
   */
  private boolean sidePanelAttached;
  private SoundEffects sounds;
  
  /**
   * glyphs must be assigned before setPanelsVisible, because that call builds screen 33 through
   * getScreen and loadDecoder reads glyphs.
   */
  public TetrisGame()
  {
    activePack = 34;
    loadStage = 0;
    paused = 0;
    gameState = new Channel();
    glyphs = new Glyphs(new NullTermString().copyAppend(ByteUtil.fromString("Tetris")));
    timeline.addChild(this);
    sounds = new SoundEffects();
    SoundEffects.playSound(0);
    setPanelsVisible(true);
  }
  
  /**
   * Event code -109 goes to KeyHandler.finish and is reported as handled. Every other event goes
   * to KeyHandler.
   */
  public final boolean handleEvent(Widget paramBH, int paramInt1, int paramInt2)
  {
    if (paramInt1 == -109)
    {
      KeyHandler.finish();
      return true;
    }
    return super.handleEvent(paramBH, paramInt1, paramInt2);
  }
  
  /**
   * The cast requires the canvas state of MainCanvas.gameController to be this game, and throws
   * ClassCastException otherwise.
   */
  public static TetrisGame getInstance()
  {
    return (TetrisGame)MainCanvas.gameController.canvasState;
  }
  
  /**
   * Per-frame entry. The first call only advances loadStage, so loading happens on the second
   * call. Every call then checks whether screen 37 is ready to attach, writes pending settings and
   * passes the event to KeyHandler.
   */
  public final void onEvent(int paramInt1, int paramInt2)
  {
    switch (loadStage)
    {
      case 0: 
        loadStage = 1;
        break;
      case 1: 
        // first run: load resources and the stored settings
        ticker = new SoundController();
        // Starts building screen 37 with the load flag set, so its panels can be attached on a
        // later frame.
        getScreen((byte)37, true);
        boolean missing = false;
        // The loop runs at most once. missing becomes true only when the record does not exist,
        // and defaults are then written so the read below finds a record.
        for (int i1 = 0; (i1 <= 0) && (!Storage.exists(saveName((byte)0))); i1++) {
          missing = true;
        }
        if (missing) {
          saveSettings();
        }
        MainCanvas.gameController.mode = ((int)System.currentTimeMillis());
        VibrationHelper localVibrationHelper = VibrationHelper.getInstance();
        if (!localVibrationHelper.enabled) {
          localVibrationHelper.enabled = true;
        }
        DataStream localDataStream = new DataStream(saveName((byte)0), (byte)0);
        // A record is read only if the stream is valid and its first byte equals saveMagic;
        // otherwise gameState keeps its defaults.
        if ((localDataStream.valid) && (localDataStream.readByte() == saveMagic))
        {
          // The version is stored as a short length followed by that many bytes. One extra byte
          // holds the terminating zero, so a length of 0 gives an empty string without a read.
          short x = localDataStream.readShort();
          byte[] arrayOfByte = new byte[x + 1];
          if (x != 0) {
            localDataStream.readBytes(arrayOfByte, x);
          }
          arrayOfByte[x] = 0;
          NullTermString str = new NullTermString(arrayOfByte);
          // settings are only taken over from the same version
          if (str.contentEquals(KeyHandler.getVersion()))
          {
            // Fields are read in the same order saveSettings writes them: seven bytes, 11 ints, 20
            // bytes and 6 flags. A change on one side needs the same change on the other.
            Channel state = gameState;
            state.soundEnabled = (localDataStream.readByte() == 1);
            state.vibrationEnabled = (localDataStream.readByte() == 1);
            state.progressMode = localDataStream.readByte();
            state.ghostEnabled = (localDataStream.readByte() == 1);
            state.mode = localDataStream.readByte();
            state.sync = localDataStream.readByte();
            state.setting = localDataStream.readByte();
            for (int i2 = 0; i2 < 11; i2++) {
              state.bestValues[i2] = localDataStream.readInt();
            }
            for (int i2 = 0; i2 < 20; i2++) {
              state.cellValues[i2] = localDataStream.readByte();
            }
            for (int i2 = 0; i2 < 6; i2++) {
              state.modeCompleted[i2] = (localDataStream.readByte() == 1);
            }
          }
        }
        // Reached on every path through stage 1, so the stream is flushed even when the record was
        // rejected.
        localDataStream.flush();
        switchScreen(4);
        loadStage = 2;
        break;
    }
    // Runs on the first frame on which screen 37 reports done. Because a pack change resets
    // mainPanel to null, it runs again for the new pack.
    if ((mainPanel == null) && 
      (isScreenLoaded((byte)37)))
    {
      ObjectDecoder decoder = getScreen((byte)37, false);
      mainPanel = ((Container)decoder.getValue(0));
      mainPanel.setParent(this);
      // move the panel to the front of its parent's list
      Container owner = mainPanel.parent;
      // With more than one child, mainPanel is unlinked and made the head, its cachedNode pointing
      // at the old head. Here cachedNode serves as the next-sibling link.
      if (owner.lastChild != owner.firstChild)
      {
        owner.removeChild(mainPanel);
        mainPanel.cachedNode = owner.firstChild;
        owner.firstChild = mainPanel;
      }
      mainPanel.repaintArea();
      nextPanel = ((Container)decoder.getValue(2));
      overlayPanel = ((Container)decoder.getValue(1));
      overlayPanel.setParent(this);
      overlayLayer = ((Sequencer)decoder.getValue(5));
      timeline.addChild(overlayLayer);
    }
    // The write happens inside the frame, not when it was requested, and the flag is cleared only
    // after the write. Several requests before one frame therefore give one write.
    if (saveRequested)
    {
      saveSettings();
      saveRequested = false;
    }
    super.onEvent(paramInt1, paramInt2);
  }
  
  public final void refreshScreen()
  {
    // The cast assumes the top scene is a GameScreen2. With no scene the call does nothing.
    GameScreen2 localObject = (GameScreen2)scene;
    if (localObject != null) {
      localObject.restart();
    }
  }
  
  public final boolean isReady()
  {
    return popupOpen;
  }
  
  /**
   * The pause hook: the screen on top is told first.
   */
  public final void onActivated()
  {
    GameScreen2 screen = currentScreen();
    if (screen != null) {
      screen.onPause();
    }
  }
  
  public final boolean isModeSet()
  {
    // Reads the mode field inherited from KeyHandler, not gameState.mode.
    return mode != 0;
  }
  
  /**
   * Upper-cases ASCII letters in place, up to the zero terminator. Bytes 97 to 122 drop by 32, so
   * 113 ('q') becomes 81 ('Q'), and all other bytes are left alone.
   */
  public static void toUpperCaseBytes(NullTermString paramCharSequence)
  {
    int i2 = ByteUtil.length(paramCharSequence.bytes);
    for (int i1 = 0; i1 < i2; i1++)
    {
      byte ch = paramCharSequence.bytes[i1];
      if ((ch >= 97) && (ch <= 122)) {
        paramCharSequence.bytes[i1] = ((byte)(ch - 32));
      }
    }
  }
  
  /**
   * Fits text into paramInt pixels as measured by paramd, and text that already fits is untouched.
   * Otherwise trailing spaces go first. An empty result becomes a single space. Otherwise a '.' is
   * appended and the character before it is removed until the text fits, so "Highscore" could end
   * as "High.".
   */
  public static void initLabelText(NullTermString paramCharSequence, int paramInt, TextMeasurer paramd)
  {
    int i2;
    if ((i2 = paramd.measure(paramCharSequence)) > paramInt)
    {
      trimTrailingSpaces(paramCharSequence);
      if (paramCharSequence.isEmpty())
      {
        paramCharSequence.concat(ByteUtil.fromString(" "));
        return;
      }
      paramCharSequence.concat(ByteUtil.fromString("."));
      for (i2 = paramd.measure(paramCharSequence); i2 > paramInt; i2 = paramd.measure(paramCharSequence)) {
        paramCharSequence.removeAt(ByteUtil.length(paramCharSequence.bytes) - 2);
      }
    }
  }
  
  /**
   * Removes bytes equal to 32 from the end and stops at the first other byte. An all-space string
   * ends empty.
   */
  public static void trimTrailingSpaces(NullTermString paramCharSequence)
  {
    for (int i1 = ByteUtil.length(paramCharSequence.bytes); i1 > 0; i1--) {
      if (paramCharSequence.bytes[(i1 - 1)] == 32) {
        paramCharSequence.removeAt(i1 - 1);
      } else {
        return;
      }
    }
  }
  
  /**
   * switchScreen reads the type of this scene to detect a screen of type 17.
   */
  private GameScreen2 currentScreen()
  {
    return (GameScreen2)scene;
  }
  
  public final void resetPaused()
  {
    paused = 0;
  }
  
  public final Channel getGameState()
  {
    return gameState;
  }
  
  public final SoundController getTicker()
  {
    return ticker;
  }
  
  /**
   * Every call yields app.bin appended to an empty string, whatever the argument.
   */
  private static NullTermString saveName(byte paramByte)
  {
    NullTermString localObject = new NullTermString(new NullTermString());
    localObject.concat(ByteUtil.fromString("app.bin"));
    return localObject;
  }
  
  public final void setSaveRequested(boolean paramBoolean)
  {
    saveRequested = paramBoolean;
  }
  
  /**
   * Used before a result screen. ticker must already exist, which holds from the second onEvent
   * on.
   */
  private void stopGame()
  {
    ticker.player.refresh();
    popAllScreens();
    releaseScreen((byte)4);
  }
  
  /**
   * Maps a command number to the next screen. b1 is the pack the new screen needs: 34 unless a
   * result command picks one through getNextPause. Some commands only change state and call this
   * method again with another command. The rest build a screen that is pushed at the end, and
   * unknown commands only clear pressed keys.
   */
  public final void switchScreen(int paramInt)
  {
    GameScreen2 registerCallback = null;
    byte b1 = 34;
    clearPressedKeys();
    // True when leaving a screen of type 17. Command 1 then replaces everything with menu 20, and
    // any other command first rebuilds the stack with menu -20.
    boolean bool = (currentScreen() != null) && (currentScreen().type == 17);
    if (bool) {
      if (paramInt == 1)
      {
        popAllScreens();
        registerCallback = new MenuScreen((byte)20);
        popupOpen = false;
      }
      else
      {
        resetToMenu();
      }
    }
    switch (paramInt)
    {
    case 1: 
    case 23: 
    case 35: 
      // Pops the top screen only when the stack was not already rebuilt above.
      if (!bool) {
        Screen.popScreen(0);
      }
      break;
    case 3: 
      // Clears the game panels and starts over at menu 20.
      gameState.clearPanels();
      popAllScreens();
      registerCallback = new MenuScreen((byte)20);
      break;
    case 4: 
      registerCallback = new BattleScreen((byte)25, 21, 39, 24, 5, 23, 6, false, 0, 0, 0, 23, 24, true);
      break;
    case 5: 
    case 6: 
      // Sets sound on for 5 or off for 6, then continues with command 25's HelpScreen.
      if (paramInt == 5) {
        getInstance().gameState.soundEnabled = true;
      } else {
        getInstance().gameState.soundEnabled = false;
      }
      switchScreen(25);
      break;
    case 18: 
      paused = 0;
      // The result screen needs the pack that matches the outcome, so b1 is chosen before stopGame
      // empties the stack.
      b1 = getNextPause();
      stopGame();
      registerCallback = new ResultScreen((byte)17, gameState);
      break;
    case 19: 
      registerCallback = new GameScreen2((byte)21);
      break;
    case 20: 
      registerCallback = new SettingsScreen((byte)23, false);
      break;
    case 21: 
      registerCallback = new GameScreen2((byte)6);
      break;
    case 22: 
      registerCallback = new MenuScreen((byte)7);
      break;
    case 24: 
      registerCallback = new MenuScreen((byte)24);
      break;
    case 25: 
      registerCallback = new HelpScreen((byte)3);
      break;
    case 27: 
      registerCallback = new BattleScreen((byte)25, 26, 27, 19, 7, 18, 1, true, 1, 3, 1);
      break;
    case 28: 
    case 70: 
      // Commands 28 and 70 share one layout and differ only in the third argument, 29 or 30.
      registerCallback = new BattleScreen((byte)25, 28, paramInt == 28 ? 29 : 30, 19, 7, 18, 1, true, 1, 9, 1);
      break;
    case 29: 
      registerCallback = new BattleScreen((byte)25, 31, 32, 21, 0, 20, 9, false, 0, 0, 0);
      break;
    case 32: 
    case 36: 
      // Pushes command 71's screen first, then menu 19 on top of it.
      switchScreen(71);
      registerCallback = new MenuScreen((byte)19);
      break;
    case 33: 
      // Applies the stored cell values for the current mode through its Channel starter. For
      // example, mode 0 uses cell 0, mode 3 uses cells 14 to 16 and mode 5 uses cells 3 to 6. Any
      // other mode skips this step.
      switch (gameState.mode)
      {
      case 0: 
        gameState.setLevel(gameState.lookupCell(0));
        break;
      case 1: 
        gameState.setLevelTimed(gameState.lookupCell(1));
        break;
      case 2: 
        gameState.setLevelPaused(gameState.lookupCell(2));
        break;
      case 3: 
        gameState.startDual(gameState.lookupCell(14), gameState.isCellActive(15) ? (byte)1 : (byte)0, gameState.getCellValue(16), false);
        break;
      case 4: 
        gameState.startSingle(gameState.lookupCell(17), gameState.lookupCell(18), gameState.getCellValue(19), false);
        break;
      case 5: 
        gameState.configure(gameState.lookupCell(3), gameState.lookupCell(4), gameState.isCellActive(5) ? (byte)1 : (byte)0, gameState.lookupCell(6), false);
        break;
      default: 
        break;
      }
      byte progress;
      // progressMode 0 leads to command 42. Value 2 leads straight to results (18) only if the
      // current mode is already completed, and to 42 otherwise. Any other nonzero value always
      // leads to results.
      if ((progress = gameState.progressMode) != 0)
      {
        if (progress != 2)
        {
          gameState.resetCounters();
          switchScreen(18);
          break;
        }
        if (gameState.modeCompleted[gameState.mode])
        {
          gameState.resetCounters();
          switchScreen(18);
          break;
        }
      }
      switchScreen(42);
      break;
    case 34: 
      registerCallback = new BattleScreen((byte)25, 33, 34, 19, 7, 18, 1, true, 1, 35, 0);
      break;
    case 40: 
      switchScreen(74);
      break;
    case 42: 
      registerCallback = new MenuScreen((byte)22);
      break;
    case 43: 
      // Marks the current mode completed, so with progressMode 2 a later command 33 goes straight
      // to results. The flag reaches the record only at the next settings write.
      gameState.modeCompleted[gameState.mode] = true;
      gameState.resetCounters();
      switchScreen(18);
      break;
    case 47: 
      registerCallback = new SettingsScreen((byte)23, true);
      break;
    case 48: 
      // Rebuilds the stack with menu -20, then adds command 20's screen on top.
      resetToMenu();
      switchScreen(20);
      break;
    case 50: 
      registerCallback = new BattleScreen((byte)25, 35, 36, 19, 7, 21, 0, true, 3, 51, 1, 23, 24, false);
      break;
    case 51: 
      // Unlike 33, which reads the stored cells, this restarts the current mode with values
      // already held in gameState. It then ends like command 18, without clearing paused.
      Channel localObject2 = gameState;
      switch (localObject2.mode)
      {
      case 0: 
        localObject2.setLevel(localObject2.level);
        break;
      case 1: 
        localObject2.setLevelTimed(localObject2.level);
        break;
      case 2: 
        localObject2.setLevelPaused(localObject2.level);
        break;
      case 3: 
        localObject2.startDual(localObject2.level, localObject2.signalEnabled ? (byte)1 : (byte)0, localObject2.setting, false);
        break;
      case 4: 
        localObject2.startSingle(localObject2.lineGoal, localObject2.level, localObject2.setting, false);
        break;
      case 5: 
        localObject2.configure(localObject2.stepLimit, localObject2.level, localObject2.recording ? (byte)1 : (byte)0, localObject2.lastIndex, false);
        break;
      default: 
        break;
      }
      localObject2.resetCounters();
      b1 = getNextPause();
      stopGame();
      registerCallback = new ResultScreen((byte)17, gameState);
      break;
    case 54: 
      registerCallback = new TimedGame((byte)16);
      break;
    case 55: 
      switchScreen(54);
      // Shows the same screen as 54 and marks the game paused.
      paused = 1;
      break;
    case 60: 
      registerCallback = new GameScene((byte)18);
      break;
    case 71: 
      registerCallback = new BattleScreen((byte)25, 43, 41, 42, 0, 18, 1, false, 1, 0, 1);
      break;
    case 74: 
      registerCallback = new BattleScreen((byte)25, 43, 40, 42, 0, 20, 9, false, 1, 0, 1);
      break;
    default: 
      break;
    }
    // All pushes happen here, so the pack check below runs before the new screen is attached.
    if (registerCallback != null)
    {
      // a different resource pack drops the panels of the old one
      if (b1 != activePack)
      {
        if (mainPanel != null)
        {
          mainPanel.setParent((Container)null);
          mainPanel = null;
          overlayPanel.setParent((Container)null);
          timeline.removeChild(overlayLayer);
          overlayPanel = null;
          overlayLayer = null;
        }
        releaseScreen((byte)37);
        releaseScreen(activePack);
        activePack = b1;
        getScreen((byte)37, true);
      }
      registerCallback.setParent(this);
      Screen.pushScreen((byte)2, registerCallback, -2);
    }
  }
  
  /**
   * Empties the stack and pushes menu -20 directly, so no pack change takes place.
   */
  private void resetToMenu()
  {
    popAllScreens();
    MenuScreen localCD = new MenuScreen((byte)-20);
    localCD.setParent(this);
    Screen.pushScreen((byte)2, localCD, -2);
    popupOpen = false;
  }
  
  /**
   * Returns the cached decoder for a screen id and builds it on first use. Plain ids get a decoder
   * straight from glyphs. Composite ids first fetch their child decoders through this method with
   * the same flag; for example, 23 depends on 1, 4 and 5, and 29 on 28.
   */
  public final ObjectDecoder getScreen(byte paramByte, boolean paramBoolean)
  {
    ObjectDecoder localObject = decoders[paramByte];
    if (localObject == null) {
      switch (paramByte)
      {
      case 0: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 1:
        localObject = createScreenWithPair(1, paramBoolean, (byte)33, (byte)0);
        break;
      case 2: 
        localObject = loadDecoder(glyphs, 2);
        break;
      case 3:
        localObject = createScreen(3, paramBoolean, (byte)1);
        break;
      case 4: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 5: 
        localObject = loadDecoder(glyphs, 5);
        break;
      case 6: 
      case 7: 
      case 8: 
      case 11: 
      case 15: 
      case 16: 
      case 18: 
      case 19: 
      case 21: 
      case 22: 
      case 24: 
        localObject = createScreenWithPair(paramByte, paramBoolean, (byte)1, (byte)4);
        break;
      case 9: 
      case 10: 
      case 12: 
      case 13: 
      case 14: 
        localObject = createScreenWithPair(paramByte, paramBoolean, (byte)1, (byte)4);
        break;
      case 17: 
        // Takes the current activePack, so screen 17 must be built after any pack switch.
        localObject = createScreenWithMany(paramByte, paramBoolean, (byte)1, activePack, (byte)37, (byte)29, (byte)30, (byte)31, (byte)32);
        break;
      case 20: 
        localObject = createScreenWithPair(paramByte, paramBoolean, (byte)1, (byte)4);
        break;
      case 23: 
        localObject = createScreenWithTriple(paramByte, paramBoolean, (byte)1, (byte)4, (byte)5);
        break;
      case 25: 
        localObject = createScreenWithPair(paramByte, paramBoolean, (byte)1, (byte)4);
        break;
      case 26: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 27: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 28: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 29: 
        localObject = createScreen(paramByte, paramBoolean, (byte)28);
        break;
      case 30: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 31: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 32: 
        localObject = createScreen(paramByte, paramBoolean, (byte)28);
        break;
      case 33: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 34: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 35: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 36: 
        localObject = loadDecoder(glyphs, paramByte);
        break;
      case 37: 
        // Wraps the active pack, which is why switchScreen releases both and rebuilds this one
        // when the pack changes.
        localObject = createScreen(37, paramBoolean, activePack);
        break;
      default: 
        break;
      }
    }
    // Runs on every lookup, cached or new. A decoder that has neither data nor is done gets
    // paramBoolean through release.
    if ((!localObject.hasData()) && (!localObject.isDone())) {
      localObject.release(paramBoolean);
    }
    // Each lookup rewinds the decoder to frame 0.
    localObject.setFrame(0);
    
    decoders[paramByte] = localObject;
    return localObject;
  }
  
  /**
   * The decoder is cleared only if it is done or has data, but the slot is always emptied, so the
   * next getScreen builds a new one.
   */
  public final void releaseScreen(byte paramByte)
  {
    ObjectDecoder localObject = decoders[paramByte];
    if ((localObject != null) && (
      (localObject.isDone()) || (localObject.hasData()))) {
      localObject.clear();
    }
    decoders[paramByte] = null;
  }
  
  /**
   * True only when the decoder exists and reports done. onEvent polls this for screen 37.
   */
  public final boolean isScreenLoaded(byte paramByte)
  {
    ObjectDecoder loader = decoders[paramByte];
    return (loader != null) && (loader.isDone());
  }
  
  public final void lockScreen(byte paramByte)
  {
    lockCounts[paramByte] += 1;
  }
  
  public final void unlockScreen(byte paramByte)
  {
    lockCounts[paramByte] -= 1;
  }
  
  public final boolean isScreenLocked(byte paramByte)
  {
    return lockCounts[paramByte] > 0;
  }
  
  public final void freeScreens(byte paramByte)
  {
    // Id 17 also releases screens 28 to 32, the ones it pulled in besides 1, the pack and 37. Both
    // 17 and 23 stop the ticker when it exists.
    switch (paramByte)
    {
    case 17: 
      releaseScreen((byte)29);
      releaseScreen((byte)32);
      releaseScreen((byte)28);
      releaseScreen((byte)30);
      releaseScreen((byte)31);
      if (ticker != null) {
        ticker.stop();
      }
      break;
    case 23: 
      if (ticker != null) {
        ticker.stop();
      }
      break;
    default: 
      break;
    }
  }
  
  public final void releaseMainScreen()
  {
    releaseScreen((byte)4);
  }
  
  /**
   * Shows or hides values 0 and 2 of screen 33 by setting or clearing their parent. Screen 33 is
   * fetched with the load flag false.
   */
  public final void setPanelsVisible(boolean paramBoolean)
  {
    ObjectDecoder localObject = getScreen((byte)33, false);
    Widget localCD1 = (Container)localObject.getValue(0);
    Widget localCD2 = (Widget)localObject.getValue(2);
    if (paramBoolean)
    {
      if (!sidePanelAttached)
      {
        localCD2.setParent(this);
        sidePanelAttached = true;
      }
      localCD1.setParent(this);
    }
    else
    {
      localCD1.setParent((Container)null);
      localCD2.setParent((Container)null);
    }
  }
  
  public final void setNextPanelVisible(boolean paramBoolean)
  {
    if (nextPanel != null) {
      nextPanel.updateVisible(paramBoolean);
    }
  }
  
  /**
   * Puts paramBH2 in paramBH1's place: it takes over the parent, position and list slot, while
   * paramBH1 is detached and moved to 0,0. The slot is taken from paramBH1's next link, saved
   * before it is detached. Without that link, paramBH2 keeps the slot setParent gave it and is not
   * repainted.
   */
  public static void relinkNode(Widget paramBH1, Widget paramBH2)
  {
    Widget localBH1 = paramBH1.cachedNode;
    paramBH2.setParent(paramBH1.parent);
    paramBH1.setParent((Container)null);
    paramBH2.setPosition(paramBH1.posX, paramBH1.posY);
    paramBH1.setPosition((short)0, (short)0);
    if (localBH1 != null)
    {
      // put the new node where the old one stood in the parent's list
      Container owner = paramBH2.parent;
      if ((owner.lastChild != owner.firstChild) && (paramBH2 != localBH1))
      {
        owner.removeChild(paramBH2);
        // The node before the old successor is where paramBH2 links in; when there is none,
        // paramBH2 becomes the list head.
        Widget previous = owner.findPreviousChild(localBH1);
        paramBH2.cachedNode = localBH1;
        if (previous != null) {
          previous.cachedNode = paramBH2;
        } else {
          owner.firstChild = paramBH2;
        }
      }
      paramBH2.repaintArea();
    }
  }
  
  /**
   * Formats milliseconds as MM:SS, dropping the part below a second. For example, 125500 gives
   * minutes 2 and seconds 5, so "02:05". Minutes are not capped, so 6000000 gives "100:00".
   */
  public static NullTermString formatTime(int paramInt)
  {
    int minutes = paramInt / 60000;
    int seconds = (paramInt - minutes * 60000) / 1000;
    NullTermString localNullTermString = new NullTermString();
    if (minutes < 10) {
      localNullTermString.concat(new NullTermString(0));
    }
    localNullTermString.concat(new NullTermString(minutes));
    localNullTermString.concat(ByteUtil.fromString(":"));
    if (seconds < 10) {
      localNullTermString.concat(new NullTermString(0));
    }
    localNullTermString.concat(new NullTermString(seconds));
    return localNullTermString;
  }
  
  public static void initLabel(Sequencer paramMT, int paramInt)
  {
    // finished is cleared before moving to paramInt, so the sequencer runs again after one zero
    // event.
    paramMT.finished = false;
    paramMT.position = paramInt;
    paramMT.onEvent(0, 0);
  }
  
  public static void resetLabel(Sequencer paramMT, int paramInt)
  {
    // Same steps as initLabel but ends with reset and leaves finished as it was.
    paramMT.position = paramInt;
    paramMT.onEvent(0, 0);
    paramMT.reset();
  }
  
  /**
   * Takes sequencer value paramInt from a decoder and adds it to the shared timeline. It then uses
   * the same event-then-reset order as resetLabel.
   */
  public static Sequencer createElement(ObjectDecoder paramObjLoader, int paramInt)
  {
    Sequencer localMT = (Sequencer)paramObjLoader.getValue(paramInt);
    getTimeline().addChild(localMT);
    localMT.onEvent(0, 0);
    localMT.reset();
    return localMT;
  }
  
  /**
   * Intersects the sprite's box (left, top, clipW, clipH) with x, y, width, height, and is true
   * only when the overlap has positive width and height. Boxes that merely touch are false: sprite
   * 0,0,10,10 against 10,0,5,5 gives width 10 - 10 = 0.
   */
  public static boolean rectsIntersect(Sprite paramAV, short paramShort1, short paramShort2, short paramShort3, short paramShort4)
  {
    short s1 = paramAV.getLeft();
    short s2 = paramAV.getTop();
    short s3 = paramAV.clipW;
    short s4 = paramAV.clipH;
    int i3 = s1 + s3;
    int right = paramShort1 + paramShort3;
    int i4 = s2 + s4;
    int bottom = paramShort2 + paramShort4;
    if (s1 > paramShort1) {
      paramShort1 = s1;
    }
    if (s2 > paramShort2) {
      paramShort2 = s2;
    }
    if (i3 < right) {
      right = i3;
    }
    if (i4 < bottom) {
      bottom = i4;
    }
    return ((short)(right - paramShort1) > 0) && ((short)(bottom - paramShort2) > 0);
  }
  
  /**
   * Rewrites text in place into a shifted form that fits in maxWidth, which is first raised to the
   * fallback's width. Each non-space byte becomes the alphabet entry shift places after its own
   * index, masked with 0x1f. For example, index 30 with shift 5 gives 35 & 31 = 3. The alphabet
   * (value 10 of screen 1) needs at least 32 entries.
   */
  public static void scrambleText(NullTermString text, NullTermString fallback, int shift, TextMeasurer measurer, int maxWidth)
  {
    int fallbackWidth;
    if ((fallbackWidth = measurer.measure(fallback)) > maxWidth) {
      maxWidth = fallbackWidth;
    }
    NullTermString alphabet = (NullTermString)getInstance().getScreen((byte)1, false).getValue(10);
    int length = ByteUtil.length(text.bytes);
    // shift every non-space character within the alphabet
    for (int i1 = 0; i1 < length; i1++)
    {
      byte ch;
      if ((ch = text.bytes[i1]) != 32)
      {
        int alphabetLength = ByteUtil.length(alphabet.bytes);
        int found = -1;
        for (int i2 = 0; i2 < alphabetLength; i2++) {
          if (alphabet.bytes[i2] == ch)
          {
            found = i2;
            break;
          }
        }
        text.bytes[i1] = alphabet.bytes[((found + shift) & 0x1f)];
      }
    }
    // pos steps by 997 modulo the length, starting from shift. Bytes are copied from fallback at
    // those positions until the text fits, so fallback must be at least as long as text.
    int pos = shift;
    if (measurer.measure(text) > maxWidth)
    {
      // too wide: take characters from the fallback, then shuffle them
      do
      {
        pos = (pos + 997) % length;
        text.bytes[pos] = fallback.bytes[pos];
      } while (measurer.measure(text) > maxWidth);
      // Makes length swaps between pos and the byte shift places further on. A pair is skipped
      // when either byte is a space, so spaces keep their places.
      for (int i1 = 0; i1 < length; i1++)
      {
        int other = ((pos = (pos + 997) % length) + shift) % length;
        byte first = text.bytes[pos];
        byte second = text.bytes[other];
        if ((first != 32) && (second != 32))
        {
          text.bytes[pos] = second;
          text.bytes[other] = first;
        }
      }
    }
  }
  
  public static TextMeasurer getFontMetrics()
  {
    // Value 2 of screen 0 is the measurer, fetched with the load flag false.
    return (TextMeasurer)getInstance().getScreen((byte)0, false).getValue(2);
  }
  
  /**
   * Moves the overlay into the anchor's parent just after the anchor, which is mainPanel when
   * paramCD is null, then places it at x 240 and the given y. Screen 37 must already be attached,
   * since both panels are null before that.
   */
  public final void attachOverlay(Container paramCD, short paramShort)
  {
    Widget anchor;
    if (paramCD != null) {
      anchor = paramCD;
    } else {
      anchor = mainPanel;
    }
    overlayPanel.setParent(anchor.parent);
    // place the overlay right after the anchor in the parent's list
    Container owner = overlayPanel.parent;
    if ((owner.lastChild != owner.firstChild) && (overlayPanel != anchor))
    {
      owner.removeChild(overlayPanel);
      Widget following;
      if ((following = anchor.cachedNode) == null) {
        // When the anchor was last in the list, the overlay becomes lastChild.
        owner.lastChild = overlayPanel;
      }
      overlayPanel.cachedNode = following;
      anchor.cachedNode = overlayPanel;
    }
    overlayPanel.repaintArea();
    overlayPanel.setPosition((short)240, paramShort);
  }
  
  /**
   * Reverses disableHud step by step. It needs screen 37 attached, since overlayLayer and
   * overlayPanel are null before that.
   */
  public final void enableHud()
  {
    timeline.addChild(overlayLayer);
    overlayLayer.finished = false;
    overlayPanel.updateVisible(true);
  }
  
  public final void disableHud()
  {
    overlayLayer.finished = true;
    timeline.removeChild(overlayLayer);
    overlayPanel.updateVisible(false);
  }
  
  public final boolean isPausedState()
  {
    return paused != 0;
  }
  
  /**
   * Every case maps the id to the same value, so glyphs.createRef always receives paramInt.
   */
  private ObjectDecoder loadDecoder(Glyphs source, int paramInt)
  {
    int index;
    switch (paramInt)
    {
    case 0: index = 0; break;
    case 1: index = 1; break;
    case 3: index = 3; break;
    case 4: index = 4; break;
    case 6: index = 6; break;
    case 7: index = 7; break;
    case 8: index = 8; break;
    case 9: index = 9; break;
    case 10: index = 10; break;
    case 11: index = 11; break;
    case 12: index = 12; break;
    case 13: index = 13; break;
    case 14: index = 14; break;
    case 15: index = 15; break;
    case 16: index = 16; break;
    case 17: index = 17; break;
    case 18: index = 18; break;
    case 19: index = 19; break;
    case 20: index = 20; break;
    case 21: index = 21; break;
    case 22: index = 22; break;
    case 23: index = 23; break;
    case 24: index = 24; break;
    case 25: index = 25; break;
    case 27: index = 27; break;
    case 28: index = 28; break;
    case 29: index = 29; break;
    case 30: index = 30; break;
    case 31: index = 31; break;
    case 32: index = 32; break;
    case 34: index = 34; break;
    case 35: index = 35; break;
    case 36: index = 36; break;
    case 37: index = 37; break;
    default: index = paramInt; break;
    }
    return source.createRef(index);
  }
  
  private void popAllScreens()
  {
    // Relies on each popScreen call removing the top scene; otherwise this loop would not end.
    while (scene != null) {
      Screen.popScreen(31);
    }
  }
  
  /**
   * Writes the record read in stage 1 of onEvent: saveMagic, the version, seven setting bytes, 11
   * ints, 20 cell bytes and 6 completion flags. mode and sync are narrowed to byte, so only values
   * from -128 to 127 come back unchanged.
   */
  private void saveSettings()
  {
    DataStream stream = new DataStream(saveName((byte)0), (byte)1);
    stream.writeByte(saveMagic);
    KeyHandler.getVersion().writeTo(stream);
    Channel state = gameState;
    stream.writeByte((byte)(state.soundEnabled ? 1 : 0));
    stream.writeByte((byte)(state.vibrationEnabled ? 1 : 0));
    stream.writeByte(state.progressMode);
    stream.writeByte((byte)(state.ghostEnabled ? 1 : 0));
    stream.writeByte((byte)state.mode);
    stream.writeByte((byte)state.sync);
    stream.writeByte(state.setting);
    for (int i1 = 0; i1 < 11; i1++) {
      stream.writeInt(state.bestValues[i1]);
    }
    for (int i1 = 0; i1 < 20; i1++) {
      stream.writeByte(state.cellValues[i1]);
    }
    for (int i1 = 0; i1 < 6; i1++) {
      stream.writeByte((byte)(state.modeCompleted[i1] ? 1 : 0));
    }
    stream.flush();
  }
  
  /**
   * Picks the result screen's pack: 34 by default, 35 when isRecord and 36 when isBestRecord. The
   * later check wins, so a best record gives 36 even if isRecord is also true.
   */
  private byte getNextPause()
  {
    int pack = 34;
    if (gameState.isRecord()) {
      pack = 35;
    }
    if (gameState.isBestRecord()) {
      pack = 36;
    }
    return (byte)pack;
  }
  
  public final ObjectDecoder loadScreen(byte paramByte)
  {
    return getScreen(paramByte, true);
  }
  
  private ObjectDecoder createScreen(int paramInt, boolean paramBoolean, byte paramByte)
  {
    // These overloads pad unused child ids with -1, which createScreenWithMany treats as the end
    // of the list.
    return createScreenWithPair(paramInt, paramBoolean, paramByte, (byte)-1);
  }
  
  private ObjectDecoder createScreenWithPair(int paramInt, boolean paramBoolean, byte paramByte1, byte paramByte2)
  {
    return createScreenWithTriple(paramInt, paramBoolean, paramByte1, paramByte2, (byte)-1);
  }
  
  private ObjectDecoder createScreenWithTriple(int paramInt, boolean paramBoolean, byte paramByte1, byte paramByte2, byte paramByte3)
  {
    return createScreenWithMany(paramInt, paramBoolean, paramByte1, paramByte2, paramByte3, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
  }
  
  private ObjectDecoder createScreenWithMany(int paramInt, boolean paramBoolean, byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, byte paramByte5, byte paramByte6, byte paramByte7)
  {
    // child screen ids, terminated by -1
    byte[] arrayOfByte = new byte[] { paramByte1, paramByte2, paramByte3, paramByte4, paramByte5, paramByte6, paramByte7, -1 };
    // Counts ids up to the first -1; for example, (1, 4, -1, ...) gives 2, and any ids after that
    // -1 are ignored.
    int count = 0;
    for (int i1 = 0; (i1 < 8) && (arrayOfByte[i1] != -1); i1++) {
      count++;
    }
    ObjectDecoder localObject = loadDecoder(glyphs, paramInt);
    localObject.setChildCount(count);
    for (int i1 = 0; i1 < count; i1++) {
      // Each child is fetched and cached through getScreen before the parent is returned.
      localObject.setChild(i1, getScreen(arrayOfByte[i1], paramBoolean));
    }
    return localObject;
  }
  
  public static void resetLabelStyle(Sequencer paramMT)
  {
    // Same as initLabel at position 0.
    initLabel(paramMT, 0);
  }
  
  public static void resetLabelDefault(Sequencer label)
  {
    resetLabel(label, 0);
  }
}
