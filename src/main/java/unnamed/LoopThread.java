/*
 * Base for a worker thread that calls doWork over and over while it has work and is not paused.
 * run holds the object's monitor only to decide whether to wait, so doWork runs unlocked. pause,
 * unpause and finish change flags under the same monitor and wake the loop with interrupt or
 * notifyAll. ready marks the idle points after a pause or a stop, and onStart runs each time work
 * resumes from one.
 */
package unnamed;

import java.util.logging.Logger;

public abstract class LoopThread extends Thread {
   public static final Logger LOG = Logger.getLogger(LoopThread.class.getName());
   public boolean ready = true;
   public boolean running = true;
   public boolean paused = false;
   public boolean finished = false;

   public void onStart() {
   }

   public void onStop() {
   }

   /**
    * Polls every 100 ms because ready is set without any notify. Before start, ready is already
    * true, so this returns at once.
    */
   public final void awaitReady() {
      synchronized(this) {
         while(!this.isReady()) {
            try {
               this.wait(100L);
            } catch (InterruptedException e) {
               this.interrupt();
            }
         }
      }
   }

   /**
    * running starts true, so finish before start still sets finished and run exits without calling
    * doWork. After run ends, running is false and further calls do nothing.
    */
   public synchronized void finish() {
      if (!this.running) {
         return;
      }
      LOG.fine("Finish " + this.getThreadName());
      this.finished = true;
      this.interrupt();
   }

   public final synchronized boolean isPaused() {
      return this.paused;
   }

   @Override
   public final void run() {
      this.running = true;
      this.setName(this.getThreadName());
      this.setPriority(this.getThreadPriority());

      loop:
      while(!this.finished) {
         synchronized(this) {
            if (this.finished) {
               break;
            }
            // wait() has no timeout, so whatever makes hasWork() true must notify or interrupt
            // this thread. An interrupt that is not a finish only re-checks paused and hasWork.
            while(this.paused || !this.hasWork()) {
               try {
                  if (this.paused) {
                     this.ready = true;
                  }
                  this.wait();
               } catch (InterruptedException e) {
                  if (this.finished) {
                     break loop;
                  }
               }
            }
            if (this.ready) {
               this.ready = false;
               this.onStart();
            }
         }

         try {
            // makes InterruptedException catchable around doWork()
            if (false) {
               throw (InterruptedException) null;
            }
            // An InterruptedException leaving doWork ends only the current pass. The loop then
            // re-checks finished and paused.
            this.doWork();
         } catch (InterruptedException e) {
         }
      }

      LOG.fine("Done " + this.getThreadName());
      this.ready = true;
      this.running = false;
      this.onStop();
   }

   public final synchronized boolean isReady() {
      return this.ready;
   }

   public final synchronized void pause() {
      if (!this.paused) {
         this.paused = true;
         this.interrupt();
      }
   }

   public final synchronized void unpause() {
      if (this.paused) {
         this.paused = false;
         this.notifyAll();
      }
   }

   public abstract void doWork();

   public abstract String getThreadName();

   public abstract int getThreadPriority();

   public abstract boolean hasWork();
}
