/*
 * Static helpers for gzip round-trips of text, hex formatting, public-key encryption of text in
 * fixed-size blocks returned as Base64, a digest over a sorted set of strings, and Adler32
 * checksums that ignore the order of collection elements and map entries. Charset names, algorithm
 * names, format patterns and log messages are read by index from strings, which the static
 * initializer fills once when the class is initialized, before any helper can run. Several loops
 * read BuildFlags.controlFlag and stop after their first pass when it is nonzero.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

public class CryptoUtils
{
    /**
     * Key bytes in X.509 encoding, turned into a PublicKey by rsaEncrypt on every call.
     */
    public static final byte[] publicKey = new byte[]{};

    /**
     * Tag passed to Logger by the methods that log failures.
     */
    private static final String className = CryptoUtils.class.getSimpleName();
    /**
     * Fourteen constants filled by the static initializer and indexed by position in the methods
     * below.
     */
    private static final String[] strings;

    // Decodes the string constants.
    static
    {
        String[] decodedStrings = new String[14];
        String[] targetArray = decodedStrings;
        int slot = 0;
        String source = "";
        int nextCase = -1;
        // Each pass decodes one source and stores the interned result. nextCase starts at -1, so
        // the first result goes through the default branch into slot 0. Each later case stores
        // into the slot chosen by the pass before it and then names the next slot, so slots 0 to
        // 13 fill in order.
        decode:
        while (true)
        {
            int currentCase = nextCase;
            char[] sourceChars = source.toCharArray();
            int length = sourceChars.length;
            int position = 0;
            int limit = length;
            char[] buffer = sourceChars;
            int state;
            // A one-char source starts straight in the decode state; otherwise state 1 first
            // checks whether any chars are left.
            if (length == 1)
            {
                state = 0;
            }
            else
            {
                state = 1;
            }
            while (true)
            {
                if (state == 0)
                {
                    char[] target = buffer;
                    int index = position;
                    while (true)
                    {
                        char ch = target[index];
                        int key;
                        // The key is picked by position modulo 5, so the same five values repeat
                        // every five chars, and XOR with the same key turns each char back.
                        switch (position % 5)
                        {
                            case 0:
                                key = 46;
                                break;
                            case 1:
                                key = 21;
                                break;
                            case 2:
                                key = 59;
                                break;
                            case 3:
                                key = 69;
                                break;
                            default:
                                key = 66;
                                break;
                        }
                        target[index] = (char) (ch ^ key);
                        position++;
                        // For any non-empty source this handles one char per pass, then hands back
                        // to state 1 to recheck the limit.
                        if (limit != 0)
                        {
                            break;
                        }
                        target = buffer;
                        index = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= position)
                {
                    String decoded = new String(buffer).intern();
                    switch (currentCase)
                    {
                        case 0:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 2;
                            source = "";
                            nextCase = 1;
                            continue decode;
                        case 1:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 3;
                            source = "";
                            nextCase = 2;
                            continue decode;
                        case 2:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 4;
                            source = "";
                            nextCase = 3;
                            continue decode;
                        case 3:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 5;
                            source = "";
                            nextCase = 4;
                            continue decode;
                        case 4:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 6;
                            source = "";
                            nextCase = 5;
                            continue decode;
                        case 5:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 7;
                            source = "";
                            nextCase = 6;
                            continue decode;
                        case 6:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 8;
                            source = "";
                            nextCase = 7;
                            continue decode;
                        case 7:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 9;
                            source = "";
                            nextCase = 8;
                            continue decode;
                        case 8:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 10;
                            source = "";
                            nextCase = 9;
                            continue decode;
                        case 9:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 11;
                            source = "";
                            nextCase = 10;
                            continue decode;
                        case 10:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 12;
                            source = "";
                            nextCase = 11;
                            continue decode;
                        case 11:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 13;
                            source = "";
                            nextCase = 12;
                            continue decode;
                        case 12:
                            targetArray[slot] = decoded;
                            // The array is published to the final field only once slot 13 is
                            // filled, so the field is assigned exactly once.
                            strings = decodedStrings;
                            break decode;
                        default:
                            targetArray[slot] = decoded;
                            targetArray = decodedStrings;
                            slot = 1;
                            source = "";
                            nextCase = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    @SneakyThrows
    public static byte[] readAllBytes(InputStream inputStream)
    {
        int flag = BuildFlags.controlFlag;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try
        {
            byte[] buffer = new byte[4096];

            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                byteArrayOutputStream.write(buffer, 0, read);
                // A nonzero controlFlag ends the loop after the first chunk, so the result then
                // holds at most 4096 bytes.
                if (flag != 0)
                {
                    break;
                }
            }

            inputStream.close();
            // The array is taken here, before the finally block closes both streams.
            return byteArrayOutputStream.toByteArray();
        }
        finally
        {
            inputStream.close();
            byteArrayOutputStream.close();
        }
    }

    @SneakyThrows
    public static byte[] gzipCompress(String s)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = s.getBytes(strings[0]);
        GZIPOutputStream gzos = new GZIPOutputStream(output);
        try
        {
            gzos.write(buffer);
        }
        finally
        {
            // Closing the gzip stream writes its trailer into output, so toByteArray is read only
            // after this to get a complete gzip member.
            gzos.close();
            output.close();
        }

        return output.toByteArray();
    }

    /**
     * Input without a valid gzip header fails with IOException from the GZIPInputStream
     * constructor. readAllBytes closes the gzip stream, and the bytes are decoded with the charset
     * named in strings[8].
     */
    public static String gzipDecompress(byte[] bytes) throws IOException
    {
        byte[] decompressed = readAllBytes(new GZIPInputStream(new ByteArrayInputStream(bytes)));

        return new String(decompressed, strings[8]);
    }

    /**
     * Appends each byte formatted with the pattern in strings[1]; an empty array gives an empty
     * string.
     */
    public static String toHexString(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for (final byte value : bytes) {
            builder.append(String.format(strings[1], Byte.valueOf(value)));
        }
        return builder.toString();
    }

    /**
     * Returns Base64 of the joined cipher blocks. Any key, cipher or charset failure is logged as
     * a warning and gives an empty string instead of an exception.
     */
    public static String rsaEncrypt(String data)
    {
        try
        {
            KeyFactory keyFactory = KeyFactory.getInstance(strings[13]);
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(CryptoUtils.publicKey));

            Cipher cipher = Cipher.getInstance(strings[11]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Mode 1 equals Cipher.ENCRYPT_MODE, so processBlocks cuts the encoded text into
            // 100-byte blocks.
            return Base64Util.encode(processBlocks(data.getBytes(strings[10]), 1, cipher));
        }
        catch (GeneralSecurityException e)
        {
            Logger.warnThrowable(className, strings[9], e);
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.warnThrowable(className, strings[12], e);
        }

        return "";
    }

    /**
     * Feeds dataBytes to the cipher in fixed-size blocks and joins each doFinal result. Example
     * with 250 bytes in encrypt mode: blocks of 100, 100 and 50 bytes are encrypted in turn and
     * their outputs joined in that order.
     */
    private static byte[] processBlocks(byte[] dataBytes, int mode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException
    {
        int flag = BuildFlags.controlFlag;

        final int RSAKeyBytes = 128;
        final int EncryptDataSize = 100;
        byte[] cipherBytes = {};

        byte[] buffer = {};

        // 100 bytes per block when encrypting, 128 for any other mode.
        int bufferSize = (mode == Cipher.ENCRYPT_MODE) ? EncryptDataSize : RSAKeyBytes;

        byte[] bufferBytes = new byte[bufferSize];

        int i = 0;

        while (i < dataBytes.length)
        {
            // A full block is flushed only when the next byte would start a new one, at i = 100,
            // 200 and so on. The last block is left for the doFinal after the loop.
            if (i > 0 && i % bufferSize == 0)
            {
                // it's reached maximum length now, we need to encrypt / decrypt the data now
                buffer = cipher.doFinal(bufferBytes);

                cipherBytes = concatBytes(cipherBytes, buffer);

                // create a new buffer
                int nextSize = bufferSize;
                if (i + bufferSize > dataBytes.length)
                {
                    // the rest of the dataBytes is less than bufferSize, create whatever left in the buffer
                    nextSize = dataBytes.length - i;
                }
                bufferBytes = new byte[nextSize];
            }

            // append current value dataBytes[i] to buffer
            bufferBytes[i % bufferSize] = dataBytes[i];

            i++;
            // A nonzero controlFlag stops after copying the first byte.
            if (flag != 0)
            {
                break;
            }
        }

        // not forgetting a last block
        buffer = cipher.doFinal(bufferBytes);
        return concatBytes(cipherBytes, buffer);
    }

    private static byte[] concatBytes(byte[] a, byte[] b)
    {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Merges the four lists into one TreeSet, so the digest ignores list order, repeats, and which
     * list a value came from. Null lists are skipped. If every list is null, the result is the hex
     * digest of no input. On failure the error is logged and an empty string is returned.
     */
    public static String computeDigest(List<String> appKeys, List<String> appVersions,
                                       List<String> experimentNames, List<String> eventNames)
    {
        String digest;

        try
        {
            SortedSet<String> sortedKeyVersionSet = new TreeSet<String>();

            if (appKeys != null)
            {
                sortedKeyVersionSet.addAll(appKeys);
            }

            if (appVersions != null)
            {
                sortedKeyVersionSet.addAll(appVersions);
            }

            if (experimentNames != null)
            {
                sortedKeyVersionSet.addAll(experimentNames);
            }

            if (eventNames != null)
            {
                sortedKeyVersionSet.addAll(eventNames);
            }

            // The digest algorithm is named in strings[7], and values are encoded with the charset
            // in strings[6].
            MessageDigest messageDigest = MessageDigest.getInstance(strings[7]);
            for (String value : sortedKeyVersionSet)
            {
                // Two zero bytes before each value keep the split points in the hash. For example,
                // "ab","c" hashes 00 00 a b 00 00 c, while "a","bc" hashes 00 00 a 00 00 b c.
                messageDigest.update((byte) 0);
                messageDigest.update((byte) 0);
                messageDigest.update(value.getBytes(strings[6]));
            }

            byte[] hash = messageDigest.digest();
            digest = toHexString(hash);
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.errorThrowable(className, strings[4], e);
            digest = "";
        }
        catch (UnsupportedEncodingException e)
        {
            Logger.errorThrowable(className, strings[5], e);
            digest = "";
        }

        return digest;
    }

    /**
     * Turns a whole Double or Float into a Long so that 3.0 and 3 both print as "3" for the
     * checksum. Values with fractions, NaN and values beyond the long range fail the equality test
     * and stay as they are; for example, (long) NaN is 0, which is not equal to NaN.
     */
    private static Object normalizeNumber(Object object)
    {
        if (object instanceof Double)
        {
            double doubleValue = (Double) object;
            if (doubleValue == (long) doubleValue)
            {
                return (long) doubleValue;
            }

            if (BuildFlags.controlFlag == 0)
            {
                return object;
            }
        }

        if (object instanceof Float)
        {
            float floatValue = (Float) object;
            if (floatValue == (long) floatValue)
            {
                return (long) floatValue;
            }
        }

        return object;
    }

    /**
     * Checksum of a value tree. Collections XOR their element checksums, maps use
     * computeMapChecksum, null hashes the bytes of strings[3], and any other value hashes the
     * default-charset bytes of its normalized toString. Each result is a fresh Adler32 value.
     */
    public static long computeChecksum(Object object)
    {
        int flag = BuildFlags.controlFlag;
        Adler32 checksum = new Adler32();
        if (object instanceof Collection)
        {
            // XOR makes element order irrelevant. Two equal elements cancel, so a list of two
            // identical items yields the same c as an empty one.
            long c = 0;
            for (Object element : (Collection<?>) object)
            {
                c ^= computeChecksum(element);
                if (flag != 0)
                {
                    break;
                }
            }
            // The combined value is fed in as eight bytes so that a collection and a plain value
            // are hashed through different inputs.
            updateChecksum(checksum, c);
            if (flag == 0)
            {
                return checksum.getValue();
            }
        }
        if (object instanceof Map)
        {
            long mapChecksum = computeMapChecksum((Map<?, ?>) object);
            updateChecksum(checksum, mapChecksum);
            if (flag == 0)
            {
                return checksum.getValue();
            }
        }
        if (object == null)
        {
            checksum.update(strings[3].getBytes());
            if (flag != 0)
            {
                checksum.update(normalizeNumber(object).toString().getBytes());
            }
        } else
        {
            Object normalized = normalizeNumber(object);
            String data = normalized.toString();
            checksum.update(data.getBytes());
        }

        return checksum.getValue();
    }

    /**
     * For each entry, Adler32 runs over the key checksum and then the value checksum. The
     * per-entry results are XORed, so entry order does not matter but swapping a key with its
     * value does. An empty map returns 0.
     */
    public static long computeMapChecksum(Map<?, ?> object)
    {
        int flag = BuildFlags.controlFlag;
        long c = 0;
        Adler32 checksum = new Adler32();
        for (Map.Entry<?, ?> entry : object.entrySet())
        {
            updateChecksum(checksum, computeChecksum(entry.getKey()));
            updateChecksum(checksum, computeChecksum(entry.getValue()));
            c ^= checksum.getValue();
            // Reset so that each entry's checksum is independent of the entries before it.
            checksum.reset();
            if (flag != 0)
            {
                break;
            }
        }
        return c;
    }

    /**
     * Feeds value as eight big-endian bytes (ByteBuffer's default order); for example, 1 becomes
     * 00 00 00 00 00 00 00 01.
     */
    public static void updateChecksum(Checksum checksum, long value)
    {
        ByteBuffer buffer = ByteBuffer.allocate(8).putLong(value);
        byte[] bytes = buffer.array();
        checksum.update(bytes, 0, bytes.length);
    }

    /**
     * Does nothing unless BuildConfig.serializationCheck is set. Otherwise it serializes o into a
     * discarded buffer, so a NotSerializableException, which is an IOException, is logged as an
     * error rather than thrown.
     */
    public static void verifySerializable(Object o)
    {
        if (!BuildConfig.serializationCheck)
        {
            return;
        }

        try
        {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(new ByteArrayOutputStream());
            objectOutputStream.writeObject(o);
        }
        catch (IOException e)
        {
            Logger.errorThrowable(className, strings[2], e);
        }
    }
}
