/*
 * Wraps one java.security.MessageDigest per object so scripts can hash data in several steps.
 * newDigest picks the algorithm by name. update and updateFile feed the same digest, and digest()
 * returns the result through AussomCodec.bytesToBuffer. The other operations return the script
 * instance so calls can be chained.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Aussom 'Digest' class for incremental hashing. Supports two modes
 * of input: updating with a string or Buffer (via update()) and
 * updating with file contents (via updateFile()). Both feed into
 * the same underlying MessageDigest, which is fully resettable and
 * reusable. Digest results are returned as an aussom Buffer.
 */
public class AussomDigest {
    /**
     * Stays null until newDigest succeeds; update, updateFile, digest and reset all dereference
     * it, so newDigest must run first.
     */
    private MessageDigest md = null;
    /**
     * Holds the resolved name rather than the one the script passed; it is empty before
     * initialisation.
     */
    private String algorithm = "";

    public AussomDigest() { }

    // --------- Init ---------

    public AussomType newDigest(Environment env, ArrayList<AussomType> args) throws aussomException {
        String requested = ((AussomString)args.get(0)).getValueString();
        String resolved = resolveAlgorithm(requested);
        // md and algorithm are assigned only after getInstance succeeds, so an unknown name leaves
        // any previous digest in place; the error message quotes the name as the script passed it.
        try {
            this.md = MessageDigest.getInstance(resolved);
            this.algorithm = resolved;
        } catch (NoSuchAlgorithmException e) {
            throw new aussomException("Digest(): Unknown algorithm '" + requested + "'.");
        }
        return env.getClassInstance();
    }

    // --------- Operations ---------

    public AussomType update(Environment env, ArrayList<AussomType> args) throws aussomException {
        byte[] data = AussomCodec.extractBytes(args.get(0), "Digest.update");
        this.md.update(data);
        return env.getClassInstance();
    }

    public AussomType updateFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        String path = ((AussomString)args.get(0)).getValueString();
        try (InputStream in = new FileInputStream(path)) {
            // Reads 8192-byte chunks and passes only the n bytes actually read, so leftover bytes
            // from an earlier chunk are never hashed; if reading fails partway, the chunks already
            // fed stay in the digest.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                this.md.update(buf, 0, n);
            }
        } catch (IOException e) {
            throw new aussomException("Digest.updateFile(): Failed to read file '" + path + "': " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType digest(Environment env, ArrayList<AussomType> args) throws aussomException {
        // MessageDigest.digest() also resets the state, so a second call with no updates in
        // between returns the hash of empty input.
        byte[] out = this.md.digest();
        return AussomCodec.bytesToBuffer(env, out);
    }

    public AussomType reset(Environment env, ArrayList<AussomType> args) {
        this.md.reset();
        return env.getClassInstance();
    }

    public AussomType getAlgorithm(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.algorithm);
    }

    // --------- Internal helpers ---------

    static String resolveAlgorithm(String requested) {
        // Uppercases the name and inserts the hyphen, e.g. "sha256" becomes "SHA256" and then
        // "SHA-256"; unlisted names pass through uppercased, so "sha3-256" reaches getInstance as
        // "SHA3-256".
        if (requested == null) return null;
        String upper = requested.toUpperCase();
        switch (upper) {
            case "MD5": return "MD5";
            case "SHA1":
            case "SHA-1":   return "SHA-1";
            case "SHA224":
            case "SHA-224": return "SHA-224";
            case "SHA256":
            case "SHA-256": return "SHA-256";
            case "SHA384":
            case "SHA-384": return "SHA-384";
            case "SHA512":
            case "SHA-512": return "SHA-512";
            default: return upper;
        }
    }
}
