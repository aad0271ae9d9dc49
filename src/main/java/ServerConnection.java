/*
 * Maintains the single link to the chat server and turns each outgoing request into a text command
 * whose fields are joined by the \001 character before being handed to the current
 * SocketConnection. A static address list and a generation counter decide which socket is current:
 * connectNext dials the head of the list, and connection results from replaced sockets are
 * dropped. The state code stored by setState before a disconnect decides, in resetConnection and
 * handleStateChange, whether the client redials, resets the session, shows the login screen or
 * exits. Contact, presence and task records passed to the queue methods are held until
 * processQueues applies them in one batch, which happens only while the link is active and sync is
 * enabled.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class ServerConnection
{
    /**
     * Candidate addresses in dialing order. connectNext uses element 0, advanceServer drops it
     * while more than one remains, and loadServerList rebuilds the list from scratch.
     */
    private static Vector serverAddresses = new Vector( 1, 1 );
    /**
     * Generation number of the current socket. connectNext increments it and hands the new value
     * to the socket, and onConnectionResult ignores any result whose mode differs, so a late
     * result from a replaced socket cannot act on the new one.
     */
    private static int connectionCount = 0;
    /**
     * Current socket, shared by every send and state check and replaced on each connectNext; the
     * constructor creates one with no address.
     */
    private static SocketConnection connection;
    private static ServerConnection instance;

    /**
     * Reason code stored by setState before disconnecting; resetConnection and handleStateChange
     * switch on it to decide what follows the drop, for example 3 resets the session without
     * redialing and 8 returns to the login screen.
     */
    private int state = 0;    
    /**
     * Set by goOnline; isTimedOut compares it with the clock.
     */
    private long lastCheckTime;
    /**
     * reconnectNeeded is chosen by resetConnection and sent as the last field of the login
     * command; active is true between goOnline and goOffline and is half of isActive.
     */
    private boolean reconnectNeeded, active;
    private boolean recentActivity;
    /**
     * Listeners told of connect and disconnect; addListener keeps out duplicates.
     */
    private Vector listeners = new Vector(1, 1);
    /**
     * SpacedItem entries held by enqueue and released by flushPending, capped at 50 and cleared by
     * goOnline.
     */
    private final Vector pendingMessages = new Vector(1, 1);
    private long recentActivityTime;
    /**
     * Timer armed by sendLogin and cancelled by goOnline, so its event fires only if goOnline has
     * not run within 15000 ms of the login being sent.
     */
    private DelayedTask idleTimer;
    /**
     * restartPending is consumed once by syncAll; started is set by startSession and cleared by
     * requestTimeSync; awaitingResponse turns true when any data arrives and makes requestRefresh
     * a no-op; syncEnabled gates syncAll and processQueues.
     */
    private boolean restartPending, started, awaitingResponse, syncEnabled;
    private boolean paused;
    private boolean fullSyncNeeded;
    /**
     * Inbound queues drained by processQueues: tasks go to CommandDispatcher, new-contact records
     * add or update contacts, removal records go to ContactEntry.addIfAbsent, and the two contact
     * queues carry presence codes, the minor one applied only while a full sync is needed.
     */
    private Vector pendingTasks = new Vector(), pendingContacts = new Vector(), pendingContactsMinor = new Vector(), pendingContactRemovals = new Vector(), pendingNewContacts = new Vector();
    

    /**
     * Lazily creates the one instance on first call; the constructor also creates the initial
     * socket, so every later caller shares both the instance and that socket until connectNext
     * replaces it.
     */
    public static ServerConnection getInstance()
    {
        if( ServerConnection.instance == null )
        {
            ServerConnection.instance = new ServerConnection();
        }

        return ServerConnection.instance;
    }

    private ServerConnection()
    {
        // Post-increment: this first socket gets the current count and the counter moves past it,
        // so the first connectNext starts a new generation.
        ServerConnection.connection = new SocketConnection( this, null, ServerConnection.connectionCount++ );
    }

    public boolean isTimedOut()
    {
        // Example: with lastCheckTime at 50000, this returns false up to a clock of 60000 and true
        // from 60001 on.
        return( lastCheckTime + 10000 < System.currentTimeMillis() );
    }

    public void setPaused( boolean toggle )
    {
        this.paused = toggle;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setSyncEnabled( boolean syncEnabled )
    {
        this.syncEnabled = syncEnabled;

        // Turning sync on drains the queues at once with none set to true, which keeps
        // processQueues from rebuilding the chat list; turning it off only stops later drains and
        // leaves queued records in place.
        if( this.syncEnabled )
        {
            processQueues( true );
        }
    }

    public boolean isSyncEnabled()
    {
        return syncEnabled;
    }

    public boolean isFullSyncNeeded()
    {
        return( fullSyncNeeded );
    }

    public void setFullSyncNeeded( boolean toggle )
    {
        fullSyncNeeded = toggle;
    }    

    public void syncAll()
    {
        // Runs only when sync is enabled and Ads.instance reports stopped; otherwise nothing is
        // sent and restartPending stays set for a later call.
        if( isSyncEnabled() && Ads.instance.isStopped() )
        {   
            sendUserLogin();

            // UAPC is sent only on platforms that report support for it; the rest of the sequence
            // is the same on all platforms.
            if( AppServices.getPlatform().supportsUapc() )
            {
                sendUapc();
            }

            sendNetworkInfo();
            sendMessageOptions();
            sendGwrg();
            sendRrg();
            sendLastVersionCheck();
            sendFlsg();
            sendPns( false );

            // restartPending, set by markRestart, makes one sync after a restart also collect
            // undelivered messages; it is cleared first so later syncs skip that step.
            if( restartPending )
            {
                restartPending = false;
                MessageCache.collectUndelivered();
            }
        }
    }  

    public void resetSession()
    {
        // goOffline runs first so sync is turned off and listeners hear of the disconnect before
        // the stores they show are cleared.
        goOffline();
        clearQueues();
        ContactEntry.clear();
        FriendGroup.clear();
        ShareItem.clear();
        ConversationStore.getInstance().clearRooms();
        ResponseTable.clear();
        EmoticonGrid.resetItems();
        ThumbnailCache.getInstance().clearCache();
        ConversationStore.getInstance().clearAll();
        SelectionForm.clearInstance();
        MessageFeed.clearRegistry();
        ImageScreen.resetInstance();
        PathMenu.clearRegistry();
        NewsScreen.resetInstance();

        // The Ads screens are dropped here; processQueues dereferences contactsForm and
        // listScreen, and only the sync flag being off, as set below and by goOffline, keeps it
        // from running until they are set again.
        Ads.menu = null;
        Ads.contactsForm = null;
        Ads.listScreen = null;
        Ads.settingsForm = null;
        setSyncEnabled( false );
        setFullSyncNeeded( false );
        restartPending = false;
    }

    public void requestTimeSync()
    {
        // Both flags are cleared so the next inbound data sets awaitingResponse again and a later
        // startSession sets started.
        awaitingResponse = false;
        started = false;
        
        long clientId = -1;
        
        try
        {
            clientId = Settings.getClientId();
        }
        catch( Throwable th )
        {
            // If the client id cannot be read, nothing is sent and the flags stay cleared.
            return;
        }
        
        sendClientTimeId( clientId );
    }

    public void startSession()
    {
        started = true;

        // The WSI command is sent only when this application property is defined; the device,
        // browser and system reports follow in any case.
        String clientId = AppServices.getAppProperty( "k" );

        if( clientId != null )
        {
            sendWsi( clientId );
        }

        sendDeviceInfo();
        sendBrowserInfo();
        sendSystemInfo();
        Ads.instance.onResume();
    }  

    public void sendLogin()
    {
        // Any earlier timer is cancelled so only one login timeout is pending at a time.
        if( idleTimer != null )
        {
            idleTimer.cancel();
        }

        idleTimer = new DelayedTask( new AppEvent( 34 ), 15000L );
        // Login fields are the username, the hashed challenge, the roster token and whether this
        // login is a reconnect, in that order.
        sendLi( new String[] { DeviceInfo.getUsername(), DeviceInfo.hashPassword( DeviceInfo.getChallenge() ), RosterStore.getToken(), StringUtil.booleanToString( reconnectNeeded ) } );
    }

    public void requestRefresh()
    {
        // Once any data has arrived since the last requestTimeSync, refresh requests are ignored;
        // otherwise state 5 is stored and the link dropped, and handleStateChange redials for
        // state 5.
        if( awaitingResponse )
        {
            return;
        }

        setState( 5 );
    }

    public void goOnline()
    {
        // Repeated calls while already active do nothing, so the commands below are sent and
        // listeners notified once per session.
        if( active )
        {
            return;
        }

        // Restarts the window checked by isTimedOut.
        lastCheckTime = System.currentTimeMillis();

        if( idleTimer != null )
        {
            idleTimer.cancel();
            idleTimer = null;
        }

        active = true;

        sendZd();

        // GCR is skipped while a version update is pending.
        if( !Settings.needsVersionUpdate() )
        {
            sendGcr();
        }

        // Spaced items left over from a previous session are discarded.
        pendingMessages.removeAllElements();

        if( Ads.menu != null )
        {
            Ads.menu.updateConnectionStatus();
        }

        for( int index = 0; index < listeners.size(); index++ )
        {
            ( ( ScreenListener )listeners.elementAt( index ) ).onConnected();
        }

        // Screen command 111 is sent on both going online and going offline, after the listeners
        // have been told.
        AppServices.getScreen().sendCommand( 111 );
        Ads.instance.reloadApp();
    }

    public void markRestart()
    {
        restartPending = true;
    }

    public void setState( int state )
    {
        // Stored before disconnecting so that resetConnection or handleStateChange, when called
        // after the drop, read the reason.
        this.state = state;
        disconnect();
    }

    public void goOffline()
    {
        // No-op unless active, so the teardown and notifications run once per session.
        if( !active )
        {
            return;
        }

        active = false;
        setSyncEnabled( false );
        setFullSyncNeeded( false );
        ContactEntry.resetNotifications();
        // Pending message states are set to 0 when the link is lost.
        MessageCache.setPendingStates( 0 );

        if( Ads.menu != null )
        {
            Ads.menu.updateConnectionStatus();
        }

        for( int index = 0; index < listeners.size(); index++ )
        {
            ( ( ScreenListener )listeners.elementAt( index ) ).onDisconnected();
        }

        AppServices.getScreen().sendCommand( 111 );
    }

    public void addListener( ScreenListener listener )
    {
        if( listeners.contains( listener ) )
        {
            return;
        }

        listeners.addElement( listener );
    }

    public void removeListener( ScreenListener listener )
    {
        listeners.removeElement( listener );
    }

    public boolean isActive()
    {
        // Needs both the socket's connected state and the login flag; a connected socket before
        // goOnline counts as inactive.
        return( this.isConnected() && active );
    }

    public boolean sendCommand( String data, int flushMode )
    {
        return( sendRaw( data, flushMode, null, false ) );
    }

    public boolean sendRaw( String data, int flushMode, ValueCallback listener, boolean shouldLog )
    {
        // canConnect is true while the link is closed, so the data is dropped and false returned;
        // modes 0 and 2 also show the connection status screen, while mode 1 fails silently.
        if( connection.canConnect() )
        {
            switch( flushMode )
            {
                case 0:
                case 2:
                    ListScreen2.showConnectionStatus();
                    break;

            }

            return( false );
        }

        // Otherwise the socket queues the text with its callback and log flag; true means queued,
        // not delivered.
        connection.enqueue( data, listener, shouldLog );
        return( true );
    }

    public void disconnect()
    {
        connection.disconnect();
    }

    public void onConnectionResult( int result, int id, int mode )
    {
        // Results from sockets of an earlier generation are ignored; see connectionCount.
        if( ServerConnection.connectionCount != mode )
        {
            return;
        }

        // Result and id are forwarded as event 96 so they are handled through the event
        // dispatcher.
        EventDispatcher.enqueue( new AppEvent( 96, new Object[] { 
			new Integer( result ), new Integer( id )
		} ) );    
    }

    public void onBytesReceived( byte[] bytes )
    {
        // Any inbound data marks a response as received, which makes requestRefresh a no-op until
        // requestTimeSync clears it; bytes go out as event 33.
        awaitingResponse = true;
        EventDispatcher.enqueue( new AppEvent( 33, bytes ) );
    }

    public void onLinesReceived( String[] strings )
    {
        // Lines go out as event 2 after the same flag is set.
        awaitingResponse = true;
        EventDispatcher.enqueue( new AppEvent( 2, strings ) );
    }

    /**
     * True while the link is closed.
     */
    public boolean isDisconnected()
    {
        return connection.canConnect();
    }

    public void connectNext()
    {
        // The counter is raised before the socket is built so the new socket's results match it
        // and the old socket's do not. firstElement throws on an empty list, so the address list
        // must hold at least one entry.
        ServerConnection.connectionCount++;
        ServerConnection.connection = new SocketConnection( this, ( String )ServerConnection.serverAddresses.firstElement(), ServerConnection.connectionCount );
        ServerConnection.connection.connect();
    }

    public void retryConnect()
    {
        // Does nothing while connected, or while the link is neither connected nor closed; only a
        // closed link rebuilds the list, so dialing restarts from its head.
        if( this.isConnected() )
        {
            return;
        }

        if( isDisconnected() )
        {
            loadServerList();
            connectNext();
        }
    }

    public int getConnectionState()
    {
        return ( connection.getConnectionState() );
    }

    private boolean advanceServer()
    {
        // The last address is never removed, so firstElement stays valid; false means only one
        // address remains and no new dial was started.
        if( ServerConnection.serverAddresses.size() > 1 )
        {
            ServerConnection.serverAddresses.removeElementAt( 0 );
            connectNext();
            return( true );
        }

        return( false );
    }

    public void prependServer( String addr )
    {
        // Inserting at index 0 makes this address the next one dialed.
        ServerConnection.serverAddresses.insertElementAt( addr, 0 );
    }

    public boolean isReconnectNeeded()
    {
        return( reconnectNeeded );
    }

    public int getState()
    {
        return state;
    }

    public void loadServerList()
    {
        String remoteOverride;
        // Clearing first means each call yields the same order, with overrides taken only from
        // current settings.
        ServerConnection.serverAddresses.removeAllElements();

        // Each entry is put in front, so the last one added is tried first
        prependServer( "203.0.113.10:443" );
        prependServer( "203.0.113.11:443" );
        prependServer( "203.0.113.12:443" );
        prependServer( "s2.chat-server.example:443" );
        prependServer( "s2.chat-server.example:6595" );

        prependServer( "s1.chat-server.example:443" );
        prependServer( "s1.chat-server.example:6595" );

        // A stored override is added after the fixed entries, so it is dialed before all of them,
        // with port 6595 appended.
        remoteOverride = Settings.getSockRmsAddr();

        if( !StringUtil.isEmpty( remoteOverride ) )
        {
            prependServer( remoteOverride + ":6595" );
        }

        // On platforms that allow it, an application-property address is decoded and added last,
        // so it is dialed first of all; a failed decode is swallowed and leaves the list as built
        // so far. With both overrides set, the order is property host, stored host, then the fixed
        // entries from the last added back to the first.
        if( AppServices.getPlatform().allowsIpOverride() )
        {
            String hosts = AppServices.getAppProperty( "ip" );

            if( hosts != null )
            {
                try
                {
                    prependServer( StringUtil.bytesToString( StringUtil.decode( hosts ) ) + ":6595" );
                }
                catch( Exception ex )
                {
                }
            }
        }
    }

    public void sendPlatformId( int id )
    {
        sendWithArg( "CSD", String.valueOf( id ), 1 );
    }

    public void sendRelayJoin( String serverID, String roomID, boolean newRoom )
    {
        // A new room sends CRJI with both ids; otherwise CRJ carries only the server id.
        if( newRoom )
        {
            sendWithTwoArgs( "CRJI", serverID, roomID, 0 );
        }

        else
        {
            sendWithArg( "CRJ", serverID, 0 );
        }
    }

    public void sendClientLogout()
    {
        sendCommand( "CLG", 1 );
    }

    public final void sendUserLogin()
    {
        sendCommand( "SUL", 2 );
    }

    private final void sendNetworkInfo()
    {
        sendCommand( "NIU", 0 );
    }

    private final void sendMessageOptions()
    {
        sendCommand( "MO", 2 );
    }

    private final void sendLastVersionCheck()
    {
        String lastVersionCheck = "";
        sendWithArg( "LVC", lastVersionCheck, 1 );
    }

    public final void sendRegisterContactsSent()
    {
        sendWithTwoArgs( "REGCS", "", DeviceInfo.getChatCode(), 1 );
    }

    public final void sendRegisterListSent()
    {
        sendWithTwoArgs( "REGLS", "", DeviceInfo.getLanguage(), 1 );
    }

    public final void sendFieldValue( DateItem item )
    {
        sendWithThreeArgs( "REGFV", "", item.getName(), item.getValue(), 1 );
    }    

    public void sendPfcilgEntry( String callCode, String logMessage )
    {
        sendWithTwoArgs( "PFCILG", callCode, logMessage, 1 );
    }

    public void sendRa( String target, String alias, String groupName, int relation, boolean add )
    {
        // Adding sends the relation as a fourth field; without add only target, alias and group
        // are sent.
        if( add )
        {
            sendWithFourArgs( "RA", target, alias, groupName, String.valueOf( relation ), 2 );
        }

        else
        {
            sendWithThreeArgs( "RA", target, alias, groupName, 2 );
        }
    }

    public void sendPspg( String blocked )
    {
        sendWithArg( "PSPG", blocked, 0 );
    }

    public void sendPresence()
    {
        sendWithArg( "P", String.valueOf( DeviceInfo.getStatus() ), 2 );
    }

    public void sendFlag( String target, char presence )
    {
        // Reuses the P command with the presence char first and the target second, unlike
        // sendPresence, which sends only the local status.
        sendWithTwoArgs( "P", String.valueOf( presence ), target, 2 );
    }

    public void sendMpg()
    {
        sendCommand( "MPG", 1 );
    }

    public void runLoginSequence( boolean close )
    {
        // SEG is sent only when close is true; CRUPC, CRUPSG and ACS follow in that order either
        // way.
        if( close )
        {
            sendSeg();
        }

        sendCrupc();
        sendCrupsg();
        sendAcs();
    }

    public void sendCds()
    {
        sendCommand( "CDS", 2 );
        // CDS is followed by the full login sequence including SEG, then SOI and GCR.
        runLoginSequence( true );
        sendSoi();
        getInstance().sendGcr();
    }

    private void sendSeg()
    {
        sendCommand( "SEG", 2 );
    }

    private void sendAcs()
    {
        sendCommand( "ACS", 2 );
    }

    public void sendRd( String confirm )
    {
        sendWithArg( "RD", confirm, 2 );
    }

    public void sendRb( String target )
    {
        sendWithArg( "RB", target, 2 );
    }

    private void sendMts( String name )
    {
        sendWithArg( "MTS", name, 1 );
    }

    private void sendMtc( String name )
    {
        sendWithArg( "MTC", name, 1 );
    }

    public void sendRegisterClientLog()
    {
        sendWithArg( "REGCLG", "", 1 );
    }

    public void sendRegisterDevice()
    {
        sendWithArg( "REGCD", "", 1 );
    }

    public void sendRoomUpdate( String invites, String roomName, int relation, String server )
    {
        // A null server sends three fields; otherwise the server is appended as a fourth.
        if( server == null )
        {
            sendWithThreeArgs( "CRRU", roomName, invites, String.valueOf( relation ), 2 );
        }

        else
        {
            sendWithFourArgs( "CRRU", roomName, invites, String.valueOf( relation ), server, 2 );
        }
    }

    public void sendRru( String target, int relation, String custom )
    {
        // Null custom becomes an empty field so the field count stays three and the helper does
        // not fail on length().
        if( custom == null )
        {
            custom = "";
        }

        sendWithThreeArgs( "RRU", target, String.valueOf( relation ), custom, 2 );
    }

    public void sendNetworkRequest()
    {
        sendCommand( "NIR", 0 );
    }

    public void sendZeroAccess()
    {
        // These two go through sendRaw directly with logging on and mode 1, so a closed link fails
        // silently.
        sendRaw( "Z", 1, null, true );
    }

    public void sendZ2R( String file )
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "Z2R" );
        sb.append( "\001" );
        sb.append( file );

        sendRaw( sb.toString(), 1, null, true );
    }

    public void sendStu( String user )
    {
        sendWithArg( "STU", user, 2 );
    }

    public void sendGcs( String code )
    {
        sendWithArg( "GCS", code, 0 );
    }

    private void sendWsi( String client )
    {
        sendWithArg( "WSI", client, 1 );
    }

    public void sendCrp( String muid )
    {
        sendWithArg( "CRP", muid, 2 );
    }

    public void sendSua( String baseNumber )
    {
        sendWithArg( "SUA", baseNumber, 0 );
    }

    public void sendSur( String baseNumber )
    {
        sendWithArg( "SUR", baseNumber, 0 );
    }

    public void sendCwo( String target )
    {
        sendWithArg( "CWO", target, 1 );
    }

    public void sendRan( String target )
    {
        sendWithArg( "RAN", target, 2 );
    }

    public void sendCrq( String query )
    {
        sendWithArg( "CRQ", query, 0 );
    }

    public void sendSps( String baseNumber )
    {
        sendWithArg( "SPS", baseNumber, 0 );
    }

    public void sendPg( String cookie )
    {
        sendWithArg( "PG", cookie, 1 );
    }

    public void sendPaig( String version )
    {
        sendWithTwoArgs( "PAIG", "", version, 1 );
    }

    public void sendPaid( int number )
    {
        sendWithTwoArgs( "PAID", "", String.valueOf( number ), 0 );
    }

    public void sendPaiu( String itemID, String nText, String mText, int price, int validity, int promotion, int discount, int period )
    {
        // Fields go through sendArray, which replaces \001 inside any value with a space so a text
        // field cannot split the command; the command name is the first element.
        String[] params =
        {
            "PAIU", itemID, nText, mText, String.valueOf( price ), String.valueOf( validity ), String.valueOf( promotion ), String.valueOf( discount ), String.valueOf( period )
        };

        sendArray( params, 1 );
    }

    public void sendPr( String target )
    {
        sendWithArg( "PR", target, 1 );
    }

    public void sendNig( String baseNumber )
    {
        sendWithArg( "NIG", baseNumber, 0 );
    }

    private void sendClientTimeId( long time )
    {
        sendWithArg( "CTID", String.valueOf( time ), 1 );
    }

    public void sendRegisterSlg( String phoneId )
    {
        sendWithArg( "REGSLG", phoneId, 1 );
    }

    public void sendPfr( String target )
    {
        sendWithTwoArgs( "PFR", "", target, 1 );
    }

    public void sendRegisterRc( String number )
    {
        sendWithTwoArgs( "REGRC", "", number, 1 );
    }

    public void sendCrm( String number, String serverID )
    {
        sendWithTwoArgs( "CRM", number, serverID, 2 );
    }

    public void sendIg( String baseNumber, char presence )
    {
        sendWithTwoArgs( "IG", baseNumber, String.valueOf( presence ), 1 );
    }

    public void sendIg2( String baseNumber, String imSid, String cMuid, int ip, int id )
    {
        sendWithFiveArgs( "IG2", baseNumber, imSid, cMuid, String.valueOf( ip ), String.valueOf( id ), 1 );
    }    

    public void sendRc( String number, String serverId )
    {
        sendWithTwoArgs( "RC", number, serverId, 2 );
    }

    public void sendRr( String baseNumber, String nickname )
    {
        sendWithTwoArgs( "RR", baseNumber, nickname, 2 );
    }    

    public void sendSusr( String agent, String clientID )
    {
        sendWithTwoArgs( "SUSR", agent, clientID, 2 );
    }

    public void sendRn( String name, String dids )
    {
        sendWithTwoArgs( "RN", name, dids, 2 );
    }

    public void sendSusf( int lastMsgID, int index, String contactOne, String contactTwo )
    {
        sendWithFourArgs( "SUSF", String.valueOf( lastMsgID ), String.valueOf( index ), contactOne, contactTwo, 2 );
    }

    public void sendSusfShort( int index, int lastMsgID, String contactOne )
    {
        // Field order here is index then lastMsgID, the reverse of sendSusf.
        sendWithThreeArgs( "SUSF", String.valueOf( index ), String.valueOf( lastMsgID ), contactOne, 2 );
    }

    public void sendFlp( int start, int size, String path, ValueCallback client )
    {
        // The capacity is only an initial size hint and the buffer grows as needed; client is
        // passed to sendRaw with the text.
        StringBuffer sb = new StringBuffer( 12 + path.length() );
        sb.append( "FLP" );
        sb.append( "\001" );
        sb.append( start );
        sb.append( "\001" );
        sb.append( size );
        sb.append( "\001" );
        sb.append( path );

		sendRaw( sb.toString(), 2, client, false );
    }

    public void sendFub( int peerChecksum, int localChecksum, int chunks, String filename, int status )
    {
        sendWithFiveArgs( "FUB", String.valueOf( peerChecksum ), String.valueOf( localChecksum ), String.valueOf( chunks ), filename, String.valueOf( status ), 0 );
    }

    public void sendFup( int size, int speed, String userId, ValueCallback client )
    {
        StringBuffer sb = new StringBuffer( 13 + userId.length() );
        sb.append( "FUP" );
        sb.append( "\001" );
        sb.append( size );
        sb.append( "\001" );
        sb.append( speed );
        sb.append( "\001" );
        sb.append( userId );

		sendRaw( sb.toString(), 0, client, false );
    }

    public void sendFue( int peerChecksum )
    {
        sendWithArg( "FUE", String.valueOf( peerChecksum ), 0 );
    }

    public void sendIs( int dimensions, int compression, int info, String name, ValueCallback client )
    {
        StringBuffer sb = new StringBuffer( 16 + name.length() );
        sb.append( "IS" );
        sb.append( "\001" );
        sb.append( dimensions );
        sb.append( "\001" );
        sb.append( compression );
        sb.append( "\001" );
        sb.append( info );
        sb.append( "\001" );
        sb.append( name );

		sendRaw( sb.toString(), 2, client, false );
    }

    public void sendCrb( String baseNumber, String file, String name, String type )
    {
        String extra = "";
        sendWithFiveArgs( "CRB", extra, baseNumber, file, name, type, 2 );
    }    

    public void sendSpg( String[] data )
    {
        sendNamedArray( "SPG", data, 0 );
    }

    private void sendLi( String[] data )
    {
        sendNamedArray( "LI", data, 1 );
    }

    private void sendDeviceInfo()
    {
        // Eleven fields: server name, platform, model and firmware properties, screen size as WxH,
        // three font heights, two fixed values, and the up key code, sent as the text null when
        // upKeyCode holds Integer.MIN_VALUE.
        String[] data =
        {
			Settings.getServerName(),
            System.getProperty( "microedition.platform" ),
            System.getProperty( "device.model" ),
            System.getProperty( "device.firmware" ),
            new StringBuffer().append( DisplayBase2.screenWidth ).append( "x" ).append( DisplayBase2.screenHeight ).toString(),
            String.valueOf( ThemeManager.smallStyle.getHeight() ),
            String.valueOf( ThemeManager.plainStyle.getHeight() ),
            String.valueOf( ThemeManager.largeStyle.getHeight() ),
            String.valueOf( -6 ),
            String.valueOf( -7 ),
            DisplayBase.upKeyCode == Integer.MIN_VALUE ? "null" : String.valueOf( DisplayBase.upKeyCode )
        };

        // The command name depends on whether the platform reports the alternate client; the
        // fields are identical for both.
        if( AppServices.getPlatform().isAlternateClient() )
        {
            sendNamedArray( "DB7", data, 1 );
        }

        else
        {
            sendNamedArray( "DJ", data, 1 );
        }
    }

    private void sendBrowserInfo()
    {
        String[] data =
        {
            Settings.getVersionString(),
            AppServices.getPlatform().getPlatformName(),
            new StringBuffer().append( DisplayBase2.screenWidth ).append( "x" ).append( DisplayBase2.screenHeight ).toString(),
            String.valueOf( ThemeManager.smallStyle.getHeight() ),
            String.valueOf( ThemeManager.plainStyle.getHeight() ),
            String.valueOf( ThemeManager.largeStyle.getHeight() ),
            String.valueOf( AppServices.getPlatform().getMajorVersion() ),
            String.valueOf( AppServices.getPlatform().getMinorVersion() ),
            DisplayBase.upKeyCode == Integer.MIN_VALUE ? "null" : String.valueOf( DisplayBase.upKeyCode )
        };

        // Same split as the device report, with the B-prefixed name for the alternate client.
        if( AppServices.getPlatform().isAlternateClient() )
        {
            sendNamedArray( "BB7", data, 1 );
        }

        else
        {
            sendNamedArray( "BJ", data, 1 );
        }
    }

    private void sendSystemInfo()
    {
        // Twenty fields; here an unset up key code is sent as an empty field rather than the text
        // null used by the device and browser reports.
        String[] data =
        {
            DeviceInfo.getLanguage(),
            DeviceInfo.getChatCode(),
            new StringBuffer().append( DisplayBase2.screenWidth ).append( "x" ).append( DisplayBase2.screenHeight ).toString(),
            Settings.getStoreFreeSize(),
            StringUtil.booleanToString( Settings.needsVersionUpdate() ),
            String.valueOf( DisplayBase.cursorWidth ),
            String.valueOf( DisplayBase.cursorHeight ),
            DisplayBase.upKeyCode == Integer.MIN_VALUE ? "" : String.valueOf( DisplayBase.upKeyCode ),
            ThemeManager.getSplashAdId(),
            ThemeManager.getEmoSmallId(),
            ThemeManager.getEmoMediumId(),
            ThemeManager.getEmoLargeId(),
            ThemeManager.getIconId(),
            ThemeManager.loadLargeIconId( 0 ),
            ThemeManager.loadLargeIconId( 1 ),
            ThemeManager.loadLargeIconId( 2 ),
            ThemeManager.loadLargeIconId( 3 ),
            ThemeManager.loadLargeIconId( 4 ),
            String.valueOf( DeviceInfo.getStyleId() ),
            ThemeManager.loadLargeIconId( 5 )
        };

        if( AppServices.getPlatform().isAlternateClient() )
        {
            sendNamedArray( "SB7", data, 1 );
        }

        else
        {
            sendNamedArray( "SJ", data, 1 );
        }
    }

    public void sendSs( String[] data )
    {
        sendNamedArray( "SS", data, 2 );
    }

    public void sendRegs( String[] data )
    {
        sendNamedArray( "REGS", data, 1 );
    }

    public void sendV( String[] data )
    {
        sendNamedArray( "V", data, 1 );
    }

    private void sendPns( boolean force )
    {
        sendWithArg( "PNS", StringUtil.booleanToString( force ), 1 );
    }

    public void sendUapc()
    {
        sendCommand( "UAPC", 1 );
    }

    public void sendCpj( String c )
    {
        sendWithArg( "CPJ", c, 0 );
    }

    public void sendCor( String baseNumber, String id )
    {
        sendWithTwoArgs( "COR", baseNumber, id, 2 );
    }

    public void sendZd()
    {
        sendCommand( "ZD", 1 );
    }

    public void sendCpc()
    {
        sendCommand( "CPC", 0 );
    }

    public void sendUapd()
    {
        sendCommand( "UAPD", 2 );
    }

    public void sendCrcd( String message, String clientReference, int relation, String server )
    {
        if( server == null )
        {
            sendWithThreeArgs( "CRCD", message, clientReference, Integer.toString( relation ), 2 );
        }

        else
        {
            sendWithFourArgs( "CRCD", message, clientReference, Integer.toString( relation ), server, 2 );
        }
    }

    public void sendPrr( String target )
    {
        sendWithArg( "PRR", target, 1 );
    }

    public void sendPresenceIdle()
    {
        sendWithArg( "P", "I", 1 );
    }

    public void sendPresenceActive()
    {
        sendWithArg( "P", "A", 1 );
    }

    public void sendGcr()
    {
        sendWithArg( "GCR", RosterStore.getToken(), 2 );
    }

    // Command fields are separated by the \001 character
    private void sendWithArg( String command, String arg, int sendMode )
    {
        // Neither this helper nor the other fixed-count helpers below replace \001 inside values,
        // unlike sendArray, and a null argument throws at length(). Example: RB with abc sends
        // RB\001abc.
        StringBuffer sb = new StringBuffer( command.length() + arg.length() );
        sb.append( command );
        sb.append( "\001" );
        sb.append( arg );

        sendCommand( sb.toString(), sendMode );
    }

    private void sendWithTwoArgs( String command, String arg, String baseNumber, int mode )
    {
        StringBuffer sb = new StringBuffer( command.length() + arg.length() + baseNumber.length() );
        sb.append( command );
        sb.append( "\001" );
        sb.append( arg );
        sb.append( "\001" );
        sb.append( baseNumber );

        sendCommand( sb.toString(), mode );
    }

    private boolean sendWithThreeArgs( String command, String arg, String baseNumber, String imSid, int mode )
    {
        StringBuffer sb = new StringBuffer( command.length() + arg.length() + baseNumber.length() + imSid.length() );
        sb.append( command );
        sb.append( "\001" );
        sb.append( arg );
        sb.append( "\001" );
        sb.append( baseNumber );
        sb.append( "\001" );
        sb.append( imSid );

        // Returns whether sendRaw queued the text.
        return ( sendCommand( sb.toString(), mode ) );
    }

    private boolean sendWithFourArgs( String command, String arg, String baseNumber, String imSid, String cMuid, int mode )
    {
        StringBuffer sb = new StringBuffer( command.length() + arg.length() + baseNumber.length() + imSid.length() + cMuid.length() );
        sb.append( command );
        sb.append( "\001" );
        sb.append( arg );
        sb.append( "\001" );
        sb.append( baseNumber );
        sb.append( "\001" );
        sb.append( imSid );
        sb.append( "\001" );
        sb.append( cMuid );

        return ( sendCommand( sb.toString(), mode ) );
    }

    private boolean sendWithFiveArgs( String command, String arg, String baseNumber, String imSid, String cMuid, String muid, int mode )
    {
        StringBuffer sb = new StringBuffer( command.length() + arg.length() + baseNumber.length() + imSid.length() + cMuid.length() + muid.length() );
        sb.append( command );
        sb.append( "\001" );
        sb.append( arg );
        sb.append( "\001" );
        sb.append( baseNumber );
        sb.append( "\001" );
        sb.append( imSid );
        sb.append( "\001" );
        sb.append( cMuid );
        sb.append( "\001" );
        sb.append( muid );

        return ( sendCommand( sb.toString(), mode ) );
    }

    private boolean sendArray( String[] data, int mode )
    {
        // Unlike sendNamedArray, the command name is expected as element 0. Values are rewritten
        // in the caller's array, and a null element is appended as the text null. Example: B and
        // a\001b become B\001a b.
        StringBuffer message = new StringBuffer();

        for( int index = 0; index < data.length; index++ )
        {
            if( data[ index ] != null )
            {
                data[ index ] = StringUtil.replace( data[ index ], "\001", " " );
            }

            message.append( data[ index ] );

            if( index != data.length - 1 )
            {
                message.append( "\001" );
            }
        }

        return( sendCommand( message.toString(), mode ) );
    }

    private void sendNamedArray( String command, String[] data, int mode )
    {
        // Same field rules as sendArray, but the command name is passed apart and the result of
        // sending is not returned; an empty array leaves a trailing separator after the name.
        StringBuffer message = new StringBuffer( command );
        message.append( "\001" );

        for( int index = 0; index < data.length; index++ )
        {
            if( data[ index ] != null )
            {
                data[ index ] = StringUtil.replace( data[ index ], "\001", " " );
            }

            message.append( data[ index ] );

            if( index != data.length - 1 )
            {
                message.append( "\001" );
            }
        }

        sendCommand( message.toString(), mode );
    }

    /**
     * The sendRaw letter variants pass text through unchanged, A to E in mode 0 and F and G in
     * mode 2.
     */
    public void sendRawA( String data )
    {
        sendCommand( data, 0 );
    }

    public void sendRawB( String data )
    {
        sendCommand( data, 0 );
    }

    public void sendRawC( String data )
    {
        sendCommand( data, 0 );
    }

    public void sendPiu( long localId )
    {
        sendWithArg( "PIU", String.valueOf( localId ), 0 );
    }

    public void sendRawD( String data )
    {
        sendCommand( data, 0 );
    }

    public void sendRawE( String data )
    {
        sendCommand( data, 0 );
    }

    public void sendCommand( String[] data )
    {
        // The array must carry the command name as its first element.
        sendArray( data, 2 );
    }

    public void sendRawF( String data )
    {
        sendCommand( data, 2 );
    }

    public boolean isConnected()
    {
        return( connection.isConnectedState() );
    }

    public boolean isStarted()
    {
        return( started );
    }

    public void sendB( String[] data )
    {
        sendArray( data, 0 );
    }

    public void sendRawG( String data )
    {
        sendCommand( data, 2 );
    }

    public int getConnectionError()
    {
        return( connection.getErrorCode() );
    }

    public boolean isRecent()
    {
        // Example: marked at 20000, this returns true until 30000 and false afterwards; it is
        // false before markRecentActivity is ever called.
        return ( recentActivity && recentActivityTime + 10000 > System.currentTimeMillis() );
    }

    public void markRecentActivity()
    {
        recentActivityTime = System.currentTimeMillis();
        recentActivity = true;
    }

    public void noOp( boolean poll )
    {
        int mode = ( ( poll ) ? 1 : 0 );
    }

    private void sendGwrg()
    {
        sendCommand( "GWRG", 1 );
    }

    private void sendRrg()
    {
        sendCommand( "RRG", 1 );
    }

    public void sendSmsRr( String baseNumber, int mode )
    {
        sendWithTwoArgs( "SMSRR", baseNumber, String.valueOf( mode ), 1 );
    }

    public void sendSmsIcrrZero( String baseNumber )
    {
        sendWithTwoArgs( "SMSICRR", baseNumber, "0", 2 );
    }

    public void sendSmsIcrrOne( String baseNumber, int state )
    {
        sendWithThreeArgs( "SMSICRR", baseNumber, "1", String.valueOf( state ), 2 );
    }

    public void sendPfe( String baseNumber, int[] itemCount )
    {
        // Example: base abc with counts 2 and 5 sends PFE\001abc\0012\0015.
        String[] data = new String[ 1 + itemCount.length ];
        data[ 0 ] = baseNumber;

        for( int index = 0; index < itemCount.length; index++ )
        {
            data[ 1 + index ] = Integer.toString( itemCount[ index ] );
        }

        sendNamedArray( "PFE", data, 1 );
    }

    public void sendPfw( int operation )
    {
        // The same value fills both fields, as in the next three commands.
        String data = String.valueOf( operation );
        sendWithTwoArgs( "PFW", data, data, 1 );
    }

    public void sendPfnee( int state )
    {
        String data = String.valueOf( state );
        sendWithTwoArgs( "PFNEE", data, data, 1 );
    }

    public void sendPfvg( int type )
    {
        String data = String.valueOf( type );
        sendWithTwoArgs( "PFVG", data, data, 1 );
    }

    public void sendFv( int version, String locale )
    {
        String data = String.valueOf( version );
        sendWithThreeArgs( "FV", data, data, locale, 1 );
    }

    public void sendPfu( int messageId, String clientId )
    {
        String data = String.valueOf( messageId );
        sendWithThreeArgs( "PFU", data, data, clientId, 1 );
    }

    public void sendSl()
    {
        String mt = "";
        sendWithArg( "SL", mt, 2 );
    }

    public void sendSlc( String locale )
    {
        String mt = "";
        sendWithTwoArgs( "SLC", mt, locale, 2 );
    }

    public void requestPack( String clientId )
    {
        String mt = "EMOTICON";
        String vn = "";
        sendWithThreeArgs( "PRV", mt, vn, clientId, 2 );
    }

    public void sendBuy( String clientId )
    {
        String mt = "EMOTICON";
        String vn = "";
        sendWithThreeArgs( "BUY", mt, vn, clientId, 2 );
    }

    public void requestEmoticon( String locale, String clientId, int os )
    {
        String mt = "0";
        sendWithFourArgs( "EG", mt, locale, clientId, String.valueOf( os ), 2 );
    }

    public void sendEgbZero( String locale, int os )
    {
        String mt = "0";
        sendWithThreeArgs( "EGB", mt, locale, String.valueOf( os ), 2 );
    }

    public void sendEgbOne( String locale, int os )
    {
        String mt = "1";
        sendWithThreeArgs( "EGB", mt, locale, String.valueOf( os ), 2 );
    }

    public void sendM2gir()
    {
        String v1 = "1";
        String v2 = Integer.toString( 0 );
        sendWithTwoArgs( "M2GIR", v1, v2, 2 );
    }

    public boolean sendMessage( ConfirmableBuddy buddy )
    {
        // Regular conversations use M2 only for scheduled items and return false without sending
        // otherwise; other conversations use M with the full id and report true even when
        // sendCommand did not queue it.
        ChatRoom2 contact = buddy.getConversation();

        if( contact.isRegular() )
        {
            if( buddy.isScheduled() )
            {
                return( sendWithFourArgs( "M2", String.valueOf( contact.getType() ), contact.getUsername(), String.valueOf( buddy.getStartTime() ), buddy.getText(), 2 ) );
            }

            return( false );
        }

        sendWithTwoArgs( "M", contact.getFullId(), buddy.getText(), 2 );
        return( true );
    }    

    public boolean sendMessageV2( BinaryMessage message )
    {
        // Only type 14 is sent; any other type returns false without sending.
        if( message.getType() == 14 )
        {
            String[] info = new String[]
            {
                "M2V",
                String.valueOf( message.getConversation().getType() ),
                message.getConversation().getUsername(),
                String.valueOf( message.getStartTime() ),
                message.getFileId(),
                message.getFileName(),
                String.valueOf( message.dataLength )
            };

            return( sendArray( info, 0 ) );
        }

        return( false );
    }

    public boolean sendVd( Screen window )
    {
		// When the window is itself a BinaryMessage, the local username is sent instead of a
		// conversation's.
		return( sendWithFourArgs( "VD", ( window instanceof BinaryMessage ) ? DeviceInfo.getUsername() : window.getConversation().getUsername(), window.getFileId(), window.getFileName(), "0", 0 ) );
    }

    public boolean sendVder( Screen window )
    {
        return( sendWithThreeArgs( "VDER", window.getFileId(), window.getFileName(), "0", 1 ) );
    }

    public boolean sendM2re( MediaItemBase conv )
    {
        return( sendWithThreeArgs( "M2RE", String.valueOf( conv.getConversation().getType() ), conv.getConversation().getUsername(), String.valueOf( conv.getStartTime() ), 2 ) );
    }

    public boolean sendM2r( int uuid, String cMuid, long typingTimeout, int priority )
    {
        return( sendWithFourArgs( "M2R", String.valueOf( uuid ), cMuid, String.valueOf( typingTimeout ), String.valueOf( priority ), 2 ) );
    }

    public void sendMdr( Vector ids )
    {
        // Example: ids 5 and 9 give MDR\0010\0015\0019; an empty vector leaves a trailing
        // separator after the 0. Elements must be Long or the cast throws.
        StringBuffer sb = new StringBuffer();
        sb.append( "MDR" );
        sb.append( "\001" );
        sb.append( String.valueOf( 0 ) );
        sb.append( "\001" );

        for( int index = 0; index < ids.size(); index++ )
        {
            sb.append( ( ( Long )ids.elementAt( index ) ).longValue() );

            if( index < ids.size() - 1 )
            {
                sb.append( "\001" );
            }
        }

        sendCommand( sb.toString(), 2 );
    }

    public boolean sendM2der( int mode, long threshold, int overflow )
    {
        return( sendWithThreeArgs( "M2DER", String.valueOf( mode ), String.valueOf( threshold ), String.valueOf( overflow ), 2 ) );
    }

    public boolean sendM2rer( int mode, long threshold, int overflow )
    {
        return( sendWithThreeArgs( "M2RER", String.valueOf( mode ), String.valueOf( threshold ), String.valueOf( overflow ), 2 ) );
    }

    public void sendSoi()
    {
        String vn = "0";
        String mt = "EMOTICON";
        sendWithTwoArgs( "SOI", mt, vn, 2 );
    }

    public void enqueue( SpacedItem packet )
    {
        // At 50 entries new packets are dropped.
        if( pendingMessages.size() == 50 )
        {
            return;
        }

        if( pendingMessages.isEmpty() )
        {
            pendingMessages.addElement( packet );
        }

        else
        {
            // Every queued entry is checked, including the most recent one.
            for( int index = 0; index < pendingMessages.size(); index++ )
            {
                SpacedItem element = ( SpacedItem )pendingMessages.elementAt( index );

                // A packet with the same timestamp as a queued one is not added; the queued entry
                // is advanced instead.
                if( packet.getTimestamp() == element.getTimestamp() )
                {
                    element.advance();
                    return;
                }
            }

            pendingMessages.addElement( packet );
        }
    }    

    public void sendTypingStarted( RoomInfo contact )
    {
        // Typing notices go out only for ChatRoom2 contacts, using the room name.
        if( contact instanceof ChatRoom2 )
        {
            String roomName = contact.getName();
            sendMts( roomName );
        }
    }

    public void sendTypingStopped( RoomInfo contact )
    {
        if( contact instanceof ChatRoom2 )
        {
            String roomName = contact.getName();
            sendMtc( roomName );
        }
    }

    public void sendFlsg()
    {
        sendCommand( "FLSG", 0 );
    }

    public void sendFlelg( Vector list )
    {
        // Elements are joined with the \001 separator character itself, so each becomes its own
        // field.
        sendWithArg( "FLELG", StringUtil.join( list, "\001".charAt( 0 ) ), 0 );
    }

    public void sendFleac( long id )
    {
        sendWithArg( "FLEAC", String.valueOf( id ), 1 );
    }

    public void sendCrpr( String imSid, String baseNumber, int index, String skip, String transactionId )
    {
        // Null skip becomes an empty field so the five-field layout holds.
        if( skip == null )
        {
            skip = "";
        }

        sendWithFiveArgs( "CRPR", imSid, baseNumber, String.valueOf( index ), skip, transactionId, 0 );
    }

    public void sendCrurp( String imSid, String baseNumber, int index, String transactionId )
    {
        // Without a transaction id the field is left off rather than sent empty; sendRfrrp does
        // the same.
        if( transactionId == null )
        {
            sendWithThreeArgs( "CRURP", imSid, baseNumber, String.valueOf( index ), 0 );
        }

        else
        {
            sendWithFourArgs( "CRURP", imSid, baseNumber, String.valueOf( index ), transactionId, 0 );
        }
    }

    public void sendRfrrp( String baseNumber, int index, String transactionId )
    {
        if( transactionId == null )
        {
            sendWithTwoArgs( "RFRRP", baseNumber, String.valueOf( index ), 0 );
        }

        else
        {
            sendWithThreeArgs( "RFRRP", baseNumber, String.valueOf( index ), transactionId, 0 );
        }
    }

    public void sendCrupg( String baseNumber, String imSid )
    {
        sendWithTwoArgs( "CRUPG", baseNumber, imSid, 0 );
    }

    public void sendCcs( String baseNumber, String imSid )
    {
        sendWithTwoArgs( "CCS", baseNumber, imSid, 0 );
    }

    private void sendCrupsg()
    {
        sendCommand( "CRUPSG", 2 );
    }

    private void sendCrupc()
    {
        sendCommand( "CRUPC", 2 );
    }

    public void sendCra()
    {
        String vn = "";
        sendWithArg( "CRA", vn, 0 );
    }    

    public void flushPending()
    {
        if( pendingMessages.isEmpty() )
        {
            return;
        }

        for( int index = 0; index < pendingMessages.size(); index++ )
        {
            SpacedItem element = ( SpacedItem )pendingMessages.elementAt( index );

            // Items whose spacing equals 5 are handled and removed; all others have their spacing
            // reduced and wait for a later call.
            if( element.getSpacing() - 5 == 0 )
            {
                handlePending( element );
                pendingMessages.removeElement( element );
            }

            else
            {
                element.reduceSpacing();
            }
        }
    }

    private void handlePending( SpacedItem element )
    {
        // Id 0 sends M2GIR, 1 marks the buddy's item failed and sets its state to 1, 3 resends
        // M2RE for the media item; any other id is removed with no action.
        switch( element.getId() )
        {
            case 0:
                sendM2gir();
                break;

            case 1:
                ConfirmableBuddy chat = element.getTargetAsBuddy();
                chat.markFailed();
                chat.setState( 1 );
                break;

            case 3:
                sendM2re( element.getTargetAsMedia() );
                break;
        }
    }

    public boolean checkReady()
    {
        // When not active, callers get false and the user sees the connection status screen.
        if( isActive() )
        {
            return( true );
        }

        ListScreen2.showConnectionStatus();
        return( false );
    }

    public void reconnectAll()
    {
		// Dropping first and reloading the list means a redial, if resetConnection chooses one,
		// starts from the list head.
		disconnect();
        loadServerList();
        resetConnection();
    }

    public void resetConnection()
    {
        goOffline();

        // State 3 resets the whole session and does not redial; 4, 8, 9 and 10 skip the redial;
        // any other state, including 0, redials and marks recent activity.
        switch( state )
        {
            case 3:
                resetSession();
                reconnectNeeded = false;
                return;

            case 4:
            case 8:
            case 9:
            case 10:
                reconnectNeeded = false;
                break;

            default:
                reconnectNeeded = true;
                break;
        }

        if( reconnectNeeded )
        {
            connectNext();
            markRecentActivity();
        }
    }

    public void handleStateChange()
    {
        goOffline();

        // 1 and 5 redial; 4 clears the session and exits; 8 returns to state 0, clears the
        // session, redials and shows the login screen; other states only go offline.
        switch( state )
        {
            case 1:
            case 5:
                connectNext();
                break;			

            case 4:
                resetSession();
                Settings.exitApp();
                break;

            case 8:
                state = 0;
                Ads.instance.setOnline( false );
                resetSession();
                connectNext();
                LoginScreen.getInstance().resetAutoLogin();
                LoginScreen.getInstance().show( 1, "Please enter your account details below:" );
                break;
        }
    }

    public void nextServer()
    {
        goOffline();

        // When another address exists it is dialed; otherwise the offline error is shown unless
        // state 3 was stored.
        if( advanceServer() )
        {
            return;
        }

        if( state != 3 )
        {
            ListScreen2.showOfflineError();
        }
    }

    public final void processQueues( boolean none ) 
    {
        // Nothing is drained until the link is active and sync is enabled; until then the records
        // stay queued.
        if( !getInstance().isActive() || !getInstance().isSyncEnabled() )
        {
            return;
        }
		
   		// Both screens are disabled during the batch and re-enabled with a rebuild at the end, so
   		// they refresh once per batch.
   		Ads.contactsForm.setEnabled( false );
        Ads.listScreen.setEnabled( false );
		boolean completed = false, present = false, process = false;

        // New contact records: info[1] is lowercased as the key, info[4] must parse as an int and
        // info[6] is parsed with a default of 0. Adding any forces a full sync so the minor
        // presence queue is applied below.
        if( !pendingNewContacts.isEmpty() )
        {
            while( !pendingNewContacts.isEmpty()  )
            {
                String[] info = ( String[] )pendingNewContacts.firstElement();
                pendingNewContacts.removeElementAt( 0 );
                ChatRoom2 room = ContactEntry.addOrUpdateContact( info[ 1 ].toLowerCase(), info[ 2 ], info[ 3 ], Integer.valueOf( info[ 4 ] ).intValue(), info[ 5 ], StringUtil.parseLong( info[ 6 ], 0L ) );

                // A contact that is also in the conversation store sets present, which rebuilds
                // the main list at the end.
                if( ConversationStore.getInstance().containsChat( room ) )
                {
                    present = true;
                }
            }

			pendingNewContacts.trimToSize();
            completed = true;
            getInstance().setFullSyncNeeded( true );
        }

        // Removal records go to ContactEntry.addIfAbsent with the lowercased key and info[2], then
        // alert 7 plays once for the batch.
        if( !pendingContactRemovals.isEmpty() )
        {
            completed = true;

            while( !pendingContactRemovals.isEmpty() )
            {
                String[] info = ( String[] )pendingContactRemovals.firstElement();
                pendingContactRemovals.removeElementAt( 0 );
                ContactEntry.addIfAbsent( info[ 1 ].toLowerCase(), info[ 2 ] );
            }

            Settings.playAlert( 7, 2 );
        }		
		
		
		Vector delayed = null;
		
		// Presence records: info[1] holds the presence char and info[2] the contact key. Records
		// for unknown contacts are moved to delayed and requeued after the loop, so they wait for
		// the next drain instead of being retried endlessly here.
		while( !pendingContacts.isEmpty() )
		{
			String[] info = ( String[] )pendingContacts.firstElement();
			pendingContacts.removeElementAt( 0 );
			ContactEntry entry = ContactEntry.getBuddy( info[ 2 ].toLowerCase() );
			
			// Entries for unknown contacts are kept for a later pass
			if( entry == null )
			{
				if( delayed == null )
				{
					delayed = new Vector();
				}

				delayed.addElement( info );
				continue;
			}
			
			// Temporary entries are skipped and their records discarded.
			if( entry.isTemporary() )
			{
				continue;
			}

			char presence = info[ 1 ].charAt( 0 );

			// An offline contact coming back as A sets process, which plays alert 0 after the
			// batch.
			if( entry.isOffline() && presence == 'A' )
			{
				process = true;
			}

			if( entry instanceof ChatRoom2 )
			{
				ChatRoom2 room = ( ChatRoom2 )entry;

				if( presence != 'U' && presence != 'R' && presence != 'I' )
				{
					completed |= room.applyStatusCode( presence, 0L );
					continue;
				}
				
				completed |= room.applyStatusCode( presence, Long.parseLong( info[ 3 ] ) );
			}
		}
		
		if( delayed != null && !delayed.isEmpty() ) 
		{
			Enumeration enumeration = delayed.elements();
			
			while( enumeration.hasMoreElements() )
			{
				pendingContacts.addElement( enumeration.nextElement() );
			}
			
			delayed.removeAllElements();
		}

        // The minor queue is drained only while a full sync is needed; otherwise its records wait.
        // Unknown contacts are again requeued to the same queue.
        if( getInstance().isFullSyncNeeded() )						
        {
			delayed = null;
			
            while( !pendingContactsMinor.isEmpty() )    
            {
                String[] info = ( String[] )pendingContactsMinor.firstElement();
                pendingContactsMinor.removeElementAt( 0 );

				ContactEntry entry = ContactEntry.getBuddy( info[ 2 ].toLowerCase() );
				
				if( entry == null )
				{
					if( delayed == null )
					{
						delayed = new Vector();
					}

					delayed.addElement( info );
					continue;
				}
				
				if( entry.isTemporary() )
				{
					continue;
				}
				
				char presence = info[ 1 ].charAt( 0 );

				if( entry.isOffline() && presence == 'A' )
				{
					process = true;
				}

                if( entry instanceof ChatRoom2 )
                {
                    ChatRoom2 room = ( ChatRoom2 )entry;
                    completed |= room.applyStatusCode( presence, 0L );


                    if( ConversationStore.getInstance().containsChat( room ) )
                    {
                        present = true;
                    }
                }				
            }
        }				
		
		if( delayed != null && !delayed.isEmpty() )    
		{
			Enumeration enumeration = delayed.elements();
			
			while( enumeration.hasMoreElements() )
			{
				pendingContactsMinor.addElement( enumeration.nextElement() );
			}
			
			delayed.removeAllElements();
		}
				
        // The count is taken first so tasks queued while handling wait for the next call. Example:
        // with 3 queued and 2 added during handling, only the first 3 run now.
        int limit = pendingTasks.size();
				
        while( limit-- > 0 )
        {
            String[] data = ( String[] )pendingTasks.firstElement();
            pendingTasks.removeElementAt( 0 );
            CommandDispatcher.getInstance().handleMessage( data );
        }
        
        if( process )
        {			
			Settings.playAlert( 0, 2 );
        }
		
		Ads.contactsForm.setEnabledAndRebuild( true );
		Ads.listScreen.setEnabledAndRebuild( true );
		
		// The chat list rebuild is skipped when none is true, as in the call from setSyncEnabled.
		if( !none && completed )    
		{
			ListScreen.rebuildChatList();
		}

        if( present )
        {
            ListScreen.rebuildMainList();
        }

        // Oldest tasks are dropped until 100 remain; for example, 130 left over loses the first
        // 30.
        while( pendingTasks.size() > 100 )
        {
            pendingTasks.removeElementAt( 0 );
        }
    }

    public boolean hasPending()
    {
        // pendingMessages is not counted here.
        if( pendingTasks.isEmpty() && pendingContactsMinor.isEmpty() && pendingContacts.isEmpty() && pendingContactRemovals.isEmpty() && pendingNewContacts.isEmpty() )
        {
            return( false );
        }

        return( true );
    }

    private void clearQueues()
    {
        pendingTasks.removeAllElements();
        pendingTasks.trimToSize();
        pendingContactsMinor.removeAllElements();
        pendingContactsMinor.trimToSize();
        pendingContacts.removeAllElements();
        pendingContacts.trimToSize();
        pendingContactRemovals.removeAllElements();
        pendingContactRemovals.trimToSize();
        pendingNewContacts.removeAllElements();
        pendingNewContacts.trimToSize();
        // The dispatcher is reset along with the queue that feeds it.
        CommandDispatcher.getInstance().reset();
    }
       
	public void queueNewContact( String[] info )
	{
		// The array is stored as given, so later changes by the caller show up when processQueues
		// reads it.
		pendingNewContacts.addElement( info );
	}

    public void queueContactUpdate( String[] info )
    {
        // Consumed by the presence loop in processQueues.
        pendingContacts.addElement( info );
    }

    public void queueContactRefresh( String[] info )
    {
        // Applied only while a full sync is needed.
        pendingContactsMinor.addElement( info );
    }
	
	public void queueTask( String[] info )
	{
		// Handed to CommandDispatcher.handleMessage during processQueues, oldest first.
		pendingTasks.addElement( info );
	}	
}
