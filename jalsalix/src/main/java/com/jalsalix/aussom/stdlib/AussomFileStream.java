/*
 * Keeps at most one open file per object: a read stream for mode "r", or a buffered write stream
 * for "w" (truncate) or "a" (append). open closes whatever was open before creating the new
 * stream, and close releases it through closeStreams. Reading methods need the read stream and
 * writing methods need the write stream. A missing stream or a failed I/O call is reported by
 * returning an AussomException value rather than throwing. Text is encoded and decoded as UTF-8,
 * while _readBinary and writeBinary move raw bytes through a Buffer object.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Aussom 'FileStream' class for opening and reading from, and
 * writing to, files.
 */
public class AussomFileStream {
    private String fileName = "";
    private String mode = "";
    /**
     * Wrapped in a PushbackInputStream so eof() can peek at one byte and put it back; set only in
     * mode "r".
     */
    private PushbackInputStream is = null;
    /**
     * Set only in modes "w" and "a"; open never leaves both this and is set at once.
     */
    private BufferedOutputStream os = null;

    public AussomFileStream() { }

    // --------- Open / close ---------

    public AussomType open(Environment env, ArrayList<AussomType> args) {
        String name = ((AussomString)args.get(0)).getValueString();
        // Mode defaults to "r" when only a name is given.
        String m = "r";
        if (args.size() > 1) {
            m = ((AussomString)args.get(1)).getValueString();
        }

        try {
            // The old stream is closed before the mode is checked, so an invalid mode or a failed
            // open leaves the object closed while fileName and mode keep their previous values; an
            // IOException from this close is reported as an open failure.
            closeStreams();
            if (m.equals("r")) {
                this.is = new PushbackInputStream(new BufferedInputStream(new FileInputStream(name)));
            } else if (m.equals("w")) {
                this.os = new BufferedOutputStream(new FileOutputStream(name, false));
            } else if (m.equals("a")) {
                this.os = new BufferedOutputStream(new FileOutputStream(name, true));
            } else {
                return new AussomException("FileStream.open(): Invalid mode '" + m + "'. Expected 'r', 'w', or 'a'.");
            }
            this.fileName = name;
            this.mode = m;
        } catch (IOException e) {
            return new AussomException("FileStream.open(): Failed to open file '" + name + "': " + e.getMessage());
        }

        return env.getClassInstance();
    }

    public AussomType read(Environment env, ArrayList<AussomType> args) {
        if (this.is == null) {
            return new AussomException("FileStream.read(): Stream is not open for reading.");
        }

        int maxBytes = 4096;
        if (!args.isEmpty()) {
            // The script integer is narrowed to int, so 4294967296 becomes 0 and is rejected
            // below, and 4294967297 becomes 1.
            maxBytes = (int)((AussomInt)args.get(0)).getValue();
        }

        if (maxBytes <= 0) {
            return new AussomException("FileStream.read(): MaxBytes must be greater than 0.");
        }

        try {
            byte[] buff = new byte[maxBytes];
            // read may return fewer than maxBytes before the end, but with maxBytes above zero it
            // returns -1 only at end of file, so an empty string means end of file.
            int read = this.is.read(buff, 0, maxBytes);
            if (read == -1) {
                return new AussomString("");
            }
            // Each chunk is decoded separately, so a multi-byte UTF-8 character split across two
            // calls decodes as replacement characters.
            return new AussomString(new String(buff, 0, read, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new AussomException("FileStream.read(): Read failed: " + e.getMessage());
        }
    }

    public AussomType _readBinary(Environment env, ArrayList<AussomType> args) {
        if (this.is == null) {
            return new AussomException("FileStream.readBinary(): Stream is not open for reading.");
        }

        // The arguments are the byte limit and the Buffer object to fill; both casts run before
        // the limit is checked.
        int maxBytes = (int)((AussomInt)args.get(0)).getValue();
        AussomObject cobj = (AussomObject)args.get(1);
        ABuffer data = (ABuffer)cobj.getExternObject();

        if (maxBytes <= 0) {
            return new AussomException("FileStream.readBinary(): MaxBytes must be greater than 0.");
        }

        try {
            byte[] buff = new byte[maxBytes];
            int read = this.is.read(buff, 0, maxBytes);
            // The Buffer receives an empty array at end of file, the read array itself when it is
            // full, or a trimmed copy otherwise, e.g. maxBytes 10 with 4 bytes left gives a 4-byte
            // array; the same object that was passed in is returned.
            if (read == -1) {
                data.setBuffer(new byte[0]);
            } else if (read == maxBytes) {
                data.setBuffer(buff);
            } else {
                byte[] out = new byte[read];
                System.arraycopy(buff, 0, out, 0, read);
                data.setBuffer(out);
            }
            return cobj;
        } catch (IOException e) {
            return new AussomException("FileStream.readBinary(): Read failed: " + e.getMessage());
        }
    }

    public AussomType write(Environment env, ArrayList<AussomType> args) {
        if (this.os == null) {
            return new AussomException("FileStream.write(): Stream is not open for writing.");
        }

        String data = ((AussomString)args.get(0)).getValueString();
        try {
            // Output is buffered, so bytes reach the file only when the buffer fills, on flush(),
            // or when the stream is closed.
            this.os.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new AussomException("FileStream.write(): Write failed: " + e.getMessage());
        }

        return env.getClassInstance();
    }

    public AussomType writeBinary(Environment env, ArrayList<AussomType> args) {
        if (this.os == null) {
            return new AussomException("FileStream.writeBinary(): Stream is not open for writing.");
        }

        AussomObject cobj = (AussomObject)args.get(0);
        ABuffer data = (ABuffer)cobj.getExternObject();

        try {
            // The Buffer's entire byte array is written; there is no offset or length.
            this.os.write(data.getBuffer());
        } catch (IOException e) {
            return new AussomException("FileStream.writeBinary(): Write failed: " + e.getMessage());
        }

        return env.getClassInstance();
    }

    public AussomType eof(Environment env, ArrayList<AussomType> args) {
        if (this.is == null) {
            return new AussomException("FileStream.eof(): Stream is not open for reading.");
        }
        try {
            // Peek one byte and push it back if the stream isn't exhausted.
            int b = this.is.read();
            if (b == -1) {
                return new AussomBool(true);
            }
            // The pushback holds one byte by default, and every read, including the next eof(),
            // takes that byte back first, so repeated eof() calls never overflow it.
            this.is.unread(b);
        } catch (IOException e) {
            return new AussomException("FileStream.eof(): " + e.getMessage());
        }
        return new AussomBool(false);
    }

    public AussomType flush(Environment env, ArrayList<AussomType> args) {
        if (this.os == null) {
            return new AussomException("FileStream.flush(): Stream is not open for writing.");
        }
        try {
            this.os.flush();
        } catch (IOException e) {
            return new AussomException("FileStream.flush(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType close(Environment env, ArrayList<AussomType> args) {
        try {
            closeStreams();
        } catch (IOException e) {
            return new AussomException("FileStream.close(): " + e.getMessage());
        }
        // fileName and mode are cleared only when closing succeeds; a failed close returns above
        // with both left unchanged.
        this.fileName = "";
        this.mode = "";
        return env.getClassInstance();
    }

    public AussomType isOpen(Environment env, ArrayList<AussomType> args) {
        // True if either stream is set, which after open means exactly one of them is set.
        return new AussomBool(this.is != null || this.os != null);
    }

    public AussomType getName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.fileName);
    }

    public AussomType getMode(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.mode);
    }

    // --------- Internal helpers ---------

    private void closeStreams() throws IOException {
        if (this.is != null) {
            // is is cleared only after close returns, so a close that throws leaves it set and
            // skips the write-stream branch.
            this.is.close();
            this.is = null;
        }
        if (this.os != null) {
            // The stream is dropped and closed even when the flush fails, so the file handle is
            // released.
            BufferedOutputStream out = this.os;
            this.os = null;
            try {
                out.flush();
            } finally {
                out.close();
            }
        }
    }
}
