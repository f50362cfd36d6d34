/*
 * Splits a class-path text resource into whitespace-separated tokens once, at construction, and
 * skips '#' comments to the end of the line. It then hands the tokens out in order, as strings or
 * ints, until dispose drops them.
 */
import java.util.Vector;

/**
 * A text resource read as whitespace-separated tokens; '#' starts a comment to the end of the
 * line.
 */
final class ResourceFile {
    private String path;
    private Vector tokens = new Vector();
    private int position = 0;

    public ResourceFile(String path) {
        this.path = path;
        byte[] data = ResourceLoader.load(path);
        if (data == null) {
            throw new RuntimeException("missing resource " + path);
        }
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = new String(data);
        }
        StringBuffer token = new StringBuffer();
        boolean comment = false;
        // Runs one step past the end with a made-up newline so that a final token is still
        // flushed.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n') {
                comment = false;
            } else if (c == '#') {
                comment = true;
            }
            // A '#' also ends the token before it without any whitespace, so "12#x" yields the
            // token 12.
            if (comment || c <= ' ' || c == '#') {
                if (token.length() > 0) {
                    tokens.addElement(token.toString());
                    token.setLength(0);
                }
            } else {
                token.append(c);
            }
        }
    }

    public final String readString() {
        // After dispose the tokens are null, so every read fails as if the data had run out.
        if (tokens == null || position >= tokens.size()) {
            throw new RuntimeException("no more data in " + path);
        }
        return (String) tokens.elementAt(position++);
    }

    public final int readInt() {
        return Integer.parseInt(readString());
    }

    public final void dispose() {
        tokens = null;
    }
}
