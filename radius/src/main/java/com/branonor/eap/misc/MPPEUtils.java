/*
 * Encrypts two MPPE keys and adds them to a RADIUS reply as vendor-specific attributes. addMPPE
 * gives each key a random two-byte salt. encryptMPPE prefixes a length byte and XORs 16-byte
 * blocks with an MD5 chain started from secret, auth and salt. computeMSAttr wraps the salt and
 * ciphertext in an attribute body. getMPPEKeys and getPHashRound are standalone helpers: one
 * slices key material and the other computes one HMAC round.
 */
package com.branonor.eap.misc;

import com.branonor.eap.packet.EAPConstants;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.RadiusPacket;

public class MPPEUtils
{

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Zero-pads the shorter array to the longer length and then XORs byte by byte. For example,
	 * {0x01,0x02,0x03} and {0xFF} give {0xFE,0x02,0x03}; encryptMPPE relies on this to bring a
	 * short last block up to 16 bytes.
	 */
	public static byte[] arrayXor(byte[] argLeft, byte[] argRight)
	{
		if (argLeft == null || argRight == null)
			throw new NullPointerException("None of given arguments may be null!");

		if (argLeft.length != argRight.length)
		{
			if (argLeft.length > argRight.length)
			{
				// Pad the right one with zeroes
				byte[] buffer = new byte[argLeft.length];
				System.arraycopy(argRight, 0, buffer, 0, argRight.length);
				argRight = buffer;
			}
			else
			{
				// Pad the left one with zeroes
				byte[] buffer = new byte[argRight.length];
				System.arraycopy(argLeft, 0, buffer, 0, argLeft.length);
				argLeft = buffer;
			}
		}

		byte[] result = new byte[argLeft.length];

		for (int i=0; i<result.length; i++)
		{
			int preXor = argLeft[i] ^ argRight[i];
			result[i] = (byte)(0xff & preXor);
		}

		return result;

	}

	/**
	 * Returns bytes 0-31 and 32-63 as new arrays. Input shorter than 64 bytes yields zero-filled
	 * tails, input under 32 bytes makes the second copy throw, and bytes past 64 are ignored.
	 */
	public static ArrayList<byte[]> getMPPEKeys(byte[] keyMaterial)
	{
		ArrayList<byte[]> result = new ArrayList<byte[]>();

		result.add(Arrays.copyOfRange(keyMaterial, 0, 32));
		result.add(Arrays.copyOfRange(keyMaterial, 32, 64));

		return result;
	}

	/**
	 * Prepends one length byte and cuts the result into 16-byte blocks. The first block is XORed
	 * with MD5 of secret, auth and salt, and each later block with MD5 of secret and the previous
	 * ciphertext block. A 32-byte key gives 33 bytes, split into blocks of 16, 16 and 1, so 48
	 * bytes come back.
	 */
	public static byte[] encryptMPPE(byte[] plain, byte[] secret, byte[] auth, byte[] salt) throws NoSuchAlgorithmException
	{

		// Compute the value of the key field

		ByteBuffer lengthComp = ByteBuffer.allocate(4);
		ByteBuffer plainCompBuffer = ByteBuffer.allocate(plain.length + 1);
		// Only the low byte of the length is kept, so the recorded length is plain.length modulo
		// 256.
		lengthComp.putInt(plain.length);
		lengthComp.rewind();

		plainCompBuffer.put(lengthComp.get(3));
		plainCompBuffer.put(plain);

		byte[] plainKey = new byte[plainCompBuffer.array().length];
		System.arraycopy(plainCompBuffer.array(), 0, plainKey, 0, plainKey.length);

		// Now begin working on IV

		ByteBuffer concatAuth = ByteBuffer.allocate(secret.length + auth.length + salt.length);
		concatAuth.put(secret);
		concatAuth.put(auth);
		concatAuth.put(salt);

		MessageDigest md5 = MessageDigest.getInstance("MD5");

		byte[] digest = md5.digest(concatAuth.array());

		// Break down the message into 16 byte chunks, the last one will be truncated
		// and padded with zeroes if need be

		byte[][] splitBlocks = chunkArray(plainKey, 16);

		// Store encrypted bytes
		ByteBuffer encrypted = ByteBuffer.allocate(splitBlocks.length * 16);

		// Start XORing
		for (byte[] block : splitBlocks)
		{

			byte[] cipherBlock = arrayXor(block, digest);
			encrypted.put(cipherBlock);
			// cipherBlock is always 16 bytes here, because arrayXor padded the block to the digest
			// length, so each block depends on all earlier ones.
			digest = md5.digest(ByteBuffer.allocate(secret.length + cipherBlock.length)
											.put(secret)
											.put(cipherBlock)
											.array());

		}

		return encrypted.array();

	}

	/**
	 * Builds the header, the code, a length byte counting code, length and data, and then the data
	 * itself. The buffer leaves four bytes for the header. For 50 bytes of salt plus key, the
	 * length byte is 52 and 56 bytes are returned.
	 */
	public static byte[] computeMSAttr(byte attrCode, byte[] data)
	{

		ByteBuffer lenConv = ByteBuffer.allocate(4).putInt(data.length + 2);
		lenConv.rewind();
		byte shortLen = lenConv.get(3);

		ByteBuffer tlv = ByteBuffer.allocate(data.length + 6);
		tlv.put(EAPConstants.MS_VENDOR_HDR);
		tlv.put(attrCode);
		tlv.put(shortLen);
		tlv.put(data);

		return tlv.array();

	}

	/**
	 * Encrypts keys.get(0) and keys.get(1) with separate salts, appending code 17 for the first
	 * key and code 16 for the second. It modifies and returns the same reply object.
	 */
	public static RadiusPacket addMPPE(RadiusPacket reply, ArrayList<byte[]> keys, byte[] secret, byte[] auth) throws NoSuchAlgorithmException
	{

		// A random 2-byte binary string for the Salt field
		// The range keeps the highest bit of the low 16 bits set
		int rand1 = randRange(32768, 65535);
		// Inclusive bounds give values from 0x8000 to 0xFFFF. For example, 40000 is 0x9C40, which
		// yields the salt {0x9C, 0x40}.
		int rand2 = randRange(32768, 65535);

		ByteBuffer saltConv = ByteBuffer.allocate(4);
		saltConv.putInt(rand1);
		saltConv.rewind();

		// Assign the low 16 bits to the salt by copying only 3rd and 4th bytes
		byte[] salt1 = new byte[saltConv.array().length - 2];
		System.arraycopy(saltConv.array(), 2, salt1, 0, salt1.length);

		// clear moves the position back to zero, so the next putInt overwrites the same four
		// bytes; salt1 already holds its own copy.
		saltConv.clear();

		saltConv.putInt(rand2);
		saltConv.rewind();

		// Repeat same process for second salt
		byte[] salt2 = new byte[saltConv.array().length - 2];
		System.arraycopy(saltConv.array(), 2, salt2, 0, salt2.length);

		byte[] key1 = encryptMPPE(keys.get(0), secret, auth, salt1);
		byte[] key2 = encryptMPPE(keys.get(1), secret, auth, salt2);

		// Now build the VSAs

		ByteBuffer dataConcat = ByteBuffer.allocate(salt1.length + key1.length);
		dataConcat.put(salt1);
		dataConcat.put(key1);
		byte[] attrData1 = computeMSAttr((byte)17, dataConcat.array());

		dataConcat.clear();
		dataConcat = ByteBuffer.allocate(salt2.length + key2.length);

		dataConcat.put(salt2);
		dataConcat.put(key2);
		byte[] attrData2 = computeMSAttr((byte)16, dataConcat.array());

		reply.addAttribute(new RadiusAttribute(VendorSpecificAttribute.VENDOR_SPECIFIC, attrData1));
		reply.addAttribute(new RadiusAttribute(VendorSpecificAttribute.VENDOR_SPECIFIC, attrData2));

		return reply;

	}

	/**
	 * The span is increased by one so that to can be drawn. If from exceeds to, the bound is not
	 * positive and nextInt throws.
	 */
	private static int randRange(int from, int to)
	{

		return RANDOM.nextInt((to - from) + 1) + from;

	}

	/**
	 * The last chunk is shorter when the length is not a multiple of chunkSize, and no padding is
	 * added. For example, 33 bytes in chunks of 16 give 16, 16 and 1, and an empty array gives no
	 * chunks.
	 */
	private static byte[][] chunkArray(byte[] array, int chunkSize)
	{

		int numOfChunks = (int)Math.ceil((double)array.length / chunkSize);
		byte[][] output = new byte[numOfChunks][];

		for(int i = 0; i < numOfChunks; ++i)
		{

			int start = i * chunkSize;
			int length = Math.min(array.length - start, chunkSize);

			byte[] temp = new byte[length];
			System.arraycopy(array, start, temp, 0, length);
			output[i] = temp;

		}

		return output;

	}

	/**
	 * Calling init on every round discards earlier state in the shared Mac, so the result is one
	 * HMAC of seed under secret.
	 */
	public static byte[] getPHashRound(Mac hmac, SecretKeySpec secret, byte[] seed) throws InvalidKeyException
	{

		hmac.init(secret);
		hmac.update(seed);

		return hmac.doFinal();

	}
}
