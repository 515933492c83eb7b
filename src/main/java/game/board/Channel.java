/*
 * Holds one game session's mode, settings, seeds and best values, and builds the one or two panels
 * that play it. The start methods (startDual, startSingle, configure and the setLevel variants)
 * store their arguments, call rebuildPanels and then push the level into each panel's counter. The
 * mode field decides the layout: modes 3 and 4 are dual and get a second panel, and mode 4 also
 * lets both panels share one board. Best values sit in bestValues, and panelDone marks which of
 * them changed since the last rebuild.
 */
package game.board;

import app.audio.TurnController;
import app.engine.IntBuffer;
import app.engine.MathUtil;
import app.engine.ObjectDecoder;

// State of the current game mode and of its one or two panels.
public final class Channel
{

    /**
     * Slot 0 is always filled by rebuildPanels, and slot 1 only in dual mode. setPanel reads both
     * slots, while resetCounters walks only panelCount() slots.
     */
    public TurnController[] panels;
    /**
     * One flag per bestValues index. recordBest sets it and rebuildPanels clears it, so a set flag
     * means a new value was stored during the current game.
     */
    public boolean[] panelDone;
    /**
     * Written only by setPanelValue, which the shown code calls with index 1 or 2, so slot 0 stays
     * 0.
     */
    public int[] panelTimes;
    /**
     * Drives every predicate below. 0 is idle, 3 and 4 give two panels, and 5 is the only mode
     * where recording counts and where rebuildPanels resets results.
     */
    public int mode;
    public int sync;
    public int lastIndex;
    public int stepLimit;
    public boolean recording;
    public int level;
    public int lineGoal;
    public int timeLimit;
    public boolean signalEnabled;
    public int current;
    public int bestIndex;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public byte progressMode;
    public boolean ghostEnabled;
    /**
     * Twenty small per-cell values. isCellActive tests one for 1, and lookupCell uses one as an
     * index into a decoded table.
     */
    public byte[] cellValues;
    public byte setting;
    /**
     * Eleven best values, one per panelDone flag. When lower is better, 0 counts as "no value
     * yet".
     */
    public int[] bestValues;
    public boolean[] modeCompleted;
    public byte linkState;
    /**
     * 0 means nothing pending, 1 means side 0 and 2 means side 1, as read by isPending.
     */
    public int pendingState;
    public byte bracket;
    /**
     * Input for bracketForTicks. startSingle sets it to 0, so the cached bracket starts at 1.
     */
    public int ticks;
    public int[] results;

    public Channel()
    {
        panels = new TurnController[2];
        panelDone = new boolean[11];
        panelTimes = new int[3];
        mode = 0;
        sync = 0;
        lastIndex = 2;
        stepLimit = 10;
        soundEnabled = true;
        vibrationEnabled = true;
        progressMode = 2;
        ghostEnabled = true;
        cellValues = new byte[20];
        setting = 0;
        bestValues = new int[11];
        modeCompleted = new boolean[6];
        linkState = 1;
        pendingState = 0;
        for (int i = 0; i < 2; i++)
        {
            panels[i] = null;
        }

        for (int j = 0; j < 11; j++)
        {
            bestValues[j] = 0;
            panelDone[j] = false;
        }

        for (int k = 0; k < 20; k++)
        {
            cellValues[k] = 0;
        }

        // Default cell values. Every other cell stays 0 from the loop above.
        cellValues[15] = 1;
        cellValues[5] = 0;
        cellValues[8] = 2;
        cellValues[13] = 2;
        for (int l = 0; l < 3; l++)
        {
            panelTimes[l] = 0;
        }

        results = new int[4];
        for (int i1 = 0; i1 < 4; i1++)
        {
            results[i1] = 0;
        }

        for (int j1 = 0; j1 < 6; j1++)
        {
            modeCompleted[j1] = false;
        }

    }

    /**
     * Sends a command to the panel opposite side, passing the level of side's own counter. For
     * example, side 0 calls panels[1].handleCommand(command, level of panel 0, arg). Both panels
     * must exist, so this fits dual mode only.
     */
    public final void setPanel(byte side, int command, int arg)
    {
        byte other;
        if (side == 0)
        {
            other = 1;
        } else
        {
            other = 0;
        }
        panels[other].handleCommand(command, panels[side].getCounter().getLevel(), arg);
    }

    /**
     * Always forwards command 10 with argument -1. The value argument is not read.
     */
    public final void setPanel(byte side, int value)
    {
        setPanel(side, 10, -1);
    }

    /**
     * setting is stored before rebuildPanels because the second panel's constructor receives it.
     * mode must already be 3 or 4, or panels[1] stays null and the level calls at the end cannot
     * reach it.
     */
    public final void startDual(int newLevel, byte signalMode, int newSetting, boolean keepSetting)
    {
        if (!keepSetting)
        {
            setting = (byte)newSetting;
        }
        rebuildPanels();
        // 0x1d4c0 is 120000. setLevelTimed sets the same limit.
        timeLimit = 0x1d4c0;
        level = newLevel;
        boolean signals;
        // Only signalMode 1 turns the signals on.
        if (signalMode == 1)
        {
            signals = true;
        } else
        {
            signals = false;
        }
        signalEnabled = signals;
        // Two fresh seeds go to slots 1 and 2 of panelTimes and to the generator of each panel's
        // counter.
        setPanelValue((byte)1, MathUtil.nextRandom(false));
        setPanelValue((byte)2, MathUtil.nextRandom(false));
        panels[0].getCounter().setLevel(level);
        panels[1].getCounter().setLevel(level);
    }

    /**
     * Same order as startDual: setting first, then the rebuild, then goal, level, seed and the
     * level of both counters.
     */
    public final void startSingle(int newLineGoal, int newLevel, int newSetting, boolean keepSetting)
    {
        if (!keepSetting)
        {
            setting = (byte)newSetting;
        }
        rebuildPanels();
        lineGoal = newLineGoal;
        level = newLevel;
        setPanelValue((byte)1, MathUtil.nextRandom(false));
        current = 0;
        ticks = 0;
        bracket = speedBracket(ticks);
        panels[0].getCounter().setLevel(level);
        panels[1].getCounter().setLevel(level);
    }

    /**
     * recording must be set before rebuildPanels, because the rebuild seeds slot 1 only when
     * isRecording() is true. For example, mode 5 with recordMode 1 draws a new seed, and any other
     * recordMode does not.
     */
    public final void configure(int newStepLimit, int newLevel, byte recordMode, int newLastIndex, boolean unused)
    {
        linkState = 1;
        stepLimit = newStepLimit;
        level = newLevel;
        boolean isRecording;
        if (recordMode == 1)
        {
            isRecording = true;
        } else
        {
            isRecording = false;
        }
        recording = isRecording;
        lastIndex = newLastIndex;
        rebuildPanels();
        current = 0;
        panels[0].getCounter().setLevel(level);
    }

    public final void setLevel(int newLevel)
    {
        rebuildPanels();
        level = newLevel;
        panels[0].getCounter().setLevel(level);
    }

    public final void setLevelTimed(int newLevel)
    {
        rebuildPanels();
        level = newLevel;
        timeLimit = 0x1d4c0;
        panels[0].getCounter().setLevel(level);
    }

    /**
     * The fresh counter's lines-cleared value is lowered by 40 right after the rebuild, so a
     * counter that reads L reports L - 40.
     */
    public final void setLevelPaused(int newLevel)
    {
        rebuildPanels();
        level = newLevel;
        panels[0].getCounter().setLevel(level);
        panels[0].getCounter().setLinesCleared(panels[0].getCounter().getLinesCleared() - 40);
    }

    /**
     * Sends command 1 with argument 0 to each existing panel, one in single mode and two in dual
     * mode, after clearing any pending side.
     */
    public final void resetCounters()
    {
        pendingState = 0;
        for (int i = 0; i < panelCount(); i++)
        {
            panels[i].handleCommandSimple(1, 0);
        }

    }

    public final void clearPanels()
    {
        for (int i = 0; i < 2; i++)
        {
            panels[i] = null;
        }

    }

    /**
     * Stores the seed under index and hands it to panel 0's generator, and to panel 1's as well in
     * dual mode. index must be 0 to 2 to fit panelTimes.
     */
    private void setPanelValue(byte index, int value)
    {
        panelTimes[index] = value;
        panels[0].getCounter().setGeneratorSeed(index, value);
        if (isDualMode())
        {
            panels[1].getCounter().setGeneratorSeed(index, value);
        }
    }

    public final int panelCount()
    {
        return !isDualMode() ? 1 : 2;
    }

    public final boolean isDualMode()
    {
        return mode == 3 || mode == 4;
    }

    public final boolean isModeFour()
    {
        return mode == 4;
    }

    public final boolean isIdle()
    {
        return mode == 0;
    }

    public final boolean isModeThree()
    {
        return mode == 3;
    }

    public final boolean isModeThreeB()
    {
        return mode == 3;
    }

    public final boolean isModeThreeC()
    {
        return mode == 3;
    }

    public final boolean isModeOne()
    {
        return mode == 1;
    }

    public final boolean isActiveMode()
    {
        return mode == 1 || mode == 3;
    }

    public final boolean isModeTwo()
    {
        return mode == 2;
    }

    public final boolean isModeFiveActive()
    {
        return mode == 5;
    }

    public final boolean isRecording()
    {
        return isModeFiveActive() && recording;
    }

    /**
     * Steps of 20 ticks: 0 to 19 gives 1, 20 to 39 gives 2, 40 to 59 gives 3, and 60 or more gives
     * 4. For example, ticks 45 gives 3.
     */
    public final int bracketForTicks()
    {
        if (ticks < 20)
        {
            return 1;
        }
        if (ticks < 40)
        {
            return 2;
        }
        return ticks < 60 ? 3 : 4;
    }

    public final boolean isModeFive()
    {
        return mode == 5;
    }

    /**
     * False for mode 2 and for any value outside 0, 1, 3, 4 and 5.
     */
    public final boolean isRunning()
    {
        return mode == 0 || mode == 1 || mode == 5 || mode == 3 || mode == 4;
    }

    public final boolean isModeFourB()
    {
        return mode == 4;
    }

    public final boolean isTwoOrActive()
    {
        return mode == 2 || isActiveMode();
    }

    public final boolean isIdleOrTwo()
    {
        return mode == 2 || mode == 0;
    }

    public final byte getCellValue(int index)
    {
        return cellValues[index];
    }

    public final boolean isCellActive(int index)
    {
        return cellValues[index] == 1;
    }

    /**
     * Maps the cell index to a group, then the group to a key in decoded screen 1, and returns
     * that table's entry at cellValues[index]. For example, index 3 gives group 5, key 17 and the
     * result data[cellValues[3]]. Groups 1, 3 and 8 leave key at 0, so index 15 with its default
     * value 1 reads data[1] of key 0.
     */
    public final int lookupCell(int index)
    {
        int group;
        switch (index)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
        case 14: // '\016'
            group = 0;
            break;

        case 3: // '\003'
            group = 5;
            break;

        case 5: // '\005'
        case 15: // '\017'
            group = 1;
            break;

        case 6: // '\006'
            group = 7;
            break;

        case 16: // '\020'
        case 19: // '\023'
            group = 3;
            break;

        case 17: // '\021'
            group = 4;
            break;

        case 18: // '\022'
            group = 6;
            break;

        default:
            group = 8;
            break;
        }
        final byte value = cellValues[index];
        int key = 0;
        switch (group)
        {
        case 0: // '\0'
            key = 14;
            break;
        case 4: // '\004'
            key = 16;
            break;
        case 5: // '\005'
            key = 17;
            break;
        case 6: // '\006'
            key = 15;
            break;
        case 7: // '\007'
            key = 18;
            break;
        default:
            break;
        }
        final ObjectDecoder objectDecoder = TetrisGame.getInstance().loadScreen((byte)1);
        final IntBuffer obj = (IntBuffer) objectDecoder.getValue(key);
        return obj.data[value];
    }

    public final boolean isLinked()
    {
        return linkState == 2;
    }

    /**
     * 0 gives 1, and any other side gives 0.
     */
    public static byte opposite(byte side)
    {
        return side != 0 ? (byte)0 : 1;
    }

    public final boolean isPending(byte side)
    {
        return side == 0 && pendingState == 1 || side == 1 && pendingState == 2;
    }

    /**
     * Clears all done flags. Panel 0 is always a PlayerController. A GameScreen second panel exists
     * only in dual mode, and in mode 4 it shares panel 0's board.
     */
    private void rebuildPanels()
    {
        clearPanels();
        for (int i = 0; i < 11; i++)
        {
            panelDone[i] = false;
        }

        // Mode 5 also clears bestIndex and the four results before the new panels are made.
        if (isModeFive())
        {
            bestIndex = 0;
            for (int j = 0; j < 4; j++)
            {
                results[j] = 0;
            }

        }
        panels[0] = new PlayerController(this, (byte)0);
        panels[0].getCounter().setRngSeed(MathUtil.nextRandom(false));
        if (isDualMode())
        {
            Board sharedBoard = null;
            if (isModeFour())
            {
                sharedBoard = panels[0].getCounter().getGrid();
            }
            panels[1] = new GameScreen(this, (byte)1, setting, sharedBoard);
            // mode four seeds the second panel on its own, otherwise both panels share a seed
            panels[1].getCounter().setRngSeed(isModeFour() ? MathUtil.nextRandom(false) : panels[0].getCounter().getRngSeed());
        }
        // Seeding comes after both panels exist, because setPanelValue writes into their counters.
        if (isRecording())
        {
            setPanelValue((byte)1, MathUtil.nextRandom(false));
        }
    }

    public final void recordScore(byte index, int value, boolean higherIsBetter)
    {
        recordBest(index, value, higherIsBetter, false);
    }

    /**
     * Higher-is-better keeps only a strictly larger value. Lower-is-better keeps a smaller value,
     * or any value while the best is still 0. force always stores. For example, a best of 0 with
     * lower-is-better accepts 90, and a later 95 is then refused. Each store also raises the
     * index's panelDone flag.
     */
    public final void recordBest(byte index, int value, boolean higherIsBetter, boolean force)
    {
        int best = bestValues[index];
        if (higherIsBetter && value > best || !higherIsBetter && (best == 0 || value < best) || force)
        {
            bestValues[index] = value;
            panelDone[index] = true;
        }
    }

    /**
     * True once any index was stored since the panels were last rebuilt.
     */
    public final boolean isRecord()
    {
        for (int i = 0; i < 11; i++)
        {
            if (panelDone[i])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 0 alone decides this, unlike isRecord, which checks all eleven.
     */
    public final boolean isBestRecord()
    {
        return panelDone[0];
    }

    /**
     * Same thresholds as bracketForTicks, applied to any count and narrowed to a byte.
     */
    public static byte speedBracket(int count)
    {
        return count >= 20 ? ((byte)(count < 40 ? 2 : count < 60 ? 3 : 4)) : 1;
    }
}
