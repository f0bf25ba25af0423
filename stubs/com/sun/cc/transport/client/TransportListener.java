// Stand-in for the transport client: a small replacement, written from the inventory agent's calls.
package com.sun.cc.transport.client;

/** Receives what the transport delivers to an agent. */
public interface TransportListener {

  void receiveCommand(Command cmd) throws TransportAdapterException;

  void receiveMessage(Message msg) throws TransportAdapterException;

}
