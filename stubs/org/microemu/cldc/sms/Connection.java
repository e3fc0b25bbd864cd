// Stands in for the phone's SMS service: MicroEmulator's Connector loads this class for sms://
// addresses (it comes before MicroEmulator's own on the class path). It sends nothing: send prints
// one line "SMS to <number>: <text>" on standard output.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, final String to) {
		return new TextMessage() {
			private String address = to, text;

			public String getAddress() {
				return address;
			}

			public void setAddress(String a) {
				address = a;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String t) {
				text = t;
			}
		};
	}

	public void send(Message message) throws IOException {
		String to = message.getAddress();
		String number = to == null ? "" : to.substring(to.indexOf("://") + 3);
		if (to == null || to.indexOf("://") < 0 || number.length() == 0) {
			throw new IOException("no number in " + to);
		}
		System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
