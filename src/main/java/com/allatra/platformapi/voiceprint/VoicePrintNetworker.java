/*
 * Packs a voice-print request into one in-memory buffer, sends it over a TCP socket and passes the
 * server's one-line reply to a Handler. Callers build it with host, port and Handler, set the
 * action, user id and audio through the setters, then execute run() on a worker thread, since it
 * blocks on socket I/O. run() first writes a length-prefixed JSON header, followed for audio
 * actions by a 44-byte WAV header and the raw PCM samples. It then makes up to two send-and-read
 * rounds, reconnecting between them. Progress, the reply or an error label reach the Handler as
 * Message.what codes, with the text in Message.obj.
 */
package com.allatra.platformapi.voiceprint;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.allatra.helper.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This is a network communication part to send data and receive a result.
 */
public class VoicePrintNetworker implements Runnable {

    private static final String TAG = VoicePrintNetworker.class.getSimpleName();

    public static final int VOICEPRINT_RESULT_MSG = 1007;
    /**
     * Shares the value 1004 with VOICEPRINT_ERROR_MSG, so a Handler can tell the two apart only by
     * the text, NO_CONNECTION_ERROR or CONNECTION_ERROR.
     */
    public static final int VOICEPRINT_NO_CONNECTION_ERROR_MSG = 1004;
    public static final int VOICEPRINT_RECOGNIZING_MSG = 1006;
    public static final int VOICEPRINT_ERROR_MSG = 1004;

    private VoicePrintAction action;
    private String userId;
    private byte[] audioData = null;

    /**
     * Read timeout in milliseconds, set on each new socket; if no reply line arrives within 10 s,
     * readLine throws and that round counts as failed.
     */
    private static final int SOCKET_TIMEOUT = 10000;
    private String mHost;
    private Context mContext;
    /**
     * Set only by ConnectSocket and cleared by closeSocket; it starts null, so the first round in
     * run always opens a new connection.
     */
    private volatile Socket mSocket;
    private int mPort;
    private Handler mHandler;

    public volatile int volume = 0;

    /*
     * Stores the remote host settings; reports an error at once if there is no network connection
     */
    public VoicePrintNetworker(Context context, Handler handler, String host, int port) {
        mContext = context;
        mHandler = handler;
        mHost = host;
        mPort = port;
        // Only reports the missing connection; the object is still built, and run() still tries to
        // connect and posts its own error if that fails.
        if (!Utils.isConnected(mContext)) {
            SendMessage(VOICEPRINT_NO_CONNECTION_ERROR_MSG, "NO_CONNECTION_ERROR");
        }
    }

    /**
     * Opens the socket and applies the read timeout; returns true on failure, not on success, and
     * leaves mSocket null in that case so run can test it.
     */
    private boolean ConnectSocket() {
        boolean isSocketNotCreated;
        try {
            mSocket = new Socket(mHost, mPort);
            if (mSocket != null) {
                Log.v(TAG, "Connected to " + mSocket.getInetAddress() + ":" + mSocket.getPort());
                mSocket.setSoTimeout(SOCKET_TIMEOUT);
                isSocketNotCreated = false;
            }
            else {
                isSocketNotCreated = true;
            }
        }
        catch (Exception e) {
            isSocketNotCreated = true;
            e.printStackTrace();
            mSocket = null;
        }

        return isSocketNotCreated;
    }

    /**
     * Posts the code as Message.what and the text as Message.obj; the Handler handles it on its
     * own thread, not the caller's.
     */
    private void SendMessage(int msgType, String msgText) {
        Log.d(TAG, String.format("sending message %d", msgType, msgText));
        Message message = mHandler.obtainMessage(msgType, msgText);
        mHandler.sendMessage(message);
    }

    public void setUserId(String value) {
        userId = value;
    }

    /**
     * Needs the constant's exact name; Enum.valueOf throws IllegalArgumentException for any other
     * string and NullPointerException for null.
     */
    public void setAction(String value) {
        action = VoicePrintAction.valueOf(value);
    }

    public void setData(byte[] value) {
        audioData = value;
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }

    private void closeOutputStream(ByteArrayOutputStream output) {
        if (output != null) {
            try {
                output.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {

        // The whole request is built here first, so a retry can resend identical bytes from
        // toByteArray() without packing again.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = null;
        boolean isDataSent;
        boolean isResultReceived = false;
        String result = "";

        // Tells the Handler that work has started, with null text, before any packing or network
        // step.
        SendMessage(VOICEPRINT_RECOGNIZING_MSG, null);

        try {
            dataOutputStream = new DataOutputStream(outputStream);

            // request_type is the action's ordinal, so reordering the VoicePrintAction constants
            // changes the codes sent. audioLen counts the 44-byte WAV header plus the samples,
            // e.g. 16000 audio bytes give 16044. delete sends only the id, and any other action
            // yields an empty header.
            final String header = action == VoicePrintAction.register || action == VoicePrintAction.validate ? String.format(
                    "{\"request_type\": %d, \"audioLen\": %d, \"id\": \"%s\"}", action.ordinal(),
                    (audioData != null ? 44 + audioData.length : 0), userId) :
                    action == VoicePrintAction.identify ? String.format("{\"request_type\": %d, \"audioLen\": %d }",
                    action.ordinal(), (audioData != null ? 44 + audioData.length : 0)) :
                    action == VoicePrintAction.delete ? String.format("{\"request_type\": %d, \"id\": \"%s\"}",
                            action.ordinal(), userId) :
                            "";
            // Send header of request
            dataOutputStream.writeInt(Integer.reverseBytes(header.length()));
            // writeBytes emits one byte per char, so the length prefix above equals the byte count
            // sent. The prefix is byte-reversed because DataOutputStream writes big-endian and the
            // receiver gets it little-endian.
            dataOutputStream.writeBytes(header);

            // Every WAV field is written little-endian through reverseBytes, and these 44 bytes
            // are the 44 counted in audioLen. The RIFF size is the data length plus 36, e.g. 16036
            // for 16000 bytes.
            if (action != VoicePrintAction.delete && audioData != null) {
                // Riff
                dataOutputStream.writeBytes("RIFF");
                // Riff chunk size 36 + audio data size
                dataOutputStream.writeInt(Integer.reverseBytes(audioData.length + 36));
                // Format
                dataOutputStream.writeBytes("WAVE");
                // Sub-chunk 1
                dataOutputStream.writeBytes("fmt ");
                // Sub-chunk 1 size = 16
                dataOutputStream.writeInt(Integer.reverseBytes(16));
                // Audio format = 1 (PCM)
                dataOutputStream.writeShort(Short.reverseBytes((short) 1));
                // Number of channels = 1 (Mono)
                dataOutputStream.writeShort(Short.reverseBytes((short) 1));
                // Sampling frequency = 8000 Hz
                dataOutputStream.writeInt(Integer.reverseBytes(8000));
                // Byte rate = bits per second / 8 = 8000 * 1 * 16 / 8 = 16000
                dataOutputStream.writeInt(Integer.reverseBytes(16000));
                // The number of bytes for one sample including all channels (2).
                dataOutputStream.writeShort(Short.reverseBytes((short) (1 * 16 / 8)));
                // Quantization = 16 bits per sample.
                dataOutputStream.writeShort(Short.reverseBytes((short) 16));
                // Sub-chunk 2
                dataOutputStream.writeBytes("data");
                // Sub-chunk 2 size - size of all audio data
                dataOutputStream.writeInt(Integer.reverseBytes(audioData.length));

                // Finally - write all audio data in one action
                dataOutputStream.write(audioData);
            }
            dataOutputStream.flush();

            // Setting the flag that the data was packed
            isDataSent = true;
        }
        catch (IOException ex) {
            // If packing throws, no network round is attempted and the final branch reports an
            // error.
            isDataSent = false;
        }

        if (isDataSent) {
            // Up to two rounds; each connects if needed, writes the whole buffer and reads one
            // reply line, and a non-empty line ends the loop.
            for (int i = 0; i < 2; i++) {
                try {
                    Log.v(TAG, "Sending data for recognition, attempt: " + (i + 1));

                    if (mSocket == null) {
                        Log.d(TAG, "Socket is not connected when trying to send Qasar data. Trying to reconnect socket...");
                        // A true return means the connection failed; mSocket then stays null and
                        // the check below skips sending in this round.
                        if (ConnectSocket()) {
                            Log.d("Allatra", "Socket reconnecting failed");
                        }
                    }

                    if (mSocket != null && !mSocket.isOutputShutdown()) {
                        Log.v("Allatra", "Start sending.. " + outputStream.size() + " bytes");
                        OutputStream socketStream = mSocket.getOutputStream();
                        socketStream.write(outputStream.toByteArray());
                        Log.v(TAG, "Sent... receiving...");
                        if (mSocket != null && !mSocket.isInputShutdown()) {
                            DataInputStream dataInputStream = new DataInputStream(mSocket.getInputStream());
                            // Reads up to a newline or the end of the stream and turns each byte
                            // into one char; null, from a closed stream, or an empty line does not
                            // count as a result.
                            result = dataInputStream.readLine();
                            Log.v(TAG, "Received: " + result);
                            isResultReceived = !(result == null || result.length() == 0);
                        }
                        else {
                            Log.d(TAG, "Socket is not opened or isOutputShutdown()==true, cannot send data");
                        }
                    }
                    else {
                        Log.d(TAG, "Socket is not opened or isOutputShutdown()==true, cannot send data");
                    }
                }
                catch (final IOException e) {
                    // Any failure, a read timeout included, only ends this round; the socket is
                    // closed just below.
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isResultReceived) {
                    // Closing after a failed round sets mSocket to null, which makes the next
                    // round reconnect.
                    closeSocket();
                }

                if (isResultReceived) {
                    break;
                }
            }
        }

        // disconnect
        if (isDataSent && isResultReceived) {
            // Passes the server's line to the Handler unchanged; the socket is closed only after
            // that.
            SendMessage(VOICEPRINT_RESULT_MSG, result);

            closeOutputStream(outputStream);
            closeSocket();

            Log.v(TAG, "Exit from the recording thread");
        }
        else {
            closeOutputStream(outputStream);

            // Checks connectivity again to choose the label, offline or a failed exchange; both go
            // out with code 1004.
            SendMessage(VOICEPRINT_ERROR_MSG, Utils.isConnected(mContext) ? "CONNECTION_ERROR" : "NO_CONNECTION_ERROR");
        }
    }
}
