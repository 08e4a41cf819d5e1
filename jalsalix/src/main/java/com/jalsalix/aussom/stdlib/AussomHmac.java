/*
 * Holds one javax.crypto.Mac per object, created and keyed by newHmac from an algorithm name and
 * key supplied by the script. update and updateFile feed bytes into that Mac. digest() finishes it
 * into a Buffer through AussomCodec.bytesToBuffer, and the other operations return the script
 * instance for chaining. resolveAlgorithm turns algorithm names into JCE Hmac names before lookup.
 */
package com.jalsalix.aussom.stdlib;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.HmacAlgorithms;

/**
 * Aussom 'Hmac' class for incremental keyed hashing. The algorithm
 * passed to newHmac() determines both the MAC algorithm and the
 * JCE digest it resolves to internally.
 *
 * Supported algorithms: HMAC-MD5, HMAC-SHA-1, HMAC-SHA-224,
 * HMAC-SHA-256, HMAC-SHA-384, HMAC-SHA-512.
 */
public class AussomHmac {
    /**
     * Stays null until newHmac runs; every operation dereferences it, so newHmac must come first.
     */
    private Mac mac = null;
    /**
     * Holds the resolved JCE name, e.g. "HmacSHA256", and is empty before initialisation.
     */
    private String algorithm = "";

    public AussomHmac() { }

    // --------- Init ---------

    public AussomType newHmac(Environment env, ArrayList<AussomType> args) throws aussomException {
        String requested = ((AussomString)args.get(0)).getValueString();
        // The key is the second argument, either a string taken as UTF-8 bytes or a Buffer.
        byte[] key = AussomCodec.extractBytes(args.get(1), "Hmac() Key");
        // SecretKeySpec rejects an empty key array with IllegalArgumentException, so this check
        // reports the case as an aussomException instead.
        if (key.length == 0) {
            throw new aussomException("Hmac(): Key must not be empty.");
        }

        String resolved = resolveAlgorithm(requested);
        try {
            this.mac = Mac.getInstance(resolved);
            // The key spec is labelled with the same resolved name as the Mac it keys; algorithm
            // is set only after both the lookup and init succeed.
            this.mac.init(new SecretKeySpec(key, resolved));
            this.algorithm = resolved;
        } catch (NoSuchAlgorithmException e) {
            throw new aussomException("Hmac(): Unknown algorithm '" + requested + "'.");
        } catch (InvalidKeyException e) {
            throw new aussomException("Hmac(): Invalid key: " + e.getMessage());
        }
        return env.getClassInstance();
    }

    // --------- Operations ---------

    public AussomType update(Environment env, ArrayList<AussomType> args) throws aussomException {
        byte[] data = AussomCodec.extractBytes(args.get(0), "Hmac.update");
        this.mac.update(data);
        return env.getClassInstance();
    }

    public AussomType updateFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        String path = ((AussomString)args.get(0)).getValueString();
        try (InputStream in = new FileInputStream(path)) {
            // Same chunked feed as Digest.updateFile: only the n bytes read reach the Mac, and
            // chunks fed before a read error stay in it.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                this.mac.update(buf, 0, n);
            }
        } catch (IOException e) {
            throw new aussomException("Hmac.updateFile(): Failed to read file '" + path + "': " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType digest(Environment env, ArrayList<AussomType> args) throws aussomException {
        // doFinal resets the Mac but keeps its key, so later updates start a fresh MAC under the
        // same key.
        byte[] out = this.mac.doFinal();
        return AussomCodec.bytesToBuffer(env, out);
    }

    public AussomType reset(Environment env, ArrayList<AussomType> args) {
        // Discards the input fed so far but keeps the key set in newHmac.
        this.mac.reset();
        return env.getClassInstance();
    }

    public AussomType getAlgorithm(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.algorithm);
    }

    // --------- Internal helpers ---------

    static String resolveAlgorithm(String requested) {
        if (requested == null) return null;
        // Allow both 'HMAC-SHA-256' and 'HmacSHA256' style names
        String key = requested.toUpperCase();
        // The hyphen and underscore forms are tested first, so "HMAC-SHA1" loses five characters
        // rather than four, which would leave "-SHA1".
        if (key.startsWith("HMAC-") || key.startsWith("HMAC_")) {
            key = key.substring(5);
        } else if (key.startsWith("HMAC")) {
            key = key.substring(4);
        }
        // "HmacSHA256" uppercases to "HMACSHA256", loses "HMAC" and matches "SHA256";
        // "HMAC-SHA-256" loses "HMAC-" and matches "SHA-256"; both return the JCE name of
        // HMAC_SHA_256.
        switch (key) {
            case "MD5":     return HmacAlgorithms.HMAC_MD5.getName();
            case "SHA1":
            case "SHA-1":   return HmacAlgorithms.HMAC_SHA_1.getName();
            case "SHA224":
            case "SHA-224": return HmacAlgorithms.HMAC_SHA_224.getName();
            case "SHA256":
            case "SHA-256": return HmacAlgorithms.HMAC_SHA_256.getName();
            case "SHA384":
            case "SHA-384": return HmacAlgorithms.HMAC_SHA_384.getName();
            case "SHA512":
            case "SHA-512": return HmacAlgorithms.HMAC_SHA_512.getName();
            // Unlisted names get "Hmac" prefixed to the uppercased remainder, e.g. "hmac-sha3-256"
            // becomes "HmacSHA3-256".
            default: return "Hmac" + key;
        }
    }
}
