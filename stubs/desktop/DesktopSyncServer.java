/*
 * A plain stand-in for the desktop companion (the PC side of Wi-Fi sync), written for this project.
 * It answers the app's two connections on port 8888: the first carries the master key (writeUTF) and gets no reply;
 * the second carries the phone's rows (writeUTF), which are written to receivedRowsFile, and gets the rows of
 * pcRowsFile back as UTF-8 bytes ('|' between rows, ',' between fields; the app skips the first row).
 *
 * Standalone: java stubs/desktop/DesktopSyncServer.java <pcRowsFile> <receivedRowsFile> [port]
 * In-process: new DesktopSyncServer(pcRows, received, 8888).start(); ... close();
 */
package desktop;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DesktopSyncServer implements Runnable {

	private final File pcRowsFile;
	private final File receivedRowsFile;
	private final ServerSocket serverSocket;

	// binds the port on all interfaces right away, so the app can dial it as soon as this returns
	public DesktopSyncServer(File pcRowsFile, File receivedRowsFile, int port) throws IOException {
		this.pcRowsFile = pcRowsFile;
		this.receivedRowsFile = receivedRowsFile;
		this.serverSocket = new ServerSocket(port);
	}

	// serves on a daemon thread until close()
	public void start() {
		Thread t = new Thread(this, "DesktopSyncServer");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					handle(socket);
				} catch (IOException e) {
					System.err.println("DesktopSyncServer: " + e);
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				// accept fails once close() was called
				if (!serverSocket.isClosed())
					System.err.println("DesktopSyncServer: " + e);
			}
		}
	}

	private void handle(Socket socket) throws IOException {
		String value = new DataInputStream(socket.getInputStream()).readUTF();
		// the rows end each row with "|" and a line break; the master key is a single line and gets no reply
		if (!value.contains("|\n"))
			return;
		Files.write(receivedRowsFile.toPath(), value.getBytes(StandardCharsets.UTF_8));
		// the app waits until bytes arrive, so the file's content is sent as it is, in one write
		byte[] reply = Files.readAllBytes(pcRowsFile.toPath());
		OutputStream out = socket.getOutputStream();
		out.write(reply);
		out.flush();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java stubs/desktop/DesktopSyncServer.java <pcRowsFile> <receivedRowsFile> [port]");
			System.exit(2);
		}
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8888;
		DesktopSyncServer server = new DesktopSyncServer(new File(args[0]), new File(args[1]), port);
		System.out.println("DesktopSyncServer listening on port " + port);
		server.run();
	}
}
