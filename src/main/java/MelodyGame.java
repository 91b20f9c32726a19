import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// A guess-the-melody game for J2ME: a MIDI clip plays and the player
// must pick the right song out of five options.

public final class MelodyGame extends Canvas implements Runnable {
    // The full catalogue of songs the game can draw options from. Order matters!
    // The same index numbers the matching .mid file resource (stored at /midi/<index+1>.mid).
    private String[] songTitles = {
            "\u0421\u044e\u0442\u043a\u0438\u043d-7000 \u043d\u0430\u0434 \u0437\u0435\u043c\u043b\u0435\u0439",
            "B.Benassi-Satisfaction",
            "\u0412omfunk MC-Freestyler",
            "Cher-Believe",
            "Eminem-Stan",
            "Europe-Final Countdown",
            "Gorillaz-Clint Eastwood",
            "Madonna-Die another Day",
            "Metallica-Unforgiven",
            "Moby-In this World",
            "Mr.President-Coco Jambo",
            "Prodigy-Breath",
            "Prodigy-No good",
            "Rasmus-In The Shadows",
            "Robbie Williams-Feel",
            "Shakira-Tango",
            "Sting-Englishman",
            "System Of Down-Toxicity",
            "Tarkan-Dudu",
            "Triplex-\u0411\u0440\u0438\u0433\u0430\u0434\u0430",
            "Houston-I will love you",
            "\u0417\u0432\u0435\u0440\u0438-\u041d\u0430\u043f\u0438\u0442\u043a\u0438 \u043f\u043e\u043a\u0440\u0435\u043f\u0447\u0435",
            "\u0410\u0433\u0443\u0442\u0438\u043d-\u0413\u0440\u0430\u043d\u0438\u0446\u0430",
            "\u0410\u043d\u0434\u0440\u044e\u0445\u0430-\u0421\u0442\u0440\u0430\u0448\u043d\u0430\u044f",
            "\u0411\u0435\u043b\u044b\u0439 \u041e\u0440\u0435\u043b-\u041d\u0435\u043b\u044c\u0437\u044f",
            "\u0411\u043e\u044f\u0440\u0441\u043a\u0438\u0439-\u0422\u0430\u043a\u0441\u0438",
            "\u0412\u0435\u0440\u043a\u0430 \u0421\u0435\u0440\u0434\u044e\u0447\u043a\u0430-\u0413\u043e\u043f-\u0433\u043e\u043f",
            "\u0412\u0438\u0440\u0443\u0441-\u0420\u0443\u0447\u043a\u0438",
            "\u0412\u043e\u043f\u043b\u0438 \u0412\u0438\u0434\u043e\u043f\u043b\u044f\u0441\u043e\u0432\u0430-\u0412\u0435\u0441\u043d\u0430",
            "\u0413\u0430\u0437\u043c\u0430\u043d\u043e\u0432-\u041c\u043e\u0441\u043a\u0432\u0430",
            "\u0413\u043b\u044e\u043a\u043e\u0437\u0430-\u041d\u0435\u0432\u0435\u0441\u0442\u0430",
            "\u0414\u0414\u0422-\u0412 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e \u043e\u0441\u0435\u043d\u044c",
            "\u0414\u0414\u0422-\u041e\u0441\u0435\u043d\u043d\u044f\u044f",
            "\u0414\u0435\u043c\u043e-\u0421\u043e\u043b\u043d\u044b\u0448\u043a\u043e",
            "\u0414.\u0410\u0432\u0430\u0440\u0438\u044f-\u0414\u0438\u0441\u043a\u043e \u0441\u0443\u043f\u0435\u0440\u0441\u0442\u0430\u0440",
            "\u0414\u044e\u043d\u0430-\u041a\u043e\u043c\u043c\u0443\u043d\u0430\u043b\u043a\u0430",
            "\u0417.\u0431\u0430\u0440\u0430\u0431\u0430\u043d\u0449\u0438\u043a\u0438-\u0423\u0431\u0438\u043b\u0438 \u043d\u0435\u0433\u0440\u0430",
            "\u0417\u0432\u0435\u0440\u0438-\u0420\u0430\u0439\u043e\u043d\u044b, \u043a\u0432\u0430\u0440\u0442\u0430\u043b\u044b",
            "\u0417\u0435\u043c\u0444\u0438\u0440\u0430-\u0410\u0440\u0438\u0432\u0438\u0434\u0435\u0440\u0447\u0438",
            "\u0417\u0435\u043c\u0444\u0438\u0440\u0430-\u0425\u043e\u0447\u0435\u0448\u044c",
            "\u041a\u0438\u043d\u043e-\u0417\u0432.\u043f\u043e \u0438\u043c\u0435\u043d\u0438 \u0421\u043e\u043b\u043d\u0446\u0435",
            "\u041a\u043e\u0440\u043d\u0435\u043b\u044e\u043a-\u0413\u043e\u0440\u043e\u0434 \u043a\u043e\u0442. \u043d\u0435\u0442",
            "\u041b\u0435\u043d\u0438\u043d\u0433\u0440\u0430\u0434-WWW",
            "\u041b\u0435\u043d\u0438\u043d\u0433\u0440\u0430\u0434-\u0412 \u043d\u0435\u0431\u043e",
            "M\u0430\u043b\u044c\u0447\u0438\u0448\u043d\u0438\u043a-\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u0440\u0430\u0437",
            "\u041c\u0443\u043c\u0438\u0439 \u0422\u0440\u043e\u043b\u043b\u044c-\u041c\u0430\u043b\u044b\u0448",
            "\u041c\u0443\u043c\u0438\u0439 \u0422\u0440\u043e\u043b\u043b\u044c-\u0423\u0442\u0435\u043a\u0430\u0439",
            "\u041d\u0430\u0440\u043e\u0434\u043d\u043e\u0435-\u041c\u0443\u0440\u043a\u0430",
            "\u041d\u0430\u0440\u043e\u0434\u043d\u043e\u0435-\u041d\u0430 \u043f\u043e\u043b\u0435 \u0442\u0430\u043d\u043a\u0438...",
            "\u041d\u0430\u0443\u0442\u0438\u043b\u0443\u0441-\u041f\u0440\u043e\u0433\u0443\u043b\u043a\u0438 \u043f\u043e \u0432\u043e\u0434\u0435",
            "\u041d\u0435\u0441\u0447.\u0441\u043b\u0443\u0447\u0430\u0439-\u0413\u0435\u043d\u0435\u0440\u0430\u043b\u044b",
            "\u041d.\u0441\u0432\u0435\u043b\u043e-\u0425\u043e\u0447\u0443 \u0438\u043c\u0435\u0442\u044c \u0434\u0435\u0442\u0435\u0439",
            "\u041e\u0441\u0438\u043d \u0415.-\u0414\u0435\u0432\u0447\u043e\u043d\u043a\u0430",
            "\u041b\u0435\u0431\u0435\u0434\u0438\u043d\u0441\u043a\u0438\u0439-\u041b\u043e\u0434\u043e\u0447\u043d\u0438\u043a",
            "\u0420\u0443\u043a\u0438 \u0432\u0432\u0435\u0440\u0445-18 \u043c\u043d\u0435 \u0443\u0436\u0435",
            "\u0421\u0435\u0440\u0435\u0433\u0430-\u0427\u0435\u0440\u043d\u044b\u0439 \u0431\u0443\u043c\u0435\u0440",
            "\u0422\u0430\u043d\u0446\u044b \u041c\u0438\u043d\u0443\u0441-\u0413\u043e\u0440\u043e\u0434",
            "\u0422\u0430\u0442\u0443-\u041c\u0430\u043b\u044c\u0447\u0438\u043a \u0433\u0435\u0439",
            "\u0423\u043c\u0430\u0442\u0443\u0440\u043c\u0430\u043d-\u041f\u0440\u0430\u0441\u043a\u043e\u0432\u044c\u044f",
            "\u0424\u0430\u0431\u0440\u0438\u043a\u0430-\u041a\u0440\u0443\u0442\u043e \u0442\u044b \u043f\u043e\u043f\u0430\u043b",
            "\u0428\u0430\u0442\u0443\u043d\u043e\u0432-\u0414\u0435\u0442\u0441\u0442\u0432\u043e",
            "\u0428\u0430\u0442\u0443\u043d\u043e\u0432-\u0421\u0435\u0434\u0430\u044f \u041d\u043e\u0447\u044c",
            "\u0411\u0440\u0430\u0432\u043e-\u042d\u0442\u043e\u0442 \u0433\u043e\u0440\u043e\u0434",
            "A-Ha-Take on me",
            "Aqua-Barbie Girl",
            "\u0418\u0432\u0430\u043d\u0443\u0448\u043a\u0438-\u0421\u043d\u0435\u0433\u0438\u0440\u0438",
            "7-\u0411-\u041c\u043e\u043b\u043e\u0434\u044b\u0435 \u0432\u0435\u0442\u0440\u0430",
            "\u0410\u0440\u0438\u044f-\u0421\u0432\u043e\u0431\u043e\u0434\u0430",
            "\u0410\u0440\u0438\u044f-\u0423\u043b\u0438\u0446\u0430 \u0440\u043e\u0437",
            "\u0410\u0440\u0438\u044f-\u0412\u043e\u043b\u044f \u0438 \u0440\u0430\u0437\u0443\u043c",
            "ABBA-Dansing Queen",
            "ABBA-Money",
            "Ace of Base-All What She",
            "Ace of Base-Sign",
            "Aerosmith-Crazy",
            "\u0410\u0433\u0430\u0442\u0430 \u041a\u0440\u0438\u0441\u0442\u0438-\u041a\u0430\u043a \u043d\u0430 \u0432\u043e\u0439\u043d\u0435",
            "\u0410\u0433\u0430\u0442\u0430 \u041a\u0440\u0438\u0441\u0442\u0438-\u0422\u0430\u0439\u0433\u0430",
            "\u0410\u043a\u0432\u0430\u0440\u0438\u0443\u043c-\u0413\u043e\u0440\u043e\u0434",
            "A\u043b\u0441\u0443-\u0418\u043d\u043e\u0433\u0434\u0430",
            "B.Spears-Crazy",
            "Madonna-Music",
            "No Doubt-Don`t speak",
            "Oasis-Wonder wall",
            "Pink-Family portait",
            "Rammstein-Engel",
            "Rammstein-Ich will",
            "Roxette-Listen to heart",
            "Smash!!-Belle",
            "Spice Girls-Spice",
            "\u0412\u0438\u0442\u0430\u0441-\u041e\u043f\u0435\u0440\u0430 2",
            "\u0410\u0433\u0430\u0442\u0430 \u041a\u0440\u0438\u0441\u0442\u0438-\u0427\u0435\u0440\u043d\u0430\u044f \u043b\u0443\u043d\u0430",
            "\u0411\u0438-2-\u041c\u043e\u0439 \u0440\u043e\u043a \u043d \u0440\u043e\u043b\u043b",
            "\u0411\u0438-2-\u041f\u043e\u043b\u043a\u043e\u0432\u043d\u0438\u043a",
            "\u0411\u043b\u0435\u0441\u0442\u0430\u0449\u0438\u0435-\u0410 \u044f \u0432\u0441\u0435 \u043b\u0435\u0442\u0430\u043b\u0430",
            "\u0411\u0440\u0430\u0432\u043e-\u0420\u0430\u0441\u0441\u0432\u0435\u0442",
            "\u0412\u0430\u0440\u0443\u043c-\u0413\u043e\u0440\u043e\u0434\u043e\u043a",
            "\u0412\u0438\u0430\u0413\u0440\u0430-\u041f\u043e\u043f\u044b\u0442\u043a\u0430 5",
            "\u0413.\u041e.-\u0412\u0441\u0435 \u0438\u0434\u0435\u0442 \u043f\u043e \u043f\u043b\u0430\u043d\u0443",
            "\u0414\u0414\u0422-\u0411\u0430\u0440\u044b\u043d\u044f",
            "\u0414\u0414\u0422-\u041b\u0435\u043d\u0438\u043d\u0433\u0440\u0430\u0434",
            "\u0414\u0414\u0422-\u041f\u0440\u043e\u0441\u0432\u0438\u0442\u043b\u0435\u043b\u0430",
            "\u0414\u0435\u0446\u043b-\u041a\u0440\u043e\u0432\u044c \u043c\u043e\u044f \u043a\u0440\u043e\u0432\u044c",
            "\u0414.\u0410\u0432\u0430\u0440\u0438\u044f-\u041d\u043e\u0432\u043e\u0433\u043e\u0434\u043d\u044f\u044f",
            "\u0417\u0432\u0435\u0440\u0438-\u042e\u0436\u043d\u0430\u044f \u043d\u043e\u0447\u044c",
            "\u041a\u0438\u043d\u043e-\u0414\u0435\u0432\u0443\u0448\u043a\u0430 \u0431\u043e\u043b\u044c\u043d\u0430",
            "\u041a\u0438\u043d\u043e-\u041b\u0435\u0442\u043e",
            "\u041c.\u041a\u0440\u0443\u0433-\u0412\u043b\u0430\u0434. \u0446\u0435\u043d\u0442\u0440\u0430\u043b",
            "\u041b\u0435\u043d\u0438\u043d\u0433\u0440\u0430\u043b-\u041f\u0440\u043e\u043b\u0435\u0436\u043d\u0438",
            "\u041c\u0435\u043b\u0430\u0434\u0437\u0435-\u0414\u0435\u0432\u0443\u0448\u043a\u0438",
            "Mr.Credo-\u0414\u043e\u043b\u0438\u043d\u0430",
            "\u041d\u0430\u0443\u0442\u0438\u043b\u0443\u0441-\u0410\u043c\u0435\u0440\u0438\u043a\u0430",
            "\u041d\u0430\u0443\u0442\u0438\u043b\u0443\u0441-\u041a\u0440\u044b\u043b\u044c\u044f",
            "\u041d\u0430\u0443\u0442\u0438\u043b\u0443\u0441-\u041d\u0430 \u0431\u0435\u0440\u0435\u0433\u0443",
            "\u041d\u0430\u0443\u0442\u0438\u043b\u0443\u0441-\u0425\u043b\u043e\u043f-\u0445\u043b\u043e\u043f",
            "\u0420\u043e\u0437\u0435\u043d\u0431\u0430\u0443\u043c-\u0412\u0430\u043b\u044c\u0441 \u0411\u043e\u0441\u0442\u043e\u043d",
            "\u0421\u043f\u043b\u0438\u043d-\u041e\u0440\u0431\u0438\u0442 \u0431\u0435\u0437 \u0441\u0430\u0445\u0430\u0440\u0430",
            "\u041b\u0435\u043f\u0441-\u041d\u0430\u0442\u0430\u043b\u0438",
            "\u0410\u0432\u0430\u0440\u0438\u044f-\u0417\u0430\u043a\u043e\u043b\u0435\u0431\u0430\u043b \u0442\u044b",
            "\u0410\u0432\u0430\u0440\u0438\u044f-\u041d\u0435\u043a\u0443\u0434\u0430 \u0434\u0435\u0432\u0430\u0442\u044c\u0441\u044f",
            "Beatles-Let it be",
            "Beatles-Yesterday",
            "\u0411\u0443\u0442\u0443\u0441\u043e\u0432-\u0414\u0435\u0432\u0443\u0448\u043a\u0430",
            "\u0413\u0430\u0437\u043c\u0430\u043d\u043e\u0432-\u041c\u043e\u0438 \u044f\u0441\u043d\u044b\u0435 \u0434\u043d\u0438",
            "\u041b\u0435\u043d\u0438\u043d\u0433\u0440\u0430\u0434-\u041c\u043e\u0440\u0440\u0438\u043a\u043e\u043d\u0435",
            "\u041b\u044e\u0431\u044d-\u0414\u0430\u0432\u0430\u0439 \u0437\u0430...",
            "\u041b\u044f\u043f\u0438\u0441 \u0422\u0440\u0443\u0431\u0435\u0446\u043a\u043e\u0439-\u0421\u043e\u0447\u0438",
            "\u041b\u044e\u0431\u044d-\u041e\u043f\u0435\u0440\u0430",
            "Rammstein-Mutter",
            "\u041d\u0430\u0442\u0430\u043b\u0438-\u0412\u0435\u0442\u0435\u0440 \u0441 \u043c\u043e\u0440\u044f \u0434\u0443\u043b",
            "\u041d\u0438\u043a\u0443\u043b\u0438\u043d-\u041f\u0440\u043e \u0437\u0430\u0439\u0446\u0435\u0432",
            "Scorpions-Wind of Change",
            "\u0421\u0435\u043a\u0442\u043e\u0440 \u0413\u0430\u0437\u0430-\u0414\u041c\u0411",
            "\u0421\u0435\u043a\u0442\u043e\u0440 \u0413\u0430\u0437\u0430-\u041f\u0435\u0441\u0435\u043d\u043a\u0430",
            "\u0421\u0435\u043a\u0442\u043e\u0440-\u0421\u0435\u043b\u044c\u0441\u043a\u0438\u0439 \u043a\u0430\u0439\u0444",
            "\u0421\u0435\u043a\u0442\u043e\u0440-\u0412\u0437\u044f\u043b \u0432\u0438\u043d\u0443 \u043d\u0430 \u0441\u0435\u0431\u044f",
            "\u0421\u0435\u043a\u0442\u043e\u0440-\u0423\u043a\u0443\u0441 \u0432\u0430\u043c\u043f\u0438\u0440\u0430",
            "\u0421\u0435\u0440\u0434\u044e\u0447\u043a\u0430-\u0425\u043e\u0440\u043e\u0448\u043e",
            "\u0427\u0438\u0436-\u041e \u043b\u044e\u0431\u0432\u0438"
    }; // 138 entries; heard songs are tracked separately so each song is heard only once

    // On-screen geometry and random state
    private int screenWidth;        // canvas width (updated when the screen width changes)
    private int screenHeight;       // canvas height

    private int randomPick;         // scratch variable used while drawing random distinct options
    private int answerIndex;        // which option (0..4) is the right answer this round
    private int highlightIndex = -1;// option drawn with the highlighted sprite after a wrong answer (-1 = none)

    // Game state
    private boolean running = true; // keeps the run() loop going
    private boolean seriesOver = false; // true once the player won or lost the series
    private int correctCount = 0;      // number of correct answers this series
    private int errorCount = 0;        // number of wrong answers; 10 = game over

    // Drawing the answer buttons
    private int barWidth = 0;     // width of the answer buttons (computed from the screen width)
    private Random random = new Random();  // our random number generator
    private int[] optionSongs = new int[5]; // song ids (indices into songTitles) of the five answer options
    private int pendingKey;       // last key pressed; consumed inside run() (never inside the event callback)

    // Sprite images making up one answer button (repeated across the width in paint())
    private Image buttonSprite;          // normal state slice
    private Image buttonSpriteFlipped;   // highlighted state slice
    private Image buttonNormal;          // assembled normal-state button, full width
    private Image buttonHighlight;       // assembled highlighted-state button, full width

    private int row0Y, row1Y, row2Y, row3Y, row4Y; // y position of each answer button

    private Player midiPlayer;  // plays the MIDI clip for the current round

    private int selectedRow = 0;  // row currently selected with the arrow keys
    private int[] playedSongs;    // id+1 of every song already heard this series (!= -1 => heard)
    private int playedCount = 0;  // how many songs were heard this series

    public MelodyGame() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // The size must equal songTitles.length. The heard scan in startRound reads up to index
        // playedCount, and playedCount reaches at most 137.
        playedSongs = new int[138];              // a series can never use more than that many songs
        for (int i = 0; i < playedSongs.length; i++) playedSongs[i] = -1; // -1 = not heard yet

        // Restore unfinished series from the record store: how many rounds were played, which
        // songs they used, the error count and the count of right answers.
        if (hasRecord(Integer.toString("SuperMelodyData".hashCode()))) {
            byte[] recordBuffer = readRecord(Integer.toString("SuperMelodyNum".hashCode()));
            // Counts and song ids are written with a (byte) cast, so values over 127 come back
            // negative. For example, 137 is stored as -119, and 256 + (-119) gives 137 again.
            if (recordBuffer[0] < 0) playedCount = 256 + recordBuffer[0]; // un-wrap signed byte
            else playedCount = recordBuffer[0];
            // For example, a saved count of 5 restores 4 ids from Data. The fifth was the round
            // still playing when the series stopped, and startRound below draws a new one in its
            // place.
            playedCount--; // the last stored song was not answered yet, so it is not restored
            recordBuffer = readRecord(Integer.toString("SuperMelodyData".hashCode()));
            for (int i = 0; i < playedCount; i++) {
                if (recordBuffer[i] < 0) playedSongs[i] = 256 + recordBuffer[i];
                else playedSongs[i] = recordBuffer[i];
                System.out.println("" + playedSongs[i]);
            }
            recordBuffer = readRecord(Integer.toString("SuperMelodyFalse".hashCode()));
            // Read without unwrapping, since saved error counts stay between 0 and 9.
            errorCount = recordBuffer[0];
            recordBuffer = readRecord(Integer.toString("SuperMelodyTrue".hashCode()));
            if (recordBuffer != null) { // absent when the series was saved without it
                if (recordBuffer[0] < 0) correctCount = 256 + recordBuffer[0]; // un-wrap signed byte
                else correctCount = recordBuffer[0];
            }
        }

        startRound(); // search for a fresh song and start the round

        try {
            buttonSprite = Image.createImage("/res/el.png");
            buttonSpriteFlipped = Image.createImage("/res/elr.png");
        } catch (IOException ioe) {
            // sprites missing — leave them unset
        }
    }

    private void stopPlayer() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
                System.gc();
            }
        } catch (Exception e) {
            // ignore — nothing playing or already closed
        }
    }

    // Masks the sign bit, so it always returns a non-negative value below 'bound'.
    private int nextRandom(int bound) {
        // The >>> 1 shift clears the sign bit, so the remainder is never negative and the range is
        // 0 to bound-1.
        return (random.nextInt() >>> 1) % bound;
    }

    private void startRound() {
        // Draw five random songs for the answer options.
        for (int i = 0; i < 5; i++) optionSongs[i] = -1;
        for (int i = 0; i < 5; i++) {
            // The bound 138 must equal songTitles.length. Every optionSongs value is used directly
            // as an index into songTitles in paint().
            randomPick = nextRandom(138);
            // On the first option that matches the pick, redraw until it differs from that
            // option; the redrawn value is not checked against the other options again.
            for (int j = 0; j < 5; j++)
                if (optionSongs[j] == randomPick) {
                    while (optionSongs[j] == randomPick) randomPick = nextRandom(138);
                    break;
                }
            optionSongs[i] = randomPick;
        }

        // Pick which of the five options is the correct answer for this round.
        answerIndex = nextRandom(5);
        // For example, option index 0 plays /midi/1.mid and is recorded as 1 in playedSongs.
        // Numbering from 1 keeps -1 free to mean an empty slot.
        int chosen = optionSongs[answerIndex] + 1; // +1: heard songs and MIDI files are numbered from 1

        // Skip ahead if this song was already heard earlier in the current series.
        boolean freshSong = true;
        // The scan runs up to playedCount inclusive; that slot is still -1 and song ids start at
        // 1, so it never matches. Each hit nests a whole new startRound, and only the innermost
        // call that finds a fresh song plays and records it, while the outer calls fall through
        // with freshSong false. Nesting deepens near the end: with 136 of 138 ids heard, a pick is
        // fresh about 2 times in 138, so about 69 nested calls on average.
        for (int i = 0; i < playedCount + 1; i++)
            if (chosen == playedSongs[i]) {
                startRound(); // recurse until we find a song we haven't used yet
                freshSong = false;
                break;
            } else freshSong = true;

        if (freshSong) {
            // At 137 heard, only one of the 138 ids is left, and the fresh pick here is that one.
            // The series ends as won without playing it, which is why the counter and the
            // percentage use 137, not 138.
            if (playedCount == 137) {
                // All songs have been heard — close the series successfully.
                stopPlayer();
                for (int i = 0; i < playedSongs.length; i++) playedSongs[i] = -1;
                playedCount = 0;
                selectedRow = 0;
                seriesOver = true;
                repaint();
                // The sleep runs on the calling thread, run() or the constructor, after the
                // repaint request for the result screen.
                try { Thread.sleep(800); } catch (InterruptedException e) { }
                return;
            }
            playClip(chosen); // play the MIDI clip for this round
            playedSongs[playedCount] = chosen;
            playedCount++;

            selectedRow = 0;
            repaint();
        }
    }

    public final void run() {
        while (running) {
            if (seriesOver) {
                // Between series only FIRE or '5' means "start a new series".
                switch (pendingKey) {
                    case KEY_NUM5:  // '5'
                    // -5 is also the code pointerPressed sets, so a touch on the result screen
                    // starts a new series the same way. playedSongs was already cleared when the
                    // series ended, so only the two counters are reset here.
                    case -5:  // FIRE
                        // Reset the counters and launch a fresh series.
                        seriesOver = false;
                        correctCount = 0;
                        errorCount = 0;
                        startRound();
                        break;
                }
                // Keys other than '5' and FIRE are dropped on the result screen.
                pendingKey = 0;
            } else {
                switch (pendingKey) {
                    case KEY_NUM2:  // '2' / UP
                    case -1:
                        // Move the selection one row up.
                        if (selectedRow > 0) {
                            selectedRow--;
                            repaint();
                        }
                        break;

                    case KEY_NUM8:  // '8' / DOWN
                    case -2:
                        // Move the selection one row down.
                        if (selectedRow < 4) {
                            selectedRow++;
                            repaint();
                        }
                        break;

                    case KEY_NUM5:  // '5' / FIRE
                    case -5:
                        stopPlayer();
                        if (selectedRow == answerIndex) {
                            // Correct answer: count it and start the next round.
                            correctCount++;
                            startRound();
                        } else {
                            // Wrong answer: count the mistake; on the tenth the series ends.
                            errorCount++;
                            if (errorCount == 10) {
                                stopPlayer();
                                // Removing all four stores makes the Data check fail at the next
                                // start, so a lost series is never resumed. The saving step below
                                // is then skipped because seriesOver is set.
                                deleteRecord(Integer.toString("SuperMelodyFalse".hashCode()));
                                deleteRecord(Integer.toString("SuperMelodyTrue".hashCode()));
                                deleteRecord(Integer.toString("SuperMelodyData".hashCode()));
                                deleteRecord(Integer.toString("SuperMelodyNum".hashCode()));
                                selectedRow = 0;
                                seriesOver = true;
                                // Clear the heard songs for the next series.
                                for (int i = 0; i < playedCount + 1; i++) playedSongs[i] = -1;
                                playedCount = 0;
                                repaint();
                            } else {
                                // Show the correct option highlighted for a moment, then play on.
                                highlightIndex = answerIndex;
                                repaint();
                                // The sleep holds the highlighted frame on screen before
                                // startRound repaints with new options. The clip was stopped
                                // before the answer was checked, so the pause is silent.
                                try { Thread.sleep(900); } catch (Exception e) {}
                                startRound();
                            }
                        }

                        // This runs after startRound has already counted the next round, so the
                        // saved count is one more than the rounds answered, and Data ends with
                        // that unanswered song. The constructor's decrement relies on this. Data
                        // is written last, and its presence is what the constructor tests before
                        // reading the other three stores.
                        if (!seriesOver) {
                            // Persist progress so an interrupted series can be resumed later.
                            byte[] recordBuffer = new byte[1];
                            // errorCount is 0 to 9 here, because the tenth error ends the series
                            // before anything is saved, so it fits a byte without wrapping.
                            // correctCount and playedCount can pass 127 and are unwrapped on load.
                            recordBuffer[0] = (byte) errorCount;
                            writeRecord(Integer.toString("SuperMelodyFalse".hashCode()), recordBuffer);
                            recordBuffer = new byte[1];
                            recordBuffer[0] = (byte) correctCount;
                            writeRecord(Integer.toString("SuperMelodyTrue".hashCode()), recordBuffer);
                            recordBuffer = new byte[1];
                            recordBuffer[0] = (byte) playedCount;
                            writeRecord(Integer.toString("SuperMelodyNum".hashCode()), recordBuffer);
                            // The length is the count saved just above. The constructor reads Data
                            // entries only up to that count minus one.
                            recordBuffer = new byte[playedCount];
                            for (int i = 0; i < playedCount; i++) recordBuffer[i] = (byte) playedSongs[i];
                            writeRecord(Integer.toString("SuperMelodyData".hashCode()), recordBuffer);
                        }
                        break;
                }
                // Clearing the key after each pass makes a held key act once rather than on every
                // 20 ms pass.
                pendingKey = 0;
            }
            // Give the garbage collector / other threads a breath.
            try { System.gc(); Thread.sleep(20); } catch (Exception e) { }
        }
    }

    //----------------------------------------------------------------
    // Minimal RMS wrappers. Each record store is named by the decimal
    // hash of the given key.
    // Returns true if a record store for 'key' can be opened (proxy for "exists").

    private static boolean hasRecord(String key) {
        try {
            // Callers already pass Integer.toString of a key's hash, and each helper hashes that
            // string again, so a store name is a hash of a hash. All four helpers take the same
            // step, so they agree on the name as long as every caller passes the pre-hashed form.
            RecordStore store = RecordStore.openRecordStore(Integer.toString(key.hashCode()), false);
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // Returns the (single) record stored under 'key', or null on any failure.
    private static byte[] readRecord(String key) {
        byte[] content = null;
        try {
            RecordStore store = RecordStore.openRecordStore(Integer.toString(key.hashCode()), false);
            // Only record id 1 is read, and writeRecord keeps each store at that single record.
            content = store.getRecord(1);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
        }
        return content;
    }

    // Stores 'content' under 'key', replacing whatever was there before.
    private void writeRecord(String key, byte[] content) {
        // Deleting first makes the store new, so the added record gets id 1, the only id
        // readRecord looks at. Each store therefore holds exactly one record.
        deleteRecord(key);
        try {
            RecordStore store = RecordStore.openRecordStore(Integer.toString(key.hashCode()), true);
            store.addRecord(content, 0, content.length);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
        }
    }

    // Deletes the record store for 'key', if any.
    private static void deleteRecord(String key) {
        try {
            // Opening with create=true before deleting makes the call act the same whether or not
            // the store existed.
            RecordStore store = RecordStore.openRecordStore(Integer.toString(key.hashCode()), true);
            store.closeRecordStore();
            RecordStore.deleteRecordStore(Integer.toString(key.hashCode()));
        } catch (Throwable t) {
        }
    }

    // Plays the MIDI clip for the given song. The clip is the standalone MIDI file of the song,
    // bundled as a resource at /midi/<id>.mid.
    private void playClip(int songNumber) {
        try {
            stopPlayer();
            // songNumber is 1-based, matching the ids stored in playedSongs.
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream("/midi/" + songNumber + ".mid"), "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            midiPlayer.start();
        } catch (Exception e) { }
    }

    //----------------------------------------------------------------
    protected final void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)); // bold small font, used for the song titles on the buttons

        // When the width changes, throw out every cached button image so they
        // are rebuilt for the new width.
        if (screenWidth != getWidth()) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            buttonHighlight = buttonNormal = null;
            // Resetting barWidth here, together with the images, makes the build step below
            // rebuild both at the new width.
            barWidth = 0;
        }

        // Clear the background.
        graphics.setColor(217, 238, 208);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // barWidth 0 marks the cached button images as stale. The width-change step above resets
        // it together with them.
        if (barWidth == 0) barWidth = screenWidth - 5; // side margins

        if (buttonNormal == null) {
            // Build the normal-state button by repeating its sprite slice across the whole width,
            // marking the four corners.
            buttonNormal = Image.createImage(barWidth, buttonSprite.getHeight());
            Graphics g2 = buttonNormal.getGraphics();
            for (int i = 0; i < barWidth; i++) {
                g2.drawImage(buttonSprite, i, 0, Graphics.TOP | Graphics.LEFT);
                g2.setColor(163, 226, 131);
                g2.fillRect(0, 0, 1, 1);
                g2.fillRect(barWidth - 1, 0, 1, 1);
                g2.fillRect(0, buttonSprite.getHeight() - 1, 1, 1);
                g2.fillRect(barWidth - 1, buttonSprite.getHeight() - 1, 1, 1);
            }

            // Same, from the highlighted sprite.
            buttonHighlight = Image.createImage(barWidth, buttonSpriteFlipped.getHeight());
            g2 = buttonHighlight.getGraphics();
            for (int i = 0; i < barWidth; i++) {
                g2.drawImage(buttonSpriteFlipped, i, 0, Graphics.TOP | Graphics.LEFT);
                g2.setColor(163, 226, 131);
                g2.fillRect(0, 0, 1, 1);
                g2.fillRect(barWidth - 1, 0, 1, 1);
                g2.fillRect(0, buttonSprite.getHeight() - 1, 1, 1);
                g2.fillRect(barWidth - 1, buttonSprite.getHeight() - 1, 1, 1);
            }
        }

        if (!seriesOver) {
            // Stack five answer buttons around the screen's vertical centre.
            row1Y = screenHeight / 2 - 1 - buttonNormal.getHeight() / 2 - buttonNormal.getHeight();
            row0Y = row1Y - 1 - buttonNormal.getHeight();
            row2Y = screenHeight / 2 - buttonNormal.getHeight() / 2;
            row3Y = screenHeight / 2 + 2 + buttonNormal.getHeight() / 2;
            row4Y = row3Y + buttonNormal.getHeight() + 1;

            // Red counter: songs heard so far out of 137.
            graphics.setColor(255, 0, 0);
            graphics.drawString(playedCount + "/137",
                    screenWidth / 2 - graphics.getFont().stringWidth(playedCount + "/137") / 2,
                    row0Y - graphics.getFont().getHeight() - 2, 0);
            graphics.setColor(255, 255, 255);

            // The correct option after a wrong answer is drawn with the highlighted sprite.
            graphics.drawImage(highlightIndex == 0 ? buttonHighlight : buttonNormal,
                    screenWidth / 2 - buttonNormal.getWidth() / 2, row0Y, 0);
            graphics.drawImage(highlightIndex == 1 ? buttonHighlight : buttonNormal,
                    screenWidth / 2 - buttonNormal.getWidth() / 2, row1Y, 0);
            graphics.drawImage(highlightIndex == 2 ? buttonHighlight : buttonNormal,
                    screenWidth / 2 - buttonNormal.getWidth() / 2, row2Y, 0);
            graphics.drawImage(highlightIndex == 3 ? buttonHighlight : buttonNormal,
                    screenWidth / 2 - buttonNormal.getWidth() / 2, row3Y, 0);
            graphics.drawImage(highlightIndex == 4 ? buttonHighlight : buttonNormal,
                    screenWidth / 2 - buttonNormal.getWidth() / 2, row4Y, 0);

            // Song titles; the selected row is drawn in green.
            if (selectedRow == 0) graphics.setColor(0, 255, 0);
            graphics.drawString(songTitles[optionSongs[0]],
                    screenWidth / 2 - graphics.getFont().stringWidth(songTitles[optionSongs[0]]) / 2,
                    row0Y + (buttonNormal.getHeight() - graphics.getFont().getHeight()) / 2, 0);
            graphics.setColor(255, 255, 255);

            if (selectedRow == 1) graphics.setColor(0, 255, 0);
            graphics.drawString(songTitles[optionSongs[1]],
                    screenWidth / 2 - graphics.getFont().stringWidth(songTitles[optionSongs[1]]) / 2,
                    row1Y + (buttonNormal.getHeight() - graphics.getFont().getHeight()) / 2, 0);
            graphics.setColor(255, 255, 255);

            if (selectedRow == 2) graphics.setColor(0, 255, 0);
            graphics.drawString(songTitles[optionSongs[2]],
                    screenWidth / 2 - graphics.getFont().stringWidth(songTitles[optionSongs[2]]) / 2,
                    row2Y + (buttonNormal.getHeight() - graphics.getFont().getHeight()) / 2, 0);
            graphics.setColor(255, 255, 255);

            if (selectedRow == 3) graphics.setColor(0, 255, 0);
            graphics.drawString(songTitles[optionSongs[3]],
                    screenWidth / 2 - graphics.getFont().stringWidth(songTitles[optionSongs[3]]) / 2,
                    row3Y + (buttonNormal.getHeight() - graphics.getFont().getHeight()) / 2, 0);
            graphics.setColor(255, 255, 255);

            if (selectedRow == 4) graphics.setColor(0, 255, 0);
            graphics.drawString(songTitles[optionSongs[4]],
                    screenWidth / 2 - graphics.getFont().stringWidth(songTitles[optionSongs[4]]) / 2,
                    row4Y + (buttonNormal.getHeight() - graphics.getFont().getHeight()) / 2, 0);

            // highlightIndex is one-shot: it is cleared once a frame has been drawn. The correct
            // answer therefore stays highlighted only until the next repaint, which in practice
            // covers the 900 ms pause in run().
            highlightIndex = -1;
        } else {
            // Series-over screen: a win (all songs heard) or a loss (tenth mistake).
            graphics.setColor(255, 0, 0);
            // This is integer division, so 100 right answers give 10000 / 137 = 72 percent. A lost
            // series is divided by 137 as well.
            int percent = correctCount * 100 / 137;
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            if (errorCount == 10) {
                graphics.drawString("\u0412\u044b \u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b\u0438!",
                        screenWidth / 2 - graphics.getFont().stringWidth("\u0412\u044b \u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b\u0438!") / 2,
                        screenHeight / 2 - graphics.getFont().getHeight() / 2 - graphics.getFont().getHeight() - 3, 0);
            } else {
                graphics.drawString("\u0412\u044b \u0432\u044b\u0439\u0433\u0440\u0430\u043b\u0438!",
                        screenWidth / 2 - graphics.getFont().stringWidth("\u0412\u044b \u0432\u044b\u0439\u0433\u0440\u0430\u043b\u0438!") / 2,
                        screenHeight / 2 - graphics.getFont().getHeight() / 2 - graphics.getFont().getHeight() - 3, 0);
            }
            graphics.drawString("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 - " + percent + "%",
                    screenWidth / 2 - graphics.getFont().stringWidth("\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 - " + percent + "%") / 2,
                    screenHeight / 2 - graphics.getFont().getHeight() / 2, 0);
            graphics.drawString("\u041e\u0448\u0438\u0431\u043e\u043a - " + errorCount,
                    screenWidth / 2 - graphics.getFont().stringWidth("\u041e\u0448\u0438\u0431\u043e\u043a - " + errorCount) / 2,
                    screenHeight / 2 - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight() + 3, 0);
        }
    }

    // Just remember the key; all real handling happens in run().
    public final void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    // The key went back up: forget it.
    public final void keyReleased(int keyCode) {
        pendingKey = 0;
    }

    protected final void pointerPressed(int x, int y) {
        if (!seriesOver) {
            // Select the tapped button; tapping the same button again is the same as pressing fire.
            if (y > row0Y && y < row0Y + buttonNormal.getHeight()) {
                if (selectedRow == 0) pendingKey = -5; else selectedRow = 0;
            }
            if (y > row1Y && y < row1Y + buttonNormal.getHeight()) {
                if (selectedRow == 1) pendingKey = -5; else selectedRow = 1;
            }
            if (y > row2Y && y < row2Y + buttonNormal.getHeight()) {
                if (selectedRow == 2) pendingKey = -5; else selectedRow = 2;
            }
            if (y > row3Y && y < row3Y + buttonNormal.getHeight()) {
                if (selectedRow == 3) pendingKey = -5; else selectedRow = 3;
            }
            if (y > row4Y && y < row4Y + buttonNormal.getHeight()) {
                if (selectedRow == 4) pendingKey = -5; else selectedRow = 4;
            }
        } else {
            // On the result screen a touch acts as fire and starts a fresh series.
            if (x > 0) pendingKey = -5;
        }
        repaint();
    }
}
