// Stand-in for the transport client: a small replacement, written from the inventory agent's calls.
package com.sun.cc.transport.client;

/** The answer to the command with the given reference id: a status and a message. */
public class CommandResponse implements Message {

  public static final int SUCCESS = 0;

  final String refId;
  final int status;
  private final Message msg;

  public CommandResponse(String refId, int status, Message msg) {
	this.refId = refId;
	this.status = status;
	this.msg = msg;
  }

  public byte[] getBytes() {
	return msg.getBytes();
  }

}
