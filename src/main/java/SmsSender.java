/*
 * Sends one text message on a background task and reports the outcome through the canvas; send
 * hands this object to BrowserCore.runInBackground, which calls run.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
	private String address = null;
	private String message = null;

	private BrowserCanvas canvas = null;
	private boolean showDetail = false;

	public final void send() {
		BrowserCore.runInBackground(this);
	}

	public SmsSender(BrowserCanvas canvas, String number, String text, boolean detail) {
		this.canvas = canvas;
		showDetail = detail;

		// Keeps only digits plus a '+' in first position, so "+12 34-5" becomes "+12345" and a
		// null number gives an empty one.
		StringBuffer num = new StringBuffer();
		if (number != null)
			for (int i = 0; i < number.length(); i++)
				if (Character.isDigit(number.charAt(i)) || (number.charAt(i) == '+' && i == 0))
					num.append(number.charAt(i));
		number = num.toString();

		address = "sms://" + number + ":5000";
		message = text;
	}

	public final void run() {
		MessageConnection smsconn = null;

		// Any failure reports string 76 instead, and the finally block hands the connection to
		// closeConnection even when open failed and it is still null.
		try {
			smsconn = (MessageConnection) Connector.open(address);
			TextMessage msg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(message);
			smsconn.send(msg);

			canvas.showResult("SMS", showDetail ? BrowserCore.getString(75) : BrowserCore.getString(113), "SMS");
		} catch (Exception e) {
			canvas.showResult("SMS", BrowserCore.getString(76), "SMS");
		} finally {
			BrowserCore.closeConnection(smsconn);
		}
	}
}
