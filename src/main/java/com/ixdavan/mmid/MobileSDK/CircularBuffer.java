/*
 * Keeps recent PCM chunks in arrival order. write appends a chunk, drops the oldest chunks to keep
 * the total near twoFpBlockSize, and tracks the chunk where the newest firstFpBlockSize bytes
 * begin. getFirstFpBlock copies that span out, while getTwoFpBlocks copies everything. A Timer
 * empties the buffer once per interval unless a reset restarts it. The buffer methods are
 * synchronized on the instance, so the timer thread and callers take turns.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

class CircularBuffer {

  private Timer clearBufferTimer = null;
  int clearBufferTimerInterval;
  LinkedList<byte[]> buffer = new LinkedList<byte[]>();
  
  private int firstFpBlockSize;
  private int twoFpBlockSize;
  int size = 0;
  int firstFpStartIndex = 0;
  
  CircularBuffer(int _firstFpBlockSize, int _twoFpBlockSize, float _clearBufferTimerInterval) {
    firstFpBlockSize = _firstFpBlockSize;
    twoFpBlockSize = _twoFpBlockSize;
    
    // For example, 2.5 s becomes 2500 ms. Below 1 ms, Timer.schedule throws
    // IllegalArgumentException.
    clearBufferTimerInterval = (int)(_clearBufferTimerInterval * 1000);
	resetBufferTimer();
  }
  
  synchronized void write(byte[] sourcePCM) {
    synchronized(this.buffer){
      if(size+sourcePCM.length > twoFpBlockSize) {
        // Drops head chunks while the remaining bytes plus the new chunk still reach
        // twoFpBlockSize. With 4-byte chunks, blocks of 10 and 20, and 20 bytes held, one chunk
        // goes (16+4 = 20) and the next check (12+4) stops the loop.
        while(size-buffer.getFirst().length+sourcePCM.length >= twoFpBlockSize) {
          size -= buffer.removeFirst().length;
          // The first block's start chunk moves one place nearer the head.
          if(firstFpStartIndex > 0) {
            firstFpStartIndex -= 1;
          }
        }
      }

      buffer.addLast(sourcePCM);
      size += sourcePCM.length;
      if(size > firstFpBlockSize) {
        // Advances the start by one chunk when the bytes after the head chunk still cover
        // firstFpBlockSize. Five 4-byte writes give index 2: one step on the fourth write (16-4)
        // and one on the fifth (20-4).
        if(size-buffer.getFirst().length >= firstFpBlockSize) {
          firstFpStartIndex += 1;
        }
      }
    }
  }
  
  synchronized byte[] getFirstFpBlock() {
    synchronized(this.buffer){
      int offset = 0;
      byte[] fpBlock = new byte[firstFpBlockSize];
      try{
        // Copies whole chunks from the start index up to the one before the last, then fills the
        // rest from the head of the last chunk. Index 2 of five 4-byte chunks gives 8 + 2 bytes.
        // An empty list or a copy past either array's end throws and yields null.
        for(int i = firstFpStartIndex; i < buffer.size()-1; i++) {
          byte[] holding = buffer.get(i);
          System.arraycopy(holding, 0, fpBlock, offset, holding.length);
          offset += holding.length;
        }
        System.arraycopy(buffer.getLast(), 0, fpBlock, offset, firstFpBlockSize-offset);
      } catch(Exception e) {
        return null;
      }
      return fpBlock;
    }
  }
  
  synchronized byte[] getTwoFpBlocks() {
    synchronized(this.buffer){
      byte[] fpBlock = new byte[size];
      try{
        int offset = 0;
        ListIterator<byte[]> it = buffer.listIterator();
        while(it.hasNext()) {
          byte[] holding = it.next();
          System.arraycopy(holding, 0, fpBlock, offset, holding.length);
          offset += holding.length;
        }
      } catch (Exception e) {
        return null;
      }      
      return fpBlock;
    }
  }
  
  synchronized void clearBuffer() {
    synchronized(this.buffer) {
      buffer = null;
      buffer = new LinkedList<byte[]>();
      size = 0;
      firstFpStartIndex = 0;
    }
  }
  
  synchronized void clearFirstFpBlock() {
    synchronized(this.buffer){
      try{

        // Removes head chunks until at least firstFpBlockSize bytes are gone, for example three
        // 4-byte chunks for a block of 10. Running out of chunks throws, and the catch empties
        // everything.
        int clearCount = 0;
        while(clearCount < firstFpBlockSize) {
          clearCount += buffer.removeFirst().length;
        }

        size -= clearCount;
        
      } catch(Exception e) {
        buffer = null;
        buffer = new LinkedList<byte[]>();
        size = 0;
      }
      firstFpStartIndex = 0;
    }
  }

  protected void clearFirstFpBlockBufferAndResetTimer() {
    clearFirstFpBlock();
    resetBufferTimer();
  }

  protected void clearBufferAndResetTimer() {
    clearBuffer();
    resetBufferTimer();
  }

  protected synchronized void clearBufferTimerCancel()
  {
    if (null != clearBufferTimer){
      clearBufferTimer.purge();
      clearBufferTimer.cancel();
      clearBufferTimer = null;
    }
  }

  protected synchronized void startClearBufferTimer()
  {
    // Periodically clear out the audio buffer
    clearBufferTimer = new Timer();
    clearBufferTimer.schedule(new CircularBufferClearTask(), clearBufferTimerInterval, clearBufferTimerInterval);
  }

  protected void resetBufferTimer() {
    clearBufferTimerCancel();
    startClearBufferTimer();
  }

  private class CircularBufferClearTask extends TimerTask
  {
    /**
     * Clear out this thread's audio buffer
     */
    public void run() {
      clearBuffer();
    }
  }
}
