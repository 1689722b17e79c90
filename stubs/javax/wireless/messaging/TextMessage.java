/*
 * Stand-in for the phone's JSR-120 Wireless Messaging API (javax.wireless.messaging.TextMessage);
 * not part of this game's code. API only.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();

	void setPayloadText(String data);
}
