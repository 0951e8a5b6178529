/**
 * The AES key CryptoHelper passes to BlockCipher.init.
 */
public class CipherKey extends org.bouncycastle.crypto.params.KeyParameter { public CipherKey(byte[] k) { super(k); } }
