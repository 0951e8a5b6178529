/**
 * The AES block cipher CryptoHelper uses.
 */
public class BlockCipher extends org.bouncycastle.crypto.engines.AESLightEngine {}
