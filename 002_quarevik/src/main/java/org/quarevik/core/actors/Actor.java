package org.quarevik.core.actors;

/**
 * M is the message type accepted by send; implementations choose how handlers run.
 */
public interface Actor<M> {

    // delivers a message to the actor
    void send(M msg);
    
    // waits for actor to terminate (i.e. all messages being processed and none
    // waiting)
    void join();  
}
