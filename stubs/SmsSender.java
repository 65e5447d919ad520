/**
 * Stand-in for the SMS billing service. It never sends anything and always answers unpaid
 * (success stays false) unless a test calls setPaidForTests(true). Nothing in the game can set it
 * paid.
 */
public class SmsSender {

    /** Result of the last send(); false = unpaid. */
    public static boolean success = false;

    private static SmsSender instance = null;
    private static boolean paidForTests = false;

    private String number = null;
    private String content = null;

    public static SmsSender getInstance() {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    /** Stores the message only. */
    public void setMessage(String number, String content) {
        this.number = number;
        this.content = content;
    }

    /** Sends nothing: the answer is the test-only paid flag. */
    public void send() {
        success = paidForTests;
    }

    /** Resets the answer, so the next purchase asks again. */
    public void close() {
        success = false;
    }

    /** Test-only: makes send() answer paid (true) or unpaid (false, the default). */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }
}
