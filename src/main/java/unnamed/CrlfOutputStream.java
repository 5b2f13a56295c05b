package unnamed;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds back a trailing CR or LF from each write until the next write or flush. This lets a CR and
 * LF split across two writes be seen together.
 */
public class CrlfOutputStream extends BufferedOutputStream {

   public boolean prev_cr = false;  // Previous buffer ended with a CR.
   public boolean prev_nl = false;  // Previous buffer ended with a LF.
   public int count = 0;  // Bytes written so far.
   public boolean isText = true;

   public CrlfOutputStream(final OutputStream out) {
      super(out);
   }

  @Override
  public void flush() throws IOException {
     // A buffer ended with a CR, but we didn't see a LF at the beginning
     // of the next buffer.
     if (prev_cr) {
        super.write('\r');
        this.count++;
     }
     if (prev_nl) {
        super.write('\n');
        this.count++;
     }
     prev_cr=prev_nl=false;
     super.flush();
   }

  @Override
  public void write(byte[] buf, int start, int len) throws IOException {
     // The first large write decides from its first ten bytes whether line endings are handled.
     if (count == 0 && len > 10) {
    	 // Starts as text and switches to binary on any of the first ten bytes below 9, or
    	 // between 11 and 31 other than 13. Bytes at or above 0x80 are negative as signed bytes,
    	 // so they are excluded and count as text. The check runs only while nothing has been written yet.
    	 isText = true;
    	 for (int i = 0; i<10;i++) {
    		 if (buf[start + i] >= 0 && buf[start + i] < 9 || buf[start + i] > 10 && buf[start + i] < 32 && buf[start + i] != 13) {
    			 isText = false;
    			 break;
    		 }
    	 }
     }
	 
	 // Binary data passes through unchanged, with nothing held back.
	 if (isText) {
		 int offset = start;
	  
	     // Check at the beginning, if previous buffer contained a CR.
	     if (prev_cr) {
	        // We got a LF at the beginning of this buffer.
	        if (!prev_nl && len == 1 && buf[offset] == '\n') {
	           prev_nl = true;
	           //  This buffer contained just a LF char.
	           return;
	        }
	        // We didn't see a LF at start of this buffer, so write out a CR.
	        super.write('\r');
	        prev_cr = false;
	     }
	     if (prev_nl) {
	        super.write('\n');
	        prev_nl = false;
	     }
	  
	     // Hold back CR and LF characters found at the end of the buffer.
	     if (len > 0) {
	        if (buf[offset + len - 1] == '\r') {
	           // - CR at end of this buffer.
	           // - Save it for testing new buffer for LF at the start.
	           prev_cr = true;
	           len--;  // Don't write the CR;
	        } else if (buf[offset + len - 1] == '\n') {
	           // LF at end of buffer;
	           // Hold back the LF
	           prev_nl = true;
	  
	           // Check for CR
	           len--;
	           if (len > 0 && buf[offset + len - 1] == '\r') {
	              // - CR at end of this buffer.
	              // - Save it for testing next buffer for LF at the start.
	              prev_cr = true;
	              len--;  // Don't write the CR;
	           }
	        }
	     }
	  }
     super.write(buf, start, len);
     // Held-back bytes are not counted here; they are counted only when written later.
     this.count += len;
   }

}
