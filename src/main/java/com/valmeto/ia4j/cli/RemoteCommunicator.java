package com.valmeto.ia4j.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Line based talk over one remote-control socket, so a plain client such as nc can drive the agent.
 */
public class RemoteCommunicator {

	BufferedReader reader;
	PrintWriter writer;

	public RemoteCommunicator(Socket sock) throws IOException {
		reader = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
		writer = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8), true);
	}

	/**
	 * A message is its first line and the lines sent with it, up to an empty line. The client may
	 * keep its side open waiting for the answer, so only lines already sent are read.
	 */
	public List<String> getMessage() throws IOException {
		List<String> lines = new ArrayList<String>();
		String line = reader.readLine();
		while (line != null && !line.isEmpty()) {
			lines.add(line);
			line = reader.ready() ? reader.readLine() : null;
		}
		// The caller reads the command from the first line, so an empty message is one empty line.
		if (lines.isEmpty()) {
			lines.add("");
		}
		return lines;
	}

	public void sendMessage(String message) {
		writer.println(message);
	}
}
