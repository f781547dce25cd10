/*
 * Produces two kinds of ciphertext-like values for outgoing requests. aesEncrypt turns a request
 * payload into Base64 AES-CBC text using an IV and key passed in as strings; NetworkClient uses it
 * on every request body. encrypt splits an integer score into x values, each keeping a random
 * subset of the score's bits plus a fixed bit pattern chosen by its index; ScoreSubmitter joins
 * these into a checksum. The private helpers give encrypt the padded bit length, the per-index bit
 * pattern and the random bits.
 */
package com.meltedex.worker;

import android.util.Base64;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Crypto {

    /**
     * Only the first 32 UTF-8 bytes of the key (AES-256) and the first 16 of the IV are used;
     * shorter strings make the spec constructors throw, which is caught, so the result is then
     * null, as it is for any other failure.
     */
    static String aesEncrypt(String iv, String masterKey, String strToEncrypt) {
        String base64EncryptedString = null;
        try {
            byte[] ivBytes = iv.getBytes("utf-8");
            byte[] keyBytes = masterKey.getBytes("utf-8");
            SecretKeySpec key = new SecretKeySpec(keyBytes, 0, 32, "AES");

            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes, 0, 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] encryptedBytes = cipher.doFinal(strToEncrypt
                    .getBytes("utf-8"));
            base64EncryptedString = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64EncryptedString;
    }

    /**
     * For share i the key sets bits i, i+x, i+2x and so on, so each result holds n's bits at those
     * positions plus whichever other bits of n the random number has; OR-ing all x results gives
     * n. Example with n "5" (101) and x 5: padded to "00101", key for i 0 is 33, result is 1 or 5;
     * for i 2 the key is 132, result 4 or 5. A non-integer n makes parseInt throw
     * NumberFormatException.
     */
    public static List<String> encrypt(String n, int x) {
        String binaryOfN = Integer.toBinaryString(Integer.parseInt(n));
        String binaryWithPadding = padBinary(binaryOfN, x);
        int binLength = binaryWithPadding.length();

        List<String> encryptedNumbers = new ArrayList<String>();
        for (int i = 0; i < x; i++) {
            String key = generateKey(i, x, binLength / x);
            String randomBinaryNo = generateRandomBinaryNo(binLength);
            BigInteger bigKey = new BigInteger(key);
            BigInteger bigRandomBinaryNo = new BigInteger(randomBinaryNo);
            BigInteger a = bigKey.or(bigRandomBinaryNo);
            BigInteger nBig = new BigInteger(n);
            a = a.and(nBig);
            encryptedNumbers.add(a.toString());
        }
        return encryptedNumbers;
    }

    private static String generateRandomBinaryNo(int len) {
        BigInteger randomBinary = new BigInteger(len, new Random());
        String randomBinaryNo = String.valueOf(randomBinary);
        return randomBinaryNo;
    }

    /**
     * Adds x minus (length mod x) leading zeros, so a length already divisible by x still gets x
     * more zeros: "101" with x 5 becomes "00101", while "10101" becomes "0000010101".
     */
    private static String padBinary(String binaryOfN, int x) {
        int needZeros = x - (binaryOfN.length() % x);
        while (needZeros > 0) {
            binaryOfN = "0" + binaryOfN;
            needZeros--;
        }
        return binaryOfN;
    }

    /**
     * Sums 2^(c*x+i) for c from 0 to limit inclusive, then returns the sum as a decimal string
     * that encrypt parses into a BigInteger.
     */
    private static String generateKey(int i, int x, int limit) {
        double keySum = 0;
        for (long c = 0; c <= limit; c++) {
            double a = Math.pow(2, (c * x + i));
            keySum += a;
        }
        long key = (long) keySum;
        return String.valueOf(key);
    }

}
