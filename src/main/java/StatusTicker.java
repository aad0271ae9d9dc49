/*
 * A one-second timer task that drives periodic work. Each tick runs registered Tickable objects,
 * advances the dot animation, raises menu and scroll-bar events for the current screen, queues
 * connection events, expires typing notices and handles per-minute housekeeping. Typing notices
 * live in a shared table keyed by conversation name. addNotice sends the start signal only for a
 * new key, and removeNotice or expiry sends the stop signal. start must be called to schedule the
 * task, and a single catch around run means one failure skips the rest of that tick.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class StatusTicker extends TimerTask {
   private static final Vector tickers = new Vector();
   private static final Hashtable pendingNotices = new Hashtable();
   private static final String[] dotFrames = new String[]{"", ".", "..", "..."};
   private static int dotIndex;
   /**
    * The item whose menu was open at the previous check.
    */
   private static ListItem lastFocused;
   /**
    * Minutes since the last resetIdle call.
    */
   private static int idleCounter;
   private static int minuteCounter;
   private int tickCount;
   private int sweepCounter;

   public static void addTicker(Tickable ticker) {
      // Duplicates are ignored, so each ticker runs at most once per tick.
      if(!tickers.contains(ticker)) {
         tickers.addElement(ticker);
      }
   }

   public static void removeTicker(Tickable ticker) {
      tickers.removeElement(ticker);
   }

   // Each entry holds the conversation, the time it was last refreshed and whether it may expire.
   public static void addNotice(RoomInfo conversation, boolean expires) {
      synchronized(pendingNotices) {
         // Refreshing an existing notice only updates its time, so the start signal goes out once
         // per key.
         if(!pendingNotices.containsKey(conversation.getName())) {
            ServerConnection.getInstance().sendTypingStarted(conversation);
         }

         pendingNotices.put(conversation.getName(), new Object[]{conversation, new Long(System.currentTimeMillis()), new Boolean(expires)});
      }
   }

   public static void removeNotice(RoomInfo conversation, boolean sendEnd) {
      synchronized(pendingNotices) {
         // Removing an absent key does nothing and sends nothing.
         if(pendingNotices.containsKey(conversation.getName())) {
            pendingNotices.remove(conversation.getName());
            if(sendEnd) {
               ServerConnection.getInstance().sendTypingStopped(conversation);
            }
         }

      }
   }

   public static void resetIdle() {
      idleCounter = 0;
   }

   public static String getDotsText() {
      return dotFrames[dotIndex];
   }

   public static void start() {
      // Each call creates a new Timer that first fires after one second and then every second.
      StatusTicker ticker = new StatusTicker();
      (new Timer()).scheduleAtFixedRate(ticker, 1000L, 1000L);
   }

   private StatusTicker() {
   }

   public void run() {
      try {
         ++this.tickCount;
         ListScreen2 screen = AppServices.getScreen().getCurrentScreen();
         // Cycles through 0, 1, 2, 3 and back to 0, so getDotsText returns empty text, then one,
         // two and three dots in turn.
         dotIndex = (dotIndex + 1) % dotFrames.length;

         for(int i = 0; i < tickers.size(); ++i) {
            Tickable ticker = (Tickable)tickers.elementAt(i);
            // Tickers whose shouldRun returns false are skipped for this tick.
            if(ticker.shouldRun()) {
               ticker.run();
            }
         }

         if(screen != null && !screen.isSelectMode()) {
            ListItem item = screen.getCurrentItem();
            if(item != null && item.isMenuOpen() && !ListScreen2.hasDialog()) {
               // The item event fires only when the same item has kept its menu open across two
               // ticks, and not under a dialog, which keeps its own keys.
               if(item == lastFocused) {
                  if(item != null) {
                     EventDispatcher.enqueue(AppEvent.itemEventNoId(item));
                  }
               } else {
                  lastFocused = item;
               }
            }

            if(screen.shouldShowScrollBar()) {
               EventDispatcher.enqueue(AppEvent.SHOW_EVENT_59);
            }
         }

         // Every fifth tick, while Ads reports active, connection events are queued and expired
         // notices are swept.
         if(this.tickCount % 5 == 0 && Ads.isActive()) {
            if(ServerConnection.getInstance().isActive()) {
               EventDispatcher.enqueue(AppEvent.SHOW_EVENT_108);
            }

            if(ServerConnection.getInstance().isTimedOut() && ServerConnection.getInstance().hasPending()) {
               EventDispatcher.enqueue(AppEvent.SHOW_EVENT_67);
            }

            if(!pendingNotices.isEmpty()) {
               synchronized(pendingNotices) {
                  Enumeration keys = pendingNotices.keys();

                  // Expiring notices not refreshed for five seconds are ended.
                  while(keys.hasMoreElements()) {
                     String key = (String)keys.nextElement();
                     Object[] entry = (Object[])pendingNotices.get(key);
                     RoomInfo conversation = (RoomInfo)entry[0];
                     Long since = (Long)entry[1];
                     boolean expires = ((Boolean)entry[2]).booleanValue();
                     // Example: a notice refreshed at time t ends at the first five-tick sweep
                     // after t plus 5000 ms, so it can last up to about ten seconds.
                     if(expires && since.longValue() + 5000L < System.currentTimeMillis()) {
                        ServerConnection.getInstance().sendTypingStopped(conversation);
                        pendingNotices.remove(key);
                     }
                  }
               }
            }
         }

         ++this.sweepCounter;
         // Every 40 ticks, about 40 seconds, sendZeroAccess is sent and the counter restarts.
         if(this.sweepCounter % 40 == 0) {
            ServerConnection.getInstance().sendZeroAccess();
            this.sweepCounter = 0;
         }

         // Reaching 60 ticks marks a minute. The reset keeps the five-tick test above aligned.
         if(this.tickCount == 60) {
            this.tickCount = 0;
            ++minuteCounter;
            ++idleCounter;
            if(Ads.isActive()) {
               EventDispatcher.enqueue(AppEvent.SHOW_EVENT_58);
            }

            // A garbage collection is requested every fifth minute.
            if(minuteCounter == 5) {
               System.gc();
               minuteCounter = 0;
            }

            // After seven or more minutes without resetIdle, while connected with status 'A', this
            // event is queued once each minute.
            if(ServerConnection.getInstance().isActive() && DeviceInfo.getStatus() == 'A' && idleCounter >= 7) {
               EventDispatcher.enqueue(AppEvent.emptyEvent88());
            }
         }

         // Queued on every tick, whatever the branches above did.
         EventDispatcher.enqueue(AppEvent.SHOW_EVENT_109);
      } catch (Throwable ignored) {
         ;
      }

   }
}
