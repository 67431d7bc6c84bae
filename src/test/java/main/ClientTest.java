/*
 * Drives the Swing client end to end by clicking its static buttons and checking the exact bytes
 * each click sends. The client is started once for the class, and each test binds a fresh server
 * on port 3535 to receive those bytes. exchange reads one request to end of stream, answers with a
 * numbered reply and waits until the client's text area shows that reply. Tests share the client's
 * static components, so each one sets the text it relies on.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientTest {
	static final String COMMAND = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><KOMANDE><DATA CMD='%s'/></KOMANDE>";
	/**
	 * Static so numbering continues across tests and every reply differs from earlier answers
	 * still shown in the text area.
	 */
	static int replies;
	ServerSocket server;

	@BeforeClass
	public static void start() {
		Client.main(new String[0]);
	}

	@Before
	public void listen() throws Exception {
		// The accept timeout makes a test fail instead of hanging when the client never connects.
		server = new ServerSocket(3535);
		server.setSoTimeout(10000);
	}

	@After
	public void close() throws Exception {
		server.close();
	}

	/** Answers one request and waits until the text area shows the answer. */
	String exchange() throws Exception {
		// The third exchange sends N='3', so waitFor cannot match an older reply; the 'č' checks
		// that the client decodes the answer as UTF-8.
		String reply = "<ODGOVOR N='" + ++replies + "' TXT='č'/>", request;
		try (Socket socket = server.accept()) {
			request = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
		}
		waitFor("RECEIVED: " + reply);
		return request;
	}

	static void waitFor(String shown) throws Exception {
		// Polls at most 100 times at 100 ms, about the same ten seconds as the accept timeout.
		for (int i = 0; i < 100 && !Client.text.getText().contains(shown); i++)
			Thread.sleep(100);
		assertTrue(Client.text.getText(), Client.text.getText().contains(shown));
	}

	static JFileChooser openChooser() throws Exception {
		// invokeLater returns at once, so this thread can search for the dialog while the click
		// handler is still running.
		EventQueue.invokeLater(Client.sendXml::doClick);
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
			Thread.sleep(100);
		}
		throw new AssertionError("no file chooser");
	}

	@Test
	public void sendTextEscapesTheTypedText() throws Exception {
		Client.text.setText("a & b < c > \"d\" č");
		Client.send.doClick();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><NEFISKALNI_TEKST>"
				+ "<DATA TXT=\"a &amp; b &lt; c &gt; &quot;d&quot; č\"/></NEFISKALNI_TEKST>", exchange());
	}

	@Test
	public void resetTextEmptiesTheTextArea() throws Exception {
		Client.text.setText("old");
		EventQueue.invokeAndWait(Client.reset::doClick);
		assertEquals("", Client.text.getText());
	}

	@Test
	public void sendXmlSendsTheChosenFileOrNothing() throws Exception {
		JFileChooser cancelled = openChooser();
		EventQueue.invokeAndWait(cancelled::cancelSelection);
		// A cancelled chooser must open no connection within one second; the longer timeout is
		// restored for the next exchange.
		server.setSoTimeout(1000);
		assertThrows(SocketTimeoutException.class, server::accept);
		server.setSoTimeout(10000);

		File file = File.createTempFile("request", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<KOMANDE>\n  <DATA CMD='ZURNAL' TXT='č'/>\n</KOMANDE>\n");
		JFileChooser chooser = openChooser();
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// The expected request keeps the file's indentation but drops its line breaks.
		assertEquals("<KOMANDE>  <DATA CMD='ZURNAL' TXT='č'/></KOMANDE>", exchange());
	}

	@Test
	public void eachCommandButtonSendsItsCommand() throws Exception {
		JButton[] buttons = { Client.zReport, Client.xReport, Client.dayStarted, Client.readJournal,
				Client.stateZ, Client.stateBill, Client.PLUall, Client.PLUsold };
		String[] commands = { "DNEVNI_IZVESTAJ", "PRESEK_STANJA", "PROVERI_FISKALNI_DAN", "ZURNAL",
				"STANJE_KASE", "STANJE_RACUNA", "ARTIKLI", "PRODATI_ARTIKLI" };
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].doClick();
			assertEquals(String.format(COMMAND, commands[i]), exchange());
		}
		Client.readVats.doClick();
		assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes'?><KOMANDE>"
				+ "<DATA CMD='USER_COMMAND' COMMAND_BYTE='32'> </DATA></KOMANDE>", exchange());
	}

	@Test
	public void clickWithNoServerShowsTheError() throws Exception {
		// With nothing listening, the click cannot connect, and the client's error text is matched
		// exactly as it is written.
		server.close();
		Client.zReport.doClick();
		waitFor("Error connectiong to server");
	}
}
