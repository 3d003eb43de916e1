/*
 * Runs a four-item menu that leads to a soccer match against a computer player, a game of dropping
 * balls that pile up, a screen that posts the last match result, and exit. The run loop calls tick
 * and then repaint about every 50 ms. tick runs step under the canvas lock unless closing is set,
 * and paint draws from the same fields. Key events leave the latest game action in key, which step
 * consumes once per frame, and also keep a bitmask of held actions. saveState stores a running
 * match as one record built from ball.state, and the constructor reads it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * The menu sets mode to selected + 1, so items 0, 1 and 2 open MATCH, CATCH and SEND.
	 */
	static final int MENU = 0, MATCH = 1, CATCH = 2, SEND = 3;
	static final int COLORS[] = {0x3060ff, 0xff3030};

	public static GameCanvas instance;
	public static boolean blockInput;
	public static boolean frictionOff;
	public static int kickTimers[] = new int[2];
	public static int playerX[] = new int[2];
	public static int playerY[] = new int[2];
	public static Ball sceneArray[] = new Ball[10];
	public static int droppedCount;
	static String popup;
	static int popupSlot;
	static int popupTimer;

	public volatile boolean closing;
	public volatile boolean exitRequested;
	public String messageTable[][];
	public Game game;
	public Ball ball;
	public int mode = MENU;
	public int selected;
	public boolean matchRunning;
	public int score[] = new int[2];
	public int result[] = new int[2];
	public int blockTimer;
	public int dropX = 70;
	public boolean still;
	private int key = -1;
	/**
	 * One bit per game action is set on press and cleared on release, so a held arrow acts every
	 * frame.
	 */
	private int held;

	public GameCanvas(Game game) {
		this.game = game;
		instance = this;
		Ball.loadTables(this);
		// Only the first 1024 bytes of texts.txt are read, and they are decoded with the
		// platform's default charset.
		byte temp[] = new byte[1024];
		String lines[] = cut(new String(temp, 0, readResourceInto(temp, "/texts.txt")), '\n');
		messageTable = new String[lines.length][];
		// Rows are lines and columns are '|'-separated fields: menu labels are in row 0, the catch
		// counter in row 1, the send screen in row 2 and goal popups in row 21.
		for (int i=0; i<lines.length; i++) messageTable[i] = cut(lines[i], '|');
		// a match kept by saveState goes on
		try {
			// With false a missing store throws, so without a saved match control reaches the
			// catch and matchRunning stays false.
			RecordStore rs = RecordStore.openRecordStore("match", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			ball = new Ball(2);
			// A record shorter than ball.state throws EOFException here, which also leaves
			// matchRunning false.
			for (int i=0; i<ball.state.length; i++) ball.state[i] = in.readInt();
			ball.restoreState();
			int i = 12;
			score[0] = ball.state[i++];
			score[1] = ball.state[i++];
			playerX[0] = ball.state[i++];
			playerY[0] = ball.state[i++];
			playerX[1] = ball.state[i++];
			playerY[1] = ball.state[i++];
			matchRunning = true;
		} catch (Exception e) {
			// no saved match
		}
	}

	/**
	 * Empty pieces are kept: cut("a||b", '|') gives "a", "", "b", and an empty input gives one
	 * empty string.
	 */
	static String[] cut(String s, char c) {
		Vector parts = new Vector();
		int start = 0;
		for (int i; (i = s.indexOf(c, start)) >= 0; start = i + 1) parts.addElement(s.substring(start, i));
		parts.addElement(s.substring(start));
		String result[] = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Reads until data is full or the stream ends and returns the byte count. A missing resource
	 * gives a null stream, and the exception it causes is caught, so 0 comes back.
	 */
	public final int readResourceInto(byte data[], String name) {
		int n = 0;
		try {
			InputStream in = getClass().getResourceAsStream(name);
			for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; n += r);
			in.close();
		} catch (Exception e) {
			// what was read stays
		}
		return n;
	}

	public final void saveState() {
		try {
			// Deleting first leaves at most one record, and with no running match no store at all,
			// so the next start finds no saved match.
			RecordStore.deleteRecordStore("match");
		} catch (Exception e) {
			// nothing kept yet
		}
		if (!matchRunning) return;
		ball.saveState();
		int i = 12;
		ball.state[i++] = score[0];
		ball.state[i++] = score[1];
		ball.state[i++] = playerX[0];
		ball.state[i++] = playerY[0];
		ball.state[i++] = playerX[1];
		ball.state[i++] = playerY[1];
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (i=0; i<ball.state.length; i++) out.writeInt(ball.state[i]);
			RecordStore rs = RecordStore.openRecordStore("match", true);
			rs.addRecord(bytes.toByteArray(), 0, bytes.size());
			rs.closeRecordStore();
		} catch (Exception e) {
			// the match is lost
		}
	}

	public static boolean isSlotEmpty(int i) {
		return instance.mode != MATCH;
	}

	public static void showPopup(String text, int slot) {
		popup = text;
		popupSlot = slot;
		popupTimer = 20;
	}

	public final void run() {
		while (!exitRequested) {
			tick();
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// next frame
			}
		}
	}

	final synchronized void tick() {
		if (!closing) step();
	}

	protected final void keyPressed(int keyCode) {
		key = getGameAction(keyCode);
		// getGameAction gives 0 for a key with no game action, and step takes that 0 as leaving
		// for the menu.
		held |= 1 << key;
	}

	protected final void keyReleased(int keyCode) {
		held &= ~(1 << getGameAction(keyCode));
	}

	final boolean isHeld(int action) {
		return (held & (1 << action)) != 0;
	}

	/** One frame: the key pressed since the last frame, then the mode's play. */
	final synchronized void step() {
		int k = key;
		key = -1;
		if (popupTimer > 0) popupTimer--;
		if (mode == MENU) {
			if (k == UP) selected = (selected + 3) % 4;
			if (k == DOWN) selected = (selected + 1) % 4;
			if (k != FIRE) return;
			if (selected == 0 && !matchRunning) startMatch();
			if (selected == 1) {
				droppedCount = 0;
				still = false;
			}
			if (selected == 2) {
				// Posts the last finished result as two bytes, the player's goals then the
				// computer's, to the Score-URL property, then runs game on its own thread.
				game.submitRequest(game.getAppProperty("Score-URL"), new byte[] {(byte)result[0], (byte)result[1]});
				new Thread(game).start();
			}
			if (selected == 3) game.destroyApp(true);
			else mode = selected + 1;
		} else if (k == 0 || k > 0 && (mode == SEND || still && droppedCount == sceneArray.length)) {
			mode = MENU;
		} else if (mode == MATCH) {
			playMatch(k);
		} else if (mode == CATCH) {
			// The drop point moves 2 pixels per frame while held and is kept between 20 and 120.
			if (isHeld(LEFT)) dropX = Math.max(20, dropX - 2);
			if (isHeld(RIGHT)) dropX = Math.min(120, dropX + 2);
			if (k == FIRE && droppedCount < sceneArray.length) {
				sceneArray[droppedCount] = new Ball(4);
				sceneArray[droppedCount++].reset(dropX, 0);
			}
			still = true;
			for (int i=0; i<droppedCount; i++) {
				Ball b = sceneArray[i];
				int x = b.worldX, y = b.worldY;
				b.updateCatch();
				if (x != b.worldX || y != b.worldY) still = false;
			}
		}
	}

	final void startMatch() {
		ball = new Ball(2);
		// The field is 560 by 336, so play restarts at its centre with the players 80 to either
		// side on the middle line.
		ball.reset(280, 168);
		score[0] = score[1] = kickTimers[0] = kickTimers[1] = 0;
		playerX[0] = 200;
		playerX[1] = 360;
		playerY[0] = playerY[1] = 168;
		blockInput = false;
		matchRunning = true;
	}

	final void playMatch(int k) {
		// blockTimer counts down 40 frames after a goal, and the players stand still while
		// blockInput is set.
		if (blockTimer > 0 && --blockTimer == 0) blockInput = false;
		if (!blockInput) {
			// the player walks with the arrows, the computer toward the ball
			playerX[0] += isHeld(RIGHT) ? 3 : isHeld(LEFT) ? -3 : 0;
			playerY[0] += isHeld(DOWN) ? 3 : isHeld(UP) ? -3 : 0;
			// sin and cos are scaled by 1024, so the step is at most 2 pixels per axis. The shift
			// rounds down, so cos 300 gives 0 but cos -300 gives -1.
			int angle = ball.angleTo(playerX[1], playerY[1]);
			playerX[1] += (Ball.cos(angle) * 2) >> 10;
			playerY[1] += (Ball.sin(angle) * 2) >> 10;
			if (k == FIRE) kick(0, 560);
			kick(1, 0);
		}
		for (int i=0; i<2; i++) {
			playerX[i] = Math.max(0, Math.min(560, playerX[i]));
			playerY[i] = Math.max(0, Math.min(336, playerY[i]));
			if (kickTimers[i] > 0) kickTimers[i]--;
		}
		ball.update();
		if (!ball.hitLimit) return;
		// in the right goal the player scores, in the left the computer
		int slot = (ball.screenX > 280) ? 0 : 1;
		score[slot]++;
		ball.reset(280, 168);
		// A third goal ends the match with popup 21/1 for a player win or 21/3 for a computer win,
		// and result keeps the score for the menu's send item.
		if (score[slot] < 3) {
			showPopup(messageTable[21][0], slot);
			blockInput = true;
			blockTimer = 40;
		} else {
			showPopup(messageTable[21][1 + 2 * slot], slot);
			result[0] = score[0];
			result[1] = score[1];
			matchRunning = false;
			mode = MENU;
		}
	}

	/** Player i kicks a low ball near him toward the goal at goalX. */
	final void kick(int i, int goalX) {
		// A kick needs the 8-frame cooldown over, the ball below height 8, and the ball within 11
		// pixels of the player on both axes. y 168 is the middle of the goal mouth.
		if (kickTimers[i] == 0 && ball.height < 8 && Math.abs(ball.screenX - playerX[i]) < 12 && Math.abs(ball.screenY - playerY[i]) < 12) {
			ball.launch(goalX, 168, 4096, 2048);
			kickTimers[i] = 8;
		}
	}

	protected final void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0x208020);
		g.fillRect(0, 0, w, h);
		g.setColor(0xffffff);
		if (mode == MENU) {
			for (int i=0; i<4; i++) {
				if (i == selected) g.drawRect(10, 20 + i * 24, w - 20, 20);
				g.drawString(messageTable[0][i], w / 2, 24 + i * 24, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (mode == MATCH) {
			// the view follows the ball
			int x = w / 2 - ball.screenX;
			int y = h / 2 - ball.screenY;
			g.drawRect(x, y, 560, 336);
			// Goals are 15 by 120, from y 108 to 228, and the grass-coloured lines then erase the
			// field edge across each goal mouth.
			g.drawRect(x - 15, y + 108, 15, 120);
			g.drawRect(x + 560, y + 108, 15, 120);
			g.setColor(0x208020);
			g.drawLine(x, y + 109, x, y + 227);
			g.drawLine(x + 560, y + 109, x + 560, y + 227);
			for (int i=0; i<2; i++) {
				g.setColor(COLORS[i]);
				g.fillArc(x + playerX[i] - 6, y + playerY[i] - 6, 12, 12, 0, 360);
			}
			g.setColor(0x104010);
			g.fillArc(x + ball.screenX - 4, y + ball.screenY - 2, 8, 4, 0, 360);
			g.setColor(0xffffff);
			g.fillArc(x + ball.screenX - 4, y + ball.screenY - 4 - ball.height, 8, 8, 0, 360);
			g.drawString(score[0] + " : " + score[1], w / 2, 0, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == CATCH) {
			// A ball of radius 8 resting on this line has screenY 110.
			g.drawLine(0, 118, w, 118);
			g.drawLine(dropX, 0, dropX, 4);
			for (int i=0; i<droppedCount; i++) {
				Ball b = sceneArray[i];
				g.fillArc(b.screenX - 8, b.screenY - 8, 16, 16, 0, 360);
				g.setColor(0);
				g.drawArc(b.screenX - 8, b.screenY - 8, 16, 16, b.animationFrame * 120, 60);
				g.setColor(0xffffff);
			}
			g.drawString(messageTable[1][0] + (sceneArray.length - droppedCount), 0, h, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			String text = messageTable[2][0];
			// Once Game.responseReady is set, the body is shown as text, or, when there is no
			// body, row 2's second field is shown followed by the response code.
			if (Game.responseReady) text = (Game.response != null) ? new String(Game.response) : messageTable[2][1] + Game.responseCode;
			g.drawString(text, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
		}
		if (popupTimer > 0) {
			g.setColor(COLORS[popupSlot]);
			g.drawString(popup, w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
		}
	}

}
