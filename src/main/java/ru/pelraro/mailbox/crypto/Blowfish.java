package ru.pelraro.mailbox.crypto;

import ru.pelraro.util.BlowfishConstants;
import ru.pelraro.util.MiscUtils;

public class Blowfish {

	/**
	 * Encrypt data and convert it to hex String
	 *
	 * @param key the key
	 * @param data the data, padded with zero bytes to a multiple of 8
	 * @return the encrypted data as hex String
	 */
	public static final String encryptToString(String key, String data){
		// getBytes uses the platform default charset, so the same text can give different bytes
		// and hex on another charset.
		byte[] kBytes = key.getBytes(), dBytes = data.getBytes();


		// Example: 13 bytes get 3 zero bytes and become 16. Empty data gets no padding and gives
		// an empty hex string.
		if(dBytes.length % 8 != 0)
		{
			//if data size is not a multiple of 8
			//we need to add extra space to dBytes;
			int extraSpace = 8 - (dBytes.length % 8);
			byte[] newDataBytes = new byte[dBytes.length + extraSpace];
			System.arraycopy(dBytes, 0, newDataBytes, 0, dBytes.length);
			dBytes = newDataBytes;
		}

		Blowfish.encrypt(kBytes, kBytes.length, dBytes, dBytes.length);

		return MiscUtils.toHexString(dBytes);
	}

    public static final void encrypt(byte[] key, int keysize, byte[] data, int dataSize)
    {
        int[] pArray = expandKey(key,keysize);

        encryptBlocks(pArray, data, dataSize);
    }

    public static final void decrypt(byte[] key, int keysize, byte[] data, int dataSize)
    {
        int[] pArray = expandKey(key,keysize);

        decryptBlocks(pArray, data, dataSize);
    }

    private static final int[] expandKey(byte[] key, int keysize)
    {
        // Layout: four 256-entry S-boxes at 0 to 1023, then the 18 P entries at 1024 to 1041.
        int[] pArray = new int[1042];

       	System.arraycopy(BlowfishConstants.INITIAL_STATE,0,pArray,0,1042);

        for(int i=0,j=0;i<18;i++)
        {
            int data = 0;

            //pack 4 bytes from the key into the integer
            //the key may be shorter then the pArray
            //if at the end of key we restart at the beginning

            for(int k=0;k<4;j++,k++)
            {
                // Key bytes are packed big-endian and the key wraps around. With keysize 5, word 0
                // uses bytes 0,1,2,3 and word 1 uses bytes 4,0,1,2. A keysize of 0 throws
                // ArithmeticException.
                data = (data << 8) | (key[j%keysize] & 0x0FF);
            }

            pArray[1024+i] = pArray[1024+i] ^ data;
        }

        //now we want to encrypt all the following data with the algorithm

        byte[] data = new byte[8];

        // data starts as zeros and each output is encrypted again with the state changed so far. P
        // entries are replaced first, then the S-boxes, and this order must be kept.
        for(int i=0;i<18;i+=2)
        {
            encryptBlocks(pArray,data,8);

            pArray[1024+i]= Blowfish.readWord(data,0);
            pArray[1024+i+1]= Blowfish.readWord(data,4);
        }

        //and also all the sbox values

        for(int i=0;i<4;i++)
        {
            for(int k=0;k<256;k+=2)
            {
                encryptBlocks(pArray,data,8);

                pArray[(i<<8)+k]=Blowfish.readWord(data,0);
                pArray[(i<<8)+k+1]=Blowfish.readWord(data,4);
            }
        }

        return pArray;
    }


    private static final int feistelRound(int[] pArray,int data)
    {
	    //this is the Feistel function F


        int i1,i2,i3,i4;

        //first byte
		i1 = (pArray[data >>> 24]);
        //second byte
        i2 = (pArray[256+(0x0FF & (data>>16))]);
        //third byte
        i3 = (pArray[512+(0x0FF & (data>>8))]);
        //fourth byte
        i4 = (pArray[768+(0x0FF & data)]);

        // Java int addition wraps modulo 2^32.
        return ((i1+i2)^i3)+i4;
    }

    /**
     * Reads 4 bytes little-endian, which differs from the big-endian key packing in expandKey.
     */
    private static final int readWord(byte[] input, int offset)
    {
        int retVal=0;

        for(int i=3;i>=0;i--)
        {
            retVal=(retVal<<8) | (input[offset+i] & 0x0FF);
        }

        return retVal;
    }

	private static final void writeWord(int src, byte[] dest, int offset)
	{
        dest[offset]=(byte)src;
        dest[offset+1]=(byte)(src>>8);
        dest[offset+2]=(byte)(src>>16);
	    dest[offset+3]=(byte)(src>>24);
	}

	private static final void encryptBlocks(int[] pArray,byte[] data, int dataSize)
	{
		// dataSize>>3 counts only whole 8-byte blocks, so a partial trailing block is left
		// unchanged.
		for(int i=0;i<(dataSize>>3);i++)
        {
            int curr=i<<3;

            int left=Blowfish.readWord(data,curr);
            int right=Blowfish.readWord(data,curr+4);

            for(int k=0;k<16;k++)
            {
                int temp=left^pArray[1024+k];

                left=feistelRound(pArray,temp);
                left=left^right;
                right=temp;
            }

            int temp=left^pArray[1024+16];
            right=right^pArray[1024+17];
            left=temp;

            Blowfish.writeWord(right,data,curr);
            Blowfish.writeWord(left,data,curr+4);
        }
	}

	private static final void decryptBlocks(int[] pArray,byte[] data, int dataSize)
	{
		for(int i=0;i<(dataSize>>3);i++)
        {
            int curr=i<<3;

            int left=Blowfish.readWord(data,curr);
            int right=Blowfish.readWord(data,curr+4);

            // Uses the P entries in reverse order, 17 down to 2, then 1 and 0, mirroring
            // encryptBlocks.
            for(int k=17;k>1;k--)
            {
                int temp=left^pArray[1024+k];

                left=feistelRound(pArray,temp);
                left=left^right;
                right=temp;
            }

            int temp=left^pArray[1024+1];
            right=right^pArray[1024];
            left=temp;

            Blowfish.writeWord(right,data,curr);
            Blowfish.writeWord(left,data,curr+4);
        }
	}



}
