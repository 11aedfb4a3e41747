/*
 * Wraps a capacity-limited LinkedBlockingQueue as a non-blocking EventQueue that discards the
 * oldest event when full, so newer events are kept over older ones. offer tries add, evicts the
 * head on overflow and makes one more attempt through retryOffer. poll, clearQueue and size log or
 * absorb exceptions instead of throwing.
 */
package com.eg.tracing;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public final class BoundedQueue<E> implements EventQueue<E>{
	
	private Queue<E> queue = null;
	private int capacity = 0;
	
	public BoundedQueue(int qCapacity) {
		
		capacity = qCapacity;
		queue = new LinkedBlockingQueue<E>(capacity);
	}
	
	/**
	 * Example: with capacity 2 holding A and B, offer(C) makes add throw IllegalStateException, A
	 * is polled and discarded, and retryOffer stores C, leaving B and C. Returns false only if
	 * that second add fails or another exception occurs.
	 */
	public boolean offer(E event) {
	 	 
		try {
				  
			return queue.add(event);
	 
		}catch(IllegalStateException IllegalEx) {
			
			int qSize = queue.size();
			BtmLoggers.btmLog.warn("Could not add element to Queue, queue size is {} ",qSize);
			
			try{
			 	  
				queue.poll();  // Removes the head of the queue.
				BtmLoggers.btmLog.warn("Removed and Discarded the old(head) elements from queue");
			
			}catch (Exception ex) {
				
				BtmLoggers.btmLog.warn("Could not delete element from Queue, due to the exception {} ",ex);
			}
			
			BtmLoggers.btmLog.debug("Attempting to add element into queue after removing old(head) element");
	 		
			return retryOffer(event,true);
			
	 	}
	 	catch(Exception ex) {
	 	  
	 		BtmLoggers.btmLog.warn("Could not add element to queue, due to the exception {} ",ex );
	 	  
	 	}
		return false;
	}
   
	/**
	 * A single attempt with no further eviction; on failure the event is logged as discarded and
	 * false is returned.
	 */
	public boolean retryOffer(E event,boolean retry) {
	  try {
		  
		return queue.add(event);
	 }
	 catch(IllegalStateException IllegalEx) {
		 
		 int qSize = queue.size();
		  BtmLoggers.btmLog.warn("The second attempt to add element into queue is failed. Queue size is :{} ",qSize);
		  
		  BtmLoggers.btmLog.warn("Discarding element .... {} ",event.toString());
	  }
	 catch(Exception ex) {
		  
		  BtmLoggers.btmLog.warn("Could not add element to Queue, due to the exception {} ",ex );
	  }
	  
	  return false;
  }
   
	/**
	 * Returns null both when the queue is empty and when poll throws.
	 */
	public E poll() {
	 	 
		//  Removes the head of the queue.
	 	  E token = null;
	 
		try {
	 	  	    
	 	    token = queue.poll();
	 	      
	 	  }
	 	  catch(Exception ex) {
	 		  
	 		  BtmLoggers.btmLog.warn("Could not delete element from Queue, due to the exception {} ",ex);
	 	  }
	 
		return token;
	}
	
	final void clearQueue() {
		
		try {
	                
			queue.clear();
       
		}
		catch(Exception ex) {
			
			BtmLoggers.btmLog.warn("Could not clear elements from Queue, due to the exception {} ",ex);
		}
		
	}
  
	public int size() {
		try {
		return queue.size();
		}
		catch (QueueException quEx) { return 0; }
	}

}
