/*
 * Gives Aussom scripts one-shot hash and HMAC functions, each returning a new Buffer object. The
 * in-memory hashes read a string or Buffer through extractBytes and call DigestUtils directly. The
 * file hashes and all HMAC functions delegate to digestFile, hmac or hmacFile, passing a
 * script-facing name that prefixes every error message. Every result passes through bytesToBuffer.
 * The two static helpers are also used by the Digest and Hmac classes in this package.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Aussom 'Codec' class for hashing and simple encoding operations.
 * File input uses Apache Commons Codec's InputStream overloads
 * (streaming, no full-file buffering).
 */
public class AussomCodec {
    public AussomCodec() { }

    /**
     * Hashes the first argument, a string as its UTF-8 bytes or a Buffer as its raw bytes, and
     * returns the 20-byte digest in a new Buffer; extra arguments are ignored.
     */
    public AussomType sha1(Environment env, ArrayList<AussomType> args) throws aussomException {
        byte[] in = extractBytes(args.get(0), "codec.sha1");
        return bytesToBuffer(env, DigestUtils.sha1(in));
    }

    /**
     * Same pattern as sha1 with a 32-byte result, so hashing the string "abc" hashes its 3 UTF-8
     * bytes and yields a 32-byte Buffer.
     */
    public AussomType sha256(Environment env, ArrayList<AussomType> args) throws aussomException {
        byte[] in = extractBytes(args.get(0), "codec.sha256");
        return bytesToBuffer(env, DigestUtils.sha256(in));
    }

    /**
     * Returns a 48-byte digest.
     */
    public AussomType sha384(Environment env, ArrayList<AussomType> args) throws aussomException {
        byte[] in = extractBytes(args.get(0), "codec.sha384");
        return bytesToBuffer(env, DigestUtils.sha384(in));
    }

    /**
     * Returns a 64-byte digest.
     */
    public AussomType sha512(Environment env, ArrayList<AussomType> args) throws aussomException {
        byte[] in = extractBytes(args.get(0), "codec.sha512");
        return bytesToBuffer(env, DigestUtils.sha512(in));
    }

    /**
     * Returns a 16-byte digest.
     */
    public AussomType md5(Environment env, ArrayList<AussomType> args) throws aussomException {
        byte[] in = extractBytes(args.get(0), "codec.md5");
        return bytesToBuffer(env, DigestUtils.md5(in));
    }

    // --------- FILE HASH (streaming) ---------

    public AussomType sha1File(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The algorithm string must exactly match one of the names tested in digestFile, hyphen
        // included, or the call fails as unsupported.
        return digestFile(env, args, "codec.sha1File", "SHA-1");
    }

    public AussomType sha256File(Environment env, ArrayList<AussomType> args) throws aussomException {
        return digestFile(env, args, "codec.sha256File", "SHA-256");
    }

    public AussomType sha384File(Environment env, ArrayList<AussomType> args) throws aussomException {
        return digestFile(env, args, "codec.sha384File", "SHA-384");
    }

    public AussomType sha512File(Environment env, ArrayList<AussomType> args) throws aussomException {
        return digestFile(env, args, "codec.sha512File", "SHA-512");
    }

    public AussomType md5File(Environment env, ArrayList<AussomType> args) throws aussomException {
        return digestFile(env, args, "codec.md5File", "MD5");
    }

    // --------- HMAC (in-memory) ---------

    public AussomType hmacSha1(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Arguments are data first and key second; the " Data" and " Key" suffixes on the name
        // tell the script which of the two was rejected.
        return hmac(env, args, "codec.hmacSha1", HmacAlgorithms.HMAC_SHA_1);
    }

    public AussomType hmacSha256(Environment env, ArrayList<AussomType> args) throws aussomException {
        return hmac(env, args, "codec.hmacSha256", HmacAlgorithms.HMAC_SHA_256);
    }

    public AussomType hmacSha384(Environment env, ArrayList<AussomType> args) throws aussomException {
        return hmac(env, args, "codec.hmacSha384", HmacAlgorithms.HMAC_SHA_384);
    }

    public AussomType hmacSha512(Environment env, ArrayList<AussomType> args) throws aussomException {
        return hmac(env, args, "codec.hmacSha512", HmacAlgorithms.HMAC_SHA_512);
    }

    // --------- HMAC FILE (streaming) ---------

    public AussomType hmacSha1File(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Arguments are the file path first and the key second.
        return hmacFile(env, args, "codec.hmacSha1File", HmacAlgorithms.HMAC_SHA_1);
    }

    public AussomType hmacSha256File(Environment env, ArrayList<AussomType> args) throws aussomException {
        return hmacFile(env, args, "codec.hmacSha256File", HmacAlgorithms.HMAC_SHA_256);
    }

    public AussomType hmacSha384File(Environment env, ArrayList<AussomType> args) throws aussomException {
        return hmacFile(env, args, "codec.hmacSha384File", HmacAlgorithms.HMAC_SHA_384);
    }

    public AussomType hmacSha512File(Environment env, ArrayList<AussomType> args) throws aussomException {
        return hmacFile(env, args, "codec.hmacSha512File", HmacAlgorithms.HMAC_SHA_512);
    }

    // --------- Internal helpers ---------

    private AussomType digestFile(Environment env, ArrayList<AussomType> args, String fnName, String algorithm) throws aussomException {
        // The path must be an Aussom string; it is cast directly, without the null and type checks
        // that extractBytes performs.
        String path = ((AussomString)args.get(0)).getValueString();
        // try-with-resources closes the file on every exit, including the unsupported-algorithm
        // throw, which is not an IOException and so passes through the catch unchanged.
        try (InputStream in = new FileInputStream(path)) {
            byte[] out;
            if ("MD5".equals(algorithm)) {
                out = DigestUtils.md5(in);
            } else if ("SHA-1".equals(algorithm)) {
                out = DigestUtils.sha1(in);
            } else if ("SHA-256".equals(algorithm)) {
                out = DigestUtils.sha256(in);
            } else if ("SHA-384".equals(algorithm)) {
                out = DigestUtils.sha384(in);
            } else if ("SHA-512".equals(algorithm)) {
                out = DigestUtils.sha512(in);
            } else {
                throw new aussomException(fnName + "(): Unsupported algorithm '" + algorithm + "'.");
            }
            return bytesToBuffer(env, out);
        } catch (IOException e) {
            // A missing file also ends up here, because FileNotFoundException is an IOException.
            throw new aussomException(fnName + "(): Failed to read file '" + path + "': " + e.getMessage());
        }
    }

    private AussomType hmac(Environment env, ArrayList<AussomType> args, String fnName, HmacAlgorithms algo) throws aussomException {
        byte[] data = extractBytes(args.get(0), fnName + " Data");
        byte[] key = extractBytes(args.get(1), fnName + " Key");
        // A new HmacUtils is built with the given key on each call, so no keyed state carries over
        // between calls.
        HmacUtils hm = new HmacUtils(algo, key);
        return bytesToBuffer(env, hm.hmac(data));
    }

    private AussomType hmacFile(Environment env, ArrayList<AussomType> args, String fnName, HmacAlgorithms algo) throws aussomException {
        String path = ((AussomString)args.get(0)).getValueString();
        // The key is checked before the file is opened, so a bad key fails without the file being
        // opened.
        byte[] key = extractBytes(args.get(1), fnName + " Key");
        try (InputStream in = new FileInputStream(path)) {
            HmacUtils hm = new HmacUtils(algo, key);
            return bytesToBuffer(env, hm.hmac(in));
        } catch (IOException e) {
            throw new aussomException(fnName + "(): Failed to read file '" + path + "': " + e.getMessage());
        }
    }

    /**
     * Extracts bytes from an AussomType that is either an AussomString
     * (treated as UTF-8) or an AussomObject wrapping a Buffer.
     */
    static byte[] extractBytes(AussomType param, String context) throws aussomException {
        // Both a Java null and Aussom's null value are rejected with the context prefix, e.g.
        // "codec.sha1: value is null."
        if (param == null || param instanceof AussomNull) {
            throw new aussomException(context + ": value is null.");
        }
        if (param instanceof AussomString) {
            // Strings are converted to UTF-8 bytes, so "é" yields 2 bytes and "abc" yields 3.
            return ((AussomString)param).getValueString().getBytes(StandardCharsets.UTF_8);
        }
        if (param instanceof AussomObject) {
            // An object is accepted only if its extern object is an ABuffer; any other object
            // falls through to the final error.
            Object ext = ((AussomObject)param).getExternObject();
            if (ext instanceof ABuffer) {
                return ((ABuffer)ext).getBuffer();
            }
        }
        throw new aussomException(context + ": expected a string or Buffer.");
    }

    /**
     * Creates a new aussom Buffer object containing the provided bytes.
     */
    static AussomType bytesToBuffer(Environment env, byte[] bytes) throws aussomException {
        // Instantiates the environment's Buffer class with an empty argument list, then places the
        // bytes in its backing ABuffer; the cast assumes the class named Buffer wraps an ABuffer.
        AussomObject ret = (AussomObject)env.getClassByName("Buffer").instantiate(env, false, new AussomList());
        ABuffer buffer = (ABuffer)ret.getExternObject();
        buffer.setBuffer(bytes);
        return ret;
    }
}
