// Stand-in for the host PLM platform API: error raised by the database layer.
package matrix.util;

public class MatrixException extends Exception {
    private final StringBuilder added = new StringBuilder();

    public MatrixException(String message) { super(message); }

    public MatrixException(String message, Throwable cause) { super(message, cause); }

    public MatrixException(Throwable cause) { super(cause); }

    public void addMessage(String message) {
        if (message != null && !message.isEmpty()) added.append(added.length() == 0 ? "" : "\n").append(message);
    }

    @Override
    public String getMessage() {
        String m = super.getMessage();
        if (added.length() == 0) return m;
        return m == null || m.isEmpty() ? added.toString() : m + "\n" + added;
    }
}
