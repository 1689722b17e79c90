/*
 * Stand-in for the phone's JSR-120 Wireless Messaging API (javax.wireless.messaging.MessageConnection);
 * not part of this game's code. API only.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	String BINARY_MESSAGE = "binary";

	Message newMessage(String type);

	Message newMessage(String type, String address);

	void send(Message msg) throws IOException, InterruptedIOException;
}
