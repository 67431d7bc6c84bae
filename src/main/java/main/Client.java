/*
 * A Swing test window that sends XML requests to a server on localhost port 3535 and shows each
 * reply in one shared text area. Loading the class builds and shows the frame in the static
 * initializer, and main then attaches a handler to each button. The send, file and command
 * handlers start a new thread that constructs a Client, and that constructor performs the whole
 * exchange: it connects, writes the request as UTF-8, shuts down its output, reads until the
 * server closes the stream and appends the reply. All Client instances read into the same static 1
 * MiB buffer and write to the same static text area.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class Client {
	/**
	 * The widgets are static so that the static initializer, main and every Client instance share
	 * one frame and one text area.
	 */
	static JFrame frame = new JFrame();
	static JTextArea text = new JTextArea();
	static JButton send = new JButton("SEND TEXT");
	static JButton reset = new JButton("RESET TEXT");
	static JButton sendXml = new JButton("SEND XML");
	static JButton zReport = new JButton("Z report");
	static JButton xReport = new JButton("X report");
	static JButton dayStarted = new JButton("fisc.day started");
	static JButton readVats = new JButton("read vats");
	static JButton readJournal = new JButton("read journal");
	static JButton stateZ = new JButton("read Z state");
	static JButton stateBill = new JButton("read Bill state");
	static JButton PLUall = new JButton("read all PLU");
	static JButton PLUsold = new JButton("read sold PLU");

	/**
	 * serve pentru a citi raspunsul de la server
	 */
	private static byte[] buffer = new byte[1024 * 1024];

	static {
		// Runs once when the class loads, so the window is built and visible before main attaches
		// any listeners.
		JPanel pp = new JPanel(new BorderLayout(10, 10));
		pp.setBorder(new TitledBorder("testing panel"));
		pp.setPreferredSize(new Dimension(800, 600));
		frame.setContentPane(pp);
		text.setLineWrap(true);

		pp.add(new JScrollPane(text), BorderLayout.CENTER);
		frame.pack();

		// Fifteen rows in one column. Placing the grid in the NORTH slot of a BorderLayout keeps
		// the buttons at their preferred height instead of stretching them over the panel.
		JPanel bp = new JPanel(new GridLayout(15, 1, 5, 5));
		bp.add(send);
		bp.add(reset);
		// The empty labels fill grid cells as spacers that separate groups of buttons.
		bp.add(new JLabel());
		bp.add(sendXml);

		JPanel westPanel = new JPanel(new BorderLayout());
		westPanel.add(bp, BorderLayout.NORTH);
		westPanel.add(new JPanel(), BorderLayout.CENTER);

		pp.add(westPanel, BorderLayout.WEST);

		JPanel commPanel = new JPanel(new GridLayout(15, 1, 5, 5));
		commPanel.add(zReport);
		commPanel.add(xReport);
		commPanel.add(new JLabel());
		commPanel.add(dayStarted);
		commPanel.add(new JLabel());
		commPanel.add(readVats);
		commPanel.add(readJournal);
		commPanel.add(new JLabel());
		commPanel.add(stateZ);
		commPanel.add(stateBill);
		commPanel.add(new JLabel());
		commPanel.add(PLUall);
		commPanel.add(PLUsold);
		JPanel eastPanel = new JPanel(new BorderLayout());
		eastPanel.setBorder(new TitledBorder("commands"));
		eastPanel.add(commPanel, BorderLayout.NORTH);
		eastPanel.add(new JPanel(), BorderLayout.CENTER);
		pp.add(eastPanel, BorderLayout.EAST);
		frame.setTitle("RS CLIENT");
		frame.setLocationRelativeTo(null);
		frame.setAlwaysOnTop(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	public static void main(String[] args) {
		send.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The exchange blocks on the socket for up to a minute, so it runs on its own
				// thread rather than on the event thread.
				new Thread() {
					@Override
					public void run() {
						// The text area contents are escaped because they are placed inside the
						// double-quoted TXT attribute.
						new Client(
								3535,
								"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><NEFISKALNI_TEKST><DATA TXT=\""
										+ escapeXml(text.getText())
										+ "\"/></NEFISKALNI_TEKST>");
					}
				}.start();
			}
		});
		reset.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				text.setText("");
			}
		});
		sendXml.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Declared final and assigned once so the anonymous thread below can capture it.
				final String readString;
				try {
					JFileChooser fc = new JFileChooser(".");
					fc.setAcceptAllFileFilterUsed(true);
					int retVal = fc.showOpenDialog(frame);
					if (retVal != JFileChooser.APPROVE_OPTION) {
						return;
					}
					File f = fc.getSelectedFile();
					if (f == null)
						return;
					String str = "";
					String in = null;
					// The file is read on the event thread before any connection is made, and only
					// the send step moves to a new thread.
					BufferedReader br = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8));
					try {
						// readLine drops line terminators, so lines are joined with nothing
						// between them: a file holding "<a>" and "</a>" on two lines is sent as
						// "<a></a>".
						while ((in = br.readLine()) != null)
							str += in;
					} finally {
						br.close();
					}
					readString = str;
				} catch (Exception e1) {
					text.append("Exception reading file: " + e1);
					text.append("\r\n");
					return;
				}
				new Thread() {
					@Override
					public void run() {
						new Client(
								3535, readString);
					}
				}.start();
			}
			
		});
		zReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendCommand("DNEVNI_IZVESTAJ");
			}
		});
		xReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sendCommand("PRESEK_STANJA");
			}
		});
		dayStarted.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				sendCommand("PROVERI_FISKALNI_DAN");

			}
		});

		readVats.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				readVats();

			}
		});
		readJournal.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				sendCommand("ZURNAL");
				
			}
		});
		stateZ.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				sendCommand("STANJE_KASE");
				
			}
		});
		stateBill.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				sendCommand("STANJE_RACUNA");
				
			}
		});
		PLUall.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				sendCommand("ARTIKLI");
				
			}
		});
		PLUsold.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				sendCommand("PRODATI_ARTIKLI");
				
			}
		});
		frame.setVisible(true);
	}

	/**
	 * Escapes text so it can be placed inside a double-quoted XML attribute.
	 */
	private static String escapeXml(String s) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again.
		// For example, a<b becomes a&lt;b, whereas replacing & last would turn it into a&amp;lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Sends a USER_COMMAND request with COMMAND_BYTE 32 on a new thread.
	 */
	protected static void readVats() {
		new Thread() {
			@Override
			public void run() {
				new Client(3535,
						"<?xml version='1.0' encoding='UTF-8' standalone='yes'?><KOMANDE><DATA CMD='USER_COMMAND' COMMAND_BYTE='32'> </DATA></KOMANDE>");
			}
		}.start();

	}

	/**
	 * cmd is inserted into a single-quoted attribute without escaping. Every caller shown passes a
	 * fixed literal.
	 */
	private static void sendCommand(final String cmd) {
		new Thread() {
			@Override
			public void run() {
				new Client(
						3535, "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><KOMANDE><DATA CMD='" + cmd + "'/></KOMANDE>");
			}
		}.start();
	}

	/**
	 * Set by the constructor for the single exchange it performs.
	 */
	InputStream Sinput;
	OutputStream Soutput;
	Socket socket;

	/**
	 * Does all of the work in the constructor. On any failure it writes a message to the text area
	 * and returns early, leaving later steps undone.
	 */
	Client(int port, String txt) {
		// setText clears the previous output, so the area shows only the most recent exchange.
		text.setText(">>>");
		try {
			socket = new Socket("localhost", port);
		} catch (Exception e) {
			text.setText("Error connectiong to server:" + e);
			text.append("\r\n");
			return;
		}
		text.setText("Connection accepted " + socket.getInetAddress() + ":"
				+ socket.getPort());
		text.append("\r\n");
		try {
			Soutput = socket.getOutputStream();
			Sinput = socket.getInputStream();
		} catch (IOException e) {
			text.append("Exception creating new Input/output Streams: " + e);
			text.append("\r\n");
			return;
		}
		text.append("\r\n");
		text.append("SENDING:\"" + txt);
		text.append("\r\n");
		try {
			Soutput.write(txt.getBytes(StandardCharsets.UTF_8));
			Soutput.flush();
			// Half-closing the socket signals the end of the request while keeping the input side
			// open for the reply.
			socket.shutdownOutput();
		} catch (IOException e) {
			text.append("Error writting to the socket: " + e);
			text.append("\r\n");
			return;
		}
		try {
			int pos = 0;
			int t = 0;
			long time = System.currentTimeMillis();
			// read until the server closes the stream, giving up after one minute
			for (;;) {
				// Each read fills the buffer from pos onward, so successive chunks are appended in
				// order. A return value of -1 means the server closed the stream.
				t = Sinput.read(buffer, pos, buffer.length - pos);
				if (t < 0) {
					break;
				}
				pos += t;
				// The one-minute limit is measured from the start of reading and is checked only
				// after a read returns.
				if (System.currentTimeMillis() - time > 1000 * 60) {
					throw new Exception("TIMEOUT!");
				}
			}
			// Only the first pos bytes hold this reply, and they are decoded as UTF-8.
			String reply = new String(buffer, 0, pos, StandardCharsets.UTF_8);
			text.append("\r\n");
			text.append("RECEIVED: "+reply);
			text.append("\r\n");
		} catch (Exception e) {
			text.append("Exception reading error: " + e);
			text.append("\r\n");
			return;
		}
	}
}
