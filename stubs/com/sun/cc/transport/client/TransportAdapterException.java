// Stand-in for the transport client: a small replacement, written from the inventory agent's calls.
package com.sun.cc.transport.client;

public class TransportAdapterException extends Exception {

  public TransportAdapterException(String message) {
	super(message);
  }

}
