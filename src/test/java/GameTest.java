/*
 * Starts the Game MIDlet in the headless MicroEmulator with an in-memory record store and takes
 * the canvas it registers as GameCanvas.instance. Before each test the app is paused and ticked
 * once, and the tests then drive frames themselves with step, pressing each key for one frame. The
 * canvas, its static arrays and the record store carry over between tests. Name order puts the
 * exit test, which stops the loop, last.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** The MIDlet runs in the headless emulator; the tests pause its loop and step the frames themselves. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	static final int FIRE = -5;
	static GameCanvas canvas;

	@BeforeClass
	public static void startMidlet() {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
		canvas = GameCanvas.instance;
	}

	@Before
	public void pause() {
		// The pause test shows that tick no longer steps after pauseApp, so only the tests' own
		// steps advance play.
		canvas.game.pauseApp();
		canvas.tick();
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		// Releasing after one step keeps the key out of held for later frames.
		canvas.step();
		canvas.keyReleased(keyCode);
	}

	static void choose(int item) {
		canvas.mode = GameCanvas.MENU;
		canvas.selected = item;
		press(FIRE);
	}

	static void newMatch() {
		// Without a running match, item 0 calls startMatch instead of resuming a match.
		canvas.matchRunning = false;
		choose(0);
		// the computer stands far away
		GameCanvas.playerX[1] = 100;
		GameCanvas.playerY[1] = 300;
	}

	/** The player kicks from just before the right goal and the frames run until the goal. */
	static void kickIntoRightGoal() {
		// The ball at 530 and the player at 520 on the middle line are within kick range, and up
		// to 50 frames run until score[0] changes.
		GameCanvas.playerX[0] = 520;
		GameCanvas.playerY[0] = 168;
		canvas.ball.reset(530, 168);
		int goals = canvas.score[0];
		press(FIRE);
		for (int i=0; i<50 && canvas.score[0] == goals; i++) canvas.step();
	}

	@Test
	public void canvasStartsOnTheMenuWithTablesAndTexts() throws Exception {
		while (!canvas.isShown()) Thread.sleep(10);
		assertEquals(GameCanvas.MENU, canvas.mode);
		// Angles use 256 units per turn, so 16, 80, 144 and 208 fall one in each quadrant. Values
		// are scaled by 1024 and checked within 30.
		for (int q=0; q<4; q++) {
			int angle = 16 + 64 * q;
			assertEquals(1024 * Math.sin(Math.PI * angle / 128), Ball.sin(angle), 30);
			assertEquals(1024 * Math.cos(Math.PI * angle / 128), Ball.cos(angle), 30);
		}
		// 45 degrees is 32 units, so the four diagonals give 32, 96, 160 and 224.
		assertEquals(32, Ball.arctan(1, 1));
		assertEquals(96, Ball.arctan(1, -1));
		assertEquals(160, Ball.arctan(-1, -1));
		assertEquals(224, Ball.arctan(-1, 1));
		assertEquals("POST!", canvas.messageTable[21][2]);
	}

	@Test
	public void pausedLoopStandsStill() {
		newMatch();
		int frame = canvas.ball.frame;
		canvas.tick();
		assertEquals(frame, canvas.ball.frame);
		canvas.game.startApp();
		canvas.tick();
		assertTrue(canvas.ball.frame > frame);
	}

	@Test
	public void goalRestartsFromTheMiddleAndBlocksPlay() {
		newMatch();
		kickIntoRightGoal();
		assertEquals(1, canvas.score[0]);
		assertEquals(280, canvas.ball.screenX);
		assertTrue(GameCanvas.blockInput);
		// while play stands no goal counts
		canvas.ball.reset(20, 168);
		canvas.ball.velocityX = -4096;
		for (int i=0; i<10; i++) canvas.step();
		assertEquals(0, canvas.score[1]);
		while (GameCanvas.blockInput) canvas.step();
		assertEquals(GameCanvas.MATCH, canvas.mode);
	}

	@Test
	public void goalThreeEndsTheMatch() {
		newMatch();
		// At 2:1 the next goal is the player's third, so popup 21/1 is expected.
		canvas.score[0] = 2;
		canvas.score[1] = 1;
		kickIntoRightGoal();
		assertEquals(GameCanvas.MENU, canvas.mode);
		assertFalse(canvas.matchRunning);
		assertEquals(3, canvas.result[0]);
		assertEquals(1, canvas.result[1]);
		assertEquals(canvas.messageTable[21][1], GameCanvas.popup);
	}

	@Test
	public void playerBouncesBackABallComingUp() {
		newMatch();
		GameCanvas.playerX[0] = 100;
		GameCanvas.playerY[0] = 100;
		// The ball starts 16 pixels below the player, moving up toward him.
		canvas.ball.reset(100, 116);
		canvas.ball.velocityY = -768;
		for (int i=0; i<8 && canvas.ball.velocityY <= 0; i++) canvas.step();
		assertTrue(canvas.ball.velocityY > 256);
	}

	@Test
	public void postShowsItsPopup() {
		newMatch();
		// y 110 is just inside the goal mouth's top edge at 108, and the test expects the post
		// popup within five frames.
		canvas.ball.reset(540, 110);
		canvas.ball.velocityX = 2048;
		for (int i=0; i<5; i++) canvas.step();
		assertEquals(canvas.messageTable[21][2], GameCanvas.popup);
	}

	static Ball drop(int x) {
		canvas.dropX = x;
		press(FIRE);
		for (int i=0; i<100; i++) canvas.step();
		return GameCanvas.sceneArray[GameCanvas.droppedCount - 1];
	}

	@Test
	public void catchGamePilesBalls() {
		choose(1);
		Ball left = drop(60);
		Ball right = drop(78);
		// A radius of 8 on the ground line at 118 gives screenY 110, and 16-pixel balls dropped 18
		// apart lie side by side.
		assertEquals(110, left.screenY);
		assertEquals(110, right.screenY);
		assertTrue(right.screenX - left.screenX >= 18);
		// Dropped between the two, the third ball must come to rest on them.
		Ball top = drop(69);
		assertTrue(top.screenY <= 100);
		assertTrue(top.screenX > left.screenX && top.screenX < right.screenX);
	}

	@Test
	public void savedMatchGoesOnAtTheNextStart() {
		newMatch();
		canvas.score[1] = 2;
		GameCanvas.playerX[0] = 150;
		canvas.ball.launch(0, 0, 2048, 0);
		canvas.step();
		Ball ball = canvas.ball;
		canvas.saveState();
		// The constructor also sets GameCanvas.instance and the static player positions, so
		// instance is set back at the end.
		GameCanvas next = new GameCanvas(canvas.game);
		assertTrue(next.matchRunning);
		assertEquals(2, next.score[1]);
		assertEquals(150, GameCanvas.playerX[0]);
		assertEquals(ball.worldX, next.ball.worldX);
		assertEquals(ball.worldY, next.ball.worldY);
		assertEquals(ball.velocityX, next.ball.velocityX);
		assertEquals(ball.velocityY, next.ball.velocityY);
		// with no running match nothing is kept
		canvas.matchRunning = false;
		canvas.saveState();
		assertFalse(new GameCanvas(canvas.game).matchRunning);
		GameCanvas.instance = canvas;
	}

	static int requests;

	/** The first commit's request code against a server made here. */
	@Test
	public void requestsAnswerOrFail() throws Exception {
		final Game game = canvas.game;
		// Port 0 lets the system pick a free port. The handler echoes the two posted bytes,
		// answers 500 on /fail, and submits another request while serving /again.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final String url = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			byte answer[] = {(byte) in.read(), (byte) in.read()};
			String path = exchange.getRequestURI().getPath();
			// a second request submitted while the first runs
			if (path.equals("/again")) game.submitRequest(url + "/", new byte[2]);
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		game.submitRequest(url + "/", new byte[] {3, 1});
		game.run();
		assertTrue(Game.responseReady);
		assertArrayEquals(new byte[] {3, 1}, Game.response);
		game.submitRequest(url + "/again", new byte[] {3, 2});
		game.run();
		// The test expects a request submitted during a run to leave responseReady false and the
		// earlier response in place.
		assertFalse(Game.responseReady);
		assertArrayEquals(new byte[] {3, 1}, Game.response);
		game.submitRequest(url + "/fail", new byte[] {3, 1});
		game.run();
		assertTrue(Game.responseReady);
		assertNull(Game.response);
		assertEquals(500, Game.responseCode);
		server.stop(0);
		game.submitRequest(url + "/", new byte[] {3, 1});
		// The response is set beforehand so the test sees it cleared when the stopped server can't
		// be reached.
		Game.response = new byte[1];
		game.run();
		assertTrue(Game.responseReady);
		assertNull(Game.response);
	}

	@Test
	public void theMenusExitEndsTheCanvasThread() throws Exception {
		Thread loop = null;
		// The loop is the thread with a GameCanvas frame on its stack.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().equals("GameCanvas")) loop = t;
		}
		choose(3);
		assertTrue(canvas.exitRequested);
		// join returns once run sees exitRequested and its loop ends.
		loop.join();
	}
}
