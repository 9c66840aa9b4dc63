/*
 * Keeps a local top-ten score table in a single record store record and can exchange scores with a
 * remote server over HTTP. checkHighScore inserts a qualifying score and opens a name form. The
 * save command writes the table back to the record and then either offers an upload or lists the
 * scores. Upload and showResult call submitScore, which fills a request buffer and starts a
 * thread; run posts the buffer and passes the reply to handleResponse. handleResponse fills the
 * server table or shows a failure form. mode picks which table showScores lists: 0 is local, 1 is
 * from the server.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreScreen extends GameState implements CommandListener, Runnable {

    //Server and game identifiers; the non-final ones can be overridden from the JAD.
    public final String serverUrl = "http://scores.example/hiscore/in";
    public final String gameTitle = "AlphaWing";
    public final String vendorName = "ExampleVendor";
    public String portalCode = "ExampleVendor";
    public String gameCode = "AlphaWing";
    public String submitUrl = "http://scores.example/hiscore/in";

    //Constants.
    public final String recordStoreName = "Alphawing HighScore";
    public final String emptyName = TextResources.getText(16);
    public final int entryCount = 10;

    //Form commands.
    private Command backCommand = new Command(TextResources.getText(38), Command.BACK, 1);
    private Command saveCommand = new Command(TextResources.getText(10), Command.BACK, 1);

    public Displayable previousDisplay = null;
    public GameState previousScreen = null;

    public Form nameForm;
    /**
     * Slot holding the score that is waiting for a name; it is also the entry sent on upload.
     */
    public int editIndex;
    /**
     * Static; 1 sends the save command to the upload prompt, and any other value goes straight to
     * the local list.
     */
    public static int uploadMode = 1;
    /**
     * Last name entered; it is saved with the table so the name field is prefilled next time.
     */
    public String pendingName = "";

    //Score arrays, indexed by upload mode.
    public int[][] scores;
    public String[][] names;



    /**
     * Selects the table and title used by showScores: 0 local, 1 server.
     */
    public byte mode;

    public HighScoreScreen() throws Exception {
        //Load custom properties from jad if present.
        try {
            // Each property is optional; a bad upload-mode number lands in the empty catch, which
            // keeps the overrides already applied and the default uploadMode.
            String property;
            if ((property = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-gameCode")) != null) {
                gameCode = property.trim();
            }
            if ((property = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-portalCode")) != null) {
                portalCode = property.trim();
            }
            if ((property = GameScreen.midlet.getAppProperty("ProvisionX-Highscore-Url")) != null) {
                submitUrl = property.trim();
            }
            if ((property = GameScreen.midlet.getAppProperty("ms-highscoreUpload")) != null) {
                uploadMode = Integer.parseInt(property.trim());
            }
        } catch (Exception e) {
        }

        //Initialize score tables.
        names = new String[2][];
        scores = new int[2][];
        // Both tables start as entryCount zero scores named emptyName, so unfilled slots list as
        // placeholders.
        for (int i = 0; i < 2; i++) {
            names[i] = new String[entryCount];
            scores[i] = new int[entryCount];
            for (int j = 0; j < entryCount; j++) {
                scores[i][j] = 0;
                names[i][j] = emptyName;
            }
        }

        //Load highscore from RMS.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            // The store must hold exactly one record; any other count, including a newly created
            // empty store, is wiped and seeded with a blank table, so the save path's setRecord(1,
            // ...) has a record to replace.
            if (rs.getNumRecords() != 1) {
                //(Re)create record store
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(recordStoreName);
                rs = RecordStore.openRecordStore(recordStoreName, true);
                //Preset scores
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Record layout: entryCount pairs of int score and UTF name, then the UTF pending
                // name; loading and saving must keep this order.
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < entryCount; i++) {
                    dos.writeInt(0);
                    dos.writeUTF(emptyName);
                }
                dos.writeUTF(pendingName);
                byte data[] = baos.toByteArray();
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } else {
                byte data[] = rs.getRecord(1);
                //Load scores
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Only the local table is read; table 1 keeps its placeholders until a server
                // reply arrives.
                for (int i = 0; i < entryCount; i++) {
                    scores[0][i] = dis.readInt();
                    names[0][i] = dis.readUTF();
                }
                //Load pending user name
                pendingName = dis.readUTF();
                rs.closeRecordStore();
            }

        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            // If opening failed, rs is still null and this close throws as well; the inner catch
            // absorbs it, so construction finishes with the preset tables.
            try {
                rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Offers upload or skip; both commands are handled in commandAction.
     */
    public void showUploadPrompt() {
        Form f = new Form(TextResources.getText(30));
        f.append(TextResources.getText(31));
        f.addCommand(uploadCommand);
        f.addCommand(skipCommand);
        f.setCommandListener(this);
        game.display.setCurrent(f);
    }

//==============================================================================
//==== HIGHSCORE IMPLEMENTATION ================================================
//==============================================================================

    private Command uploadCommand = new Command(TextResources.getText(10), Command.SCREEN, 1);
    private Command skipCommand = new Command(TextResources.getText(11), Command.BACK, 1);

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            //Save name.
            RecordStore rs = null;
            try {
                // An empty or all-space name shows the error text and returns, leaving nameForm
                // set so it can be shown again for another try.
                pendingName = nameField.getString().trim();
                if (pendingName.length() <= 0) {
                    GameState.game.showForm(TextResources.getText(17), TextResources.getText(19), nameForm);
                    return;
                }

                nameForm = null;
                // Only now does the slot that checkHighScore filled with the score also get its
                // name.
                names[0][editIndex] = pendingName;

                //Open recordstore.
                rs = RecordStore.openRecordStore(recordStoreName, true);

                // Rewrites the whole table in the constructor's layout; a storage failure is only
                // logged, and the navigation below still runs.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (byte i = 0; i < entryCount; i++) {
                    dos.writeInt(scores[0][i]);
                    dos.writeUTF(names[0][i]);
                }
                dos.writeUTF(pendingName);
                byte data[] = baos.toByteArray();
                rs.setRecord(1, data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e.toString());
                e.printStackTrace();
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            if (uploadMode == 1) {
                showUploadPrompt();
            } else {
                showScores();
            }

        } else if (command == backCommand) {
            //Go back to parent.
            GameState.game.setScreen(previousScreen);
            // Restores the screen and display that were captured by checkHighScore or showResult.
            GameState.game.display.setCurrent(previousDisplay);
        } else if (command == uploadCommand) {
            // Switches the list to the server table and shows a waiting form, which the reply
            // later replaces through handleResponse.
            mode = 1;
            Form f = new Form(TextResources.getText(30));
            f.append(TextResources.getText(33));
            f.setCommandListener(this);
            game.display.setCurrent(f);
            try {
                // Action code 1 sends the entry being edited; handleResponse uses the same code to
                // pick the retry prompt on failure.
                submitScore(submitUrl,
                        1, gameCode, portalCode, names[0][editIndex], "group2", "" + scores[0][editIndex]);
            } catch (Exception e) {
            }
        } else if (command == skipCommand) {
            mode = 0;
            showScores();
        }
    }

    /**
     * GameState implementation - dummy, required.
     */
    public void update() {
    }

    /**
     * GameState implementation - dummy, required.
     */
    public void paint(Graphics g) {
    }

    public TextField nameField;

    /**
     * Stores where to return, then finds the first slot the score strictly beats, so ties rank
     * below existing entries. With a table of 500, 300, 100 and a score of 300, the score lands in
     * slot 2 and 100 moves to slot 3. Returns false with nothing changed if no slot qualifies.
     */
    public boolean checkHighScore(int score, Displayable previousDisplay, GameState previousScreen) {
        this.previousDisplay = previousDisplay;
        this.previousScreen = previousScreen;

        //Check if we have a highscore.
        for (byte i = 0; i < entryCount; i++) {
            if (score > scores[0][i]) {
                //We have a new highscore!
                //Push lower on the list
                for (byte j = entryCount - 1; j > i; j--) {
                    // Shifting from the bottom up overwrites the last entry, which drops off the
                    // table.
                    scores[0][j] = scores[0][j - 1];
                    names[0][j] = names[0][j - 1];
                }
                editIndex = i;
                //Put in new high score
                scores[0][i] = score;
                //Show name entry screen.
                nameForm = new Form(TextResources.getText(17));
                // The label gets rank i + 1 and the score; input is capped at 10 characters.
                nameField = new TextField(TextResources.formatText(18, new String[]{"" + (i + 1), "" + score}), pendingName, 10, TextField.ANY);
                nameForm.append(nameField);
                nameForm.addCommand(saveCommand);
                nameForm.setCommandListener(this);
                game.setScreen(this);
                game.display.setCurrent(nameForm);
                return true;
            }
        }
        return false;
    }

    public void showResult(byte mode, Displayable previousDisplay, GameState previousScreen) {
        this.mode = mode;
        this.previousDisplay = previousDisplay;
        this.previousScreen = previousScreen;
            // Mode 1 sends action code 2 and waits for the reply; mode 0 lists the local table at
            // once.
            if (this.mode == 1) {
                Form f = new Form(TextResources.getText(5));
                f.append(TextResources.getText(34));
                game.display.setCurrent(f);
                try {
                    submitScore(submitUrl,
                            2, gameCode, portalCode, names[0][editIndex], "group2", "" + scores[0][editIndex]);
                } catch (Exception e) {
                }
            } else {
                showScores();
            }
    }

    public void showScores() {
        Form form;
        if (mode == 0) {
            form = new Form(TextResources.getText(4));
        } else {
            form = new Form(TextResources.getText(5));
        }

        for (int i = 0; i < entryCount; i++) {
            // Entries are numbered from 1; in the server table, slots past the count in the last
            // reply keep their earlier values.
            form.append(new StringBuffer().append(i + 1).append(". ").append(names[mode][i]).append(" - ").append(
                    scores[mode][i]).append('\n').toString());
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        game.display.setCurrent(form);
    }

    private String requestUrl;
    public int requestId;
    private ByteArrayOutputStream buffer;
    private DataOutputStream bufferWriter;

    /**
     * Runs on the network thread. The reply starts with a long and an int status. Status 1 carries
     * an int, a UTF string, an entry count, and then that many name and score strings. Any other
     * status, a parse error or a short reply falls through to the failure handling below.
     */
    public void handleResponse(int requestId, byte[] response) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
            in.readLong();
            switch (in.readInt()) {
                case 1:
                    in.readInt();
                    in.readUTF();
                    int count = in.readInt();
                    // Clamped so that a longer server list cannot overrun the entryCount-sized
                    // arrays.
                    if (count > entryCount) {
                        count = entryCount;
                    }
                    for (int i = 0; i < count; i++) {
                        names[1][i] = in.readUTF();
                        scores[1][i] = Integer.parseInt(in.readUTF());
                    }

                    showScores();

                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure, action 2 shows an error form that returns to the stored display, and action
        // 1 shows the upload prompt again with a failure text.
        if (requestId == 2) {
            //Error with results, show errorform.
            game.showForm(TextResources.getText(5), TextResources.getText(35), previousDisplay);
        } else if (requestId == 1) {
            Form f = new Form(TextResources.getText(30));
            f.append(TextResources.getText(32));
            f.addCommand(uploadCommand);
            f.addCommand(skipCommand);
            f.setCommandListener(this);
            game.display.setCurrent(f);
        }
    }

    /**
     * Body layout: int action, UTF outletId, UTF gameCode, then UTF key and value pairs for player
     * name, score group, score and the score group to return. The buffer and URL are kept in
     * fields so run can read them on the new thread.
     */
    public void submitScore(String url, int action, String gameCode, String outletId, String playerName, String scoreGroup, String score)
            throws Exception {
        this.requestId = action;
        requestUrl = url;
        buffer = new ByteArrayOutputStream();
        bufferWriter = new DataOutputStream(buffer);
        bufferWriter.writeInt(action);
        bufferWriter.writeUTF(outletId);
        bufferWriter.writeUTF(gameCode);
        bufferWriter.writeUTF("playerName");
        bufferWriter.writeUTF(playerName);
        bufferWriter.writeUTF("scoreGroup");
        bufferWriter.writeUTF(scoreGroup);
        bufferWriter.writeUTF("score");
        bufferWriter.writeUTF(score);
        bufferWriter.writeUTF("ap-returnScoreGroup");
        bufferWriter.writeUTF(scoreGroup);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * The status int written here is -1, so handleResponse, after skipping the long, matches no
     * status and takes its failure branch.
     */
    private byte[] buildPacket(int _action, String result) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(out);
            ds.writeLong(-1L);
            ds.writeInt(-1);
            ds.writeInt(_action);
            ds.writeUTF(result);
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the buffered body. A status other than 200 is thrown with the code as its message, so
     * every failure becomes a synthetic reply. handleResponse then runs once on this thread, after
     * the connection is closed in finally.
     */
    public void run() {
        byte reply[] = null;
        HttpConnection con = null;
        try {
            byte data[] = buffer.toByteArray();
            buffer.close();
            bufferWriter.close();
            con = (HttpConnection) Connector.open(requestUrl);
            requestUrl = null;
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Length", Integer.toString(data
                    .length));
            con.setRequestProperty("Connection", "close");
            OutputStream output = con.openOutputStream();
            output.write(data);
            output.flush();
            output.close();
            DataInputStream input = con.openDataInputStream();
            // The body is copied byte by byte until read() returns -1.
            int response = con.getResponseCode();
            if (response == 200) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                int next = 0;
                while ((next = input.read()) != -1) {
                    bout.write(next);
                }
                reply = bout.toByteArray();
                bout.close();
                input.close();
            } else {
                throw new Exception(response + "");
            }
        } catch (Exception e) {
            reply = buildPacket(1001, e.toString());
            e.printStackTrace();
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        handleResponse(requestId, reply);
    }
}
