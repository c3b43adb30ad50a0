/*
 * Runs a set of full-screen menu modes, numbered 0 to 8, on a 240 by 300 area. It handles keys,
 * pointer taps, per-frame updates and drawing. handleKey and handlePointer read the current mode
 * and then change the selection, act on the chosen entry through Game and Images, or move between
 * modes with pushMode and popMode, which keep a history stack and a saved selection for each mode.
 * Mode changes made this way go through requestMode: it starts two bars closing, tick moves them
 * with updateSlide, setMode runs once they meet, and the bars then open again. render draws the
 * current mode and stores values (rowCount, scrollLimit, visibleRows, highlightedObjective,
 * listBottom) that the input handlers read later, so input handling depends on the last frame
 * drawn.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

public final class FrameState {

    /**
     * Title and body of the paged text shown in mode 7, set by showInfoPage; render skips
     * whichever of them is null.
     */
    private TextBuffer titleText;
    private TextBuffer bodyText;
    /**
     * Its meaning depends on the mode: an index into the language list, mainMenuIds, pauseMenuIds,
     * settingIds or Game.levels, the row among objectives with non-zero state in mode 4, or the
     * 12-line page shown in mode 7.
     */
    public int selectedIndex;
    /**
     * Current mode, 0 to 8; it starts at 1 and only setMode changes it.
     */
    private int mode;
    /**
     * Saved selection for each mode, indexed by mode (nine slots for modes 0 to 8); pushMode and
     * popMode write it and setMode reads it back. It is stored as a byte, so it can hold indexes
     * up to 127.
     */
    private byte[] selectionByMode;
    /**
     * Stack of modes to return to. pushMode writes slots 1 to 7, slot 0 is never written, and
     * historyDepth points at the last written slot (0 when empty).
     */
    private byte[] modeHistory;
    public int historyDepth;
    /**
     * True from requestMode or startLevelTransition until the bars have fully opened again; while
     * it is set, handleKey drops every key and tick calls updateSlide.
     */
    public boolean transitioning;
    /**
     * Mode that setMode switches to on the tick when the bars meet (slideOffset 0 with slideDone
     * set).
     */
    public int pendingMode;
    /**
     * Half of the open gap between the two bars around y 150: 0 means the screen is fully covered
     * and 94 means fully open.
     */
    public int slideOffset;
    /**
     * Highlight animation drawn on the selected row in modes 2 and 3; tick advances it and setMode
     * resets it to frame 1.
     */
    private SpriteState scroller;
    /**
     * Command id that Game.drawQuestion shows in mode 8; requestConfirm also sets it before
     * switching to Game.MODE_CONFIRM.
     */
    public int commandId;
    public int confirmLevel;
    /**
     * Recomputed from Images.hasLabel(1) and Game.continueLevel in setMode and on main-menu taps.
     * While it is false, id 11 is hidden in the main menu, and starting a level clears the run
     * flags without asking first.
     */
    public static boolean hasProgress = false;
    /**
     * Set in setMode when Game.instance has no info URL; while true, main-menu id 6 is hidden and
     * skipped.
     */
    private static boolean hideLinkEntry = false;
    /**
     * Number of main-menu rows that render shows; it bounds both taps and hover over that list.
     */
    private static int visibleActionCount = 0;
    /**
     * Pitch of the main-menu rows: font 10's item height minus 6, set when mode 1 is entered.
     */
    private int rowHeight;
    /**
     * Number of level rows drawn by the last mode 6 render; taps on the level list are tested
     * against it.
     */
    private int rowCount;
    /**
     * Mode that confirm (primaryTarget) or back (backTarget) pushes in mode 8; -1 means that key
     * pops the history instead.
     */
    private int primaryTarget;
    private int backTarget;
    /**
     * Count of objectives whose state is not 0, recounted by tick in mode 4; it bounds
     * selectedIndex there.
     */
    private int selectableCount;
    /**
     * Number of mode 5 entries that can show, counted by setMode with the same exclusions render
     * uses.
     */
    private int entryCount;
    /**
     * Rows of mode 4 that fit on screen: tick sets it to selectableCount and drawItems lowers it
     * when the list runs past y 225.
     */
    public int visibleRows;
    /**
     * First row shown in modes 4 and 5; pushMode resets it to 0.
     */
    public int scrollOffset;
    /**
     * -1 while idle; otherwise the ticks left before tick starts the music after sound is switched
     * on.
     */
    public static int musicDelayTicks = -1;
    /**
     * Direction of the slide for updateSlide: false shrinks slideOffset toward 0 (bars closing),
     * true grows it toward 94 (bars opening).
     */
    public boolean slideClosing;
    /**
     * Set by updateSlide when the current direction has finished; tick reads it together with
     * slideOffset to decide when to call setMode.
     */
    public boolean slideDone;
    /**
     * Index into Game.objectives of the row that drawItems last highlighted, not the row number.
     */
    private int highlightedObjective;
    /**
     * Number of mode 5 entries on screen: render sets it to the count it drew, and tick sets it to
     * entryCount.
     */
    private int scrollLimit;
    /**
     * y just below the last objective drawn by drawItems; in mode 4, taps below it scroll down.
     */
    static int listBottom = 0;
    /**
     * Label ids of the menu entries. Each id is both the label that render draws and the case
     * chosen in activateMainMenu, activatePauseMenu or activateSetting. This class never assigns
     * these arrays, so they must be set before a menu mode is used.
     */
    public static int[] mainMenuIds;
    public static int[] pauseMenuIds;
    public static int[] settingIds;

    /**
     * Starts in mode 1 with an empty history and every saved selection at 0. No slide runs and
     * setMode is not called, so hasProgress, rowHeight and visibleActionCount keep their defaults
     * until setMode(1) runs.
     */
    public FrameState() {
        titleText = null;
        bodyText = null;
        commandId = -1;
        confirmLevel = 0;
        rowHeight = 0;
        rowCount = 0;
        primaryTarget = -1;
        backTarget = -1;
        selectableCount = 0;
        entryCount = 0;
        visibleRows = 0;
        scrollOffset = 0;
        highlightedObjective = 0;
        scrollLimit = 0;
        mode = 1;
        modeHistory = new byte[8];
        historyDepth = 0;
        selectionByMode = new byte[9];
        transitioning = false;
        slideClosing = false;
        slideOffset = 0;
        slideDone = false;
        scroller = new SpriteState();
        scroller.animId = 10;
    }

    /**
     * Maps a key code to an action for the current mode. The modes treat 32, 0x1000 and 16 as
     * confirm, 64 and 0x80000 as back, 1 and 512 as previous, and 2 and 0x8000 as next; mode 7
     * also takes 4 and 0x800 as previous and 8 and 0x2000 as next. Any key that arrives during a
     * slide is dropped.
     */
    public final void handleKey(int key) {
        if(transitioning)
        {
            return;
        }
        switch(mode)
        {
        default:
            break;

        // In mode 8, confirm pushes primaryTarget and back pushes backTarget; a target of -1 pops
        // the history instead. Every other key is ignored.
        case 8: // '\b'
            if(key == 32 || key == 0x1000 || key == 16)
            {
                if(primaryTarget != -1)
                {
                    pushMode(primaryTarget);
                    return;
                } else
                {
                    popMode();
                    return;
                }
            }
            if((key == 64 || key == 0x80000) && backTarget != -1)
            {
                pushMode(backTarget);
                return;
            } else
            {
                if(key != 64 && key != 0x80000)
                {
                    return;
                } else
                {
                    popMode();
                    return;
                }
            }

        case 0: // '\0'
            // Confirm applies the highlighted language before returning, and back returns without
            // applying it. setMode saves settings whenever mode 0 is left, so both paths save.
            if(key == 32 || key == 0x1000 || key == 16)
            {
                Images.selectLanguage(selectedIndex);
                popMode();
                return;
            }
            if(key == 64 || key == 0x80000)
            {
                popMode();
                return;
            }
            // Previous wraps to the last entry and next wraps to 0, so Game.languageCount must be
            // positive. The chosen entry is applied by Images.selectLanguage.
            if(key == 1 || key == 512)
            {
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    selectedIndex = Game.languageCount - 1;
                    return;
                }
            } else
            if(key == 2 || key == 0x8000)
            {
                selectedIndex = (selectedIndex + 1) % Game.languageCount;
                return;
            }
            break;

        case 1: // '\001'
            // In the main menu, back leaves through Game.MODE_EXIT, and previous and next go
            // through moveCursor so that hidden entries are stepped over.
            if(key == 32 || key == 0x1000 || key == 16)
            {
                activateMainMenu();
                return;
            }
            if(key == 64 || key == 0x80000)
            {
                Game.switchMode(Game.MODE_EXIT);
                return;
            }
            if(key == 1 || key == 512)
            {
                moveCursor(true, mainMenuIds.length);
                return;
            }
            if(key == 2 || key == 0x8000)
            {
                moveCursor(false, mainMenuIds.length);
                return;
            }
            break;

        case 6: // '\006'
            if(key == 32 || key == 0x1000 || key == 16)
            {
                // Without progress, every active flag is cleared and saved before the chosen level
                // starts. With progress, the choice goes through requestConfirm instead.
                if(!hasProgress)
                {
                    for(int flag = 0; flag < Game.flagCount; flag++)
                    {
                        Game.runFlags[flag] = false;
                    }

                    Game.saveFlags();
                    startLevel(selectedIndex);
                } else
                {
                    requestConfirm(314, selectedIndex);
                }
                return;
            }
            if(key == 64 || key == 0x80000)
            {
                popMode();
                return;
            }
            // Previous wraps from 0 to Game.maxLevel and next wraps past it to 0, and both skip
            // levels whose column 7 is 0. Levels above maxLevel are never reached. At least one
            // level from 0 to maxLevel must have a non-zero column 7, or these loops never end.
            // Example: with maxLevel 3 and level 2 hidden, next from level 1 lands on level 3.
            if(key == 1 || key == 512)
            {
                do
                {
                    if(--selectedIndex < 0)
                    {
                        selectedIndex = Game.maxLevel;
                    }
                } while(Game.levels[selectedIndex][7] == 0);
                return;
            }
            if(key == 2 || key == 0x8000)
            {
                do
                {
                    selectedIndex = (selectedIndex + 1) % (Game.maxLevel + 1);
                } while(Game.levels[selectedIndex][7] == 0);
                return;
            }
            break;

        case 2: // '\002'
            // Pause menu: confirm acts through activatePauseMenu, back resumes the mode that was
            // left, and previous and next wrap over pauseMenuIds.
            if(key == 32 || key == 0x1000 || key == 16)
            {
                activatePauseMenu();
                return;
            }
            if(key == 64 || key == 0x80000)
            {
                GameScreen.setInputLock(1);
                // previousMode (the mode left) is read before switchMode(MODE_MENU), so returnToMode
                // gets the value from before the switch.
                byte previousMode = Game.previousMode;
                Game.switchMode(Game.MODE_MENU);
                Game.returnToMode(previousMode);
                return;
            }
            if(key == 1 || key == 512)
            {
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    selectedIndex = pauseMenuIds.length - 1;
                    return;
                }
            } else
            if(key == 2 || key == 0x8000)
            {
                selectedIndex = (selectedIndex + 1) % pauseMenuIds.length;
                return;
            }
            break;

        case 5: // '\005'
            // Confirm does nothing in mode 5. Back pops the history, and with an empty history it
            // switches the game to Game.MODE_MENU.
            if(key == 32 || key == 0x1000 || key == 16)
            {
                break;
            }
            if(key == 64 || key == 0x80000)
            {
                if(!popMode())
                {
                    Game.switchMode(Game.MODE_MENU);
                    return;
                }
                break;
            }
            // Scrolling up stops at 0 and keeps stepping while the entry now at the top is hidden
            // by isVisibleItem.
            if(key == 1 || key == 512)
            {
                do
                {
                    if(scrollOffset <= 0)
                    {
                        break;
                    }
                    scrollOffset--;
                } while(!isVisibleItem(scrollOffset));
                return;
            }
            // Scrolling down stops once scrollOffset reaches entryCount - scrollLimit, and it
            // keeps stepping while the entry just past the shown rows is hidden. Example:
            // entryCount 10 and scrollLimit 4 stop it at offset 6.
            if(key == 2 || key == 0x8000)
            {
                do
                {
                    if(scrollOffset >= entryCount - scrollLimit)
                    {
                        break;
                    }
                    scrollOffset++;
                } while(!isVisibleItem(scrollOffset + scrollLimit));
                return;
            }
            break;

        case 4: // '\004'
            if(key == 32 || key == 0x1000 || key == 16)
            {
                // highlightedObjective is the objective index that drawItems last highlighted.
                Game.selectedObjective = highlightedObjective;
                return;
            }
            if(key == 64 || key == 0x80000)
            {
                if(!popMode())
                {
                    Game.switchMode(Game.MODE_MENU);
                    return;
                }
                break;
            }
            // selectedIndex moves within 0 to selectableCount - 1, and scrollOffset follows by one
            // row when the selection leaves the window: up when it goes above the first shown row,
            // down when it passes scrollOffset + visibleRows.
            if(key == 1 || key == 512)
            {
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                }
                if(selectedIndex < scrollOffset)
                {
                    scrollOffset--;
                    return;
                }
                break;
            }
            if(key == 2 || key == 0x8000)
            {
                if(selectedIndex < selectableCount - 1)
                {
                    selectedIndex++;
                }
                if(selectedIndex > scrollOffset + visibleRows)
                {
                    scrollOffset++;
                    return;
                }
            }
            break;

        case 3: // '\003'
            // Settings: confirm acts on the entry, back pops the history, and previous and next
            // wrap over settingIds.
            if(key == 32 || key == 0x1000 || key == 16)
            {
                activateSetting();
                return;
            }
            if(key == 64 || key == 0x80000)
            {
                popMode();
                return;
            }
            if(key == 1 || key == 512)
            {
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    selectedIndex = settingIds.length - 1;
                    return;
                }
            } else
            if(key == 2 || key == 0x8000)
            {
                selectedIndex = (selectedIndex + 1) % settingIds.length;
                return;
            }
            break;

        case 7: // '\007'
            // Mode 7 pages through the wrapped body 12 lines at a time, and Game.labelLines[0]
            // holds its line count. Confirm does nothing and back pops the history.
            if(key == 32 || key == 0x1000 || key == 16)
            {
                break;
            }
            if(key == 64 || key == 0x80000)
            {
                popMode();
                return;
            }
            // Previous stops at page 0. Next moves on only while lines remain beyond the current
            // page. Example: with 30 lines, pages run 0 to 2, because on page 2 the test 30 > 36
            // fails.
            if(key == 1 || key == 512 || key == 4 || key == 0x800)
            {
                if(selectedIndex > 0)
                {
                    selectedIndex--;
                    return;
                }
            } else
            if((key == 2 || key == 0x8000 || key == 8 || key == 0x2000) && Game.labelLines[0] > (selectedIndex + 1) * 12)
            {
                selectedIndex++;
                return;
            }
            break;
        }
    }

    /**
     * Stores the command and the level to start for Game.MODE_CONFIRM to read after the switch.
     */
    private void requestConfirm(int command, int level)
    {
        commandId = command;
        // levels 4, 6 and 8 are reported as the level before them
        if(level == 4 || level == 6 || level == 8)
        {
            level--;
        }
        confirmLevel = level;
        Game.switchMode(Game.MODE_CONFIRM);
    }

    /**
     * Saves the current selection, pushes the current mode, requests target and returns true. The
     * depth is raised before the check, so at most seven entries fit; an eighth push clamps the
     * depth back to 7, changes nothing else and returns false. scrollOffset is reset even when
     * target equals the current mode, in which case requestMode starts no slide.
     */
    private boolean pushMode(int target)
    {
        historyDepth++;
        if(historyDepth > 7)
        {
            historyDepth = 7;
            return false;
        } else
        {
            selectionByMode[mode] = (byte)selectedIndex;
            modeHistory[historyDepth] = (byte)mode;
            requestMode(target);
            scrollOffset = 0;
            return true;
        }
    }

    /**
     * Returns to the mode on top of the history. The selection of the mode being left is saved so
     * setMode can restore it on a later return. With an empty history (depth 0) it keeps the depth
     * at 0, clears that mode's saved selection, heads for mode 1 and returns false; in modes 4 and
     * 5 the callers then switch the game to mode 1.
     */
    private boolean popMode()
    {
        if(historyDepth <= 0)
        {
            historyDepth = 0;
            selectionByMode[mode] = 0;
            requestMode(1);
            return false;
        } else
        {
            selectionByMode[mode] = (byte)selectedIndex;
            // The top slot is read before the depth drops, because historyDepth points at the last
            // slot written.
            requestMode(modeHistory[historyDepth]);
            historyDepth--;
            return true;
        }
    }

    /**
     * currentLevel is set before Game.beginLevel reads levels[currentLevel][3] to pick the mode.
     * historyDepth is cleared so the menu history starts empty next time.
     */
    public final void startLevel(int level)
    {
        Game.muted = false;
        Game.requestSave();
        Game.countdownSeconds = -1;
        Game.readBuffer = null;
        historyDepth = 0;
        Game.currentLevel = level;
        Game.continueLevel = level;
        Game.backupFlags();
        Game.beginLevel((byte)Game.levels[Game.currentLevel][3], false, false);
        GameScreen.setInputLock(1);
    }

    /**
     * Loads the title and body labels, wraps the body with font 0 at width 220 into
     * Game.labelLines, and pushes mode 7, returning what pushMode returns. An id of -1 leaves that
     * part null. render in mode 7 reads Game.labelLines without wrapping again, so anything else
     * that wraps into Game.labelLines while the page is shown changes its paging.
     */
    private boolean showInfoPage(int titleId, int bodyId)
    {
        titleText = titleId == -1 ? null : Images.loadLabel(titleId, titleText);
        if(bodyId == -1)
        {
            bodyText = null;
        } else
        {
            Game.labelText = Images.loadLabel(bodyId, Game.labelText);
            // Body 204 is a template formatted with the MIDlet-Version property. Game.labelText holds
            // the template and bodyText the result.
            if(bodyId == 204)
            {
                String version = SDKMIDlet.getProperty("MIDlet-Version");
                bodyText = Game.labelText.format(version);
            } else
            {
                bodyText = Images.loadLabel(bodyId, bodyText);
            }
            Images.useFont(Game.fonts[0]);
            Game.labelLines = Images.wrapLabel(bodyText, Game.labelLines, 220, (short)124);
        }
        return pushMode(7);
    }

    /**
     * Acts on mainMenuIds[selectedIndex]. Ids 13, 17, 47 and 119 push modes 3, 4, 5 and 6, whose
     * render loads the same ids as their titles. 202 and 203 open info pages, and 6 switches to
     * Game.MODE_LINK. Any id without a case does nothing.
     */
    private void activateMainMenu()
    {
        switch(mainMenuIds[selectedIndex])
        {
        case 11: // '\013'
            // The history is cleared on both paths, because the beginLevel path without a level to
            // continue does not go through startLevel, which would otherwise clear it.
            historyDepth = 0;
            if(Game.continueLevel != -1)
            {
                startLevel(Game.continueLevel);
            } else
            {
                Game.beginLevel((byte)Game.levels[Game.currentLevel][3], false, false);
            }
            GameScreen.setInputLock(1);
            break;

        case 6: // '\006'
            Game.switchMode(Game.MODE_LINK);
            break;

        case 13: // '\r'
            pushMode(3);
            break;

        case 17: // '\021'
            pushMode(4);
            break;

        case 47: // '/'
            pushMode(5);
            break;

        case 119: 
            pushMode(6);
            break;

        case 202: 
            showInfoPage(202, 204);
            break;

        case 203: 
            showInfoPage(203, 205);
            break;

        // Id 5 starts from level 0. Without progress the run flags are wiped and saved at once;
        // with progress, command 137 is confirmed first.
        case 5: // '\005'
            if(!hasProgress)
            {
                for(int flag = 0; flag < Game.flagCount; flag++)
                {
                    Game.runFlags[flag] = false;
                }

                Game.saveFlags();
                startLevel(0);
            } else
            {
                requestConfirm(137, 0);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Steps one entry and wraps at count, repeating while the entry is one that render hides: id
     * 11 without progress, id 6 while hideLinkEntry. At least one entry must stay shown, or this
     * never ends.
     */
    private void moveCursor(boolean backwards, int count)
    {
        // entries that are hidden in the current state are skipped
        if(backwards)
        {
            do
            {
                do
                {
                    selectedIndex--;
                    if(selectedIndex < 0)
                    {
                        selectedIndex = count - 1;
                    }
                } while(!hasProgress && mainMenuIds[selectedIndex] == 11);
            } while(hideLinkEntry && mainMenuIds[selectedIndex] == 6);
        } else
        {
            do
            {
                selectedIndex++;
                if(selectedIndex > count - 1)
                {
                    selectedIndex = 0;
                }
            } while(!hasProgress && mainMenuIds[selectedIndex] == 11 || hideLinkEntry && mainMenuIds[selectedIndex] == 6);
        }
    }

    private void activatePauseMenu()
    {
        switch(pauseMenuIds[selectedIndex])
        {
        case 11: // '\013'
            GameScreen.setInputLock(1);
            byte previousMode = Game.previousMode;
            Game.switchMode(Game.MODE_MENU);
            Game.returnToMode(previousMode);
            break;

        case 4: // '\004'
            primaryTarget = 1;
            backTarget = -1;
            commandId = 313;
            pushMode(8);
            break;

        case 203: 
            showInfoPage(203, 205);
            break;

        case 13: // '\r'
            pushMode(3);
            break;

        case 17: // '\021'
            pushMode(4);
            break;

        case 47: // '/'
            pushMode(5);
            break;

        case 316: 
            requestConfirm(315, Game.currentLevel);
            break;

        default:
            break;
        }
    }

    private void activateSetting()
    {
        switch(settingIds[selectedIndex])
        {
        case 70: // 'F'
            Game.musicOn = !Game.musicOn;
            break;

        case 1: // '\001'
            pushMode(0);
            break;

        // Turning sound (Game.sound) on plays sound 15 once and arms musicDelayTicks for 20 ticks;
        // after that, tick stops it and loops sound 14, the music (Game.playMusic).
        case 15: // '\017'
            Game.sound.setEnabled(!Game.sound.isEnabled());
            if(Game.sound.isEnabled())
            {
                Game.playSound(15);
                musicDelayTicks = 20;
            }
            break;

        default:
            break;
        }
    }

    public final void handlePointer(int x, int y, long time)
    {
        switch(mode)
        {
        case 0: // '\0'
            if(MathUtil.pointInRect(x, y, 0, 275, 50, 25))
            {
                Images.selectLanguage(selectedIndex);
                popMode();
                return;
            }
            if(MathUtil.pointInRect(x, y, 170, 275, 70, 25))
            {
                popMode();
                return;
            }
            // listTop sits 5 pixels above the first row that render draws. Example: item height 15
            // gives rowStep 20, and with 4 languages listTop is 150 - 40 - 5 = 105 and listEnd is
            // 185. A tap at y 130 picks row (130 - 105) / 20 = 1; a tap above 105 moves up and one
            // between 185 and 275 moves down.
            int rowStep = Images.itemHeight() + 5;
            int listTop = 150 - (rowStep * Game.languageCount >> 1) - 5;
            if(MathUtil.pointInRect(x, y, 0, 0, 240, listTop))
            {
                handleKey(1);
            }
            int listEnd = listTop + rowStep * Game.languageCount;
            if(MathUtil.pointInRect(x, y, 0, listEnd, 300, 300 - listEnd - 25))
            {
                handleKey(2);
            }
            if(MathUtil.pointInRect(x, y, 0, listTop, 240, listEnd - listTop))
            {
                int previous = selectedIndex;
                selectedIndex = (y - listTop) / rowStep;
                if(selectedIndex < 0 || selectedIndex >= Game.languageCount)
                {
                    selectedIndex = previous;
                    return;
                }
                Images.selectLanguage(selectedIndex);
                popMode();
                return;
            }
            break;

        case 1: // '\001'
            Images.useFont(Game.fonts[10]);
            // actionStep equals rowHeight from setMode, since both take font 10's item height
            // minus 6. The list starts at y 92, so a tap above it moves up and a tap between the
            // list end and y 275 moves down.
            int actionStep = Images.itemHeight() - 6;
            int actionsEnd = 92 + actionStep * visibleActionCount;
            int spacing = 0;
            if(MathUtil.pointInRect(x, y, 170, 275, 70, 25))
            {
                Game.switchMode(Game.MODE_EXIT);
                return;
            }
            if(MathUtil.pointInRect(x, y, 0, 275, 50, 25))
            {
                activateMainMenu();
                return;
            }
            if(y < 92)
            {
                moveCursor(true, mainMenuIds.length);
                return;
            }
            if(y < actionsEnd)
            {
                // Maps the tapped visible row back to an index in mainMenuIds. The fixed shifts
                // match the rows render skips only when id 11 is at index 1 and id 6 at index 3.
                selectedIndex = (y - 92) / actionStep;
                // hasProgress is recomputed here, as in setMode, because the shifts depend on it.
                hasProgress = !Images.hasLabel(1) || Game.continueLevel != -1;
                // Example: actionStep 20 and a tap at y 135 give row 2; without progress it
                // becomes 3, and with hideLinkEntry as well it becomes 4.
                if(selectedIndex > 0 && !hasProgress)
                {
                    selectedIndex++;
                }
                if(selectedIndex > 2 && hideLinkEntry)
                {
                    selectedIndex++;
                }
                // A tap that still maps to id 11 while there is no progress is ignored.
                if(hasProgress || mainMenuIds[selectedIndex] != 11)
                {
                    activateMainMenu();
                    return;
                }
                break;
            }
            if(y < 275)
            {
                moveCursor(false, mainMenuIds.length);
                return;
            }
            break;

        case 2: // '\002'
            // The confirm box acts on the current pause entry, and when that entry is at index 0
            // it also calls Game.leavePauseMenu. The back box switches to Game.MODE_MENU and
            // leaves the pause menu without the returnToMode that the key path uses.
            if(MathUtil.pointInRect(x, y, 0, 275, 50, 25))
            {
                activatePauseMenu();
                if(selectedIndex == 0)
                {
                    Game.leavePauseMenu();
                }
                return;
            }
            if(MathUtil.pointInRect(x, y, 170, 275, 70, 25))
            {
                GameScreen.setInputLock(1);
                Game.switchMode(Game.MODE_MENU);
                Game.leavePauseMenu();
                return;
            }
            // Rows are item height plus 8 apart from y 74, with 10 extra pixels below them.
            // Example: item height 15 gives menuStep 23, and with 5 items menuEnd is 74 + 115 + 10
            // = 199. A tap at y 195 maps to row 5, which is out of range, so the selection stays.
            // Taps between y 64 and 74 hit no region.
            int menuStep = Images.itemHeight() + 8;
            int menuEnd = 74 + menuStep * pauseMenuIds.length + 10;
            if(MathUtil.pointInRect(x, y, 0, 0, 240, 64))
            {
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    selectedIndex = pauseMenuIds.length - 1;
                }
            }
            if(MathUtil.pointInRect(x, y, 0, menuEnd, 300, 300 - menuEnd - 25))
            {
                selectedIndex = (selectedIndex + 1) % pauseMenuIds.length;
            }
            if(MathUtil.pointInRect(x, y, 0, 74, 240, menuEnd - 74))
            {
                int previous = selectedIndex;
                selectedIndex = (y - 74) / menuStep;
                if(selectedIndex < 0 || selectedIndex >= pauseMenuIds.length)
                {
                    selectedIndex = previous;
                    return;
                }
                activatePauseMenu();
                return;
            }
            break;

        case 3: // '\003'
            if(MathUtil.pointInRect(x, y, 0, 275, 50, 25))
            {
                activateSetting();
                return;
            }
            if(MathUtil.pointInRect(x, y, 170, 275, 70, 25))
            {
                popMode();
                return;
            }
            // Same layout as the pause list, but starting at y 112 with no extra margin. The tap
            // region for previous ends at y 97, so taps from 97 to 112 do nothing.
            int settingStep = Images.itemHeight() + 8;
            int settingEnd = 112 + settingStep * settingIds.length;
            if(MathUtil.pointInRect(x, y, 0, 0, 240, 97))
            {
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    selectedIndex = settingIds.length - 1;
                }
            }
            if(MathUtil.pointInRect(x, y, 0, settingEnd, 300, 300 - settingEnd - 25))
            {
                selectedIndex = (selectedIndex + 1) % settingIds.length;
            }
            if(MathUtil.pointInRect(x, y, 0, 112, 240, settingEnd - 112))
            {
                int previous = selectedIndex;
                selectedIndex = (y - 112) / settingStep;
                if(selectedIndex < 0 || selectedIndex >= settingIds.length)
                {
                    selectedIndex = previous;
                    return;
                }
                activateSetting();
                return;
            }
            break;

        case 5: // '\005'
            // The back box pops the history, and only when popMode fails does it switch to
            // Game.MODE_MENU. After a successful pop the tap falls through to the y tests, where y
            // 275 or more passes the test for next. The handleKey call it makes then returns at
            // once if popMode started a slide.
            if(!MathUtil.pointInRect(x, y, 0, 275, 50, 25) && MathUtil.pointInRect(x, y, 170, 275, 70, 25) && !popMode())
            {
                GameScreen.setInputLock(1);
                Game.switchMode(Game.MODE_MENU);
                return;
            }
            if(y < 69)
            {
                handleKey(1);
                return;
            }
            if(y > 210)
            {
                handleKey(2);
                return;
            }
            break;

        case 4: // '\004'
            if(MathUtil.pointInRect(x, y, 0, 275, 50, 25))
            {
                Game.selectedObjective = highlightedObjective;
                return;
            } else
            if(MathUtil.pointInRect(x, y, 170, 275, 70, 25) && !popMode())
            {
                Game.switchMode(Game.MODE_MENU);
                return;
            }
            // Taps above y 75, where render starts drawItems, scroll up, and taps below listBottom
            // scroll down, one row per tap through handleKey.
            if(y < 75)
            {
                handleKey(1);
                return;
            }
            if(y > listBottom)
            {
                handleKey(2);
                return;
            }
            break;

        case 7: // '\007'
            if(MathUtil.pointInRect(x, y, 170, 275, 70, 25))
            {
                popMode();
                return;
            }
            // The two boxes between the buttons page the text: the one at x 120 goes forward and
            // the one at x 70 goes back, under the arrows render draws at x 142 and 98.
            if(MathUtil.pointInRect(x, y, 120, 275, 50, 25) && Game.labelLines[0] > (selectedIndex + 1) * 12)
            {
                selectedIndex++;
            }
            if(MathUtil.pointInRect(x, y, 70, 275, 50, 25) && selectedIndex > 0)
            {
                selectedIndex--;
                return;
            }
            break;

        // Mode 8 taps forward to handleKey, so the same targets and -1 handling apply.
        case 8: // '\b'
            if(MathUtil.pointInRect(x, y, 0, 275, 50, 25))
            {
                handleKey(32);
                return;
            }
            if(MathUtil.pointInRect(x, y, 170, 275, 70, 25))
            {
                handleKey(64);
                return;
            }
            break;

        case 6: // '\006'
            // The confirm box starts the selected level, or asks first with command 137 when there
            // is progress.
            if(MathUtil.pointInRect(x, y, 0, 275, 50, 25))
            {
                if(!hasProgress)
                {
                    for(int flag = 0; flag < Game.flagCount; flag++)
                    {
                        Game.runFlags[flag] = false;
                    }

                    Game.saveFlags();
                    startLevel(selectedIndex);
                } else
                {
                    requestConfirm(137, selectedIndex);
                }
                return;
            }
            if(MathUtil.pointInRect(x, y, 170, 275, 70, 25))
            {
                popMode();
                return;
            }
            // Rows are 25 pixels apart from y 66, as in render, and rowCount from the last render
            // bounds the area that can be tapped.
            int rowsEnd = 66 + 25 * rowCount;
            int rowOffset = 0;
            if(MathUtil.pointInRect(x, y, 0, 66, 240, rowsEnd - 66))
            {
                int previous = selectedIndex;
                selectedIndex = (y - 66) / 25;
                // hidden levels take no row, so skip over them
                for(int row = 0; row <= selectedIndex; row++)
                {
                    if(Game.levels[row][7] == 0)
                    {
                        selectedIndex++;
                    }
                }

                // Example: with level 1 hidden, a tap at y 95 gives row 1; the loop finds level 1
                // hidden and moves to 2, so the second visible row maps to level 2. Rows that
                // render draws for levels above Game.maxLevel are rejected here.
                if(selectedIndex < 0 || selectedIndex > Game.maxLevel)
                {
                    selectedIndex = previous;
                    return;
                }
                if(selectedIndex <= Game.maxLevel)
                {
                    if(!hasProgress)
                    {
                        for(int flag = 0; flag < Game.flagCount; flag++)
                        {
                            Game.runFlags[flag] = false;
                        }

                        Game.saveFlags();
                        startLevel(selectedIndex);
                    } else
                    {
                        requestConfirm(137, selectedIndex);
                    }
                }
            }
            break;

        default:
            return;
        }
    }

    /**
     * Per-frame update. It counts down the music delay, advances the slide, and moves the
     * highlight under the pointer in modes 0, 1, 2, 3 and 6 using the same row formulas as
     * handlePointer (Game.getPointerY returns -1 when there is nothing to follow). It then does
     * the per-mode bookkeeping.
     */
    public final void tick()
    {
        // musicDelayTicks is -1 while idle. It counts down from the 20 set by the sound setting. On
        // reaching 0 with the sound still enabled, it stops the sound, loops sound 14
        // (Game.playMusic, only with music on) and goes idle. If the sound was disabled
        // in the meantime, the counter stays at 0 and nothing more happens.
        if(musicDelayTicks > 0 && --musicDelayTicks == 0 && Game.sound.isEnabled())
        {
            Game.sound.stop();
            Game.playMusic(14);
            musicDelayTicks = -1;
        }
        if(transitioning)
        {
            updateSlide();
            // setMode runs on the tick when the bars meet. During the following ticks the bars
            // open while slideDone stays true, but slideOffset is no longer 0, so this does not
            // fire twice.
            if(slideDone && slideOffset == 0)
            {
                setMode(pendingMode);
            }
        }
        switch(mode)
        {
        case 0: // '\0'
            int rowStep = Images.itemHeight() + 5;
            int listTop = 150 - (rowStep * Game.languageCount >> 1) - 5;
            int pointerY;
            if((pointerY = Game.getPointerY()) != -1)
            {
                int previous = selectedIndex;
                // A hover outside the rows keeps the previous selection, as the tap path does.
                selectedIndex = (pointerY - listTop) / rowStep;
                if(selectedIndex < 0 || selectedIndex >= Game.languageCount)
                {
                    selectedIndex = previous;
                }
            }
            break;

        case 6: // '\006'
            int offset = 0;
            int levelPointerY;
            if((levelPointerY = Game.getPointerY()) != -1)
            {
                int previous = selectedIndex;
                // Uses the same hidden-level skip as the tap path, also bounded by
                // Game.levels.length so that column 7 is never read past the table.
                selectedIndex = (levelPointerY - 66) / 25;
                int row = 0;
                while(row <= selectedIndex && row < Game.levels.length) 
                {
                    if(Game.levels[row][7] == 0)
                    {
                        selectedIndex++;
                        if(selectedIndex < 0 || selectedIndex >= Game.levels.length)
                        {
                            selectedIndex = previous;
                        }
                    }
                    row++;
                }
                if(selectedIndex < 0 || selectedIndex > Game.maxLevel)
                {
                    selectedIndex = previous;
                }
            }
            break;

        case 2: // '\002'
            int menuOffset = 0;
            int menuPointerY;
            if((menuPointerY = Game.getPointerY()) != -1)
            {
                int previous = selectedIndex;
                selectedIndex = (menuPointerY - 74) / (Images.itemHeight() + 8);
                if(selectedIndex < 0 || selectedIndex >= pauseMenuIds.length)
                {
                    selectedIndex = previous;
                }
            }
            break;

        case 1: // '\001'
            int actionStep = Images.itemHeight() - 6;
            int actionPointerY;
            if((actionPointerY = Game.getPointerY()) != -1)
            {
                int previous = selectedIndex;
                // A hover below the last visible row keeps the previous selection before any shift
                // for hidden entries is applied.
                selectedIndex = (actionPointerY - 92) / actionStep;
                if(selectedIndex < 0 || selectedIndex >= visibleActionCount)
                {
                    selectedIndex = previous;
                } else
                {
                    // The entries render hides (id 11 without progress, id 6 while hideLinkEntry)
                    // are stepped over when mapping the hovered row.
                    for(int action = 0; action <= selectedIndex; action++)
                    {
                        if(!hasProgress && mainMenuIds[action] == 11 || hideLinkEntry && mainMenuIds[action] == 6)
                        {
                            selectedIndex++;
                        }
                    }

                    if(selectedIndex < 0 || selectedIndex >= mainMenuIds.length)
                    {
                        selectedIndex = previous;
                    }
                }
            }
            break;

        case 3: // '\003'
            int settingStep = Images.itemHeight() + 8;
            int settingPointerY;
            if((settingPointerY = Game.getPointerY()) != -1)
            {
                int previous = selectedIndex;
                selectedIndex = (settingPointerY - 112) / settingStep;
                if(selectedIndex < 0 || selectedIndex >= settingIds.length)
                {
                    selectedIndex = previous;
                }
            }
            break;
        }
        // Modes 2 and 3 advance the highlight animation. Mode 4 recounts the non-empty objectives and
        // resets visibleRows to that count before drawItems trims it.
        switch(mode)
        {
        case 1: // '\001'
            return;

        default:
            return;

        case 2: // '\002'
        case 3: // '\003'
            scroller.advance();
            return;

        case 5: // '\005'
            // Mode 5 sets scrollLimit to entryCount here, and render then replaces it with the
            // number of rows it drew.
            scrollLimit = entryCount;
            return;

        case 4: // '\004'
            selectableCount = 0;
            for(int objective = 0; objective < Game.objectiveCount; objective++)
            {
                if(Game.objectives[objective].state != 0)
                {
                    selectableCount++;
                }
            }

            visibleRows = selectableCount;
            return;
        }
    }

    /**
     * Draws the objectives whose state is not 0 as wrapped labels from y downward, after skipping the
     * first scrollOffset of them. Game.labelLines[0] is used as the line count, so a row is itemHeight
     * * lines + 3 pixels tall. The row that first reaches past y 225 is still drawn, and the loop
     * stops at the next non-empty objective. visibleRows then becomes the number of rows before that
     * one.
     */
    public final void drawItems(Painter g2, int y, boolean interactive)
    {
        boolean roomLeft = true;
        int counted = 0;
        int startY = y;
        Images.useFont(Game.fonts[0]);
        if(Game.objectiveCount <= 0)
        {
            return;
        }
        for(int objective = 0; objective < Game.objectiveCount; objective++)
        {
            if(Game.objectives[objective].state == 0)
            {
                continue;
            }
            if(!roomLeft)
            {
                break;
            }
            // Non-empty objectives before scrollOffset are counted but not drawn, so counted, and
            // selectedIndex with it, numbers every non-empty objective from the top.
            if(counted < scrollOffset)
            {
                counted++;
                continue;
            }
            // State 2 draws with font 0 and icon group 6; any other non-zero state draws with font
            // 3 and group 7.
            if(Game.objectives[objective].state == 2)
            {
                Images.useFont(Game.fonts[0]);
            } else
            {
                Images.useFont(Game.fonts[3]);
            }
            Game.labelText = Images.loadLabel(Game.objectives[objective].nameId, Game.labelText);
            Game.labelLines = Images.wrapLabel(Game.labelText, Game.labelLines, 195, (short)124);
            if(y + Images.itemHeight() * Game.labelLines[0] > 225)
            {
                roomLeft = false;
                visibleRows = counted - scrollOffset;
            }
            if(counted == selectedIndex && interactive)
            {
                // highlightedObjective keeps the objective index, not the row, so confirm in mode 4 picks
                // the objective the highlight was last drawn on.
                highlightedObjective = objective;
                Game.fillTranslucent(g2, -1437248171, 0, y, 240, Images.itemHeight() * Game.labelLines[0]);
            }
            Images.drawWrapped(Game.labelText, Game.labelLines, 1, Game.labelLines[0], 45, y, 20);
            if(Game.objectives[objective].state == 2)
            {
                // The icon is centred on the row: y plus half of (lines times item height + 3).
                // Example: item height 15 and 2 lines give y + 16.
                Game.sheets[10].drawGroup(6, 22, y + (Images.itemHeight() * Game.labelLines[0] + 3 >> 1), 0);
            } else
            {
                Game.sheets[10].drawGroup(7, 22, y + (Images.itemHeight() * Game.labelLines[0] + 3 >> 1), 0);
            }
            // The sheet 7 marker shows the objective picked by confirm (Game.selectedObjective),
            // which is separate from the highlight.
            if(Game.selectedObjective == objective && interactive)
            {
                Game.sheets[7].drawGroup(55, 6, y + (Images.itemHeight() * Game.labelLines[0] + 3 >> 1) - 1, 0);
            }
            y += Images.itemHeight() * Game.labelLines[0] + 3;
            counted++;
        }

        // Arrows above and below the list appear when more than one row was counted; in
        // Game.MODE_BRIEFING only when visibleRows also exceeds Game.objectiveCount.
        if(counted > 1)
        {
            if(Game.mode != Game.MODE_BRIEFING)
            {
                Game.sheets[10].drawGroup(20, 120, startY - 12, 0);
                Game.sheets[10].drawGroup(22, 120, y + 11, 0);
            } else
            if(visibleRows > Game.objectiveCount)
            {
                Game.sheets[10].drawGroup(20, 120, startY - 12, 0);
                Game.sheets[10].drawGroup(22, 120, y + 11, 0);
            }
        }
        listBottom = y;
    }

    /**
     * Example: at slideOffset 94 the bars cover y 0 to 56 and 244 to 300; at 0 each bar is 150
     * tall and together they cover the whole screen. Group 5 is drawn at each inner edge.
     */
    public final void drawTransitionBars(Painter g2)
    {
        Game.fillTranslucent(g2, -16777216, 0, 0, 240, 150 - slideOffset);
        Game.fillTranslucent(g2, -16777216, 0, 150 + slideOffset, 240, 150 - slideOffset);
        Game.sheets[10].drawGroup(5, 120, 150 - slideOffset, 0);
        Game.sheets[10].drawGroup(5, 120, 150 + slideOffset, 0);
    }

    /**
     * Starts with the screen covered (offset 0) and only opens the bars. slideDone stays false
     * until they are open, so tick never calls setMode for this slide.
     */
    public final void startLevelTransition()
    {
        transitioning = true;
        slideClosing = true;
        slideOffset = 0;
        slideDone = false;
    }

    /**
     * Locks input on every call. When closing, the offset halves 94, 47, 23, 11, 5, 2 and snaps to
     * 0 on the fifth call. When opening, it moves halfway to 94 each call, going 47, 70, 82, 88,
     * 91, and snaps to 94 on the fifth call, which also ends transitioning.
     */
    public final void updateSlide()
    {
        GameScreen.setInputLock(1);
        if(slideClosing)
        {
            slideOffset = (slideOffset + 94) / 2;
            if(94 - slideOffset < 4)
            {
                slideOffset = 94;
                slideDone = true;
                transitioning = false;
            }
        } else
        {
            slideOffset /= 2;
            if(slideOffset < 4)
            {
                slideOffset = 0;
                slideDone = true;
                slideClosing = true;
            }
        }
    }

    /**
     * Draws the current mode, then the bars while a slide runs. Most modes skip their buttons
     * during a slide. The values this stores for the input handlers (rowCount, scrollLimit, and
     * listBottom, visibleRows and highlightedObjective through drawItems) come from the mode drawn
     * on this frame.
     */
    public final void render(Painter g2)
    {
        // Paired with popHalfSize at the end, so any early return added in between must still pop.
        Animation.pushHalfSize(false);
        switch(mode)
        {
        case 8: // '\b'
            Game.drawQuestion(commandId);
            break;

        case 7: // '\007'
            int lineCount = 0;
            drawHeader(33);
            Game.fillTranslucent(g2, Integer.MIN_VALUE, 0, 0, 240, 300);
            if(titleText != null)
            {
                Images.useFont(Game.fonts[4]);
                Images.drawLabel(titleText, 120, 16, 17);
            }
            if(bodyText != null)
            {
                Images.useFont(Game.fonts[0]);
                lineCount = Game.labelLines[0] - selectedIndex * 12 <= 12 ? Game.labelLines[0] - selectedIndex * 12 : 12;
                Images.drawWrapped(bodyText, Game.labelLines, selectedIndex * 12 + 1, lineCount, 10, 55, 20);
            }
            if(!transitioning)
            {
                Images.useFont(Game.fonts[0]);
                // Rounds up: 30 lines give 3 pages and 24 give 2.
                int pageCount = Game.labelLines[0] % 12 <= 0 ? Game.labelLines[0] / 12 : Game.labelLines[0] / 12 + 1;
                Game.scratchText.clear();
                Game.scratchText.append(selectedIndex + 1).append(" / ");
                Game.scratchText.append(pageCount);
                Images.drawLabel(Game.scratchText, 120, 299, 33);
                if(selectedIndex > 0)
                {
                    Game.sheets[7].drawGroup(54, 98, 291, 0);
                }
                if(Game.labelLines[0] > (selectedIndex + 1) * 12)
                {
                    Game.sheets[7].drawGroup(55, 142, 291, 0);
                }
                drawButtons(false);
            }
            break;

        case 0: // '\0'
            drawHeader(33);
            Game.fillTranslucent(g2, Integer.MIN_VALUE, 0, 0, 240, 300);
            drawDivider();
            Images.useFont(Game.fonts[4]);
            Game.labelText = Images.loadLabelAt(Images.getLanguage(), 1, Game.labelText);
            Images.drawLabel(Game.labelText, 120, 16, 17);
            Images.useFont(Game.fonts[0]);
            int rowStep = Images.itemHeight() + 5;
            // Centres the rows on y 150. Example: 4 rows of 20 pixels start at 110.
            int rowY = 150 - (rowStep * Game.languageCount >> 1);
            for(int entry = 0; entry < Game.languageCount; entry++)
            {
                Images.loadLabelAt(entry, 0, Game.labelText);
                if(entry == selectedIndex)
                {
                    Images.useFont(Game.fonts[3]);
                    Images.drawLabel(Game.labelText, 120, rowY, 17);
                    Images.useFont(Game.fonts[0]);
                } else
                {
                    Images.drawLabel(Game.labelText, 120, rowY, 1);
                }
                rowY += rowStep;
            }

            drawButtons(true);
            break;

        case 6: // '\006'
            drawHeader(31);
            Game.fillTranslucent(g2, Integer.MIN_VALUE, 0, 0, 240, 300);
            Images.useFont(Game.fonts[4]);
            Game.labelText = Images.loadLabel(119, Game.labelText);
            Images.drawLabel(Game.labelText, 120, 18, 17);
            int row = 0;
            int level = 0;
            for(level = 0; level < Game.levels.length; level++)
            {
                if(Game.levels[level][7] == 0)
                {
                    continue;
                }
                if(level == selectedIndex)
                {
                    Game.fillTranslucent(g2, -1594954002, 0, 66 + row * 25 + 3, 240, 19);
                }
                // Levels above Game.maxLevel are still listed, drawn with group 57 instead of 56,
                // but neither keys nor taps can choose them.
                Game.sheets[10].drawGroup(level <= Game.maxLevel ? 56 : 57, 0, 66 + row * 25, 0);
                if(level == selectedIndex)
                {
                    Images.useFont(Game.fonts[9]);
                } else
                {
                    Images.useFont(Game.fonts[10]);
                }
                Game.labelText = Images.loadLabel(Game.levels[level][4], Game.labelText);
                Images.drawLabel(Game.labelText, 45, 66 + row * 25, 20);
                row++;
            }

            rowCount = row;
            if(!transitioning)
            {
                drawButtons(true);
            }
            break;

        case 1: // '\001'
            Game.sheets[13].drawGroup(2, 0, 0, 0);
            // The selected row's position on screen is selectedIndex minus the hidden entries
            // before it.
            int visibleIndex = selectedIndex;
            for(int action = 0; action < selectedIndex; action++)
            {
                if(!hasProgress && mainMenuIds[action] == 11 || hideLinkEntry && mainMenuIds[action] == 6)
                {
                    visibleIndex--;
                }
            }

            int lineY = 92;
            // Example: rowHeight 20 and on-screen row 2 put the marker at 92 + 40 + 13 = 145.
            int markerY = 92 + visibleIndex * rowHeight;
            markerY += 13;
            Game.sheets[10].drawGroup(46, 180, 92 - rowHeight + 5, 0);
            Game.sheets[10].drawGroup(45, 210, markerY, 0);
            int drawn = 0;
            for(int index = 0; index < mainMenuIds.length; index++)
            {
                if(!hasProgress && mainMenuIds[index] == 11 || hideLinkEntry && mainMenuIds[index] == 6)
                {
                    continue;
                }
                if(index == selectedIndex)
                {
                    Images.useFont(Game.fonts[9]);
                } else
                {
                    Images.useFont(Game.fonts[10]);
                }
                Game.labelText = Images.loadLabel(mainMenuIds[index], Game.labelText);
                // rows near the marker are pushed to the left
                int distance = Math.abs(lineY + 13 - markerY);
                // Rows are rowHeight apart, so only the row level with the marker has a distance
                // below rowHeight; with distance 0 it moves 17 pixels left, to x 208.
                Images.drawLabel(Game.labelText, 225 - (distance >= rowHeight ? 0 : 17 - distance), lineY, 9);
                // Entry id 6 gets a two-pixel line the width of its text just below its row.
                if(mainMenuIds[index] == 6)
                {
                    int rightX = 225 - (distance >= rowHeight ? 0 : 17 - distance);
                    g2.setColor(6903635);
                    g2.drawLine(rightX - Images.textWidth(Game.labelText), lineY + rowHeight + 3, rightX, lineY + rowHeight + 3);
                    g2.drawLine(rightX - Images.textWidth(Game.labelText), lineY + rowHeight + 4, rightX, lineY + rowHeight + 4);
                }
                lineY += rowHeight;
            }

            Game.sheets[10].drawGroup(47, 180, lineY + rowHeight, 0);
            if(!transitioning)
            {
                drawButtons(true);
            }
            break;

        case 2: // '\002'
            drawHeader(33);
            Game.fillTranslucent(g2, Integer.MIN_VALUE, 0, 0, 240, 300);
            Images.useFont(Game.fonts[4]);
            Game.labelText = Images.loadLabel(7, Game.labelText);
            Images.drawLabel(Game.labelText, 120, 16, 17);
            Images.useFont(Game.fonts[0]);
            int menuStep = Images.itemHeight() + 8;
            int menuY = 74;
            Game.sheets[10].drawGroup(46, 120, 74 - 23, 0);
            for(int item = 0; item < pauseMenuIds.length; item++)
            {
                if(item == selectedIndex)
                {
                    Images.useFont(Game.fonts[3]);
                } else
                {
                    Images.useFont(Game.fonts[0]);
                }
                Game.labelText = Images.loadLabel(pauseMenuIds[item], Game.labelText);
                Images.drawLabel(Game.labelText, 90, menuY, 20);
                if(item == selectedIndex)
                {
                    scroller.drawAt(g2, 90, menuY);
                    Game.sheets[10].drawGroup(30, 90, menuY, 0);
                }
                menuY += menuStep;
            }

            Game.sheets[10].drawGroup(47, 120, menuY + 20, 0);
            drawButtons(true);
            break;

        case 3: // '\003'
            drawHeader(33);
            Game.fillTranslucent(g2, Integer.MIN_VALUE, 0, 0, 240, 300);
            drawDivider();
            Images.useFont(Game.fonts[4]);
            Game.labelText = Images.loadLabel(13, Game.labelText);
            Images.drawLabel(Game.labelText, 120, 16, 17);
            Images.useFont(Game.fonts[0]);
            int settingStep = Images.itemHeight() + 8;
            int settingY = 112;
            Game.sheets[10].drawGroup(46, 120, 112 - 25, 0);
            for(int setting = 0; setting < settingIds.length; setting++)
            {
                if(setting == selectedIndex)
                {
                    Images.useFont(Game.fonts[3]);
                } else
                {
                    Images.useFont(Game.fonts[0]);
                }
                if(settingIds[setting] == 1)
                {
                    Game.labelText = Images.loadLabelAt(Images.getLanguage(), settingIds[setting], Game.labelText);
                } else
                {
                    Game.labelText = Images.loadLabel(settingIds[setting], Game.labelText);
                }
                Images.drawLabel(Game.labelText, 90, settingY, 20);
                switch(settingIds[setting])
                {
                case 1: // '\001'
                    Game.labelText = Images.loadLabelAt(Images.getLanguage(), 0, Game.labelText);
                    Images.drawLabel(Game.labelText, 150, settingY, 20);
                    break;

                case 70: // 'F'
                    if(Game.musicOn)
                    {
                        Game.labelText = Images.loadLabel(67, Game.labelText);
                    } else
                    {
                        Game.labelText = Images.loadLabel(68, Game.labelText);
                    }
                    Images.drawLabel(Game.labelText, 150, settingY, 20);
                    break;

                case 15: // '\017'
                    if(Game.sound.isEnabled())
                    {
                        Game.labelText = Images.loadLabel(67, Game.labelText);
                    } else
                    {
                        Game.labelText = Images.loadLabel(68, Game.labelText);
                    }
                    Images.drawLabel(Game.labelText, 150, settingY, 20);
                    break;
                }
                if(setting == selectedIndex)
                {
                    scroller.drawAt(g2, 90, settingY);
                    Game.sheets[10].drawGroup(30, 90, settingY, 0);
                }
                settingY += settingStep;
            }

            Game.sheets[10].drawGroup(47, 120, settingY + 15, 0);
            if(!transitioning)
            {
                drawButtons(true);
            }
            break;

        case 4: // '\004'
            drawHeader(33);
            Game.fillTranslucent(g2, Integer.MIN_VALUE, 0, 0, 240, 300);
            Images.useFont(Game.fonts[4]);
            Game.labelText = Images.loadLabel(17, Game.labelText);
            Images.drawLabel(Game.labelText, 120, 16, 17);
            drawItems(g2, 75, true);
            if(!transitioning)
            {
                if(selectableCount > 1)
                {
                    drawButtons(true);
                } else
                {
                    drawButtons(false);
                }
            }
            break;

        case 5: // '\005'
            drawHeader(33);
            Game.fillTranslucent(g2, Integer.MIN_VALUE, 0, 0, 240, 300);
            Images.useFont(Game.fonts[4]);
            Game.labelText = Images.loadLabel(47, Game.labelText);
            Images.drawLabel(Game.labelText, 120, 16, 17);
            Images.useFont(Game.fonts[0]);
            int counted = 0;
            // Entries are 40 pixels apart from y 69. The entry whose bottom would pass 210 is
            // still drawn and ends the list, so at most four rows show, at y 69, 109, 149 and 189.
            int entryY = 69;
            int roomLeft = 1;
            if(scrollOffset > 0)
            {
                Game.sheets[10].drawGroup(46, 120, 57, 0);
            }
            for(int flag = 0; flag < Game.flagCount; flag++)
            {
                if(roomLeft != 0)
                {
                    if(counted >= scrollOffset)
                    {
                        Game.labelText = Images.loadLabel(Game.flagLabels[flag], Game.labelText);
                        Game.scratchText.clear();
                        Game.scratchText.append(Game.labelText);
                        // Flags from 20 up belong to level flag - 20, whose name is appended in
                        // quotes after the flag's own label. Hidden ones and flags 23 and 25 are
                        // skipped without being counted.
                        if(flag >= 20)
                        {
                            // hidden entries are skipped without being counted
                            if(!isVisibleItem(flag) || flag == 23 || flag == 25)
                            {
                                continue;
                            }
                            Game.scratchText.append("\"");
                            Game.labelText = Images.loadLabel(Game.levels[flag - 20][4], Game.labelText);
                            Game.scratchText.append(Game.labelText);
                            Game.scratchText.append("\"");
                        }
                        Game.labelLines = Images.wrapLabel(Game.scratchText, Game.labelLines, 180, (short)124);
                        int frame = 10;
                        // Earned flags use frame 9 and the rest use frame 10.
                        if(Game.earnedFlags[flag])
                        {
                            frame = 9;
                        }
                        Game.sheets[10].drawGroup(frame, 118, entryY, 0);
                        if(entryY + 40 > 210)
                        {
                            roomLeft = 0;
                        }
                        Images.drawWrapped(Game.scratchText, Game.labelLines, 1, Game.labelLines[0], 50, entryY + 20 - 4, 6);
                        entryY += 40;
                    }
                    counted++;
                    continue;
                }
                // Once the list is full, the down arrow is drawn if another entry that
                // isVisibleItem accepts follows.
                if(isVisibleItem(flag))
                {
                    Game.sheets[10].drawGroup(47, 120, entryY + 11, 0);
                    break;
                }
            }

            // counted includes the entries skipped before scrollOffset, so the difference is the
            // number of rows drawn.
            scrollLimit = counted - scrollOffset;
            if(!transitioning)
            {
                drawButtons(false);
            }
            break;
        }
        if(transitioning)
        {
            drawTransitionBars(g2);
        }
        Animation.popHalfSize();
    }

    public static void drawHeader(int y)
    {
        if(Game.sheets[13] != null)
        {
            Game.sheets[13].drawGroup(0, 0, 0, 0);
        }
        Game.sheets[10].drawGroup(19, 120, y, 0);
    }

    /**
     * The left button is drawn only when showConfirm is true. It uses frame 49 instead of 48 while
     * the pointer holds the left area or key 32 is held, and the right one 51 instead of 50 while
     * the pointer holds the right area or key 64 is held.
     */
    private static void drawButtons(boolean showConfirm)
    {
        if(showConfirm)
        {
            if(MathUtil.pointInRect(Game.lastPointerX, Game.lastPointerY, 0, 275, 50, 25) && Game.pointerHeld || GameScreen.isHeld(32))
            {
                Game.sheets[7].drawGroup(49, 13, 286, 0);
            } else
            {
                Game.sheets[7].drawGroup(48, 13, 286, 0);
            }
        }
        if(MathUtil.pointInRect(Game.lastPointerX, Game.lastPointerY, 170, 275, 70, 25) && Game.pointerHeld || GameScreen.isHeld(64))
        {
            Game.sheets[7].drawGroup(51, 226, 286, 0);
        } else
        {
            Game.sheets[7].drawGroup(50, 226, 286, 0);
        }
    }

    private static boolean isVisibleItem(int index)
    {
        if(index < 20)
        {
            return true;
        }
        return MathUtil.hasFlag(Game.levels[index - 20][6], 8);
    }

    private static void drawDivider()
    {
        Game.sheets[10].drawGroup(2, 119, 56, 0);
        Game.sheets[10].drawGroup(2, 121, 264, 3);
    }

    public final void setMode(int newMode)
    {
        Game.clearInput();
        if(mode == 0)
        {
            Game.saveSettings();
        }
        mode = newMode;
        selectedIndex = mode == 7 ? 0 : selectionByMode[mode];
        if(mode == 1)
        {
            hasProgress = !Images.hasLabel(1) || Game.continueLevel != -1;
            if(Game.levelLoaded)
            {
                Game.unloadLevel();
                Game.releasePack();
            }
            Images.useFont(Game.fonts[10]);
            rowHeight = Images.itemHeight() - 6;
            if(Game.levelKind == 2)
            {
                // An IOException here is only printed and the menu still opens; Game.levelKind has already
                // become 1.
                try
                {
                    Game.levelKind = 1;
                    Game.loadSheet(12);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
            // hideLinkEntry hides the id 6 entry (the link) when the MIDlet has no MIDlet-Info-URL
            // (Game.hasInfoUrl), and no progress hides id 11. visibleActionCount counts what is
            // left, and it bounds hovering over this list.
            hideLinkEntry = !Game.instance.hasInfoUrl();
            // Example: 7 ids with no info URL and no progress leave 5 visible rows.
            visibleActionCount = mainMenuIds.length;
            if(hideLinkEntry)
            {
                visibleActionCount--;
            }
            if(!hasProgress)
            {
                visibleActionCount--;
            }
        }
        scroller.setFrame(1);
        if(mode == 5)
        {
            entryCount = 0;
            for(int flag = 0; flag < Game.flagCount; flag++)
            {
                // Flags 23 and 25 are left out, as render never draws them.
                if(isVisibleItem(flag) && flag != 23 && flag != 25)
                {
                    entryCount++;
                }
            }

        }
    }

    /**
     * Starts a slide toward target with the bars closing from offset 94, and tick switches once
     * they meet. If target is already the mode, nothing happens, so a push or pop to the same mode
     * changes only the history.
     */
    private void requestMode(int target)
    {
        if(target != mode)
        {
            transitioning = true;
            slideClosing = false;
            pendingMode = target;
            slideDone = false;
            slideOffset = 94;
        }
    }
}
