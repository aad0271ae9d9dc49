/**
 * Sends an SMS text to a number, returning a status code.
 */
public interface StringPairScorer {
    int sendSms(String number, String text);
}
