/*
 * Runs one realtime socket connection as a state machine held in state and guarded by
 * synchronized(this). connect() moves STOPPED to STARTING and starts the provider with handler,
 * openSocket() moves to CONNECTING, and onSocketConnected() moves to CONNECTED. Once connected,
 * incoming text and gzip-compressed binary frames are parsed as JSON and passed to the single
 * listener. disconnect() sends every state but STOPPED to WAITING_TO_RECONNECT and schedules a
 * 3000 ms timer that calls openSocket() again.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeConnection
{
    static final String TAG = RealtimeConnection.class.getSimpleName();
    private final WebSocketConnection socket;
    private final ClientContext clientContext;
    private ConnectionListener listener;
    private final String url;
    /**
     * Holds the pending reconnect timer; it is replaced on each disconnect() and set to null when
     * it fires.
     */
    private Timer timer = null;
    private final Config sdk;
    final Subscription subscription;
    /**
     * Starts STOPPED, and among this class's methods only connect() leaves STOPPED.
     */
    ConnectionState state = ConnectionState.STOPPED;
    /**
     * Set once a failed attempt has been logged while connecting, so repeated failures log once.
     * It is cleared on a successful connect.
     */
    private boolean retryScheduled = false;

    private final EventHandler handler = new SocketEventHandler(this);

    public RealtimeConnection(String url, SocketFactory socketFactory, Config config)
    {
        int flag = SdkFlags.eventLoggerEnabled;
        this.url = url;
        this.sdk = config;
        this.clientContext = config.getContext();

        List headers = Collections.emptyList();
        SocketListener webSocketListener = new SocketListener(this);
        // The socket is created here but not opened; openSocket() calls connect() on it later.
        this.socket = socketFactory.createSocket(URI.create(url), webSocketListener, headers);

        this.subscription = this.sdk.getContext().subscribe(new StateCheckRunnable(this));

        if(flag != 0)
            Logger.counter++;
    }

    public void setListener(ConnectionListener listener, boolean connect)
    {
        synchronized(this)
        {
            // A listener can be set only once; a second call throws, even with the same listener.
            if(this.listener != null)
                throw new IllegalStateException(STRINGS[18]);

            this.listener = listener;

            // connect() takes the same monitor again, which Java's reentrant locks allow.
            if(connect)
                connect();
        }
    }

    final void openSocket()
    {
        synchronized(this)
        {
            // The reconnect timer is the caller this expects, so any other state is logged. Every
            // state except STOPPED still goes on to connect.
            if(state != ConnectionState.WAITING_TO_RECONNECT)
                Logger.warn(TAG, STRINGS[7] + state);

            if(state == ConnectionState.STOPPED)
            {
                Logger.debug(TAG, STRINGS[8]);
                return;
            }
            state = ConnectionState.CONNECTING;
            socket.connect();
        }
    }

    final void onSocketConnected()
    {
        synchronized(this)
        {
            // A connect that completes after shutdown() has set STOPPED closes the new socket at
            // once.
            if(state == ConnectionState.STOPPED)
            {
                socket.close();
                return;
            }
            if(state == ConnectionState.CLOSING) return;

            if(state != ConnectionState.CONNECTING)
                Logger.warn(TAG, STRINGS[1] + state);

            // Clearing retryScheduled lets the next failed attempt be logged again.
            retryScheduled = false;
            state = ConnectionState.CONNECTED;
            FileEventLogger.enable();
        }

        // Runs after the lock is released, so the listener's onConnected does not execute under
        // this object's monitor.
        Logger.info(TAG, STRINGS[0]);
        listener.onConnected();
    }

    void handleTextMessage(String message)
    {
        // Only the state check is locked. Parsing and delivery run unlocked, so a message can
        // reach the listener just after the state changes.
        synchronized(this)
        {
            if(state != ConnectionState.CONNECTED) {
                Logger.debug(TAG, STRINGS[5] + message);
                return;
            }
        }

        try
        {
            JSONObject json = new JSONObject(message);
            FileEventLogger.writeEntry("", json);
            listener.onMessage(json);
        }
        catch(JSONException jsex)
        {
            Logger.error(TAG, STRINGS[6], jsex);
        }
    }

    void handleBinaryMessage(byte[] compressed)
    {
        synchronized(this)
        {
            if(state != ConnectionState.CONNECTED)
            {
                Logger.debug(TAG, STRINGS[13]);
                return;
            }
        }

        try
        {
            // Frames are gzip-compressed JSON text, the same form send() produces. A decompression
            // failure is logged without its exception, and the frame is dropped.
            JSONObject json = new JSONObject(CryptoUtils.gzipDecompress(compressed));
            FileEventLogger.writeEntry("", json);
            listener.onMessage(json);
        } catch(IOException ioex) {
            Logger.severe(TAG, STRINGS[12]);
        } catch(JSONException jsex) {
            Logger.error(TAG, STRINGS[11], jsex);
        }
    }

    private synchronized void logPendingReconnect()
    {
        if(state == ConnectionState.CLOSING || state == ConnectionState.STOPPED) return;

        // After the first failure has been logged in CONNECTING, later calls log nothing.
        if(retryScheduled && state == ConnectionState.CONNECTING) return;

        retryScheduled = true;

        // The verb depends on whether this is a connect attempt, but with the event logger flag
        // nonzero STRINGS[15] is always used.
        String connectingVerb = (state == ConnectionState.CONNECTING) ? STRINGS[16] : STRINGS[15];
        if(SdkFlags.eventLoggerEnabled != 0) connectingVerb = STRINGS[15];

        Logger.verbose(TAG, connectingVerb + STRINGS[17]);
    }

    void disconnect(int code, String reason)
    {
        // The listener is read under the lock but notified in finally, so onDisconnected runs even
        // if pause() or timer scheduling throws. When close() calls this method, the lock is still
        // held.
        ConnectionListener listener = null;
        try
        {
            synchronized(this)
            {
                listener = this.listener;
                // A stopped connection does not reconnect; it only stops the provider.
                if(state == ConnectionState.STOPPED)
                {
                    pause();
                }
                else
                {
                    logPendingReconnect();
                    // Any other state, CLOSING included, becomes WAITING_TO_RECONNECT.
                    state = ConnectionState.WAITING_TO_RECONNECT;

                    // Cancelling the old timer discards its pending ReconnectTask, so only the new
                    // one fires after 3000 ms and calls onReconnectTimer().
                    if(timer != null)
                        timer.cancel();
                    timer = clientContext.newTimer();
                    timer.schedule(new ReconnectTask(this), 3000);
                }
            }
        }
        finally
        {
            if(listener != null)
                listener.onDisconnected();
        }
    }

    final void onReconnectTimer()
    {
        synchronized(this)
        {
            timer = null;
            openSocket();
        }
    }

    private synchronized void logError(Exception ex)
    {
        if(state == ConnectionState.CLOSING || state == ConnectionState.STOPPED) {
            Logger.verbose(TAG, STRINGS[3], ex);
            return;
        }

        // Only the first failure while connecting is logged, at verbose level. Failures in other
        // live states are logged at notice level each time.
        if(state == ConnectionState.CONNECTING && retryScheduled) return;

        if(state != ConnectionState.CONNECTING)
        {
            Logger.notice(TAG, STRINGS[2], ex);
            return;
        }

        retryScheduled = true;
        Logger.verbose(TAG, STRINGS[4]);
    }

    final void onError(Exception cause)
    {
        // Logging comes first because logError() picks its level from the state, and close()
        // changes that state.
        logError(cause);
        close();
    }

    public boolean isConnected()
    {
        return state == ConnectionState.CONNECTED;
    }

    /**
     * Closes this connection, passing through the closing state.
     */
    public void close()
    {
        // With SdkFlags.eventLoggerEnabled at zero, each branch below returns at once. Otherwise
        // execution falls through to the later checks and the debug log.
        int flag = SdkFlags.eventLoggerEnabled;
        synchronized(this)
        {
            if(state == ConnectionState.STOPPED) return;

            // From CONNECTING, the socket is not closed here. disconnect() moves the state on to
            // WAITING_TO_RECONNECT and schedules a reconnect, so the CONNECTED check below then
            // fails.
            if(state == ConnectionState.CONNECTING)
            {
                FileEventLogger.disable();
                state = ConnectionState.CLOSING;
                disconnect(-1234567, STRINGS[19]);
                if(flag == 0)
                    return;
            }
            // From CONNECTED, only the socket is closed, and the state stays CLOSING; this path
            // does not call disconnect().
            if(state == ConnectionState.CONNECTED)
            {
                FileEventLogger.disable();
                state = ConnectionState.CLOSING;
                socket.close();
                if(flag == 0)
                    return;
            }

            Logger.debug(TAG, STRINGS[20]);
        }
    }

    /**
     * Closes the socket and puts this connection straight into the stopped state.
     */
    public void shutdown()
    {
        // Unlike close(), this skips CLOSING and leaves the timer alone. A pending timer's
        // openSocket() then finds STOPPED and returns.
        synchronized(this)
        {
            FileEventLogger.disable();
            socket.close();
            state = ConnectionState.STOPPED;
        }
    }

    /**
     * Starts connecting, if this connection is currently stopped.
     */
    public void connect()
    {
        synchronized(this)
        {
            if(state != ConnectionState.STOPPED) {
                Logger.warn(TAG, STRINGS[14]);
                return;
            }

            state = ConnectionState.STARTING;
            // The state leaves STARTING only when openSocket() is called, not in this method.
            startListening();
        }
    }

    final void startListening()
    {
        // register() runs before start() on the provider. pause() later stops that provider but
        // does not unregister the handler.
        sdk.getProvider().register(handler);
        sdk.getProvider().start();
    }

    final void pause()
    {
        sdk.getProvider().stop();
    }

    /**
     * Sends the JSON object, assuming the connection is currently open.
     * If the connection is not open (or is in the process of opening), the message is
     * dropped.
     */
    public void send(JSONObject message)
    {
        synchronized(this)
        {
            if(state != ConnectionState.CONNECTED) {
                Logger.warn(TAG, STRINGS[10] + message.toString());
                return;
            }
        }

        // The uncompressed message is logged, and it is compressed and sent outside the lock.
        FileEventLogger.writeEntry("", message);

        try
        {
            // An IOException from compressing or sending is logged and the message is dropped,
            // with no retry.
            byte[] compressed = CryptoUtils.gzipCompress(message.toString());
            this.socket.send(compressed);
        }
        catch (IOException ioex)
        {
            Logger.error(TAG, STRINGS[9], ioex);
        }
    }

    String getUrl()
    {
        return url;
    }

    String getEnvironmentName()
    {
        // Keeps only the host and drops scheme, port, path and query. URI.create cannot fail here,
        // because the constructor already parsed the same url.
        return URI.create(url).getHost();
    }

    // Decodes the obfuscated string table.
    private static final String[] STRINGS;
    static {
        String[] s = new String[21];
        String key = "";
        int ctr = -1;
        decode:
        for (int i=0; ; i++)
        {
            char[] b = key.toCharArray();
            for (int j=0; j<b.length; j++)
                b[j] ^= (j%5) == 0 ? 3 : (j%5) == 1 ? 96 : (j%5) == 2 ? 24 : (j%5) == 3 ? 79 : 87;
            String str = new String(b).intern();
            // ctr trails i by one, so each pass fills the next of the 21 slots until case 19 fills
            // slot 20 and leaves the loop.
            switch (ctr) {
                case -1:
                    s[ 0] = str;
                    key = "";
                    break;
                case 0:
                    s[ 1] = str;
                    key = "";
                    break;
                case 1:
                    s[ 2] = str;
                    key = "";
                    break;
                case 2:
                    s[ 3] = str;
                    key = "";
                    break;
                case 3:
                    s[ 4] = str;
                    key = "";
                    break;
                case 4:
                    s[ 5] = str;
                    key = "";
                    break;
                case 5:
                    s[ 6] = str;
                    key = "";
                    break;
                case 6:
                    s[ 7] = str;
                    key = "";
                    break;
                case 7:
                    s[ 8] = str;
                    key = "";
                    break;
                case 8:
                    s[ 9] = str;
                    key = "";
                    break;
                case 9:
                    s[ 10] = str;
                    key = "";
                    break;
                case 10:
                    s[ 11] = str;
                    key = "";
                    break;
                case 11:
                    s[ 12] = str;
                    key = "";
                    break;
                case 12:
                    s[ 13] = str;
                    key = "";
                    break;
                case 13:
                    s[ 14] = str;
                    key = "";
                    break;
                case 14:
                    s[ 15] = str;
                    key = "";
                    break;
                case 15:
                    s[ 16] = str;
                    key = "";
                    break;
                case 16:
                    s[ 17] = str;
                    key = "";
                    break;
                case 17:
                    s[ 18] = str;
                    key = "";
                    break;
                case 18:
                    s[ 19] = str;
                    key = "";
                    break;
                case 19:
                    s[ 20] = str;
                    break decode;
            }
            ctr = i;
        }
        STRINGS = s;
    }


}
