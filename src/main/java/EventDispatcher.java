/*
 * Runs one background thread that takes AppEvents from two queues and routes each by its integer
 * type to the current screen, the server connection, the canvas or a payload object. Input events
 * of types 11, 13, 17, 18 and 19 posted from other threads go to a priority queue, which is always
 * drained before the general queue. Events enqueued on the dispatcher thread itself are dispatched
 * at once, except type 14, which goes to the front of the general queue. After each event the
 * screen is flushed and PersistentCache.flushAll runs. currentScreen and inputLocked are static
 * state shared by both dispatch methods.
 */
import javax.microedition.lcdui.Command;

public class EventDispatcher implements Runnable {
	private static EventDispatcher instance;
	private static final Object lock = new Object();
	/**
	 * Holds only input events from other threads, so touch and key handling is not delayed behind
	 * queued background work.
	 */
	private static final LinkedQueue priorityQueue = new LinkedQueue();
	private static final LinkedQueue eventQueue = new LinkedQueue();
	private static Thread thread;
	private static Ads canvas;
	/**
	 * Re-read from the screen manager at the start of each dispatch, so handlers act on whichever
	 * screen is current at that moment.
	 */
	private static ListScreen2 currentScreen;
	/**
	 * True between a drag start (17) and its end (19) or a pause (82); while set, key events 11,
	 * 13 and 37 are dropped.
	 */
	private static boolean inputLocked;
	
	private EventDispatcher(Ads canvas) {
		EventDispatcher.canvas = canvas;
		EventDispatcher.thread = new Thread(this);
		EventDispatcher.thread.start();
	}
	
	/**
	 * Only the first call creates the instance and thread; later calls, and their canvas argument,
	 * are ignored.
	 */
	public static void start(Ads canvas) {
		if (instance == null) instance = new EventDispatcher(canvas);
	}
	
	public void run() {
		boolean hasLocation = AppServices.getPlatform().hasLocation();
		AppEvent event = null;
		while (true) {
			try {
				while (true) {
				synchronized (lock) {
					while (priorityQueue.isEmpty() && eventQueue.isEmpty()) {
						// Without location the thread sleeps until enqueue calls notifyAll; with
						// it, the loop wakes and re-checks both queues on each timeout.
						if (hasLocation) lock.wait(20L); /* 50 times per second */
						else lock.wait();
					}
					if (!priorityQueue.isEmpty()) event = (AppEvent) priorityQueue.remove(0);
					else if (!eventQueue.isEmpty()) event = (AppEvent) eventQueue.remove(0);
				}
				// The handler runs outside the lock, so other threads can keep enqueueing while it
				// works. A handler that enqueues is on this thread, so its event is dispatched
				// inline.
				dispatch(event);
				AppServices.getScreen().flush();
				PersistentCache.flushAll();
				}
			} catch (Throwable e) {
				/* errors are ignored so the dispatch loop keeps running */
			}
		}
	}
	
	/**
	 * An event with its own handler skips the type switch entirely. Every case returns, so only
	 * types with no case here reach dispatchWhenActive.
	 */
	private static void dispatch(AppEvent event) {
		if (event.getHandler() != null) {
			event.getHandler().handle(event);
			return;
		}
		currentScreen = AppServices.getScreen().getCurrentScreen();
		switch (event.getType()) {
		case 2: {
			CommandDispatcher.getInstance().dispatch(event.getStrings());
			return;
		}
		case 6: {
			ServerConnection.getInstance().resetConnection();
			return;
		}
		case 114: {
			((ValueCallback) event.getPayload()).accept(null, 2, null);
			return;
		}
		case 15: {
			ServerConnection.getInstance().resetSession();
			PersistentCache.flushAll();
			Settings.exitApp();
			return;
		}
		case 10: {
			ServerConnection.getInstance().setState(3);
			PersistentCache.flushAll();
			AppServices.getAppHost().onIdle();
			return;
		}
		case 88: {
			DeviceInfo.setIdle(true);
			return;
		}
		case 43: {
			((ListItem) event.getPayload()).refresh();
			return;
		}
		case 110: {
			((SocketConnection) event.getPayload()).reconnect();
			return;
		}
		case 34: {
			ServerConnection.getInstance().requestRefresh();
			return;
		}
		case 67: {
			ServerConnection.getInstance().processQueues(false);
			return;
		}
		case 108: {
			ServerConnection.getInstance().flushPending();
			return;
		}
		case 11: {
			// While a drag is in progress (set by type 17, cleared by 19 or 82) key repeats and
			// presses are dropped.
			if (inputLocked) return;
			int[] values = event.getInts();
			int keyCode = values[0];
			int gameAction = values[1];
			DeviceInfo.setIdle(false);
			if (currentScreen == null) return;
			currentScreen.dispatchKeyRepeat(keyCode, gameAction);
			return;
		}
		case 13: {
			if (inputLocked) return;
			int[] values = event.getInts();
			int keyCode = values[0];
			int gameAction = values[1];
			DeviceInfo.setIdle(false);
			if (currentScreen == null) return;
			currentScreen.dispatchKeyPress(keyCode, gameAction);
			return;
		}
		// The lock is set after handleDrag, so later drag events still flow while key presses and
		// repeats are dropped.
		case 17: {
			if (currentScreen == null) return;
			int[] values = event.getInts();
			int x = values[0];
			int y = values[1];
			DeviceInfo.setIdle(false);
			currentScreen.handleDrag(x, y);
			inputLocked = true;
			return;
		}
		// The lock is cleared first; values 0 and 1 are the current point and 2 and 3 the
		// press-down point. Commands are refreshed after the drag is handled.
		case 19: {
			if (currentScreen == null) return;
			inputLocked = false;
			int[] values = event.getInts();
			int x = values[0];
			int y = values[1];
			int xDown = values[2];
			int yDown = values[3];
			currentScreen.onDragEvent(x, y, xDown, yDown);
			currentScreen.updateCommands();
			return;
		}
		// The event must carry at least eight ints; they are forwarded in order.
		case 18: {
			if (currentScreen == null) return;
			int[] values = event.getInts();
			int firstCharIndex = values[0];
			int cursorLocation = values[1];
			int anchorLocation = values[2];
			int progressScroll = values[3];
			int selectedIndex = values[4];
			int repaintRegionTop = values[5];
			int repaintRegionBottom = values[6];
			int layoutFlags = values[7];
			currentScreen.forwardScrollGesture(firstCharIndex, cursorLocation, anchorLocation, progressScroll, selectedIndex, repaintRegionTop, repaintRegionBottom, layoutFlags);
			return;
		}
		case 78: {
			if (currentScreen == null) return;
			currentScreen.startSelectMode();
			return;
		}
		case 57: {
			if (currentScreen == null) return;
			currentScreen.suppressNextTap();
			((ListItem) event.getPayload()).onClick();
			return;
		}
		// Returns early when hasScreen reports true or the scroll bar should not show; of all
		// screens, only a ChatView has its scroll bar hidden.
		case 59: {
			if (currentScreen == null) return;
			if (AppServices.getScreen().hasScreen()) return;
			if (currentScreen.shouldShowScrollBar() == false) return;
			if (currentScreen instanceof ChatView) currentScreen.setScrollBarVisible(false);
			return;
		}
		case 54: {
			((DateItem) event.getPayload()).edit();
			return;
		}
		
		case 72: {
			Settings.exitApp();
			return;
		}
		case 16: {
			canvas.init();
			return;
		}
		case 20: {
			canvas.forceLogin();
			return;
		}
		case 46: {
			canvas.launch();
			return;
		}
		case 47: {
			canvas.shutdown();
			return;
		}
		case 86: {
			canvas.cancelLogin();
			return;
		}
		// The target screen is shown before the loading screen's resources are released.
		case 22: {
			event.getScreen().showScreen();
			Ads.loadingScreen.releaseResources();
			return;
		}
		case 31: {
			event.getScreen().goBack();
			return;
		}
		case 85: {
			Ads.menu.showScreen();
			Ads.loadingScreen.releaseResources();
			return;
		}
		case 33: {
			CommandDispatcher.getInstance().handleBinaryPacket((byte[]) event.getPayload());
			return;
		}
		case 104: {
			AvatarItem photoItem = (AvatarItem) event.getPayload();
			photoItem.setText(photoItem.getData().getSubtitle(), 0);
			return;
		}
		case 105: {
			((EmoticonStore2) event.getPayload()).onPurchaseTick();
			return;
		}
      // These types, and 39 to 42 and 109 below, are consumed with no action, so they never reach
      // dispatchWhenActive.
      case 38: {
         return;
      }
		case 39:
		case 40: {
			return;
		}
		case 41: {
			return;
		}
		
		// Trims thumbnail, conversation, list and chat caches together, then sets the pending
		// states of cached messages to 1.
		case 58: {
			ThumbnailCache.getInstance().trimCaches();
			ConversationStore.getInstance().removeExpired();
			ListScreen2.releaseCaches();
			if (Ads.chatForm != null) Ads.chatForm.clearCache();
			MessageCache.setPendingStates(1);
			return;
		}
		case 42: {
			return;
		}
		case 109: {
			return;
		}
		case 53: {
			ShareItem item = (ShareItem) event.getPayload();
			item.getOwner().onTextMessage(item);
			return;
		}
		case 45: {
			Object[] args = event.getObjects();
			DialogListener listener = (DialogListener) args[0];
			listener.onCommand((Command) args[1]);
			return;
		}
        
		// Select mode is left first. For messageId 4, error codes 1, 2, 3, 4 and 7 switch to the
		// next server, 5 resets the connection, and any other code calls handleStateChange; for
		// example, (4, 7) calls nextServer. Other message ids only leave select mode.
		case 96: {
			if (Ads.menu != null) Ads.menu.exitSelectMode();
			Object[] args = event.getObjects();
			int messageId = ((Integer) args[0]).intValue();
			int errorCode = ((Integer) args[1]).intValue();
			switch (messageId) {
			case 2: {
					ServerConnection.getInstance().requestTimeSync();
					break;
				}
			case 4: {
					switch (errorCode) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 7:
						ServerConnection.getInstance().nextServer();
						return;
					case 5:
						ServerConnection.getInstance().resetConnection();
						return;
					}
					ServerConnection.getInstance().handleStateChange();
					break;
				}
			}
			return;
		}
		}
		if (AppServices.getPlatform().hasVibrator()) dispatchWhenActive(event);
	}
	
	/**
	 * hasVibrator is checked again here, so this method can be called directly as well as from
	 * dispatch.
	 */
	private static void dispatchWhenActive(AppEvent event) {
		if (AppServices.getPlatform().hasVibrator()) {
			currentScreen = AppServices.getScreen().getCurrentScreen();
			switch (event.getType()) {
			case 37: {
				if (inputLocked) return;
				if (currentScreen == null) return;
				// The single int serves as both key code and game action.
				int keyCode = event.getInt();
				int gameAction = keyCode;
				// A key other than back is re-enqueued as a pair event; on this thread that
				// dispatches it inline.
				if (!AppServices.getPlatform().isBackKey(keyCode, gameAction)) {
					enqueue(AppEvent.pairEvent11(keyCode, gameAction));
					return;
				}
				if (currentScreen.isSelectMode() == false && ListScreen2.hasDialog() == false) {
					String backLabel = currentScreen.getBackLabel();
					// == compares references, so only the same "Back" string instance matches, not
					// an equal string built at runtime. A matching or empty label turns back into
					// a screen event for the current screen.
					if ("Back" == backLabel || StringUtil.isEmpty(backLabel)) {
						enqueue(AppEvent.screenEvent(currentScreen));
					} else {
						enqueue(AppEvent.pairEvent11(keyCode, gameAction));
					}
				} else {
					enqueue(AppEvent.pairEvent11(keyCode, gameAction));
				}
				return;
			}
			// An open dialog or overlay takes the command first and closes; only without either
			// does the target get the label.
			case 30: {
				if (currentScreen != null) {
					if (ListScreen2.hasDialog()) {
						ListScreen2.dismissDialog();
						return;
					}
					if (ListScreen2.isOverlayActive()) {
						ListScreen2.getOverlay().close();
						ListScreen2.clearOverlay();
						return;
					}
				}
				Object[] args = event.getObjects();
				CommandTarget cmdTarget = (CommandTarget) args[0];
				String label = (String) args[1];
				cmdTarget.handleCommand(label);
				return;
			}
			case 82: {
				// The lock is cleared too, so a drag cut off by a pause does not leave key input
				// blocked after resume.
				DeviceInfo.setPaused(true);
				Ads.suspended = true;
				inputLocked = false;
				return;
			}
			case 83: {
				ServerConnection.getInstance().retryConnect();
				DeviceInfo.setPaused(false);
				if (Ads.isSuspended()) Ads.resume();
				AppServices.getScreen().prepareScreen();
				return;
			}
			case 84: {
				// An active connection is set to state 4; otherwise the session is reset and the
				// app exits.
				if (ServerConnection.getInstance().isActive()) {
					ServerConnection.getInstance().setState(4);
				} else {
					ServerConnection.getInstance().resetSession();
					Settings.exitApp();
				}
				return;
			}
			case 97: {
				ServerConnection.getInstance().reconnectAll();
				return;
			}
			}
		}
	}
	
	public static void post(AppEvent event) {
		enqueue(event);
	}
	
	public static void enqueue(AppEvent event) {
		// Types 43, 59 and 67 are dropped when an equal event is already in the general queue;
		// this check also runs on the dispatcher thread before inline dispatch.
		switch (event.getType()) {
		case 43:
		case 59:
		case 67: {
			synchronized (lock) {
				if (eventQueue.contains(event)) return;
			}
		}
		}
		// thread is null until start, so before then every event is queued.
		if (Thread.currentThread() == thread) {
			switch (event.getType()) {
			case 14: {
				synchronized (lock) {
					eventQueue.insert(event, 0);
				}
				break;
			}
			
			default: dispatch(event);
			}
			return;
			
		}
		synchronized (lock) {
			switch (event.getType()) {
			case 11:
			case 13:
			case 17:
			case 18:
			case 19:
				priorityQueue.add(event);
				break;
				
			default: eventQueue.add(event);
			}
			// Wakes the dispatcher thread from lock.wait.
			lock.notifyAll();
		}
	}
}
