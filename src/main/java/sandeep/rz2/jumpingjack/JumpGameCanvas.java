package sandeep.rz2.jumpingjack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game screen. It holds the state that GameLoopTask draws each tick: the mode and its frame,
 * the menu, the stage map, the board in play, the settings and the level kept in the record store.
 * Modes: 0 intro, 1 dragons, 2 map, 3 help, 4 menu, 5 credits, 8 stage intro, 10 play.
 */
final class JumpGameCanvas extends GameCanvas {

    /** Screen size, read after full screen mode is set. */
    static int width, height;
    /** 0 Japanese, 1 Chinese, anything else Russian. */
    static int language = 2;
    /** [0] the map's music, [1] the stage-clear jingle. */
    static Player sounds[];
    private static final Random rnd = new Random();
    private static int tick, charWidth;
    /** Cell size in pixels and the board's size: COLUMNS cells across, ROWS cells down. */
    private static final int CELL = 20, COLUMNS = 7, ROWS = 7;
    /** Ticks a jump and a fall take. */
    private static final int JUMP_TICKS = 4, FALL_TICKS = 8;
    private static final String STORE = "JumpingJack";
    /**
     * The 19 stages, one per block of the map. Each row of text is a row of the board: '#' a
     * block, 'J' the block Jack starts on, '.' no block.
     */
    private static final String STAGES[][] = {
        {"J##", "..#"},
        {"J#.#", "...#", "...#"},
        {"###", "#J#", "###"},
        {"J#.##", "....#", "....#"},
        {"####", "#..#", "J..#"},
        {"##.##", "#...#", "J...#"},
        {"J#.#.#", ".....#", "..####"},
        {"######", "#....#", "J....#"},
        {".###.", "##.##", "#J..#", "##.##"},
        {"J#.#.#", ".....#", "#.####", "#.#...", "###..."},
        {"J#.##", "....#", "#...#", "##.##"},
        {"###.###", "#.#.#.#", "#.#J#.#", "###.###"},
        {"######", "#.##.#", "#....#", "###J##"},
        {"J#.#.##", "......#", "###.#.#", "#.....#", "###.###"},
        {"#######", "#.....#", "#.###.#", "#.#J#.#", "#######"},
        {".#####.", "##...##", "#.....#", "J######"},
        {"#######", "#.#.#.#", "#######", "#.#.#.#", "J######"},
        {"##.#.##", "#######", "##.#.##", "#######", "J######"},
        {"J######", "#######", "#######", "#######", "#######", "#######", "#######"}
    };
    // Menu texts, one array per language: 0 and 1 keep the "??" placeholders of their lost text.
    private static final String JAPANESE_ITEMS[] = {"????", "???", "????", "?????", "??"};
    private static final String CHINESE_ITEMS[] = {"????", "??", "??", "????", "??"};
    private static final String RUSSIAN_ITEMS[] = {"Играть", "Опции", "Помощь", "Об игре", "Выход"};
    private static final String RESUME[] = {"????", "??", "Продолжить"};
    private static final String OPTIONS[][] = {{"???", "????", "??"}, {"??", "??", "??"}, {"Громкость", "Вибрация", "Язык"}};
    private static final String VOLUME[][] = {{"??", "25%", "50%", "75%", "100%"}, {"?", "25%", "50%", "75%", "100%"}, {"Выкл", "25%", "50%", "75%", "100%"}};
    private static final int VOLUMES[] = {0, 25, 50, 75, 100};
    private static final String VIBRATION[][] = {{"??", "??"}, {"?", "?"}, {"Вкл", "Выкл"}};
    private static final String QUIT[][] = {{"??", "???"}, {"?", "?"}, {"Да", "Нет"}};
    /** Each language named in its own tongue. */
    private static final String LANGUAGES[] = {"???", "??", "Русский"};

    private final JumpingJack220 midlet;
    private final Timer timer;
    private final Graphics graphics;
    private final Image background;
    private final Font font, titleFont, smallFont;
    private final Sprite jack, jumper, doneMarker, tiles[][];
    private final TiledLayer map, backdrop;
    private Sprite dragon;
    private int dragonX[], dragonY[];
    private String menuItems[];
    private int mode, frame, subState, menuSelection, keyState, menuPage;
    private int level, selected, volume = 50;
    private boolean vibration = true;
    /** Package field: the counter of the menu's hopping jumper. */
    int jumpTimer;
    private int gridX, gridY, startA, startB;
    /** Jack's cell, the way he last went and the pixel he jumped from. */
    private int jackA, jackB, dirA, dirB, fromX, fromY;
    /** Ticks left of a jump or a fall, and whether it is a fall. */
    private int pending;
    private boolean falling;

    public JumpGameCanvas(JumpingJack220 midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        graphics = super.getGraphics();
        load();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        background = image("/bg.png");
        Image jackImage = image("/jack.png");
        jack = new Sprite(jackImage);
        jumper = new Sprite(jackImage);
        doneMarker = new Sprite(image("/flag.png"));
        Image tile = image("/tile.png");
        tiles = new Sprite[COLUMNS][ROWS];
        for (int a = 0; a < COLUMNS; a++) {
            for (int b = 0; b < ROWS; b++) {
                tiles[a][b] = new Sprite(tile, tile.getHeight(), tile.getHeight());
            }
        }
        gridX = (width - COLUMNS * CELL) / 2;
        gridY = (height - ROWS * CELL) / 2;
        Image floor = image("/floor.png");
        map = new TiledLayer(COLUMNS, ROWS, floor, CELL, CELL);
        backdrop = new TiledLayer(COLUMNS, ROWS, floor, CELL, CELL);
        backdrop.fillCells(0, 0, COLUMNS, ROWS, 1);
        backdrop.setPosition(gridX, gridY);
        sounds = new Player[]{player("/music.mid"), player("/clear.mid")};
        sounds[0].setLoopCount(-1);
        applyVolume();
        timer = new Timer();
        timer.schedule(new GameLoopTask(this), 0, 60);
    }

    private static Image image(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    private Player player(String name) {
        Player p = null;
        try {
            p = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
            p.realize();
            p.prefetch();
        } catch (Exception e) {
            System.out.println("sound " + name + ": " + e);
        }
        return p;
    }

    /** Reads level, language, volume and vibration; a new store keeps the defaults. */
    private void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                level = in.readInt();
                language = in.readInt();
                volume = in.readInt();
                vibration = in.readBoolean();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes level and settings to the record store. */
    void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(language);
            out.writeInt(volume);
            out.writeBoolean(vibration);
            byte data[] = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyVolume() {
        for (int i = 0; i < sounds.length; i++) {
            VolumeControl vc = (VolumeControl) sounds[i].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
        if (volume == 0) {
            stopMusic();
        }
    }

    private void stopMusic() {
        try {
            sounds[0].stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The MIDlet is hidden: a stage in play is paused as the right soft key does. */
    public void hideNotify() {
        if (mode == 10) {
            openMenu(1);
        }
        stopMusic();
    }

    /** Stops the tick and closes the players. */
    void release() {
        timer.cancel();
        for (int i = 0; i < sounds.length; i++) {
            sounds[i].close();
        }
    }

    /** One Graphics of the off-screen buffer, so colour and font stay set between calls. */
    public Graphics getGraphics() {
        return graphics;
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            keyState = keyCode;
            return;
        }
        int action = getGameAction(keyCode);
        if (mode == 3 || mode == 5) {
            if (action == RIGHT || keyCode == KEY_NUM6) {
                keyState = 1;
            } else if (action == LEFT || keyCode == KEY_NUM4) {
                keyState = -1;
            }
        } else if (action == UP || keyCode == KEY_NUM2) {
            keyState = UP_PRESSED;
        } else if (action == DOWN || keyCode == KEY_NUM8) {
            keyState = DOWN_PRESSED;
        } else if (action == LEFT || keyCode == KEY_NUM4) {
            keyState = LEFT_PRESSED;
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            keyState = RIGHT_PRESSED;
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            keyState = FIRE_PRESSED;
        }
    }

    static int random(int n) {
        return rnd.nextInt(n);
    }

    /** A random offset from -n to n. */
    static int jitter(int n) {
        return rnd.nextInt(2 * n + 1) - n;
    }

    /** Counts the ticks that advance a mode's frame. */
    static int getTick() {
        return tick;
    }

    static void setCharWidth(int w) {
        charWidth = w;
    }

    static int getCharWidth() {
        return charWidth;
    }

    static int getCellSize() {
        return CELL;
    }

    /** Bounds the first, horizontal tile index. */
    static int getColumnCount() {
        return COLUMNS;
    }

    /** Bounds the second, vertical tile index. */
    static int getRowCount() {
        return ROWS;
    }

    int getMode() {
        return mode;
    }

    void setMode(int m) {
        mode = m;
    }

    int getFrame() {
        return frame;
    }

    void setFrame(int f) {
        frame = f;
    }

    void advance() {
        frame++;
        tick++;
    }

    void advanceFrame(int n) {
        frame += n;
    }

    /** 0 menu, 1 stage starting or in play, 2 map, 3 dragons. */
    void setSubState(int s) {
        subState = s;
    }

    void setMenuSelection(int i) {
        menuSelection = i;
    }

    int getKeyState() {
        return keyState;
    }

    void setKeyState(int k) {
        keyState = k;
    }

    Image getBackground() {
        return background;
    }

    /** Steps the menu's jumper: its hop counter and its frame. */
    void updateMenu() {
        jumpTimer++;
        jumper.nextFrame();
    }

    /** Paints the jumper hopping at the bottom of the screen. */
    void paintMenu() {
        int t = jumpTimer % 12;
        jumper.setPosition((width - jumper.getWidth()) / 2, height - 12 - jumper.getHeight() - t * (12 - t) / 2);
        jumper.paint(graphics);
    }

    String[] getJapaneseItems() {
        return JAPANESE_ITEMS;
    }

    String[] getChineseItems() {
        return CHINESE_ITEMS;
    }

    String[] getRussianItems() {
        return RUSSIAN_ITEMS;
    }

    void setMenuItems(String items[]) {
        menuItems = items;
    }

    String[] getMenuItems() {
        return menuItems;
    }

    /** 0 main, 3 options, 4 volume, 5 vibration, 7 quit, 8 language. */
    int getMenuPage() {
        return menuPage;
    }

    /** The menu was opened by a pause: its first item resumes the stage. */
    boolean isPaused() {
        return mode == 4 && subState == 1;
    }

    /** The index of the current language in a table of three: 0, 1, or 2 for Russian. */
    private static int lang() {
        return language == 0 || language == 1 ? language : 2;
    }

    private static String[] text(String table[][]) {
        return table[lang()];
    }

    private String[] mainItems() {
        if (language == 0) {
            return getJapaneseItems();
        } else if (language == 1) {
            return getChineseItems();
        }
        return getRussianItems();
    }

    /** Shows a menu page with its first item highlighted; the stripes wipe in again. */
    private void openPage(int page, String items[]) {
        menuPage = page;
        setMenuItems(items);
        menuSelection = 0;
        frame = 0;
    }

    /** Opens the main menu; sub-state 1 keeps the stage held by pause. */
    private void openMenu(int s) {
        openPage(0, mainItems());
        subState = s;
        keyState = 0;
        mode = 4;
    }

    /** Paints the menu items, then reads the key and acts on it. */
    void showMenu() {
        int step = menuPage == 4 ? 23 : 28;
        graphics.setFont(font);
        for (int i = 0; i < menuItems.length; i++) {
            String item = i == 0 && isPaused() && menuPage == 0 ? RESUME[lang()] : menuItems[i];
            int y = 40 + i * step;
            if (i == menuSelection) {
                graphics.setColor(0x221177);
                graphics.fillRect(10, y - 2, width - 20, font.getHeight() + 4);
                graphics.setColor(0xffdd00);
            } else {
                graphics.setColor(0xffffff);
            }
            graphics.drawString(item, width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        int key = keyState;
        keyState = 0;
        if ((key & UP_PRESSED) != 0 && key > 0) {
            menuSelection = (menuSelection + menuItems.length - 1) % menuItems.length;
        } else if ((key & DOWN_PRESSED) != 0 && key > 0) {
            menuSelection = (menuSelection + 1) % menuItems.length;
        } else if (key == -6) {
            if (menuPage == 4 || menuPage == 5 || menuPage == 8) {
                openPage(3, text(OPTIONS));
            } else if (menuPage != 0) {
                openPage(0, mainItems());
            }
        } else if (key == -7 || ((key & FIRE_PRESSED) != 0 && key > 0)) {
            choose();
        }
    }

    /** Acts on the highlighted item of the current page. */
    private void choose() {
        if (menuPage == 0) {
            if (menuSelection == 0 && isPaused()) {
                mode = 10;
            } else if (menuSelection == 0) {
                frame = 0;
                subState = 2;
                mode = 2;
            } else if (menuSelection == 1) {
                openPage(3, text(OPTIONS));
            } else if (menuSelection == 2) {
                mode = 3;
            } else if (menuSelection == 3) {
                frame = 0;
                mode = 5;
            } else {
                openPage(7, text(QUIT));
            }
        } else if (menuPage == 3) {
            if (menuSelection == 0) {
                openPage(4, text(VOLUME));
            } else if (menuSelection == 1) {
                openPage(5, text(VIBRATION));
            } else {
                openPage(8, LANGUAGES);
            }
        } else if (menuPage == 7) {
            if (menuSelection == 0) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            } else {
                openPage(0, mainItems());
            }
        } else {
            if (menuPage == 4) {
                volume = VOLUMES[menuSelection];
                applyVolume();
            } else if (menuPage == 5) {
                vibration = menuSelection == 0;
            } else {
                language = menuSelection;
            }
            saveProgress();
            openPage(0, mainItems());
        }
    }

    Font getFont() {
        return font;
    }

    Font getTitleFont() {
        return titleFont;
    }

    Font getSmallFont() {
        return smallFont;
    }

    /** Jack on the board; in help and credits its X is the scroll. */
    Sprite getJack() {
        return jack;
    }

    /** The map cursor and the menu's hopping jumper. */
    Sprite getJumper() {
        return jumper;
    }

    /** The marker on cleared blocks of the map. */
    Sprite getDoneMarker() {
        return doneMarker;
    }

    Sprite getDragon() {
        return dragon;
    }

    void setDragon(Sprite s) {
        dragon = s;
    }

    int[] getDragonX() {
        return dragonX;
    }

    void setDragonX(int a[]) {
        dragonX = a;
    }

    int[] getDragonY() {
        return dragonY;
    }

    void setDragonY(int a[]) {
        dragonY = a;
    }

    /** Levels cleared, 0..5. */
    int getLevel() {
        return level;
    }

    int getSelected() {
        return selected;
    }

    void setSelected(int i) {
        selected = i;
    }

    void moveUp(int n) {
        selected -= n;
    }

    void moveDown(int n) {
        selected += n;
    }

    void moveLeft() {
        selected--;
    }

    void moveRight() {
        selected++;
    }

    int getVolume() {
        return volume;
    }

    /** Builds the board of the selected stage: every tile whole and visible on its cell. */
    void loadStage() {
        String rows[] = STAGES[selected];
        for (int a = 0; a < COLUMNS; a++) {
            for (int b = 0; b < ROWS; b++) {
                char c = b < rows.length && a < rows[b].length() ? rows[b].charAt(a) : '.';
                map.setCell(a, b, c == '.' ? 0 : 1);
                if (c == 'J') {
                    startA = a;
                    startB = b;
                }
                tiles[a][b].setFrame(0);
                tiles[a][b].setVisible(true);
                tiles[a][b].setPosition(gridX + a * CELL, gridY + b * CELL);
            }
        }
        pending = 0;
    }

    /** Starts play after the stage intro: Jack on the start cell, nothing pending. */
    void startPlay() {
        jackA = startA;
        jackB = startB;
        dirA = 0;
        dirB = 0;
        pending = 0;
        falling = false;
        jack.setPosition(jackX(jackA), jackY(jackB));
        keyState = 0;
    }

    private int jackX(int a) {
        return gridX + a * CELL + (CELL - jack.getWidth()) / 2;
    }

    private int jackY(int b) {
        return gridY + b * CELL + (CELL - jack.getHeight()) / 2;
    }

    Sprite[][] getTiles() {
        return tiles;
    }

    /** Non-zero cells are standing blocks. */
    TiledLayer getMap() {
        return map;
    }

    int getGridX() {
        return gridX;
    }

    int getGridY() {
        return gridY;
    }

    /** The board's floor, painted under the tiles. */
    TiledLayer getBackdrop() {
        return backdrop;
    }

    /** One tick of play: falling tiles, the jump or fall under way, else the key. */
    void updatePlayer() {
        for (int a = 0; a < COLUMNS; a++) {
            for (int b = 0; b < ROWS; b++) {
                int f = tiles[a][b].getFrame();
                if (f > 0 && tiles[a][b].isVisible()) {
                    if (f < 5) {
                        tiles[a][b].setFrame(f + 1);
                        tiles[a][b].setPosition(gridX + a * CELL, gridY + b * CELL + f * CELL);
                    } else {
                        tiles[a][b].setVisible(false);
                    }
                }
            }
        }
        if (pending > 0) {
            pending--;
            if (falling) {
                jack.move(0, 4);
                if (pending == 0) {
                    // The stage starts over with its intro.
                    loadStage();
                    frame = 0;
                    mode = 8;
                }
            } else {
                int done = JUMP_TICKS - pending;
                jack.setPosition(fromX + (jackX(jackA) - fromX) * done / JUMP_TICKS,
                        fromY + (jackY(jackB) - fromY) * done / JUMP_TICKS - done * pending * 3);
                if (pending == 0 && (jackA < 0 || jackA >= COLUMNS || jackB < 0 || jackB >= ROWS || map.getCell(jackA, jackB) == 0)) {
                    falling = true;
                    pending = FALL_TICKS;
                }
            }
            return;
        }
        int key = keyState;
        keyState = 0;
        if (key == -7) {
            openMenu(1);
        } else if (key == -6) {
            openMenu(0);
        } else if ((key & UP_PRESSED) != 0) {
            jump(0, -1, 1);
        } else if ((key & DOWN_PRESSED) != 0) {
            jump(0, 1, 1);
        } else if ((key & LEFT_PRESSED) != 0) {
            jump(-1, 0, 1);
        } else if ((key & RIGHT_PRESSED) != 0) {
            jump(1, 0, 1);
        } else if ((key & FIRE_PRESSED) != 0 && (dirA != 0 || dirB != 0)) {
            jump(dirA, dirB, 2);
        }
    }

    /** Jack leaves his block, which collapses, and jumps n cells the given way. */
    private void jump(int da, int db, int n) {
        map.setCell(jackA, jackB, 0);
        tiles[jackA][jackB].setFrame(1);
        if (vibration) {
            midlet.vibra(80);
        }
        fromX = jack.getX();
        fromY = jack.getY();
        dirA = da;
        dirB = db;
        jackA += da * n;
        jackB += db * n;
        pending = JUMP_TICKS;
    }

    /** Non-zero while a jump or a fall is under way. */
    int getPending() {
        return pending;
    }

    /** Clears the board after a level's last block. */
    void resetBlocks() {
        for (int a = 0; a < COLUMNS; a++) {
            for (int b = 0; b < ROWS; b++) {
                map.setCell(a, b, 0);
                tiles[a][b].setVisible(false);
            }
        }
        pending = 0;
        falling = false;
    }

    /** The game goes on at the next level, never past 5, and the level is saved. */
    void nextLevel() {
        if (level < 5) {
            level++;
        }
        saveProgress();
    }
}
