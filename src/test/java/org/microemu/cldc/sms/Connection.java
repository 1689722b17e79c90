/*
 * Test-only "sms:" protocol for MicroEmulator's Connector: MicroEmulator itself has none and refuses the
 * connection. This one lies among the tests alone; it refuses too unless a test sets accept, and then it
 * takes every text message as sent and counts it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, InvocationHandler
{
	public static boolean accept;
	public static int sent;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		if (!accept) throw new IOException("no SMS service");
		return (javax.microedition.io.Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MessageConnection.class }, this);
	}

	public Object invoke(Object proxy, Method method, Object[] args)
	{
		if (method.getName().equals("newMessage")) {
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { TextMessage.class }, new InvocationHandler() {
				public Object invoke(Object message, Method m, Object[] a) { return null; }
			});
		}
		if (method.getName().equals("send")) sent++;
		return null;
	}
}
