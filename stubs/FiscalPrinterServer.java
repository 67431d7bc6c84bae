/*
 * Stand-in for the fiscal printer server that RS CLIENT talks to; it is not a
 * fiscal printer. It listens on localhost:3535 and, for each connection, reads
 * the request to end of stream, prints it and answers with the request's root
 * element and DATA attributes and STATUS='OK', or STATUS='ERROR' and the
 * parser's message when the request is not well-formed XML.
 * Run: java stubs/FiscalPrinterServer.java
 */
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class FiscalPrinterServer {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(3535, 50, InetAddress.getLoopbackAddress());
		for (;;) {
			try (Socket socket = server.accept()) {
				byte[] request = socket.getInputStream().readAllBytes();
				System.out.println(new String(request));
				socket.getOutputStream().write(answer(request).getBytes("UTF-8"));
			}
		}
	}

	static String answer(byte[] request) {
		String data;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(request)).getDocumentElement();
			data = " REQUEST='" + root.getTagName() + "'";
			Element first = (Element) root.getElementsByTagName("DATA").item(0);
			NamedNodeMap attributes = first == null ? null : first.getAttributes();
			for (int i = 0; attributes != null && i < attributes.getLength(); i++)
				data += " " + attributes.item(i).getNodeName() + "='" + escapeXml(attributes.item(i).getNodeValue()) + "'";
			data += " STATUS='OK'";
		} catch (Exception e) {
			data = " STATUS='ERROR' MESSAGE='" + escapeXml(String.valueOf(e.getMessage())) + "'";
		}
		return "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><ODGOVOR><DATA" + data + "/></ODGOVOR>";
	}

	private static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}
}
