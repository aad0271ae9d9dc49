/*
 * Sends a text message through the wireless messaging API and reports the outcome as a number: 0
 * sent, 1 refused by a security check, 7 no mobile network (after showing a message), 8 any other
 * failure.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements StringPairScorer {

    public int sendSms(String number, String text) {
        
        if(!AppServices.getPlatform().isNetworkConnected()){
            ListScreen2.showMessage("2go", "Could not send SMS. Please enable your mobile network connection.");
            return 7;
        }
        
        MessageConnection messageConnecticon = null;
        try {
            // The number is appended to the sms scheme to form the connection address.
            messageConnecticon = (MessageConnection) Connector.open("sms://" + number);

            TextMessage message = (TextMessage) messageConnecticon.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);

            messageConnecticon.send(message);
            return 0;

        } catch (SecurityException e1) {
            return 1;
        } catch (Throwable e) {
            return 8;
        } finally {
            try {
                messageConnecticon.close();
            } catch (Exception e) {
                 
            }
        }
    }
}
