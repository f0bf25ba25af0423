// Stand-in for the transport client: a small replacement, written from the inventory agent's calls.
package com.sun.cc.transport.client;

/** A message holding a text. */
public class StringMessage implements Message {

  private final String text;

  public StringMessage(String text) {
	this.text = text;
  }

  public byte[] getBytes() {
	return text.getBytes();
  }

}
