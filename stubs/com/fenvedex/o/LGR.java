// Stand-in for the new 2.0 store engine (not in this repo): a line writer. The configuration's logger writes to <new file>.log (opened by
// MST.ap); MST writes the new file itself through one too.
package com.fenvedex.o;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class LGR {

    PrintWriter m_out;

    /** Creates or truncates the file. */
    void open(String path) {
        try {
            m_out = new PrintWriter(path, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void close() { m_out.close(); }

    /** Appends one line and flushes it. */
    public void e(String line) {
        m_out.print(line + "\n");
        m_out.flush();
    }
}
