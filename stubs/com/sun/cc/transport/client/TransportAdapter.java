// Stand-in for the transport client: a small replacement, written from the inventory agent's calls.
// Standard input plays the service: "cmd REFID TEXT" delivers a command, "msg TEXT" a message.
// What the agent sends is printed on standard output: "response REFID STATUS TEXT" or "message TEXT".
package com.sun.cc.transport.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Connects an agent to the transport. */
public class TransportAdapter {

  public TransportAdapter(String agentName, final TransportListener listener) {
	final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	Thread reader = new Thread(agentName + "-transport") {
	  public void run() {
		try {
		  for (String line = in.readLine(); line != null; line = in.readLine()) {
			deliver(listener, line);
		  }
		} catch (IOException ex) {
		  System.err.println("transport input: " + ex.getMessage());
		}
	  }
	};
	reader.setDaemon(true);
	reader.start();
  }

  private static void deliver(TransportListener listener, String line) {
	String[] fields = line.split(" ", 3);
	try {
	  if (fields[0].equals("cmd") && fields.length == 3) {
		listener.receiveCommand(new Command(fields[1], fields[2]));
	  } else if (fields[0].equals("msg") && fields.length > 1) {
		listener.receiveMessage(new StringMessage(line.substring(4)));
	  } else {
		System.err.println("skipped: " + line);
	  }
	} catch (TransportAdapterException ex) {
	  System.err.println("refused " + fields[1] + ": " + ex.getMessage());
	}
  }

  public void send(Message msg) throws TransportAdapterException {
	if (msg instanceof CommandResponse) {
	  CommandResponse response = (CommandResponse) msg;
	  System.out.println("response " + response.refId + " " + response.status + " "
						 + new String(response.getBytes()));
	} else {
	  System.out.println("message " + new String(msg.getBytes()));
	}
  }

}
