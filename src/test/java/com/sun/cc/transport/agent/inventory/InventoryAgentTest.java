/*
 * Tests the inventory agent's listener and asset messages against the stub transport, which prints
 * whatever the agent sends on standard output. Each test gets a fresh adapter and listener, drives
 * the listener or sendAssetMessage directly, and compares the captured output text.
 */
package com.sun.cc.transport.agent.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.cc.transport.client.Command;
import com.sun.cc.transport.client.StringMessage;
import com.sun.cc.transport.client.TransportAdapter;
import com.sun.cc.transport.client.TransportAdapterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InventoryAgentTest {

  private final PrintStream stdout = System.out;
  /**
   * A fresh buffer per test, because JUnit 4 builds a new instance for each test method, so
   * captured output never carries over.
   */
  private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
  private final InventoryAgent.MyListener listener = new InventoryAgent.MyListener();

  /**
   * Replaces any earlier contents of the fixture file under /var/tmp, and the file stays after the
   * test.
   */
  private static void write(String name, String text) throws IOException {
	FileWriter out = new FileWriter("/var/tmp/" + name);
	out.write(text);
	out.close();
  }

  @Before
  public void connect() throws IOException {
	write("inv_cksum", "sum 1\nsum 2\n");
	// This must come before the adapter is built, because its constructor wraps System.in and
	// starts a reader thread; an empty stream ends at once, so nothing is delivered behind the
	// test's back.
	System.setIn(new ByteArrayInputStream(new byte[0]));
	// Autoflush makes each println of the stub adapter reach the buffer before the assertions read
	// it.
	System.setOut(new PrintStream(sent, true));
	InventoryAgent.adapter = new TransportAdapter(InventoryAgent.agentName, listener);
  }

  @After
  public void restore() {
	System.setOut(stdout);
  }

  @Test
  public void startSendsChecksums() throws Exception {
	InventoryAgent.sendAssetMessage(true);
	// Fields are length-prefixed: "sum 1\nsum 2" is 5+1+5 = 11 characters, hence <11>, and the
	// checksum file's trailing newline is not part of that field.
	assertEquals("message checksums<11>sum 1\nsum 2<14>monitored-host<18>installed-packages"
				 + "<17>installed-patches<13>hardware-info<17>patchpro_analysis"
				 + "<29>patchpro_installed_patch_list\n", sent.toString());
  }

  @Test
  public void sendDataCommandIsAnsweredWithBlobs() throws Exception {
	write("inv_static", "host a\n");
	write("inv_hwinfo", "cpu 1\ncpu 2\n");
	listener.receiveCommand(new Command("7", "ACTION=SEND_DATA:PARAMS=BLOBS,monitored-host,hardware-info"));
	InventoryAgent.sendAssetMessage(false);
	// Only the two requested blobs follow the name list, each with its length, e.g. <7> for "host
	// a\n" (6+1) and <12> for "cpu 1\ncpu 2\n".
	assertEquals("response 7 0 blobdata<11>sum 1\nsum 2<113>monitored-host:installed-packages"
				 + ":installed-patches:hardware-info:patchpro_analysis:patchpro_installed_patch_list"
				 + "<14>monitored-host<7>host a\n<13>hardware-info<12>cpu 1\ncpu 2\n\n", sent.toString());
  }

  @Test
  public void malformedCommandsAreRefused() {
	String[] commands = {"", "ACTION=GET_DATA:PARAMS=BLOBS,monitored-host",
						 "ACTION=SEND_DATA:PARAMS=monitored-host",
						 "ACTION=SEND_DATA:PARAMS=BLOBS,monitored-host:x"};
	for (String text : commands) {
	  try {
		listener.receiveCommand(new Command("8", text));
		// fail throws AssertionError, which the catch below does not intercept, so any accepted
		// command fails the test.
		fail("accepted: " + text);
	  } catch (TransportAdapterException expected) {
	  }
	}
  }

  @Test
  public void unknownBlobSendsNothing() throws Exception {
	listener.receiveCommand(new Command("9", "ACTION=SEND_DATA:PARAMS=BLOBS,no-such-blob"));
	InventoryAgent.sendAssetMessage(false);
	assertEquals("", sent.toString());
  }

  @Test
  public void messagesAreLogged() throws Exception {
	final List<String> logged = new ArrayList<String>();
	Logger logger = Logger.getLogger("com.sun.cc.transport.agent.inventory.InventoryAgent");
	Handler handler = new Handler() {
	  public void publish(LogRecord record) {
		if (record.getLevel() == Level.FINE) {
		  logged.add(record.getMessage());
		}
	  }
	  public void flush() {}
	  public void close() {}
	};
	logger.setLevel(Level.FINE);
	logger.addHandler(handler);
	try {
	  listener.receiveMessage(new StringMessage("hello"));
	} finally {
	  logger.removeHandler(handler);
	  // A null level makes the logger inherit its parent's level again, so FINE logging does not
	  // stay on for later tests.
	  logger.setLevel(null);
	}
	assertEquals("[received message: hello]", logged.toString());
  }

}
