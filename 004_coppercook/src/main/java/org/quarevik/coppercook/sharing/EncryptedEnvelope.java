package org.quarevik.coppercook.sharing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.UUID;

/**
 * Encrypted wire format for recipe sharing payloads.
 *
 * <ul>
 *   <li>{@code senderId} — who shared the recipe</li>
 *   <li>{@code encryptedKey} — AES session key, wrapped with the subscriber's RSA public key</li>
 *   <li>{@code iv} — AES-GCM initialization vector</li>
 *   <li>{@code ciphertext} — the AES-GCM-encrypted payload</li>
 * </ul>
 *
 * @param senderId     UUID of the sharing user
 * @param encryptedKey RSA-OAEP-wrapped AES-256 key
 * @param iv           AES-GCM IV
 * @param ciphertext   AES-GCM encrypted payload bytes
 */
record EncryptedEnvelope(
        UUID senderId,
        byte[] encryptedKey,
        byte[] iv,
        byte[] ciphertext
) {

    /**
     * Serializes the envelope to bytes in a simple length-prefixed format.
     *
     * <pre>
     * [16 bytes senderId (MSB 8 + LSB 8)]
     * [4 bytes encryptedKey length][encryptedKey bytes]
     * [4 bytes iv length][iv bytes]
     * [4 bytes ciphertext length][ciphertext bytes]
     * </pre>
     */
    public byte[] toBytes() {
        // All integers are written big-endian by DataOutputStream. With a 2048-bit RSA key and a
        // 12-byte IV, the output is 16 + 4 + 256 + 4 + 12 + 4 + N = 296 + N bytes for N ciphertext
        // bytes.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {

            // senderId as 16 bytes
            dos.writeLong(senderId.getMostSignificantBits());
            dos.writeLong(senderId.getLeastSignificantBits());

            // encryptedKey
            dos.writeInt(encryptedKey.length);
            dos.write(encryptedKey);

            // iv
            dos.writeInt(iv.length);
            dos.write(iv);

            // ciphertext
            dos.writeInt(ciphertext.length);
            dos.write(ciphertext);

            // Flushed before toByteArray so that any bytes held by the wrapper reach the array.
            dos.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream cannot throw IOException
            throw new IllegalStateException("Failed to serialize envelope", e);
        }
    }

    /**
     * Serializes the envelope to a Base64 string.
     */
    public String toBase64() {
        return Base64.getEncoder().encodeToString(toBytes());
    }

    /**
     * Deserializes an envelope from the byte format produced by {@link #toBytes()}.
     *
     * @throws IOException if the data is malformed
     */
    public static EncryptedEnvelope fromBytes(byte[] data) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             DataInputStream dis = new DataInputStream(bais)) {

            // Input shorter than 16 bytes ends in an EOFException, which is an IOException.
            long mostSig = dis.readLong();
            long leastSig = dis.readLong();
            UUID senderId = new UUID(mostSig, leastSig);

            int keyLen = dis.readInt();
            // The length caps bound allocations from untrusted input before readNBytes runs. A
            // negative or oversized prefix is rejected.
            if (keyLen < 0 || keyLen > 1024) {
                throw new IOException("Invalid encrypted key length: " + keyLen);
            }
            // readNBytes returns a shorter array instead of throwing when the data ends early. Any
            // bytes after the ciphertext are ignored.
            byte[] encryptedKey = dis.readNBytes(keyLen);

            int ivLen = dis.readInt();
            if (ivLen < 0 || ivLen > 64) {
                throw new IOException("Invalid IV length: " + ivLen);
            }
            byte[] iv = dis.readNBytes(ivLen);

            int ctLen = dis.readInt();
            if (ctLen < 0 || ctLen > 20_000_000) {
                throw new IOException("Invalid ciphertext length: " + ctLen);
            }
            byte[] ciphertext = dis.readNBytes(ctLen);

            return new EncryptedEnvelope(senderId, encryptedKey, iv, ciphertext);
        }
    }

    /**
     * Deserializes an envelope from a Base64 string.
     */
    public static EncryptedEnvelope fromBase64(String base64) throws IOException {
        // Invalid Base64 throws IllegalArgumentException here, not IOException.
        byte[] data = Base64.getDecoder().decode(base64);
        return fromBytes(data);
    }
}
