/*
 * Reports host inventory over a TransportAdapter by first sending a checksum message built from
 * local files, then polling for up to ten minutes for a SEND_DATA command naming blob keys. The
 * listener parses such a command and stores the requested keys and its reference id under the
 * assetSync lock, and the main loop reads them under the same lock to send the matching files back
 * as a command response. Both outgoing formats prefix each field with its character length in
 * angle brackets.
 */
package com.sun.cc.transport.agent.inventory;

import com.sun.cc.transport.client.Command;
import com.sun.cc.transport.client.CommandResponse;
import com.sun.cc.transport.client.Message;
import com.sun.cc.transport.client.StringMessage;
import com.sun.cc.transport.client.TransportAdapter;
import com.sun.cc.transport.client.TransportAdapterException;
import com.sun.cc.transport.client.TransportListener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InventoryAgent {

  /**
   * Passed to the TransportAdapter constructor in main.
   */
  public static final String agentName = "IM-CC_ENG-inv";
  public static TransportAdapter adapter = null;
  private static Logger logger =
	Logger.getLogger("com.sun.cc.transport.agent.inventory.InventoryAgent");

  private static final String hostKey = "monitored-host";
  private static final String pkgKey = "installed-packages";
  private static final String patchKey = "installed-patches";
  private static final String hwKey = "hardware-info";
  private static final String patchProAnalysisKey = "patchpro_analysis";
  private static final String patchProInstalledPatchListKey = "patchpro_installed_patch_list";

  private static final String CKSUM_DATA_FILENAME = "/var/tmp/inv_cksum";
  private static final String HOST_DATA_FILENAME = "/var/tmp/inv_static";
  private static final String PACKAGE_DATA_FILENAME = "/var/tmp/inv_pkginfo";
  private static final String PATCH_DATA_FILENAME = "/var/tmp/inv_patchinfo";
  private static final String HARDWARE_DATA_FILENAME = "/var/tmp/inv_hwinfo";
  private static final String PATCHPRO_ANALYSIS_DATA_FILENAME = "/var/tmp/inv_patchpro_analysis";
  private static final String PATCHPRO_INSTALLED_PATCH_LIST_FILENAME = "/var/tmp/inv_patchpro_installed_patch_list";

  /**
   * Lock object guarding assetBlobsRequested and lastRefId, which the listener writes and main and
   * sendAssetMessage read and clear.
   */
  private static Integer assetSync = new Integer(0);
  /**
   * Holds the PARAMS value, such as "BLOBS,hardware-info", or null when no blob request is
   * pending; main polls it for non-null.
   */
  private static String assetBlobsRequested = null;
  /**
   * Reference id of the pending command, echoed in the CommandResponse so the reply matches the
   * request.
   */
  private static String lastRefId = null;

  public static final class MyListener implements TransportListener {

	public void receiveCommand(Command cmd) throws TransportAdapterException {
	  String msgIn = new String(cmd.getBytes());
	  String errMsg = null;

	  if (msgIn == null || msgIn.length() == 0) {
		errMsg = "Received empty message: " + cmd.getRefId();
		logger.log(Level.WARNING, errMsg);
		throw new TransportAdapterException(errMsg);
	  }
	  logger.log(Level.FINE, "received: " + msgIn);

	  // ACTION=SEND_DATA:PARAMS=BLOBS,metadata
	  String [] parts = msgIn.split(":");
	  if (parts.length != 2) {
	    errMsg = "Received malformed message: " + msgIn;
	    logger.log(Level.WARNING, errMsg);
		throw new TransportAdapterException(errMsg);
	  }
	  String [] ppart = parts[0].split("=");
	  String [] vpart = parts[1].split("=");
	  if (ppart.length != 2 || !ppart[0].toUpperCase().equals("ACTION") ||
		!ppart[1].toUpperCase().equals("SEND_DATA")) {
		errMsg = "Received malformed message: " + msgIn;
		logger.log(Level.WARNING, errMsg);
		throw new TransportAdapterException(errMsg);
	  }
	  // Only vpart[1] is kept, so text after a second "=" in the PARAMS part is dropped; keyword
	  // checks ignore case but the blob keys are later matched case-sensitively.
	  if (vpart.length < 2 || !vpart[0].toUpperCase().equals("PARAMS") ||
		!vpart[1].toUpperCase().startsWith("BLOBS")) {
		errMsg = "Received malformed message: " + msgIn;
		logger.log(Level.WARNING, errMsg);
		throw new TransportAdapterException(errMsg);
	  }

	  // A newer command overwrites any request not yet sent.
	  synchronized (assetSync) {
		logger.log(Level.FINER, "Asset blobs req: " + vpart[1]);
		assetBlobsRequested = vpart[1];
		lastRefId = cmd.getRefId();
	  }
	}

	public void receiveMessage(Message msg) throws TransportAdapterException {
	  logger.log(Level.FINE, "received message: " + new String(msg.getBytes()));
	}

  }

  private static String readFile(String filename, boolean removeTerminatingNewline)
	throws IOException {
	StringBuffer metaData = new StringBuffer();
	BufferedReader brdr = new BufferedReader(new FileReader(filename));
	try {
	  // Every line is stored with a "\n" terminator whatever the file used, so "a\r\nb" yields
	  // "a\nb\n"; an empty file yields "".
	  for (String line = brdr.readLine(); line != null;) {
		metaData.append(line);
		line = brdr.readLine();
		metaData.append("\n");
	  }
	} finally {
	  brdr.close();
	}
	// Drops only the single final newline added by the loop, giving "a\nb" in the example above.
	if (removeTerminatingNewline && metaData.length() > 0 &&
		metaData.charAt(metaData.length() - 1) == '\n') {
	  metaData.deleteCharAt(metaData.length() - 1);
	}
	return metaData.toString();
  }

  public static String getChecksumMessage() throws IOException,
	  FileNotFoundException {
	// send checksum message
	// checksums prefix<meta-data len>meta-data<key len>key<key len>key...

	StringBuffer allData = new StringBuffer("checksums");

	// checksum meta-data (terminating newline removed)
	String metaData = readFile(CKSUM_DATA_FILENAME, true);
	// Lengths are String character counts, so "monitored-host" is written as "<14>monitored-host";
	// a zero-length metadata file gives "<0>".
	allData.append("<").append(metaData.length()).append(">");
	allData.append(metaData);

	// key fields
	allData.append("<").append(hostKey.length()).append(">");
	allData.append(hostKey);
	allData.append("<").append(pkgKey.length()).append(">");
	allData.append(pkgKey);
	allData.append("<").append(patchKey.length()).append(">");
	allData.append(patchKey);
	allData.append("<").append(hwKey.length()).append(">");
	allData.append(hwKey);
	allData.append("<").append(patchProAnalysisKey.length()).append(">");
	allData.append(patchProAnalysisKey);
	allData.append("<").append(patchProInstalledPatchListKey.length()).append(">");
	allData.append(patchProInstalledPatchListKey);

	return allData.toString();
  }

  public static String getBlobMessage()
	  throws TransportAdapterException, IOException, FileNotFoundException {
	// send blob message
	// blobdata prefix<meta-data len>meta-data<keys len>keys<key len>key<value len>value...

	StringBuffer allData = new StringBuffer("blobdata");

	// checksum meta-data (terminating newline removed)
	String metaData = readFile(CKSUM_DATA_FILENAME, true);
	allData.append("<").append(metaData.length()).append(">");
	allData.append(metaData);

	// key fields
	String allKeys = hostKey + ":" + pkgKey + ":" +
	  patchKey + ":" + hwKey + ":" + patchProAnalysisKey + ":" + patchProInstalledPatchListKey;
	// All six keys are listed here regardless of which blobs follow.
	allData.append("<").append(allKeys.length()).append(">");
	allData.append(allKeys);

	synchronized (assetSync) {
	  // Requires a non-null request; main only reaches this path after seeing assetBlobsRequested
	  // set. Splitting "BLOBS,hardware-info" gives two entries, so the loop runs once for i = 1.
	  String[] requestedAssets = assetBlobsRequested.split(",");

	  // the first entry is the "BLOBS" marker, the rest are blob keys
	  for (int i = 1; i < requestedAssets.length; i++) {
		String blobPath = null;
		if (hostKey.equals(requestedAssets[i])) {
		  blobPath = HOST_DATA_FILENAME;
		} else if (pkgKey.equals(requestedAssets[i])) {
		  blobPath = PACKAGE_DATA_FILENAME;
		} else if (patchKey.equals(requestedAssets[i])) {
		  blobPath = PATCH_DATA_FILENAME;
		} else if (hwKey.equals(requestedAssets[i])) {
		  blobPath = HARDWARE_DATA_FILENAME;
		} else if (patchProAnalysisKey.equals(requestedAssets[i])) {
		  blobPath = PATCHPRO_ANALYSIS_DATA_FILENAME;
		} else if (patchProInstalledPatchListKey.equals(requestedAssets[i])) {
		  blobPath = PATCHPRO_INSTALLED_PATCH_LIST_FILENAME;
		} else {
		  String errMsg = "unknown blob requested: " + requestedAssets[i];
		  logger.log(Level.SEVERE, errMsg);
		  // One unknown key aborts the whole message, so no partial blob list is sent.
		  throw new TransportAdapterException(errMsg);
		}

		allData.append("<").append(requestedAssets[i].length()).append(">");
		allData.append(requestedAssets[i]);
		// Blob contents keep their trailing newline, unlike the metadata, and the length prefix
		// counts it.
		String blobData = readFile(blobPath, false);
		allData.append("<").append(blobData.length()).append(">");
		allData.append(blobData);
	  }
	}

	return allData.toString();
  }

  public static void sendAssetMessage(boolean getCksum) throws TransportAdapterException,
	  IOException, FileNotFoundException {

	// Transport and IO failures are logged and swallowed here, so callers continue; other
	// exceptions still propagate.
	try {
	  if (getCksum) {
		logger.log(Level.FINE, "Sending checksum message");
		adapter.send(new StringMessage(getChecksumMessage()));
	  } else {
		logger.log(Level.FINE, "Sending blobdata message");
		adapter.send(new CommandResponse(lastRefId, CommandResponse.SUCCESS,
										 new StringMessage(getBlobMessage())));
	  }
	} catch (TransportAdapterException ex1) {
	  logger.log(Level.WARNING, "Transport Error: " + ex1.getMessage());
	} catch (FileNotFoundException ex2) {
	  logger.log(Level.WARNING, "Missing/Unknown file: " + ex2.getMessage());
	} catch (IOException ex3) {
	  logger.log(Level.WARNING, "IO Exception: " + ex3.getMessage());
	} finally {
	  // Runs even when the blob send failed, so that request is discarded and is not retried
	  // unless a new command arrives.
	  if (!getCksum) {
		// only remove the blob message info if we were sending blobs and not
		// checksums
		synchronized (assetSync) {
		  assetBlobsRequested = null;
		  lastRefId = null;
		}
	  }
	}
  }

  
  public static void main(String[] args) {
	try {
	  final boolean CHECKSUMS = true;
	  final boolean BLOBS = !CHECKSUMS;
	  final int timeout = 600;
	  final int sleepInterval = 30;

	  // The listener is registered before any send, so a command arriving in reply to the checksum
	  // message can be recorded.
	  adapter = new TransportAdapter(agentName, new MyListener());

	  // always try to send the checksums right away
	  sendAssetMessage(CHECKSUMS);
	  // Polls 600 / 30 = 20 times, about ten minutes; after blobs are sent t becomes 0, yet the
	  // loop still sleeps once more before ending.
	  for (int t = timeout; t > 0; t -= sleepInterval) {
		// sendAssetMessage re-enters the same lock from inside this block, which Java's reentrant
		// monitors allow, and holding it keeps the listener from replacing the request mid-send.
		synchronized (assetSync) {
		  if (assetBlobsRequested != null) {
			sendAssetMessage(BLOBS);
			// found blobs to send, stop trying.
			t = 0;
		  }
		}
		try {
		  logger.log(Level.FINER, "Sleeping " + sleepInterval + " secs");
		  Thread.sleep(sleepInterval * 1000);
		} catch (InterruptedException ex) {}
	  }
	} catch (Throwable t) {
	  // Any failure, including adapter construction, ends main after printing the trace.
	  t.printStackTrace();
	}
  }

}
