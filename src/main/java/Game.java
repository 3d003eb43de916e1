/*
 * Starts the game: it builds the canvas, shows it and runs it on its own thread, then passes pause
 * and destroy on to it through the closing and exitRequested flags. It also sends one HTTP POST at
 * a time: submitRequest stores the url and body and bumps requestCount, and run() posts them and
 * publishes the reply through the static response, responseReady and responseCode fields, which
 * callers poll.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {

	public GameCanvas canvas;

	private String url;
	public static byte response[] = null;
	public static boolean responseReady = false;
	private byte requestBody[];
	/**
	 * A generation counter, so a run() that finishes after a newer submitRequest can tell it is
	 * stale.
	 */
	public static int requestCount = 0;
	public static int responseCode;

	public Game() {
		System.gc();
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	public final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		// Clears the pause flag that pauseApp sets.
		canvas.closing = false;
	}

	public final void pauseApp() {
		canvas.closing = true;
	}

	public final void destroyApp(boolean unconditional) {
		// The canvas state is saved before exit is flagged.
		canvas.saveState();
		canvas.exitRequested = true;
		notifyDestroyed();
	}

	public final void submitRequest(String url, byte data[]) {
		// reset
		this.url = url;
		this.requestBody = data;
		requestCount++;
		responseReady = false;
	}

	/**
	 * Runs the request stored by submitRequest. If another request was submitted while this one
	 * ran, its result is dropped and responseReady stays false, whether it failed or not. A failed
	 * post of the latest request sets response to null and reports ready.
	 */
	public final void run() {
		int expected = requestCount;
		try {
			byte r[] = post(requestBody);
			if (expected != requestCount) return;
			response = r;
		} catch (Exception e) {
			if (expected != requestCount) return;
			response = null;
		}
		responseReady = true;
	}

	/**
	 * Sends data to the stored url, fails with IOException on any status other than 200, and
	 * returns the whole reply body read in 512-byte chunks until end of stream.
	 */
	public final byte[] post(byte data[]) throws IOException {
		byte result[] = null;
		HttpConnection connection = null;
		OutputStream output = null;
		InputStream input = null;
		try {
			connection = (HttpConnection)Connector.open(url);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/mjbinary");
			// write
			output = connection.openOutputStream();
			output.write(data);
			output.flush();
			output.close();
			// Setting the stream to null after closing stops the finally block from closing it a
			// second time.
			output = null;
			// open connection
			responseCode = connection.getResponseCode();
			if (responseCode != HttpConnection.HTTP_OK) throw new IOException();
			// read
			input = connection.openInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				int bytesRead;
				// The data parameter is reused as the read buffer once the body has been sent.
				data = new byte[512];
				do {
					bytesRead = input.read(data, 0, data.length);
					if (bytesRead > 0) baos.write(data, 0, bytesRead);
				} while (bytesRead >= 0);
				baos.flush();
				result = baos.toByteArray();
				baos.close();
				baos = null;
			} finally {
				if (baos != null) baos.close();
			}
			// close
			input.close();
			connection.close();
			input = null;
			connection = null;
		} finally {
			// Closes whatever is still open after a failure.
			if (output != null) output.close();
			if (input != null) input.close();
			if (connection != null) connection.close();
			System.gc();
		}
		return result;
	}

}
