/*
 * Stand-in for the phone's JSR-120 Wireless Messaging API (javax.wireless.messaging.Message);
 * not part of this game's code. API only.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {

	String getAddress();

	void setAddress(String addr);

	Date getTimestamp();
}
