// Stand-in for the transport client: a small replacement, written from the inventory agent's calls.
package com.sun.cc.transport.client;

/** A command from the service, with the reference id that its response names. */
public class Command extends StringMessage {

  private final String refId;

  public Command(String refId, String text) {
	super(text);
	this.refId = refId;
  }

  public String getRefId() {
	return refId;
  }

}
