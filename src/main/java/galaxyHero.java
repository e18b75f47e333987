/*
 * Runs the game: the constructor copies sound files from the jar into handset files, loads a
 * splash background, creates the GameScreen and its thread, and applies the saved options.
 * startApp builds the menus, starts the game thread once and enters the first splash state. It
 * then polls state until a command sets STATE_EXIT, after which it runs the shutdown path:
 * cleanup, deleting the copied files, and notifyDestroyed. setState loads the background for a
 * state into the shared backgroundData buffer and mirrors the state into the canvas. commandAction
 * routes menu and form commands by matching labels and command objects. Incoming SMS texts are
 * queued and shown when the main menu appears. Options persist in opt.cfg and progress in pos.ini.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;
import com.siemens.mp.io.File;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class galaxyHero extends MIDlet implements CommandListener, ConnectionListener, PlayerListener {

    /**
     * commandAction identifies menu items by comparing the List's strings to these entries with
     * ==, so menu labels must be taken from this same array.
     */
    public String[] texts = ResourceStrings.messages; //all strings that get displayed

    //Indizes in die Texttabelle
    private static final int MID_PAUSE_TITLE = 0;
    private static final int MID_MUSIC_ON = 1;
    private static final int MID_LIGHT_ON = 2;
    private static final int MID_VIBRA_ON = 3;
    private static final int MID_OPTIONS = 4;
    private static final int MID_START = 5;
    private static final int MID_RECORDS = 6;
    private static final int MID_HELP = 7;
    private static final int MID_INFO = 8;
    private static final int MID_MUSIC = 9;
    private static final int MID_QUIT = 10;
    private static final int MID_MAIN_TITLE = 11;
    private static final int MID_CONTINUE = 12;
    private static final int MID_CREDITS = 13;
    private static final int MID_MUSIC_TEXT = 14;
    private static final int MID_MUSIC_INFO = 15;
    private static final int MID_HELP_FRIEND = 16;
    private static final int MID_HELP_ENEMY = 17;
    private static final int MID_HELP_KEYS = 18;
    private static final int MID_LEVELS = 19;
    private static final int MID_HELP_BONUS = 20;
    private static final int MID_NEW_GAME = 21;
    private static final int MID_LEVELS_TEXT = 22;
    private static final int MID_SUBMIT_SCORE = 63;
    private static final int MID_MESSAGE_WAIT = 64;
    private static final int MID_MESSAGE = 65;

    /**
     * Several commands share the label "OK"; commandAction tells them apart by object identity.
     * okCommand saves options, backCommand leaves infoForm, and saveCommand leaves the upgrade
     * shop.
     */
    static final Command okCommand = new Command("OK", Command.BACK, 1);
    static final Command confirmCommand = new Command("OK", Command.BACK, 1);
    static final Command cancelCommand = new Command("NO", Command.BACK, 1);
    static final Command backCommand = new Command("OK", Command.BACK, 0);
    static final Command saveCommand = new Command("OK", Command.OK, 0);
    static final Command closeCommand = new Command("OK", Command.OK, 0);
    static final Command clearCommand = new Command("Clear", Command.OK, 1);

    public String[] optionItems;
    public List optionList;
    public String[] mainItems;
    public List mainMenu;
    public String[] pauseItems;
    public List pauseMenu;

    /**
     * Five bytes, one per optionFlags entry, where 1 means true.
     */
    static final String OPTIONS_FILE = "opt.cfg";
    /**
     * Nine bytes hold the level, the score and the bonus count, the last two as big-endian ints,
     * followed by 12 bytes of gameCanvas.saveData.
     */
    static final String POSITION_FILE = "pos.ini";

    public Form infoForm;
    public StringItem infoText;

    //Spiel Stati
    Display display;
    private Player musicPlayer;
    GameScreen gameCanvas;
    private UpgradeShopCanvas endScreen;
    public ScoreCanvas scoreCanvas;

    public Thread gameThread;
    /**
     * Volatile because startApp polls it in a loop while command callbacks write STATE_EXIT.
     */
    public volatile int state;

    /**
     * An 832-byte (13 * 64) buffer that every loadResource call overwrites, so only the background
     * of the latest state change is held.
     */
    public byte[] backgroundData;

    /**
     * setState copies these values into gameCanvas.gameState. Only six of them also load a
     * background there.
     */
    static final int STATE_NONE = 0;
    static final int STATE_SPLASH_3 = 1;
    static final int STATE_PLAY = 2;
    static final int STATE_GAME_OVER = 3;
    static final int STATE_SPLASH_2 = 4;
    static final int STATE_STAGE_CLEAR = 5;
    static final int STATE_HELP = 6;
    static final int STATE_INFO = 7;
    static final int STATE_STARTING = 8;
    static final int STATE_TRANSITION = 9;
    static final int STATE_SHOP = 10;
    static final int STATE_STAGE_INTRO = 11;
    static final int STATE_SPLASH_1 = 12;
    static final int STATE_EXIT = -1;

    /**
     * Chooses where the options and help screens return to: true returns to the main menu, false
     * returns to the pause menu.
     */
    private static boolean fromMainMenu = false;
    /**
     * Static so that a repeated startApp does not start the same thread twice. cleanup clears it.
     */
    private static boolean gameThreadStarted = false;

    /**
     * Set when the one-time quit notice is shown, so the next backCommand on infoForm ends the
     * app.
     */
    private static boolean quitting = false;
    /**
     * True when quitting found no session score above the stored high score. startApp then skips
     * cleanup and its score screen.
     */
    private static boolean quitRequested = false;

    private int bestScore;
    private int savedState = STATE_SPLASH_3;

    /**
     * Indices 0 to 2 mirror the option list (music, light, vibra). Index 4 records that the quit
     * notice was already shown. All five are stored in opt.cfg.
     */
    public boolean optionFlags[] = { true, true, true, true, false };

    private boolean hasMessage;
    /**
     * Messages are taken back from the top of the array, so the newest queued text is shown first.
     */
    private int messageCount;
    private String[] messages;

    private Connection connection;

    public static final String SMS_NUMBER = "13501592";

    /**
     * Empties the message queue on each startApp, but creates the connection and registers the
     * listener only once.
     */
    private void initConnection() {
        hasMessage = false;
        messageCount = 0;
        messages = new String[20];

        if (connection == null) {
            connection = new Connection("SMS:0815:" + SMS_NUMBER);
            connection.setListener(this);
        }
    }

    /**Callback, wenn eine SMS ankommt*/
    public synchronized void receiveData(byte[] data) {
        // Twenty slots are full; any further text is dropped.
        if (messageCount > 19) {
            return;
        }

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i++) {
            // Each byte widens to char with sign extension: 0x41 becomes 'A', while bytes 0x80 to
            // 0xFF map to U+FF80..U+FFFF.
            buf.append((char) data[i]);
        }

        // Writes into the same array that the synchronized blocks in showScreen and commandAction
        // read from.
        messages[messageCount] = buf.toString(); //in Text übersetzte Daten
        messageCount++;
        hasMessage = true;
    }

    public galaxyHero() {
        //Speicher für Resourcen
        System.gc();
        // The sound files are copied before the large buffers and the canvas are allocated, with a
        // collection on each side.
        extractResources();
        System.gc();

        backgroundData = new byte[13 * 64];

        // Index 2 is the background that STATE_SPLASH_1 loads, so the buffer holds data before any
        // setState runs.
        loadResource(2, backgroundData);

        gameCanvas = new GameScreen(this);
        gameCanvas.setCommandListener(this);
        // The thread is only created here; startApp starts it, guarded by gameThreadStarted.
        gameThread = new Thread(gameCanvas);
        loadOptions(); //Optionen für Spiel und Light einlesen
        // Options must be loaded first, because applyLight reads flag 1.
        applyLight(optionFlags); //Einstellungen übertragen
        System.gc();

        infoForm = new Form(texts[MID_INFO]); //Info-Form
        infoForm.setCommandListener(this);
        infoForm.addCommand(backCommand);
        infoText = new StringItem("", "");
        infoForm.append(infoText);
        state = STATE_NONE;
    }

    public void startApp() {
        if (gameCanvas != null) {
            // STATE_STARTING has no case in setState, so this only resets playerAlive and
            // pendingInput and sets the canvas state.
            setState(STATE_STARTING);
        }

        initConnection();
        display = Display.getDisplay(this); //Screen Instanz holen

        if (ResourceStrings.messages[0] == "") {
            ResourceStrings.loadMessages("eng");
        }

        // The main menu is built only once, so the "Levels" entry and the "New game" label added
        // later survive a repeated startApp. The pause and option lists are rebuilt each time.
        if (mainMenu == null) {
            mainItems = new String[8];
            mainItems[0] = texts[MID_START];
            mainItems[1] = texts[MID_RECORDS];
            mainItems[2] = texts[MID_SUBMIT_SCORE];
            mainItems[3] = texts[MID_HELP];
            mainItems[4] = texts[MID_INFO];
            mainItems[5] = texts[MID_MUSIC];
            mainItems[6] = texts[MID_OPTIONS];
            mainItems[7] = texts[MID_QUIT];
            // IMPLICIT lists deliver List.SELECT_COMMAND to commandAction when an item is chosen.
            mainMenu = new List(texts[MID_MAIN_TITLE], Choice.IMPLICIT, mainItems, null);
        }

        pauseItems = new String[4];
        pauseItems[0] = texts[MID_CONTINUE];
        pauseItems[1] = texts[MID_OPTIONS];
        pauseItems[2] = texts[MID_HELP];
        pauseItems[3] = texts[MID_QUIT];
        pauseMenu = new List(texts[MID_PAUSE_TITLE], Choice.IMPLICIT, pauseItems, null);

        mainMenu.setCommandListener(this);
        pauseMenu.setCommandListener(this);

        optionItems = new String[3];
        optionItems[0] = texts[MID_MUSIC_ON];
        optionItems[1] = texts[MID_LIGHT_ON];
        optionItems[2] = texts[MID_VIBRA_ON];
        // A MULTIPLE list: it is loaded from optionFlags here and read back into optionFlags on
        // okCommand.
        optionList = new List(texts[MID_OPTIONS], Choice.MULTIPLE, optionItems, null);

        optionList.addCommand(okCommand);
        optionList.setCommandListener(this);
        optionList.setSelectedFlags(optionFlags);

        try { //Music abspielen
            // If creation fails, musicPlayer stays null. The later start and stop calls sit in try
            // blocks that catch Exception, so music just stays silent.
            musicPlayer = Manager.createPlayer("file://music.si3");
            musicPlayer.addPlayerListener(this);
        } catch (Exception e) {
        }

        if (gameCanvas != null) {
            gameCanvas.initGame();

            // Levelmenü im Hauptmenü anschalten
            if ((gameCanvas.level.levelIndex > 1) && (mainMenu.getString(1) != texts[MID_LEVELS])) {
                mainMenu.insert(1, texts[MID_LEVELS], null);
                mainMenu.set(0, texts[MID_NEW_GAME], null);
            }

            NameStore.initialize();
            // The session best starts at the stored high score. A higher score found later
            // triggers the record display.
            bestScore = NameStore.highScore;

            if (gameThreadStarted == false) {
                gameThread.start();
                gameThreadStarted = true;
            }

            showScreen(gameCanvas);
        }

        // Loads background 2 and starts the music.
        setState(STATE_SPLASH_1); //Zustand auf den ersten Splash-Screen

        // startApp blocks here until a command sets STATE_EXIT. Everything below is the shutdown
        // sequence.
        while (state != STATE_EXIT) {
            //warten, bis das Beenden angefordert wird
        }

        // cleanup, which opens the score canvas, runs unless the quit path found no score above
        // NameStore.highScore. The submit-score entry always reaches it.
        if (quitRequested == false) {
            cleanup();
        }

        //Resourcen freigeben
        deleteResources();
        this.destroyApp(false);
        notifyDestroyed();
    }

    public void setState(int st) {
        // Every state change revives the player and clears buffered input. State values without a
        // case below change nothing else.
        gameCanvas.playerAlive = true;

        switch (st) {
        // Backgrounds by state: SPLASH_3 uses 1, GAME_OVER 3, SPLASH_2 5, STAGE_CLEAR 0,
        // STAGE_INTRO 4, SPLASH_1 2.
        case STATE_SPLASH_3:
            loadResource(1, backgroundData);
            gameCanvas.stateTimer = 400;

            break;

        case STATE_GAME_OVER:
            loadResource(3, backgroundData);
            gameCanvas.stateTimer = 200;

            break;

        case STATE_SPLASH_2:
            loadResource(5, backgroundData);
            gameCanvas.stateTimer = 100;

            break;

        case STATE_STAGE_CLEAR:
            loadResource(0, backgroundData);

            // Clearing a stage unlocks the same "Levels" entry that startApp adds when saved
            // progress exists.
            if (mainMenu.getString(1) != texts[MID_LEVELS]) {
                mainMenu.insert(1, texts[MID_LEVELS], null);
                mainMenu.set(0, texts[MID_NEW_GAME], null);
            }

            gameCanvas.stateTimer = 200;

            break;

        case STATE_STAGE_INTRO:
            loadResource(4, backgroundData);
            gameCanvas.transitionStep = 0;
            gameCanvas.transitionY = 128;

            break;

        case STATE_SPLASH_1:
            loadResource(2, backgroundData);
            gameCanvas.stateTimer = 100;

            try { // Musik starten
                // Entering splash 1 again, for example from the pause menu's quit item, restarts
                // the music.
                musicPlayer.start();
            } catch (Exception e) {
            }

            break;
        }

        System.gc();
        gameCanvas.pendingInput = 0;
        // The state is written only after the background and timers are set.
        state = st;
        gameCanvas.gameState = state;
    }

    /**
     * Player events are ignored. The method exists because the class registers itself as a
     * PlayerListener.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }

    public void showScreen(Displayable screen) {
        if (gameCanvas != null) {
            gameCanvas.redrawHud = true;
        }

        display.setCurrent(screen);

        // Showing the main menu may at once replace it with infoForm. A queued message comes
        // first; otherwise a session score above bestScore is shown.
        if (screen == mainMenu) { //Hauptmenü anzeigen

            //Nachrichtbox
            if (messageCount > 0) {
                synchronized (this) {
                    messageCount--;
                    infoForm.setTitle(texts[MID_RECORDS]);
                    infoText.setText(texts[MID_MESSAGE] + ": " + messages[messageCount]);
                }
                hasMessage = false;
                display.setCurrent(infoForm);
            } else if (gameCanvas.score > bestScore) { //neue Höchstpunktzahl anzeigen
                bestScore = gameCanvas.score;
                infoText.setText("" + bestScore);
                infoForm.setTitle(texts[MID_RECORDS]);
                display.setCurrent(infoForm);
            }
        }

        // The shop canvas is released whenever another screen is shown, so startEndScreen creates
        // a fresh one next time.
        if (screen != endScreen) { //Ende-Screen wird vergessen -> mit Speicherverwaltung
            endScreen = null;
            System.gc();
        }
    }

    /**Spielstand laden und Spiel starten*/
    public void restartGame() {
        // Overwrites levelIndex, score, bonusCount and saveData from pos.ini. If the file is
        // missing, a level 1 file is written instead and the fields keep their values.
        loadPosition();
        gameCanvas.loadSaveData();
        gameCanvas.loading = false;
        gameCanvas.resetLevelState();
        gameCanvas.startTransition(STATE_STAGE_INTRO);
    }

    /**Ende und Punkte nehmen*/
    public void startEndScreen() {
        // setState(STATE_SHOP) is called both before the canvas is built and again after it is set
        // up.
        setState(STATE_SHOP);
        System.gc();

        if (endScreen == null) {
            System.gc();
            endScreen = new UpgradeShopCanvas(this); //Punktmenü anschalten
            endScreen.setCommandListener(this); //Kommandos an Listener
            endScreen.setCommand(saveCommand); //Speicherbefehl
        }

        // Integer division: levels 0 to 2 give 0, levels 3 to 5 give 1, level 7 gives 2.
        endScreen.shipClass = (gameCanvas.level.levelIndex / 3);
        // Credits are the score minus what earlier shops consumed. Example: score 5000 and
        // bonusCount 1200 give 3800 credits.
        endScreen.credits = gameCanvas.score - gameCanvas.bonusCount;
        // Assigns the array reference, so the shop works on the canvas's own save bytes.
        endScreen.state = gameCanvas.saveData;

        endScreen.timer = 1;
        // The shop runs on its own thread. timer is set before the thread starts.
        new Thread(endScreen).start();

        setState(STATE_SHOP);

        showScreen(endScreen); //Endscreen anzeigen
    }

    public void commandAction(Command c, Displayable d) {

        if (c == List.SELECT_COMMAND) {
            if (d == mainMenu) { //hat OK gedrückt
                // Both "Start" and "New game" stop the menu music and continue from pos.ini.
                if ((mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_START]) ||
                        (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_NEW_GAME])) { //Spiel starten
                    try {
                        musicPlayer.stop();
                    } catch (Exception e) {
                    }

                    restartGame();

                    showScreen(gameCanvas);
                } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_OPTIONS]) { //Optionen-Menü startet
                    // Remembered so that okCommand returns to the main menu and switches the music
                    // on or off.
                    fromMainMenu = true;

                    showScreen(optionList);
                } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_HELP]) { //Hilfe-Screen anzeigen
                    savedState = state;
                    setState(STATE_INFO);
                    infoText.setText(ResourceStrings.messages[MID_HELP_FRIEND] +
                        ResourceStrings.messages[MID_HELP_KEYS] +
                            ResourceStrings.messages[MID_HELP_ENEMY] + ResourceStrings.messages[MID_HELP_BONUS]);
                    infoForm.setTitle(ResourceStrings.messages[MID_HELP]);
                    showScreen(infoForm);
                    fromMainMenu = true;
                } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_MUSIC]) {
                    infoText.setText(texts[MID_MUSIC_TEXT]);
                    infoForm.setTitle(texts[MID_MUSIC_INFO]);
                    showScreen(infoForm);
                } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_QUIT]) { //beim Beenden des Spiels
                    // The first quit shows a notice and saves flag 4. Later quits exit at once,
                    // and skip the score screen when there is no new best.
                    if (optionFlags[4]) { //Hinweis wurde schon einmal angezeigt
                        if (bestScore <= NameStore.highScore) {
                            quitRequested = true;
                        }

                        state = STATE_EXIT;
                    } else {
                        infoText.setText(texts[MID_MUSIC_TEXT]);
                        infoForm.setTitle(texts[MID_MUSIC_INFO]);
                        quitting = true;
                        optionFlags[4] = true;
                        saveOptions();
                        showScreen(infoForm);
                    }
                } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_INFO]) {
                    // One specific stored player name adds an extra credit line.
                    if (NameStore.getCurrentName().compareTo("devuser7") == 0) { //Entwicklername anzeigen
                        infoText.setText(texts[MID_CREDITS] + "\nvon Jan Beispiel");
                    } else {
                        infoText.setText(texts[MID_CREDITS]);
                    }

                    infoForm.setTitle(texts[MID_INFO]);
                    showScreen(infoForm);
                } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_LEVELS]) {
                    //Spielstandfrage
                    infoText.setText(texts[MID_LEVELS_TEXT]);
                    // The question is answered with backCommand, which resets to level 1, or with
                    // cancelCommand, which returns to the menu.
                    infoForm.setTitle(texts[MID_LEVELS]);
                    infoForm.addCommand(cancelCommand);
                    showScreen(infoForm);
                } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_RECORDS]) {
                    // Shows the unsaved session best when it beats the stored record; otherwise
                    // shows the stored name and score.
                    if (bestScore > NameStore.highScore) {
                        infoText.setText("" + bestScore);
                    } else {
                        infoText.setText(NameStore.getCurrentName() + "\n" + NameStore.highScore);
                    }

                    infoForm.setTitle(texts[MID_RECORDS]);
                    infoForm.addCommand(clearCommand);
                    showScreen(infoForm);
                } else if (mainMenu.getString(mainMenu.getSelectedIndex()) == texts[MID_SUBMIT_SCORE]) { //Spiel beenden, wenn Punkte
                    // Exits only when some score exists. quitRequested is still false here, so
                    // startApp runs cleanup and the score canvas.
                    if ((bestScore > 0) || (NameStore.highScore > 0)) {
                        state = STATE_EXIT;
                    }
                }
            } else if (pauseMenu.getString(pauseMenu.getSelectedIndex()) == texts[MID_OPTIONS]) { //Optionen nachträglich ausgewählt
                // Any SELECT_COMMAND not from mainMenu is taken as a pause-menu choice. Options
                // opened here return to the pause menu.
                fromMainMenu = false;
                optionList.setSelectedFlags(optionFlags);
                showScreen(optionList);
            } else if (pauseMenu.getString(pauseMenu.getSelectedIndex()) == texts[MID_HELP]) {
                savedState = state; //Anzeigen
                setState(STATE_INFO);
                infoText.setText(texts[MID_HELP_FRIEND] + ResourceStrings.messages[MID_HELP_KEYS] +
                    ResourceStrings.messages[MID_HELP_ENEMY] + ResourceStrings.messages[MID_HELP_BONUS]);
                infoForm.setTitle(texts[MID_HELP]);
                showScreen(infoForm);
                fromMainMenu = false;
            } else if (pauseMenu.getString(pauseMenu.getSelectedIndex()) == texts[MID_QUIT]) {
                // Quitting from the pause menu goes back to splash 1 with the music, not to the
                // main menu.
                setState(STATE_SPLASH_1);
                showScreen(gameCanvas);
            } else if (pauseMenu.getString(pauseMenu.getSelectedIndex()) == texts[MID_CONTINUE]) {
                setState(STATE_PLAY);
                showScreen(gameCanvas);
                gameCanvas.redrawHud = true;
            }
        }

        if (c == backCommand) {
            // Removes the commands that the levels and records views add, so a reused infoForm
            // shows only backCommand.
            infoForm.removeCommand(cancelCommand);
            infoForm.removeCommand(clearCommand);

            // Confirms the level reset: level 1 is reloaded, the game is reset, the "Levels" entry
            // is removed, the fresh position is saved, and play restarts.
            if (infoForm.getTitle() == texts[MID_LEVELS]) {
                //reset game position
                gameCanvas.level.levelIndex = 1; //set to level 1
                gameCanvas.level.loadLevel();
                gameCanvas.resetGame();
                mainMenu.delete(1);
                mainMenu.set(0, texts[MID_START], null);

                savePosition(gameCanvas.level.levelIndex, gameCanvas.score, gameCanvas.bonusCount);
                restartGame();
                showScreen(gameCanvas);
            } else if ((infoForm.getTitle() == texts[MID_HELP]) && (!fromMainMenu)) {
                showScreen(pauseMenu);
            } else if (messageCount > 0) {
                synchronized (this) {
                    messageCount--;
                    infoText.setText(texts[MID_MESSAGE] + ": " + messages[messageCount]);
                }
                hasMessage = false;
            } else if (quitting == true) {
                if (bestScore <= NameStore.highScore) {
                    quitRequested = true;
                }

                state = STATE_EXIT;
            } else {
                showScreen(mainMenu);
            }
        } else if (c == okCommand) { //Spiel-Einstellungen gespeichert
            // Copies the list's checks back into optionFlags, then applies the light setting and
            // saves the file.
            optionList.getSelectedFlags(optionFlags);
            applyLight(optionFlags);
            saveOptions();

            if (fromMainMenu) { //Wenn ins Hauptmenü dann Menü wieder zeigen
                showScreen(mainMenu);

                try { //an- und ausschalten von Musik
                    if (optionFlags[0]) {
                        musicPlayer.start();
                    } else {
                        musicPlayer.stop();
                    }
                } catch (Exception e) {
                }
            } else {
                showScreen(pauseMenu);
            }
        } else if (c == saveCommand) { //StageClear -> Speicherung und Ende
            //Spielstand laden
            gameCanvas.loadSaveData();
            gameCanvas.resetLevelState();
            // Records the credits spent. Example: score 5000 with 3000 credits left gives
            // bonusCount 2000, so the next shop offers 5000 - 2000 = 3000 again.
            gameCanvas.bonusCount = gameCanvas.score - endScreen.credits;
            savePosition(gameCanvas.level.levelIndex, gameCanvas.score, gameCanvas.bonusCount);
            showScreen(gameCanvas);

            setState(STATE_STAGE_INTRO); //Intro der nächsten Stufe
            System.gc();
        } else if (c == closeCommand) {
            infoText.setText(texts[MID_MUSIC_TEXT]);
            infoForm.setTitle(texts[MID_MUSIC_INFO]);
            showScreen(infoForm);
        } else if (c == cancelCommand) {
            //zum Hauptmenü zurück
            infoForm.removeCommand(cancelCommand);
            showScreen(mainMenu);
        } else if (c == clearCommand) { // record table clearance
            // Wipes the stored record and name and saves them at once. The form stays open,
            // showing 0.
            NameStore.highScore = 0;
            bestScore = 0;
            NameStore.setCurrentName("");

            infoText.setText("" + bestScore);
            infoForm.setTitle(texts[MID_RECORDS]);

            NameStore.saveRecords();
        }
    }

    public void cleanup() {

        // Runs only once: when scoreCanvas exists, nothing happens.
        if (scoreCanvas == null) {
            //Feedbackbox für Resourcen anzeigen
            infoText.setText(texts[MID_MESSAGE_WAIT]);
            infoForm.setTitle(texts[MID_RECORDS]);
            // Without backCommand, the wait form cannot be left while resources are released.
            infoForm.removeCommand(backCommand);
            display.setCurrent(infoForm);

            // Releases the canvas's 11 sound players, removing the listener before deallocating
            // and closing each one.
            for (int i = 0; i < 11; i++) {
                if (gameCanvas.sounds[i] != null) {
                    gameCanvas.sounds[i].removePlayerListener(gameCanvas);
                    gameCanvas.sounds[i].deallocate();
                    gameCanvas.sounds[i].close();
                    gameCanvas.sounds[i] = null;
                }
            }

            endScreen = null;

            // The canvas's gameState is set to STATE_EXIT before the last reference to the canvas
            // is dropped.
            gameCanvas.gameState = STATE_EXIT;
            gameThread = null;

            //gamePoints übernehmen
            int gamePoints = gameCanvas.score;

            //alle Instanzen zurücksetzen
            gameCanvas = null;
            optionList = null;
            optionItems = null;
            pauseMenu = null;
            pauseItems = null;
            mainItems = null;
            mainMenu = null;
            infoForm = null;
            gameThreadStarted = false;
            // After this, texts and ResourceStrings.messages are unavailable, and only the score
            // screens remain usable.
            ResourceStrings.messages = null;
            texts = null;
            backgroundData = null;

            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }

            musicPlayer = null;

            System.gc();

            //Warte eine Weile
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            System.gc();
            ResourceStrings.initHelpTexts();
            System.gc();
            ResourceStrings.loadHelpTexts("eng");

            // Calls System.gc repeatedly and does not go on until at least 50000 bytes are free,
            // because the score canvas is built next.
            while (Runtime.getRuntime().freeMemory() < 50000) {
                System.gc();
            }

            scoreCanvas = new ScoreCanvas(this, ResourceStrings.helpTexts, 13501592, SMS_NUMBER);

            // A session best above the stored record is passed to the score canvas before its
            // screens are shown.
            if (bestScore > NameStore.highScore) {
                scoreCanvas.showScore(bestScore);
            }

            scoreCanvas.showScoreScreens();
            NameStore.saveRecords();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unc) {
    }

    /**
     * Only flag index 1, the light option, is used.
     */
    private void applyLight(boolean flag[]) {

        if (flag[1]) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    private void loadOptions() {
        File f = new File();
        int r = 0; //auf Fehler absichern
        byte[] optionBuffer = new byte[5];

        try {
            // A result of 0 or more means the file is present. A missing file is created from the
            // current defaults.
            if (File.exists(OPTIONS_FILE) >= 0) {
                r = f.open(OPTIONS_FILE); //Lade die 5 Bytes

                f.read(r, optionBuffer, 0, 5);

                for (int i = 0; i < 5; i++) {
                    // Only the value 1 counts as true; any other byte is false.
                    optionFlags[i] = (optionBuffer[i] == 1);
                }
            } else {
                saveOptions();
            }
        } catch (IOException e) {
        }

        try {
            // If open failed, r is still 0 and this close is attempted anyway; its error is
            // ignored.
            f.close(r);
        } catch (IOException e) {
        }

        f = null;
        optionBuffer = null;
    }

    public static int toUnsigned(byte b) { //byte als vorzeichenloser Wert
        // Example: byte -1 gives 255, which keeps sign extension from spoiling the shifted
        // reassembly.
        return 0xff & b;
    }

    public void loadPosition() {
        File f = new File();
        byte[] optionBuffer = new byte[9];

        try {
            if (File.exists(POSITION_FILE) >= 0) {
                int idx = f.open(POSITION_FILE);
                f.read(idx, optionBuffer, 0, 9);
                // The 12 save bytes follow the 9 header bytes directly in the same file.
                f.read(idx, gameCanvas.saveData, 0, 12);
                f.close(idx);
                // The level comes from a signed byte, so values above 127 cannot round-trip.
                gameCanvas.level.levelIndex = optionBuffer[0];

                // Big-endian reassembly: bytes 0, 0, 4, 176 give 4 * 256 + 176 = 1200.
                gameCanvas.score = (toUnsigned(optionBuffer[1]) << 24) + (toUnsigned(optionBuffer[2]) << 16) +
                    (toUnsigned(optionBuffer[3]) << 8) + (toUnsigned(optionBuffer[4]));

                gameCanvas.bonusCount = (toUnsigned(optionBuffer[5]) << 24) + (toUnsigned(optionBuffer[6]) << 16) +
                    (toUnsigned(optionBuffer[7]) << 8) + (toUnsigned(optionBuffer[8]));
            } else {
                // A first run writes level 1 with zero score and zero bonus, plus whatever
                // saveData currently holds.
                savePosition(1, 0, 0);
            }
        } catch (IOException e) {
        }

        f = null;
        optionBuffer = null;
    }

    public void savePosition(int levelIndex, int score, int bonus) {

        File f = new File();
        byte[] optionBuffer = new byte[9];

        int r = 0;

        try {
            r = f.open(POSITION_FILE);
        } catch (IOException e) {
        }

        optionBuffer[0] = (byte) levelIndex;
        // Each cast keeps the low 8 bits. Example: 1200 is stored as 0, 0, 4, 176.
        optionBuffer[1] = (byte) (score >>> 24);
        optionBuffer[2] = (byte) (score >>> 16);
        optionBuffer[3] = (byte) (score >>> 8);
        optionBuffer[4] = (byte) score;
        optionBuffer[5] = (byte) (bonus >>> 24);
        optionBuffer[6] = (byte) (bonus >>> 16);
        optionBuffer[7] = (byte) (bonus >>> 8);
        optionBuffer[8] = (byte) bonus;

        try { //speichere beide Zahlen als int auf 4 bytes
            f.write(r, optionBuffer, 0, 9);
            // Writes the canvas's current save bytes, so the caller must have them up to date.
            f.write(r, gameCanvas.saveData, 0, 12);
            f.close(r);
        } catch (IOException e) {
        }

        f = null;
        optionBuffer = null;
    }

    private void saveOptions() {

        File f = new File();
        byte[] optionBuffer = new byte[5];
        int r = 0;

        try {
            r = f.open(OPTIONS_FILE);
        } catch (IOException e) {
        }

        // Writes 1 for true and 0 for false, the format loadOptions expects.
        for (int i = 0; i < 5; i++) {
            if (optionFlags[i]) {
                optionBuffer[i] = 1;
            } else {
                optionBuffer[i] = 0;
            }
        }

        try { //Speichere die 5 Bytes Optionen
            f.write(r, optionBuffer, 0, 5);
            f.close(r);
        } catch (IOException e) {
        }

        f = null;
        optionBuffer = null;
    }

    public void deleteResources() { //Musik und Soundeffekte löschen

        // Index -1 is the music file, 0 to 4 are .wav files and 5 to 10 are .si3 files. This
        // naming must match extractResources.
        for (int i = -1; i < 11; i++) {
            try {
                if (i == -1) {
                    File.delete("music.si3");
                } else if (i <= 4) {
                    File.delete("sfx" + i + ".wav");
                } else {
                    File.delete("sfx" + i + ".si3");
                }
            } catch (Exception e) {
            }
        }
    }

    public void extractResources() {
        File f = new File();
        String file;
        int r = 0;

        for (int i = -1; i < 11; i++) {
            try {
                if (i == -1) {
                    file = "music.si3";
                } else if (i <= 4) {
                    file = "sfx" + i + ".wav";
                } else {
                    file = "sfx" + i + ".si3";
                }

                // Only missing files are copied, so later launches skip files that already exist.
                if (File.exists(file) < 0) {
                    //Resource entpacken
                    r = f.open(file);

                    InputStream in = Connector.openInputStream("resource:r\\" + file);
                    System.gc();

                    byte[] buffer = new byte[512];

                    // Copies in 512-byte chunks until read returns -1 (or 0).
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        f.write(r, buffer, 0, n);
                    }

                    in.close();
                    f.close(r);
                }
            } catch (IOException e) {
            }
        }

        f = null;
        file = null;
    }

    public void loadResource(int index, byte[] buffer) { //Lädt Resource aus bg<n>.bin

        System.gc();

        try {
            DataInputStream in = Connector.openDataInputStream("resource:r\\bg" + index + ".bin");
            // readFully needs at least buffer.length bytes. A shorter resource throws, the error
            // is ignored, and the buffer is left partly overwritten.
            in.readFully(buffer);

            in.close();
        } catch (Exception e) {
        }
    }
}
