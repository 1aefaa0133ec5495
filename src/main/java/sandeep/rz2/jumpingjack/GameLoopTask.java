/*
 * Runs one frame of the game on each timer tick: it polls keys, draws the screen for the canvas's
 * current mode into the canvas graphics, may switch to another mode, then flushes. The modes are 0
 * for the intro, 1 for dragons flying after a level is cleared, 2 for the stage map where a block
 * is picked, 3 for the info pages, 4 for the menu, 5 for the credits, 8 for the tiles shaking and
 * falling, and 10 for play. The canvas holds the shared state: mode, frame counter, sub-state,
 * selected block, key state, sprites and map. This task keeps the per-level `passed` flags and the
 * page index. Play returns to the map when one cell is left, and completeLevel moves to the next
 * level once every block of the level is passed.
 */
package sandeep.rz2.jumpingjack;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

/**
 * A TimerTask, so run is called by the timer's thread. Each call draws one frame and keeps no loop
 * of its own; all progress lives in the frame counter and mode stored on the canvas.
 */
final class GameLoopTask extends TimerTask {

    private final JumpGameCanvas canvas;
    /**
     * Holds one flag per block of the current level. The slot is selected % 3, or slot 3 for block
     * 18. The array has three slots, and four on level 5, where block 18 is the extra block.
     * completeLevel clears it.
     */
    private boolean passed[];
    /**
     * Holds the image loaded from /b.png at construction, drawn eight times in the intro. When the
     * intro ends it is replaced by /marker.png, which mode 2 draws at the bonus spots. If a load
     * throws, the stack trace is printed and the field keeps its earlier value, which is null
     * after a failure in the constructor.
     */
    private Image blockImage;
    /**
     * Holds the stage number. It is seeded from the level, set from the chosen block (selected /
     * 3) and raised by one in completeLevel.
     */
    private int infoPage, stage;
    /**
     * Hold map coordinates for the 19 blocks, indexed 3 * level + i for levels 0 to 5, with block
     * 18 as the extra block of level 5. Mode 2 draws a done marker at (x - 8, y - 16) and steers
     * the jumper toward (x - 7, y - 30).
     */
    int xPositions[], yPositions[];
    /**
     * Hold five bonus spots. Mode 2 draws entries from index `level` to 4, so level 0 shows all
     * five, level 3 shows two, and level 5 shows none.
     */
    private int bonusX[], bonusY[];

    public GameLoopTask(JumpGameCanvas thisCanvas) {
        canvas = thisCanvas;
        // The two arrays must stay the same length, 19, because both are indexed by the selected
        // block. For example, block 0 sits at (50, 32) and block 18 at (124, 94).
        xPositions = new int[]{50, 88, 66, 22, 22, 30, 40, 46, 68, 122, 104, 88, 72, 64, 73, 142, 130, 118, 124};
        yPositions = new int[]{32, 32, 52, 90, 110, 132, 164, 178, 158, 142, 147, 131, 105, 92, 80, 65, 70, 72, 94};
        bonusX = new int[]{14, 36, 90, 60, 110};
        bonusY = new int[]{94, 144, 118, 72, 68};

        // Level 5 needs a fourth flag for block 18, the only block beyond the regular three per
        // level.
        if (canvas.getLevel() == 5) {
            passed = new boolean[4];
        } else {
            passed = new boolean[3];
        }
        // Makes the first stage and the first selected block follow the saved level. For example,
        // level 2 gives stage 2 and selects block 6, the first block of that level.
        stage = canvas.getLevel();
        canvas.setSelected(canvas.getLevel() * 3);
        // Sets the page index to a start value of 20. The first intro branch lowers it once, and
        // the end of the intro sets it to 0 before modes 3 and 5 read it as a page number.
        infoPage = 20;
        // A missing image is only logged, so construction always finishes.
        try {
            blockImage = Image.createImage("/b.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each case draws over the whole screen, starting with the background, so nothing from the
     * previous frame survives. Every case then falls through to the single flushGraphics at the
     * end.
     */
    public final void run() {
        // The returned value is dropped. The branches below read the key value stored on the
        // canvas through getKeyState instead.
        canvas.getKeyStates();
        switch (canvas.getMode()) {
            case 0:
                // Mode 0 increments the counter before testing it, and the frame value picks the
                // intro phase. Below 40 the background is shown. From 40 to 70 the blocks are
                // stacked. At 71 the sub-state is set. From 72 to 99 the menu is painted. From 100
                // on, the menu is set up.
                canvas.advance();
                if (canvas.getFrame() < 40) {
                    canvas.getGraphics().drawImage(canvas.getBackground(), JumpGameCanvas.width / 2, JumpGameCanvas.height / 2, Graphics.HCENTER | Graphics.VCENTER);
                    // Moving the counter straight to 40 makes the background branch run for a
                    // single tick, so the next tick is already in the block phase.
                    canvas.setFrame(40);
                    infoPage--;
                } else if (canvas.getFrame() >= 40 && canvas.getFrame() <= 70) {
                    for (int i = 0; i < 8; i++) {
                        // Stacks eight copies down the centre at y = 30, 50, … , 170.
                        canvas.getGraphics().drawImage(blockImage, JumpGameCanvas.width / 2, 30 + i * 20, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (canvas.getFrame() == 71) {
                    canvas.setSubState(0);
                } else if (canvas.getFrame() > 71 && canvas.getFrame() < 100) {
                    canvas.getGraphics().drawImage(canvas.getBackground(), 0, 0, 0);
                    canvas.paintMenu();
                } else {
                    try {
                        // From here on the field holds the marker image, which mode 2 draws at the
                        // bonus spots.
                        blockImage = Image.createImage("/marker.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    canvas.setFrame(0);
                    infoPage = 0;
                    // Language 0 and 1 pick their own item sets, and any other value gets the
                    // third set. The same three-way choice is used for every label in this method.
                    if (JumpGameCanvas.language == 0) {
                        canvas.setMenuItems(canvas.getJapaneseItems());
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.setMenuItems(canvas.getChineseItems());
                    } else {
                        canvas.setMenuItems(canvas.getRussianItems());
                    }
                    canvas.setMenuSelection(0);
                    canvas.setMode(4);
                    // Clearing the stored key keeps a press made during the intro from acting on
                    // the first menu frame.
                    canvas.setKeyState(0);
                }
                break;
            case 1:
                canvas.getGraphics().drawImage(canvas.getBackground(), 0, 0, 0);
                // Each dragon moves right by 5 plus JumpGameCanvas.random(3) per tick and steps
                // its animation. The dragon sprite is repositioned and painted once for every
                // entry, so one sprite draws the whole flock.
                for (int i = 0; i < canvas.getDragonX().length; i++) {
                    // set position
                    canvas.getDragonX()[i] += 5 + JumpGameCanvas.random(3);
                    canvas.getDragon().setPosition(canvas.getDragonX()[i], canvas.getDragonY()[i]);
                    // animate
                    canvas.getDragon().nextFrame();
                    canvas.getDragon().paint(canvas.getGraphics());
                }
                // the third dragon has left the screen
                if (canvas.getDragonX()[2] >= JumpGameCanvas.width) {
                    // Moves the selection on to the next block so the map opens on it. The check
                    // below keeps the index within the 19 blocks.
                    canvas.moveRight();
                    // Block 18 is the last one; clearing level 5 on it must not step past it.
                    if (canvas.getSelected() > 18) {
                        canvas.setSelected(18);
                    }
                    canvas.setFrame(0);
                    // Resetting the frame and sub-state before the mode hands the map a clean
                    // start, the same way the return from play does.
                    canvas.setSubState(2);
                    canvas.setMode(2);
                }
                break;
            case 2:
                // Starts the track only when it is not already started. This keeps a playing track
                // from restarting every tick.
                if (canvas.getVolume() > 0 && JumpGameCanvas.sounds[0].getState() != Player.STARTED) {
                    try {
                        JumpGameCanvas.sounds[0].start();
                    } catch (Exception e) {
                        System.out.println("exx:" + e);
                        e.printStackTrace();
                    }
                }
                // The soft-key labels sit 10 px above the bottom edge. The right one is
                // right-aligned by hand as width − length × charWidth − 10, with charWidth
                // measured from one glyph of the current script. For example, a width of 176 and a
                // glyph 8 px wide place "Старт" (5 chars) at 176 − 40 − 10 = 126.
                canvas.getGraphics().drawImage(canvas.getBackground(), 0, 0, 0);
                canvas.getGraphics().setFont(canvas.getFont());
                canvas.getGraphics().setColor(0);
                if (JumpGameCanvas.language == 0) {
                    JumpGameCanvas.setCharWidth(canvas.getFont().charWidth('\u958b'));
                    canvas.getGraphics().drawString("??", JumpGameCanvas.width - ("??").length() * JumpGameCanvas.getCharWidth() - 10, JumpGameCanvas.height - 10, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.getGraphics().drawString("??", 14, JumpGameCanvas.height - 10, Graphics.BOTTOM | Graphics.LEFT);
                } else if (JumpGameCanvas.language == 1) {
                    JumpGameCanvas.setCharWidth(canvas.getFont().charWidth('\u5f00'));
                    canvas.getGraphics().drawString("??", JumpGameCanvas.width - ("??").length() * JumpGameCanvas.getCharWidth() - 10, JumpGameCanvas.height - 10, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.getGraphics().drawString("??", 14, JumpGameCanvas.height - 10, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    JumpGameCanvas.setCharWidth(canvas.getFont().charWidth('C'));
                    canvas.getGraphics().drawString("Старт", JumpGameCanvas.width - ("Старт").length() * JumpGameCanvas.getCharWidth() - 10, JumpGameCanvas.height - 10, Graphics.BOTTOM | Graphics.LEFT);
                    canvas.getGraphics().drawString("Меню", 14, JumpGameCanvas.height - 10, Graphics.BOTTOM | Graphics.LEFT);
                }
                // draw blocks
                for (int i = 0; i < 3 * canvas.getLevel(); i++) {
                    canvas.getDoneMarker().setPosition(this.xPositions[i] - 8, this.yPositions[i] - 16);
                    canvas.getDoneMarker().paint(canvas.getGraphics());
                }
                // Blocks of the current level appear only once cleared. Their index is 3 * level +
                // i. Example: at level 2 these are 6, 7 and 8; level 5 adds 18.
                for (int i = 0; i < passed.length; i++) {
                    if (passed[i]) {
                        canvas.getDoneMarker().setPosition(this.xPositions[i + 3 * canvas.getLevel()] - 8, this.yPositions[i + 3 * canvas.getLevel()] - 16);
                        canvas.getDoneMarker().paint(canvas.getGraphics());
                    }
                }
                // smooth movement
                int newx = canvas.getJumper().getX();
                // The offsets place the jumper above and slightly left of the block's marker
                // point.
                int targetx = this.xPositions[canvas.getSelected()] - 7;
                if (newx < targetx) {
                    newx = newx + (targetx - newx) / 3 + 1;
                } else if (newx > targetx) {
                    newx -= (newx - targetx) / 3 + 1;
                }
                int newy = canvas.getJumper().getY();
                int targety = this.yPositions[canvas.getSelected()] - 30;
                if (newy < targety) {
                    newy = newy + (targety - newy) / 3 + 1;
                } else if (newy > targety) {
                    newy -= (newy - targety) / 3 + 1;
                }
                canvas.getJumper().setPosition(newx, newy);
                canvas.getJumper().paint(canvas.getGraphics());

                // Paints again after stepping the animation, so this frame holds both the old and
                // the new sprite frame at the same spot.
                canvas.getJumper().nextFrame();
                canvas.getJumper().paint(canvas.getGraphics());
                // bonuses
                for (int i = canvas.getLevel(); i < this.bonusX.length; i++) {
                    canvas.getGraphics().drawImage(blockImage, this.bonusX[i], this.bonusY[i], 0);
                }
                // handle user actions
                if (canvas.getKeyState() == -6) {
                    canvas.jumpTimer = 0;
                    canvas.setMenuSelection(0);
                    if (JumpGameCanvas.language == 0) {
                        canvas.setMenuItems(canvas.getJapaneseItems());
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.setMenuItems(canvas.getChineseItems());
                    } else {
                        canvas.setMenuItems(canvas.getRussianItems());
                    }
                    canvas.setSubState(0);
                    canvas.setFrame(0);
                    canvas.setMode(4);
                } else if ((canvas.getKeyState() & GameCanvas.FIRE_PRESSED) != 0 || canvas.getKeyState() == -7) {
                    stage = canvas.getSelected() / 3;
                    canvas.saveProgress();
                    canvas.loadStage();
                    canvas.setFrame(0);
                    canvas.setSubState(1);
                    canvas.setMode(8);
                } else if ((canvas.getKeyState() & GameCanvas.UP_PRESSED) != 0) {
                    // Up and left clamp at block 0. Down and right clamp at the last block the
                    // player may pick: 3 × level + 2, for example 5 at level 1, or 18 at level 5.
                    // So only blocks of the current and earlier levels can be chosen.
                    canvas.moveUp(3);
                    if (canvas.getSelected() < 0) {
                        canvas.setSelected(0);
                    }
                } else if ((canvas.getKeyState() & GameCanvas.DOWN_PRESSED) != 0) {
                    canvas.moveDown(3);
                    if (canvas.getLevel() == 5) {
                        if (canvas.getSelected() > 18) {
                            canvas.setSelected(18);
                        }
                    } else if (canvas.getSelected() > 3 * canvas.getLevel() + 2) {
                        canvas.setSelected(3 * canvas.getLevel() + 2);
                    }
                } else if ((canvas.getKeyState() & GameCanvas.LEFT_PRESSED) != 0) {
                    canvas.moveLeft();
                    if (canvas.getSelected() < 0) {
                        canvas.setSelected(0);
                    }
                } else if ((canvas.getKeyState() & GameCanvas.RIGHT_PRESSED) != 0) {
                    canvas.moveRight();
                    if (canvas.getLevel() == 5) {
                        if (canvas.getSelected() > 18) {
                            canvas.setSelected(18);
                        }
                    } else if (canvas.getSelected() > 3 * canvas.getLevel() + 2) {
                        canvas.setSelected(3 * canvas.getLevel() + 2);
                    }
                }
                // Only one action is handled per tick, and the stored key is cleared so a press
                // acts once.
                canvas.setKeyState(0);
                break;
            case 3:
                // The jack sprite's x serves as the scroll position. Page k is centred when x =
                // width / 2 − k × width. For example, with a width of 176, page 1 gives a goal of
                // 88 − 176 = −88. The position closes a fifth of the gap plus one pixel per tick
                // and, like mode 2, never overshoots.
                int tscroll = canvas.getJack().getX();
                int vgoal = JumpGameCanvas.width / 2 - JumpGameCanvas.width * infoPage;
                if (tscroll < vgoal) {
                    tscroll += (vgoal - tscroll) / 5 + 1;
                } else if (tscroll > vgoal) {
                    tscroll -= (tscroll - vgoal) / 5 + 1;
                }
                canvas.getJack().setPosition(tscroll, 100);
                canvas.getGraphics().drawImage(canvas.getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);
                canvas.updateMenu();
                canvas.paintMenu();
                // The arrows and heading appear only once the scroll has settled exactly on the
                // goal.
                if (tscroll == vgoal) {
                    // show icons
                    canvas.getGraphics().setColor(153, 193, 204);

                    // No left arrow is drawn on the first page, and no right arrow on the last
                    // page, page 2.
                    if (infoPage != 0) {
                        canvas.getGraphics().fillTriangle(15, 30 + JumpGameCanvas.width / 2, 22, 30 + JumpGameCanvas.width / 2 - 7, 22, 30 + JumpGameCanvas.width / 2 + 7);
                    }
                    if (infoPage != 2) {
                        canvas.getGraphics().fillTriangle(JumpGameCanvas.width - 15, 30 + JumpGameCanvas.width / 2, JumpGameCanvas.width - 15 - 7, 30 + JumpGameCanvas.width / 2 - 7, JumpGameCanvas.width - 15 - 7, 30 + JumpGameCanvas.width / 2 + 7);
                    }
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("wap.localizer.example", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                canvas.getGraphics().setColor(0xffffff);
                canvas.getGraphics().setFont(canvas.getFont());

                if (JumpGameCanvas.language == 0) {
                    // Shows the page as infoPage + 1 of 3.
                    canvas.getGraphics().drawString("??: " + (infoPage + 1) + "/3", JumpGameCanvas.width / 2, 30, Graphics.HCENTER | Graphics.TOP);
                } else if (JumpGameCanvas.language == 1) {
                    canvas.getGraphics().drawString("??: " + (infoPage + 1) + "/3", JumpGameCanvas.width / 2, 30, Graphics.HCENTER | Graphics.TOP);
                } else {
                    canvas.getGraphics().drawString("Инфо: " + (infoPage + 1) + "/3", JumpGameCanvas.width / 2, 30, Graphics.HCENTER | Graphics.TOP);
                }
                // draw section 1
                if (infoPage == 0 || infoPage == 1) {
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??:", tscroll, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("??????,", tscroll, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????????", tscroll, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????????", tscroll, 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????,???????", tscroll, 120, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??:", tscroll, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("??????,", tscroll, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("??????", tscroll, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("?????????", tscroll, 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("?????,???????", tscroll, 120, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Цель игры обрушить", tscroll, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("все блоки,  прыгнув", tscroll, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("на них один раз.", tscroll, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("Чтобы пройти этап", tscroll, 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("нужно оставить 1 блок", tscroll, 120, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // draw section 2
                if (infoPage == 0 || infoPage == 1 || infoPage == 2) {
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??:", tscroll + JumpGameCanvas.width, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????: 2", tscroll + JumpGameCanvas.width, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????: 8", tscroll + JumpGameCanvas.width, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????: 4", tscroll + JumpGameCanvas.width, 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????: 6", tscroll + JumpGameCanvas.width, 120, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??:", tscroll + JumpGameCanvas.width, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????: 2", tscroll + JumpGameCanvas.width, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????: 8", tscroll + JumpGameCanvas.width, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????: 4", tscroll + JumpGameCanvas.width, 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("????: 6", tscroll + JumpGameCanvas.width, 120, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Контроль:", tscroll + JumpGameCanvas.width, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("Левый софт - меню", tscroll + JumpGameCanvas.width, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("Правый софт - пауза", tscroll + JumpGameCanvas.width, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("2/4/6/8 - движение", tscroll + JumpGameCanvas.width, 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("5 - большой прыжок", tscroll + JumpGameCanvas.width, 120, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // draw section 3
                if (infoPage == 1 || infoPage == 2 || infoPage == 3) {
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??:", tscroll + 2 * JumpGameCanvas.width, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("?: ? 5", tscroll + 2 * JumpGameCanvas.width, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("??: ???", tscroll + 2 * JumpGameCanvas.width, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("??: ???", tscroll + 2 * JumpGameCanvas.width, 105, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??:", tscroll + 2 * JumpGameCanvas.width, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("?: ? 5", tscroll + 2 * JumpGameCanvas.width, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("??: ???", tscroll + 2 * JumpGameCanvas.width, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("??: ???", tscroll + 2 * JumpGameCanvas.width, 105, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Контроль:", tscroll + 2 * JumpGameCanvas.width, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("перевёл на русский", tscroll + 2 * JumpGameCanvas.width, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("NightOwl", tscroll + 2 * JumpGameCanvas.width, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getGraphics().drawString("wap.localizer.example", tscroll + 2 * JumpGameCanvas.width, 105, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // The stored key values 1 and −1 step forward and back between pages 0 and 2. The
                // value −6 returns to the menu and resets the page, so the next visit starts on
                // page 1.
                if (canvas.getKeyState() == -6) {
                    canvas.setMode(4);
                    infoPage = 0;
                } else if (canvas.getKeyState() == 1 && infoPage < 2) {
                    infoPage += canvas.getKeyState();
                } else if (canvas.getKeyState() == -1 && infoPage > 0) {
                    infoPage += canvas.getKeyState();
                }
                canvas.setKeyState(0);
                break;
            case 4:
                // The menu is updated and painted first, and the heading and stripes go over it.
                // Menu pages 3, 4, 5, 7 and 8 and the paused state each get their own heading.
                // Other pages get no heading.
                canvas.getGraphics().drawImage(canvas.getBackground(), 0, 0, 0);
                canvas.updateMenu();
                canvas.paintMenu();
                if (canvas.getMenuPage() == 3) {
                    canvas.getGraphics().setColor(0xffffff);
                    canvas.getGraphics().setFont(canvas.getTitleFont());
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Опции", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (canvas.getMenuPage() == 5) {
                    canvas.getGraphics().setColor(0xffffff);
                    canvas.getGraphics().setFont(canvas.getTitleFont());
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Вибрация", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (canvas.getMenuPage() == 4) {
                    canvas.getGraphics().setColor(0xffffff);
                    canvas.getGraphics().setFont(canvas.getTitleFont());
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Громкость", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (canvas.getMenuPage() == 8) {
                    canvas.getGraphics().setColor(0xffffff);
                    canvas.getGraphics().setFont(canvas.getTitleFont());
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Выбор языка", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (canvas.getMenuPage() == 7) {
                    canvas.getGraphics().setColor(0xffffff);
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("???", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("???", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Выйти из игры?", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (canvas.isPaused()) {
                    canvas.getGraphics().setColor(0xffffff);
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("????", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("????", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("Игра на паузе", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // draw pretty stripes
                canvas.getGraphics().setColor(0xff1122);
                canvas.getGraphics().drawLine(0, 36, JumpGameCanvas.width, 36);
                canvas.getGraphics().setColor(0x88dd77);
                if (canvas.getMenuPage() == 4) {
                    for (int i = 39; i < (canvas.getMenuItems().length + 1) * 23; i += 6) {
                        canvas.getGraphics().drawLine(0, i, canvas.getFrame(), i);
                    }
                    for (int i = 42; i < (canvas.getMenuItems().length + 1) * 23; i += 6) {
                        canvas.getGraphics().drawLine(JumpGameCanvas.width - canvas.getFrame(), i, JumpGameCanvas.width, i);
                    }
                } else {
                    for (int i = 39; i < (canvas.getMenuItems().length + 1) * 28; i += 6) {
                        canvas.getGraphics().drawLine(0, i, canvas.getFrame(), i);
                    }
                    for (int i = 42; i < (canvas.getMenuItems().length + 1) * 28; i += 6) {
                        canvas.getGraphics().drawLine(JumpGameCanvas.width - canvas.getFrame(), i, JumpGameCanvas.width, i);
                    }
                }
                canvas.getGraphics().setColor(0xff1122);
                if (canvas.getMenuPage() == 4) {
                    canvas.getGraphics().drawLine(0, (canvas.getMenuItems().length + 1) * 23, JumpGameCanvas.width, (canvas.getMenuItems().length + 1) * 23);
                } else {
                    canvas.getGraphics().drawLine(0, (canvas.getMenuItems().length + 1) * 28, JumpGameCanvas.width, (canvas.getMenuItems().length + 1) * 28);
                }

                // The counter grows by 20 per tick until it reaches the width. After that it is
                // pinned at the width, and showMenu runs on every tick while the page index is
                // reset to 0.
                if (canvas.getFrame() < JumpGameCanvas.width) {
                    canvas.advanceFrame(20);
                } else {
                    canvas.setFrame(JumpGameCanvas.width);
                    canvas.showMenu();
                    infoPage = 0;
                }
                break;
            case 5:
                // Mode 8 also writes infoPage, using it to hold cell values and tile frames, so
                // the value can be out of range on arrival. Out-of-range values fall back to the
                // first page.
                if (infoPage < 0 || infoPage > 2) {
                    infoPage = 0;
                }
                canvas.getGraphics().drawImage(canvas.getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);

                canvas.getGraphics().setColor(0xff1122);
                canvas.getGraphics().drawLine(0, 30, JumpGameCanvas.width, 30);
                canvas.getGraphics().setColor(0x221177);
                // The credits stripes have a fixed band, with lines from y = 33 to 276, between
                // red rules at y = 30 and y = 280.
                for (int i = 33; i < 274; i += 6) {
                    canvas.getGraphics().drawLine(0, i, canvas.getFrame(), i);
                }
                for (int i = 36; i < 277; i += 6) {
                    canvas.getGraphics().drawLine(JumpGameCanvas.width - canvas.getFrame(), i, JumpGameCanvas.width, i);
                }
                canvas.getGraphics().setColor(0xff1122);
                canvas.getGraphics().drawLine(0, 280, JumpGameCanvas.width, 280);


                // The counter grows by 30 until it reaches or passes the width, and no clamp
                // follows.
                if (canvas.getFrame() < JumpGameCanvas.width) {
                    canvas.advanceFrame(30);
                }
                // These are the locals declared under case 3. A switch body is one scope, so they
                // are assigned here and not declared again. The scrolling math is the same as in
                // the info pages.
                tscroll = canvas.getJack().getX();
                vgoal = JumpGameCanvas.width / 2 - JumpGameCanvas.width * infoPage;
                if (tscroll < vgoal) {
                    tscroll += (vgoal - tscroll) / 5 + 1;
                } else if (tscroll > vgoal) {
                    tscroll -= (tscroll - vgoal) / 5 + 1;
                }
                canvas.getJack().setPosition(tscroll, 100);

                if (tscroll == vgoal) {
                    // show icons
                    canvas.getGraphics().setColor(153, 193, 204);
                    if (infoPage != 0) {
                        canvas.getGraphics().fillTriangle(22, 30 + JumpGameCanvas.width / 2, 30, 30 + JumpGameCanvas.width / 2 - 7, 30, 30 + JumpGameCanvas.width / 2 + 7);
                    }
                    if (infoPage != 2) {
                        canvas.getGraphics().fillTriangle(JumpGameCanvas.width - 15 - 7, 30 + JumpGameCanvas.width / 2, JumpGameCanvas.width - 30, 30 + JumpGameCanvas.width / 2 - 7, JumpGameCanvas.width - 30, 30 + JumpGameCanvas.width / 2 + 7);
                    }
                    canvas.getGraphics().setColor(0x223322);
                    // A dark box is drawn in the bottom-left corner once the scroll settles.
                    canvas.getGraphics().fillRect(0, JumpGameCanvas.height - 10, 40, 10);
                    if (JumpGameCanvas.language == 0) {
                        canvas.getGraphics().drawString("??", (JumpGameCanvas.width / 2), 6, Graphics.HCENTER | Graphics.TOP);
                    } else if (JumpGameCanvas.language == 1) {
                        canvas.getGraphics().drawString("??", (JumpGameCanvas.width / 2), 6, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        canvas.getGraphics().drawString("wap.localizer.example", JumpGameCanvas.width / 2, 6, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                canvas.getGraphics().setColor(0xffffff);
                canvas.getGraphics().setFont(canvas.getFont());
                if (JumpGameCanvas.language == 0) {
                    canvas.getGraphics().drawString("???? 1.0.0", tscroll, 45, Graphics.HCENTER | Graphics.TOP);
                    canvas.getGraphics().drawString("© 2009 ????", tscroll, 60, Graphics.HCENTER | Graphics.TOP);
                } else if (JumpGameCanvas.language == 1) {
                    canvas.getGraphics().drawString("???? 1.0.0", tscroll, 45, Graphics.HCENTER | Graphics.TOP);
                    canvas.getGraphics().drawString("© 2009 ????", tscroll, 60, Graphics.HCENTER | Graphics.TOP);
                } else {
                    canvas.getGraphics().drawString("MAD JACK 1.0.0", tscroll, 45, Graphics.HCENTER | Graphics.TOP);
                    canvas.getGraphics().drawString("© 2009 ALL RIGHTS RESERVED", tscroll, 60, Graphics.HCENTER | Graphics.TOP);
                }
                // The header is shown only after the first page.
                if (infoPage > 0) {
                    canvas.getGraphics().drawString("CREDITS", JumpGameCanvas.width / 2, 35, Graphics.HCENTER | Graphics.TOP);
                }
                // The credit lines are placed at tscroll, tscroll + width and tscroll + 2 × width,
                // so each group of lines shows with its own page.
                canvas.getGraphics().setFont(canvas.getSmallFont());
                canvas.getGraphics().drawString("PUBLISHED BY", tscroll, 105, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("DEVELOPED BY", tscroll, 150, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("GAME DESIGN", tscroll + JumpGameCanvas.width, 65, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("PROGRAMMERS", tscroll + JumpGameCanvas.width, 120, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("ARTIST", tscroll + 2 * JumpGameCanvas.width, 60, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("PRODUCER", tscroll + 2 * JumpGameCanvas.width, 120, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("TESTER", tscroll + 2 * JumpGameCanvas.width, 165, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().setFont(canvas.getTitleFont());
                canvas.getGraphics().drawString("ACME PLAY STUDIO", tscroll, 120, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("ACME PLAY STUDIO", tscroll, 165, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("ALEX MORGAN", tscroll + JumpGameCanvas.width, 80, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("JORDAN BLAKE", tscroll + JumpGameCanvas.width, 135, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("CASEY REED", tscroll + JumpGameCanvas.width, 150, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("TAYLOR QUINN", tscroll + 2 * JumpGameCanvas.width, 75, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("MORGAN ELLIS", tscroll + 2 * JumpGameCanvas.width, 90, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("RILEY HAYES", tscroll + 2 * JumpGameCanvas.width, 135, Graphics.HCENTER | Graphics.TOP);
                canvas.getGraphics().drawString("DREW CARTER", tscroll + 2 * JumpGameCanvas.width, 180, Graphics.HCENTER | Graphics.TOP);
                // Keys are handled as on the info pages: pages 0 to 2, and −6 goes back to the
                // menu.
                if (canvas.getKeyState() == -6) {
                    canvas.setMode(4);
                    infoPage = 0;
                } else if (canvas.getKeyState() == 1 && infoPage < 2) {
                    infoPage += canvas.getKeyState();
                } else if (canvas.getKeyState() == -1 && infoPage > 0) {
                    infoPage += canvas.getKeyState();
                }
                canvas.setKeyState(0);
                break;
            case 8:
                canvas.getGraphics().drawImage(canvas.getBackground(), 0, 0, 0);
                // For the first 16 frames every visible tile is drawn at its grid spot, moved by
                // JumpGameCanvas.jitter(2) on each axis, which makes the board shake. The loops
                // run from the last column and row down to 0, so lower indices are painted last
                // and end up on top.
                if (canvas.getFrame() < 16) {
                    for (int x = JumpGameCanvas.getColumnCount() - 1; x >= 0; x--) {
                        for (int y = JumpGameCanvas.getRowCount() - 1; y >= 0; y--) {
                            if (canvas.getTiles()[x][y].isVisible()) {
                                canvas.getTiles()[x][y].setPosition(canvas.getGridX() + x * JumpGameCanvas.getCellSize() + JumpGameCanvas.jitter(2), canvas.getGridY() + y * JumpGameCanvas.getCellSize() + JumpGameCanvas.jitter(2));
                                canvas.getTiles()[x][y].paint(canvas.getGraphics());
                            }
                        }
                    }
                } else if (canvas.getFrame() == 16) {
                    // On frame 16, each cell whose map value is 0 gets tile frame 1, which starts
                    // its fall in the next phase. Nothing but the background is drawn on this
                    // tick.
                    for (int x = JumpGameCanvas.getColumnCount() - 1; x >= 0; x--) {
                        for (int y = JumpGameCanvas.getRowCount() - 1; y >= 0; y--) {
                            infoPage = canvas.getMap().getCell(x, y);

                            if (infoPage == 0) {
                                canvas.getTiles()[x][y].setFrame(1);
                            }
                        }
                    }
                } else if (canvas.getFrame() > 16 && canvas.getFrame() < 60) {
                    // In frames 17 to 59, tiles with frames 1 to 4 move on one frame only on ticks
                    // where JumpGameCanvas.getTick() % 3 == 0. Each drops by its old frame ×
                    // cellSize below its grid spot; for example, frame 2 becomes 3 and sits two
                    // cells lower. A tile at frame 5 is hidden. Tiles at frame 0 stay painted in
                    // place.
                    for (int x = JumpGameCanvas.getColumnCount() - 1; x >= 0; x--) {
                        for (int y = JumpGameCanvas.getRowCount() - 1; y >= 0; y--) {
                            infoPage = canvas.getTiles()[x][y].getFrame();
                            if (infoPage > 0 && infoPage < 5) {
                                if (JumpGameCanvas.getTick() % 3 == 0) {
                                    canvas.getTiles()[x][y].setFrame(infoPage + 1);
                                    canvas.getTiles()[x][y].setPosition(canvas.getGridX() + x * JumpGameCanvas.getCellSize(), canvas.getGridY() + y * JumpGameCanvas.getCellSize() + infoPage * JumpGameCanvas.getCellSize());
                                }
                            } else if (infoPage == 5) {
                                canvas.getTiles()[x][y].setVisible(false);
                            }
                            canvas.getTiles()[x][y].paint(canvas.getGraphics());
                        }
                    }
                } else {
                    // the blocks have fallen: stop the music and show the score
                    try {
                        JumpGameCanvas.sounds[0].stop();
                    } catch (Exception e) {
                        System.out.println("exx:" + e);
                        e.printStackTrace();
                    }
                    canvas.setMode(10);
                    canvas.startPlay();
                }

                // Unlike mode 0, this mode increments the counter after painting, so the checks
                // above see the previous tick's value.
                canvas.advance();
                break;
            case 10:
                canvas.getGraphics().drawImage(canvas.getBackground(), 0, 0, 0);
                canvas.getGraphics().setFont(canvas.getFont());
                canvas.getGraphics().setColor(0);
                // The pause label is right-aligned at the bottom edge with a 5 px margin for
                // languages 0 and 1. For the third language it has no margin.
                JumpGameCanvas.setCharWidth(canvas.getFont().charWidth('C'));
                if (JumpGameCanvas.language == 0) {
                    canvas.getGraphics().drawString("??", JumpGameCanvas.width - ("??").length() * JumpGameCanvas.getCharWidth() - 5, JumpGameCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
                } else if (JumpGameCanvas.language == 1) {
                    canvas.getGraphics().drawString("??", JumpGameCanvas.width - ("??").length() * JumpGameCanvas.getCharWidth() - 5, JumpGameCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    canvas.getGraphics().drawString("Пауза", JumpGameCanvas.width - ("Пауза").length() * JumpGameCanvas.getCharWidth(), JumpGameCanvas.height, Graphics.BOTTOM | Graphics.LEFT);
                }

                // The player is updated before anything is painted. The backdrop, then the tiles,
                // then jack are drawn in that order, so jack ends up on top.
                canvas.updatePlayer();
                canvas.getBackdrop().paint(canvas.getGraphics());

                for (int x = JumpGameCanvas.getColumnCount() - 1; x >= 0; x--) {
                    for (int y = JumpGameCanvas.getRowCount() - 1; y >= 0; y--) {
                        canvas.getTiles()[x][y].paint(canvas.getGraphics());
                    }
                }

                canvas.getJack().paint(canvas.getGraphics());

                // Counts the map cells that are still non-zero. The stage counts as won only when
                // exactly one cell is left and getPending returns 0. With zero cells, or two or
                // more, play goes on.
                int nAlive = 0;
                for (int x = 0; x < JumpGameCanvas.getColumnCount(); x++) {
                    for (int y = 0; y < JumpGameCanvas.getRowCount(); y++) {
                        if (canvas.getMap().getCell(x, y) != 0) {
                            nAlive++;
                        }
                    }
                }
                if (nAlive == 1 && canvas.getPending() == 0) {
                    if (canvas.getVolume() > 0) {
                        try {
                            JumpGameCanvas.sounds[1].start();
                        } catch (Exception e) {
                            System.out.println("exx:" + e);
                            e.printStackTrace();
                        }
                    }
                    // Only a block of the current level, index ≥ level × 3, records progress. For
                    // example, replaying block 4 at level 2 just returns to the map.
                    if (canvas.getSelected() >= canvas.getLevel() * 3) {
                        // Block 18 uses slot 3. If any of slots 0 to 2 is still open, the
                        // selection moves to the first open one.
                        if (canvas.getSelected() == 18) {
                            passed[3] = true;
                            if (passed[0] && passed[1] && passed[2] && passed[3]) {
                                completeLevel();
                                // This break leaves the switch. It skips the return to mode 2,
                                // because completeLevel has already set mode 1. flushGraphics still
                                // runs.
                                break;
                            } else {
                                for (int i = 0; i < 3; i++) {
                                    if (!passed[i]) {
                                        canvas.setSelected(3 * canvas.getLevel() + i);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // The slot is the position within the level's trio; for example, block
                            // 7 fills slot 1.
                            passed[canvas.getSelected() % 3] = true;
                            // Level 5 also needs its fourth block, 18.
                            if (passed[0] && passed[1] && passed[2] && (passed.length < 4 || passed[3])) {
                                completeLevel();
                                if (canvas.getLevel() == 5) {
                                    // At level 5 a fourth flag is needed for index 18, so a
                                    // four-slot array replaces the one completeLevel just cleared.
                                    passed = new boolean[4];
                                }
                                break;
                            } else {
                                // The loop reaches index 3 only on level 5, when block 18 is
                                // the one left.
                                for (int i = 0; i < 4; i++) {
                                    if (!passed[i]) {
                                        canvas.setSelected(3 * canvas.getLevel() + i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Returns to the map with the frame and sub-state reset, whether the block was
                    // a new one or a replay.
                    canvas.setFrame(0);
                    canvas.setSubState(2);
                    canvas.setMode(2);
                }
                canvas.getKeyStates();
                break;
            default:
                break;
        }
        // Runs for every mode, including unknown ones, so each tick shows what was drawn.
        canvas.flushGraphics();
    }

    /**
     * Clears every flag and starts one dragon per flag. Dragon i starts at x = −20 × i −
     * random(width / 4), off the left edge, and at y = 10 + random(height / 2). For example, i =
     * 2, a width of 176 and a random value of 30 give x = −70. After that it resets the blocks,
     * raises the stage, and switches to mode 1 with sub-state 3.
     */
    private void completeLevel() {
        canvas.setDragonX(new int[passed.length]);
        canvas.setDragonY(new int[passed.length]);
        for (int i = 0; i < passed.length; i++) {
            passed[i] = false;
            // set random positions
            canvas.getDragonX()[i] = (-20) * i - JumpGameCanvas.random(JumpGameCanvas.width / 4);
            canvas.getDragonY()[i] = 10 + JumpGameCanvas.random(JumpGameCanvas.height / 2);
        }
        canvas.resetBlocks();

        // advance
        stage++;
        canvas.setFrame(0);
        canvas.setSubState(3);
        canvas.setMode(1);
        // The dragon sprite has 40 × 40 frames and is loaded only on the first completion. If
        // loading fails it stays null, and the load is tried again on the next completion.
        if (canvas.getDragon() == null) {
            int[] sequence = {0, 1, 2, 3, 4, 3, 2, 1};
            try {
                canvas.setDragon(new Sprite(Image.createImage("/drg.png"), 40, 40));
            } catch (IOException e) {
                System.out.println("dragon image not found");
                e.printStackTrace();
            }
        }
        // Moves the canvas to the next level last, after the mode and sprites are set. The run
        // case for play then reads canvas.getLevel() afterwards to decide the size of `passed`.
        canvas.nextLevel();
        canvas.getKeyStates();
    }
}
