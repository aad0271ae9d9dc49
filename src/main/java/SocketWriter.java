/*
 * Runs a writer thread that takes queued items from a SocketConnection and writes each item's data
 * to the output stream followed by ";\n", flushing after every item. After a write, the item's
 * info, when present, is posted as a data event, and the platform state is reset. The loop ends
 * when stopWriting clears running, when the output is null, or on an exception; the stream is
 * closed on exit unless an IOException ended the loop.
 */
import java.io.DataOutputStream;
import java.io.IOException;

public class SocketWriter extends Thread {

   private final SocketConnection connection;
   private DataOutputStream output;
   private boolean running = true;


   public SocketWriter(SocketConnection connection) {
      super();
      this.connection = connection;
   }

   public void run() {
      this.output = this.connection.getOutput();
      boolean failed = false;

      try {
         while(true) {
            if(this.running) {
               DataHolder holder = this.connection.dequeue();
               // A null item or null data is skipped, and the loop polls the queue again.
               if(holder != null && holder.getData() != null) {
                  if(this.running && this.output != null) {
                     this.output.write(StringUtil.toBytes((new StringBuffer()).append(holder.getData()).append(";\n").toString()));
                     this.output.flush();
                     if(holder.getInfo() != null) {
                        EventDispatcher.enqueue(AppEvent.dataEvent(holder.getInfo()));
                     }

                     AppServices.getPlatform().resetState();
                     continue;
                  }

                  return;
               }

               continue;
            }

            return;
         }
      } catch (IOException e) {
         failed = true;
      } catch (Throwable e) {
      } finally {
         if(!failed) {
            StringUtil.closeQuietly(this.output);
         }

      }

   }

   public void stopWriting() {
      this.running = false;
   }

}
