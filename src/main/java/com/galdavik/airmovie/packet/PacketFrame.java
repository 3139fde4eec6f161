/*
 * Builds and parses a binary frame that carries a UTF-8 string as a deflated payload behind a
 * 55-byte header protected by Adler-32 checksums. On send, DataToStream compresses the text and
 * checksums the password and payload. FrameHToN then byte-swaps and checksums the header, and
 * ConvertPFToByte lays out the header followed by the payload. On receive, StreamToData has
 * ConvertByteToPF read the header into the caller's frame, and FrameNToH recomputes its checksum
 * the same way; inflating the payload is a separate Decompress call. Both directions share the
 * static swap helpers and AMAdler32, so a change to the swap or checksum order on one side breaks
 * the other.
 */
package com.galdavik.airmovie.packet;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The public fields hold one frame header; their order on the wire is fixed by ConvertPFToByte and
 * ConvertByteToPF, not by the order they are declared in.
 */
public class PacketFrame {
    
	/**
	 * ConvertPFToByte writes exactly slots 0 to 3, but the swap and checksum loops walk the whole
	 * array, so its length must stay four for the two to agree.
	 */
	public int[] dwTag = new int[PacketConstant.PACKET_TAGSIZE];
	public int dwMagicNumber = PacketConstant.PACKET_MAGICNUMBER;		    // Magic number
	/**
	 * wRevision and wFrameSize are swapped by FrameHToN but left out of the header checksum, so
	 * FrameNToH does not detect a change to either.
	 */
	public short wRevision = PacketConstant.PACKET_REVISION;
	/**
	 * PACKET_SIZE is the sum of the fields in ConvertPFToByte: 4+2+2+4 + 4*4 tags + 1+4+4+4 + 1+4 +
	 * 1+4+4 = 55.
	 */
	public short wFrameSize = PacketConstant.PACKET_SIZE;	        // header size in bytes
	
	public int dwFrameCrc;		// checksum over the header fields
    
    /**
     * cbCompressed, cbDataType and cbDecrypted are single bytes, so they are written without a
     * swap and are not covered by the header checksum.
     */
    public byte cbCompressed = 1;
    public int dwcompressedSize;        // size after compression
	public int dwOriginalSize;          // size before compression, needed to inflate the data again
	public int dwDataCrc;		// checksum over the compressed payload
	public byte cbDataType = 1;

    public int dwPasswdCrc;             // checksum of the password, 0 if none
    public byte cbDecrypted;
	/**
	 * dwDecryptedSize and dwEncryptedSize stay 0 in DataToStream, but they are still swapped and
	 * included in the header checksum.
	 */
	public int dwDecryptedSize;
	public int dwEncryptedSize;
    
    // deflate cannot expand data by more than this factor
    private static final int MAX_DEFLATE_RATIO = 1032;

    public PacketFrame(){}

    /**
     * Builds the frame in a fresh PacketFrame, so this instance's fields are never read or
     * changed. The result is the 55 header bytes followed by the deflated UTF-8 bytes. passwd only
     * sets dwPasswdCrc and does not transform the payload.
     */
    public byte[] DataToStream(String txData, int passwd){
        PacketFrame pFrame = new PacketFrame();
        byte[] result = null;
        byte[] orgData = null;
        byte[] utf8Data = null;

        try {          
          utf8Data = txData.getBytes("UTF-8");
          // Compress sets dwOriginalSize and dwcompressedSize, which must be final before
          // FrameHToN swaps and checksums them.
          orgData = Compress(pFrame, utf8Data);
        } catch (UnsupportedEncodingException e) {
          Log.e("encoding", "Error");
          e.printStackTrace();
        }
        
        // Password checksum, only when a password is used
        if(passwd != 0){
            // Only a nonzero passwd is checksummed, so a zero passwd leaves the field at 0 instead
            // of the 0x00040001 that four zero bytes would give from the start value 1.
            pFrame.dwPasswdCrc = GetValueCrc32(passwd,GetFirstCrc32());
        }       
        
        // Payload checksum
        pFrame.dwDataCrc = GetDataCrc32(orgData, GetFirstCrc32());
        
        // FrameHToN swaps fields in place and checksums the swapped values, so it must run after
        // every header field is set, and only once.
        FrameHToN(pFrame);
        result = ConvertPFToByte(pFrame, orgData);
        
        return result;
        
    }   
    
    /**
     * Fills the caller's pFrame from the header bytes and returns true only when the recomputed
     * header checksum equals the stored one. dwDataCrc is not compared here and the payload is not
     * inflated. An array shorter than the header makes ByteBuffer throw BufferUnderflowException
     * instead of returning false.
     */
    public boolean StreamToData(byte[] txDataByte, PacketFrame pFrame)
    {      
        boolean convertResult = ConvertByteToPF(pFrame, txDataByte); 
        // FrameNToH swaps only local copies, so pFrame keeps the host-order values that
        // ConvertByteToPF read.
        boolean crcResult = FrameNToH(pFrame);
        
        return convertResult && crcResult;
    }
    
    /**
     * Deflates in one call into a buffer 50 bytes longer than the input, then copies out only
     * getTotalOut bytes. Example: 1000 input bytes use a 1050-byte buffer, and the returned array
     * is exactly as long as the deflated output. The default Deflater writes the zlib wrapper,
     * which is what the default Inflater in Decompress expects.
     */
    private byte[] Compress(final PacketFrame pFrame, byte[] input)
    {
        pFrame.dwOriginalSize = input.length;
        
        final Deflater deflater = new Deflater();
        deflater.setInput(input, 0, input.length);
        deflater.finish();
        
        // Compress
        byte[] buff = new byte[input.length+50];
        deflater.deflate(buff);
        pFrame.dwcompressedSize = deflater.getTotalOut();
        // getTotalOut is read before end, because a closed Deflater throws on further calls.
        deflater.end();
        
        // Trim to the compressed size
        byte[] out = new byte[pFrame.dwcompressedSize];
        System.arraycopy(buff, 0, out, 0, pFrame.dwcompressedSize);
        
        return out;
    }
    
    /**
     * Returns a new array of exactly inflatedSize bytes, or null for an out-of-range size or
     * corrupt data. inflate is called once, so the array keeps its full length even when fewer
     * bytes are produced.
     */
    public byte[] Decompress(byte[] input, int inflatedSize)
    {
        // The long cast keeps the bound from overflowing int: 3,000,000 bytes times 1032 is past
        // Integer.MAX_VALUE. A 100-byte input allows up to 103,200 bytes, and 0 passes and yields
        // an empty array.
        if(inflatedSize < 0 || inflatedSize > (long)input.length * MAX_DEFLATE_RATIO){
            Log.e("Decompress", String.format("inflated size out of range : [%d]", inflatedSize));
            return null;
        }

        Inflater decompress = new Inflater(); 
        decompress.setInput(input, 0, input.length);
        
        // Decompress
        byte[] buff = new byte[inflatedSize];
        try{               
            decompress.inflate(buff);  
        
        }catch(DataFormatException e){
            Log.e("Decompress", "\uc555\ucd95 \ud574\uc81c \uc2e4\ud328");
            e.printStackTrace();
            // end frees the native zlib state and is called on both the failure and success paths.
            decompress.end();
            return null;
        }
        
        decompress.end();
        
        return buff;
    }
    
    /**
     * Returns 1, the Adler-32 start value, because AMAdler32 returns 1 for a null buffer whatever
     * its first argument is.
     */
    public static int GetFirstCrc32()
    {
        return (int)AMAdler32(0, null, 0);
    }       
    
    /**
     * Feeds dwVal as four bytes, most significant first, continuing from initCrc32 so that calls
     * can be chained. From 1 with 0x01020304, s1 goes 2, 4, 7, 11 and s2 goes 2, 6, 13, 24, which
     * gives 0x0018000B.
     */
    public static int GetValueCrc32(int dwVal, int initCrc32)
    {
        byte[] bVals = new byte[4];
        
        // The byte cast keeps only the low eight bits, dropping the sign bits that the arithmetic
        // shift brings in for negative values.
        bVals[0] = (byte) ((dwVal & 0xff000000) >> 24);
        bVals[1] = (byte) ((dwVal & 0x00ff0000) >> 16);
        bVals[2] = (byte) ((dwVal & 0x0000ff00) >> 8);
        bVals[3] = (byte) ((dwVal & 0x000000ff));

        return (int)AMAdler32(initCrc32, bVals, bVals.length);
    }
    
    public static int GetDataCrc32(byte[] bData, int crc32)
    {  
        return (int)AMAdler32(crc32, bData, bData.length);
    }
    
    /**
     * Reverses the four bytes only on a little-endian host and otherwise returns the value
     * unchanged; for example, 0x11223344 becomes 0x44332211.
     */
    public static int LittleToBigEndian(int dwValue){
        
        int retVal = dwValue;
        
        if(ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()){
            byte[] tBytes = new byte[4];
            int tmp;
            
            tBytes[0] = (byte)((dwValue & 0xff000000) >> 24);
            tBytes[1] = (byte)((dwValue & 0x00ff0000) >> 16);
            tBytes[2] = (byte)((dwValue & 0x0000ff00) >> 8);
            tBytes[3] = (byte)((dwValue & 0x000000ff));
            
            tmp = 0;
            // A byte is sign-extended to int before the shift, so without the masks a byte such as
            // 0x80 would set all the upper bits of tmp.
            tmp |= (tBytes[3] << 24)    & 0xff000000;
            tmp |= (tBytes[2] << 16)    & 0x00ff0000;
            tmp |= (tBytes[1] << 8)     & 0x0000ff00;
            tmp |= (tBytes[0])          & 0x000000ff;
            
            retVal = tmp;
        }
        
        return retVal;
    }
    
    /**
     * Applies the same reversal only on big-endian hosts, so on a little-endian host it returns
     * its argument unchanged.
     */
    public static int BigToLittleEndian(int dwValue){
        
        int retVal = dwValue;
        
        if(ByteOrder.BIG_ENDIAN == ByteOrder.nativeOrder()){
            byte[] tBytes = new byte[4];
            int tmp;
            
            tBytes[0] = (byte)((dwValue & 0xff000000) >> 24);
            tBytes[1] = (byte)((dwValue & 0x00ff0000) >> 16);
            tBytes[2] = (byte)((dwValue & 0x0000ff00) >> 8);
            tBytes[3] = (byte)((dwValue & 0x000000ff));
            
            tmp = 0;
            tmp |= (tBytes[3] << 24)    & 0xff000000;
            tmp |= (tBytes[2] << 16)    & 0x00ff0000;
            tmp |= (tBytes[1] << 8)     & 0x0000ff00;
            tmp |= (tBytes[0])          & 0x000000ff;
            
            retVal = tmp;
        }
        
        return retVal;
    }
    
    /**
     * Each byte is cast to long before shifting, because an int shift uses only the low five bits
     * of the count, so 56 would act as 24.
     */
    public static long BigToLittleEndian(long dwValue){
        
        long retVal = dwValue;
        
        if(ByteOrder.BIG_ENDIAN == ByteOrder.nativeOrder()){
            byte[] tBytes = new byte[8];
            long tmp;
            
            tBytes[0] = (byte)((dwValue & 0xff00000000000000L) >> 56);
            tBytes[1] = (byte)((dwValue & 0x00ff000000000000L) >> 48);
            tBytes[2] = (byte)((dwValue & 0x0000ff0000000000L) >> 40);
            tBytes[3] = (byte)((dwValue & 0x000000ff00000000L) >> 32);
            tBytes[4] = (byte)((dwValue & 0x00000000ff000000L) >> 24);
            tBytes[5] = (byte)((dwValue & 0x0000000000ff0000L) >> 16);
            tBytes[6] = (byte)((dwValue & 0x000000000000ff00L) >> 8);
            tBytes[7] = (byte)((dwValue & 0x00000000000000ffL));
            
            tmp = 0;
            tmp |= ((long)tBytes[7] << 56)   & 0xff00000000000000L;
            tmp |= ((long)tBytes[6] << 48)   & 0x00ff000000000000L;
            tmp |= ((long)tBytes[5] << 40)   & 0x0000ff0000000000L;
            tmp |= ((long)tBytes[4] << 32)   & 0x000000ff00000000L;
            tmp |= ((long)tBytes[3] << 24)   & 0x00000000ff000000L;
            tmp |= ((long)tBytes[2] << 16)   & 0x0000000000ff0000L;
            tmp |= ((long)tBytes[1] << 8)    & 0x000000000000ff00L;
            tmp |= ((long)tBytes[0])         & 0x00000000000000ffL;
            
            retVal = tmp;
        }
        
        return retVal;
    }
    
    /**
     * The compound |= narrows the int result to short implicitly. On a little-endian host, 0x1234
     * becomes 0x3412.
     */
    public static short LittleToBigEndian(short dwValue){
        
        short retVal = dwValue;
        
        if(ByteOrder.LITTLE_ENDIAN == ByteOrder.nativeOrder()){
            byte[] tBytes = new byte[2];
            short tmp;
            
            tBytes[0] = (byte)((dwValue & 0xff00) >> 8);
            tBytes[1] = (byte)((dwValue & 0x00ff));
            
            tmp = 0;
            tmp |= (tBytes[1] << 8)    & 0xff00;
            tmp |= (tBytes[0])         & 0x00ff;
            
            retVal = tmp;
        }
        
        return retVal;
    }
    
    /**
     * Chains the checksum over the swapped magic number, the six size and checksum fields and each
     * tag, 11 values with four tags. The checksum is swapped last so that, written little-endian,
     * it goes out most significant byte first like the other fields. Always returns true.
     */
    private boolean FrameHToN(PacketFrame pFrame){
        
        pFrame.dwMagicNumber = LittleToBigEndian(pFrame.dwMagicNumber);
        pFrame.wRevision = LittleToBigEndian(pFrame.wRevision);
        pFrame.wFrameSize = LittleToBigEndian(pFrame.wFrameSize);
        pFrame.dwcompressedSize = LittleToBigEndian(pFrame.dwcompressedSize);
        pFrame.dwOriginalSize = LittleToBigEndian(pFrame.dwOriginalSize);
        pFrame.dwDataCrc = LittleToBigEndian(pFrame.dwDataCrc);        
        pFrame.dwPasswdCrc = LittleToBigEndian(pFrame.dwPasswdCrc);         
        pFrame.dwDecryptedSize = LittleToBigEndian(pFrame.dwDecryptedSize);
        pFrame.dwEncryptedSize = LittleToBigEndian(pFrame.dwEncryptedSize);
        
        for(int i = 0; i< pFrame.dwTag.length ; i++){
            pFrame.dwTag[i] = LittleToBigEndian(pFrame.dwTag[i]);
        }
        
        pFrame.dwFrameCrc = GetValueCrc32(pFrame.dwMagicNumber,GetFirstCrc32());    
        pFrame.dwFrameCrc = GetValueCrc32(pFrame.dwcompressedSize,pFrame.dwFrameCrc);
        pFrame.dwFrameCrc = GetValueCrc32(pFrame.dwOriginalSize,pFrame.dwFrameCrc); 
        pFrame.dwFrameCrc = GetValueCrc32(pFrame.dwDataCrc,pFrame.dwFrameCrc);
        pFrame.dwFrameCrc = GetValueCrc32(pFrame.dwPasswdCrc,pFrame.dwFrameCrc);
        pFrame.dwFrameCrc = GetValueCrc32(pFrame.dwDecryptedSize,pFrame.dwFrameCrc);
        pFrame.dwFrameCrc = GetValueCrc32(pFrame.dwEncryptedSize,pFrame.dwFrameCrc);
        
        for(int i = 0; i< pFrame.dwTag.length ; i++){
            pFrame.dwFrameCrc = GetValueCrc32(pFrame.dwTag[i],pFrame.dwFrameCrc);
        }
        
        pFrame.dwFrameCrc = LittleToBigEndian(pFrame.dwFrameCrc);
        return true; 
    }
    
    /**
     * Swaps local copies exactly as FrameHToN did before it checksummed, so on hosts of the same
     * byte order both sides checksum identical values.
     */
    private boolean FrameNToH(PacketFrame pFrame){
        int dwMagicNumber = LittleToBigEndian(pFrame.dwMagicNumber);
        int dwcompressedSize = LittleToBigEndian(pFrame.dwcompressedSize);
        int dwOriginalSize = LittleToBigEndian(pFrame.dwOriginalSize);
        int dwDataCrc = LittleToBigEndian(pFrame.dwDataCrc);        
        int dwPasswdCrc = LittleToBigEndian(pFrame.dwPasswdCrc);         
        int dwDecryptedSize = LittleToBigEndian(pFrame.dwDecryptedSize);
        int dwEncryptedSize = LittleToBigEndian(pFrame.dwEncryptedSize);
        
        int crc32 = GetValueCrc32(dwMagicNumber,GetFirstCrc32());    
        crc32 = GetValueCrc32(dwcompressedSize,crc32);
        crc32 = GetValueCrc32(dwOriginalSize,crc32); 
        crc32 = GetValueCrc32(dwDataCrc,crc32);
        crc32 = GetValueCrc32(dwPasswdCrc,crc32);
        crc32 = GetValueCrc32(dwDecryptedSize,crc32);
        crc32 = GetValueCrc32(dwEncryptedSize,crc32);
        
        for(int i = 0; i < pFrame.dwTag.length; i++){
            int dwTagTmp = LittleToBigEndian(pFrame.dwTag[i]);
            crc32 = GetValueCrc32(dwTagTmp,crc32);
        }
        
        // The stored checksum is compared as read. A mismatch is logged and fails the frame.
        if(crc32 != pFrame.dwFrameCrc){
            Log.e("Framecrc",String.format("dwFrameCrc : [%x]",pFrame.dwFrameCrc));
            Log.e("crc32",String.format("crc32 : [%x]",crc32));
            Log.e("FrameNToH","Crc\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc74c");
        }
     
        return crc32 == pFrame.dwFrameCrc; 
    }
    
    /**
     * Writes the header little-endian, then the payload. On a little-endian host FrameHToN has
     * already reversed the fields, so the bytes go out most significant first, as
     * ConvertByteToPF's big-endian reads expect. The write order here must match the read order
     * there field for field.
     */
    private byte[] ConvertPFToByte(PacketFrame pFrame, byte[] oData){
            
        // Capacity is header plus payload, so array() returns exactly the frame with no trailing
        // bytes.
        ByteBuffer buff = ByteBuffer.allocate(oData.length + PacketConstant.PACKET_SIZE);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        
        buff.putInt(pFrame.dwMagicNumber);
        buff.putShort(pFrame.wRevision);
        buff.putShort(pFrame.wFrameSize);
        buff.putInt(pFrame.dwFrameCrc);
        buff.putInt(pFrame.dwTag[0]);
        buff.putInt(pFrame.dwTag[1]);
        buff.putInt(pFrame.dwTag[2]);
        buff.putInt(pFrame.dwTag[3]);
        buff.put(pFrame.cbCompressed);
        buff.putInt(pFrame.dwcompressedSize);
        buff.putInt(pFrame.dwOriginalSize);
        buff.putInt(pFrame.dwDataCrc);
        buff.put(pFrame.cbDataType);
        buff.putInt(pFrame.dwPasswdCrc);
        buff.put(pFrame.cbDecrypted);
        buff.putInt(pFrame.dwDecryptedSize);
        buff.putInt(pFrame.dwEncryptedSize);

        // put of a byte array copies bytes as they are, so this order change leaves the payload
        // untouched.
        buff.order(ByteOrder.BIG_ENDIAN);
        buff.put(oData);
        
        return buff.array();         
    }
    
    /**
     * Big-endian reads undo the swap FrameHToN made on a little-endian host, so each field comes
     * back as it was before sending. The buffer stops just past the header at byte 55 and the
     * payload is not copied out. Always returns true.
     */
    private boolean ConvertByteToPF(PacketFrame pFrame, byte[] oData){     
        
        ByteBuffer buff = ByteBuffer.wrap(oData, 0, oData.length);
        buff.order(ByteOrder.BIG_ENDIAN);
        
        pFrame.dwMagicNumber = buff.getInt();
        pFrame.wRevision = buff.getShort();
        pFrame.wFrameSize = buff.getShort();
        pFrame.dwFrameCrc = buff.getInt();
        pFrame.dwTag[0] = buff.getInt();
        pFrame.dwTag[1] = buff.getInt();
        pFrame.dwTag[2] = buff.getInt();
        pFrame.dwTag[3] = buff.getInt();
        pFrame.cbCompressed = buff.get();
        pFrame.dwcompressedSize = buff.getInt();
        pFrame.dwOriginalSize = buff.getInt();
        pFrame.dwDataCrc = buff.getInt();
        pFrame.cbDataType = buff.get();
        pFrame.dwPasswdCrc = buff.getInt();
        pFrame.cbDecrypted = buff.get();
        pFrame.dwDecryptedSize = buff.getInt();
        pFrame.dwEncryptedSize = buff.getInt();       

        // Every header field is logged in hex at error level on each parse.
        Log.e("dwMagicNumber",Integer.toHexString(pFrame.dwMagicNumber));
        Log.e("wRevision",Integer.toHexString(pFrame.wRevision));
        Log.e("wFrameSize",Integer.toHexString(pFrame.wFrameSize));
        Log.e("dwFrameCrc",Integer.toHexString(pFrame.dwFrameCrc));
        Log.e("dwTag[0]",Integer.toHexString(pFrame.dwTag[0]));
        Log.e("dwTag[1]",Integer.toHexString(pFrame.dwTag[1]));
        Log.e("dwTag[2]",Integer.toHexString(pFrame.dwTag[2]));
        Log.e("dwTag[3]",Integer.toHexString(pFrame.dwTag[3]));
        Log.e("cbCompressed",Integer.toHexString(pFrame.cbCompressed));
        Log.e("dwcompressedSize",Integer.toHexString(pFrame.dwcompressedSize));
        Log.e("dwOriginalSize",Integer.toHexString(pFrame.dwOriginalSize));
        Log.e("dwDataCrc",Integer.toHexString(pFrame.dwDataCrc));
        Log.e("cbDataType",Integer.toHexString(pFrame.cbDataType));
        Log.e("dwPasswdCrc",Integer.toHexString(pFrame.dwPasswdCrc));
        Log.e("cbDecrypted",Integer.toHexString(pFrame.cbDecrypted));
        Log.e("dwDecryptedSize",Integer.toHexString(pFrame.dwDecryptedSize));
        Log.e("dwEncryptedSize",Integer.toHexString(pFrame.dwEncryptedSize));

        return true;        
    }
    
    /**
     * Adler-32 continuing from adler, whose low 16 bits hold the byte sum s1 and whose high 16
     * bits hold the running sum s2. A null buf returns 1 and ignores adler. With len 0 the loop is
     * skipped and adler comes back as an unsigned long.
     */
    public static long AMAdler32(int adler, byte[] buf, int len) {
        final int BASE = 65521; // The largest prime smaller than 65536
        final int NMAX = 5552;
        // NMAX is the largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1 

        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;

        if(buf == null) return 1L;
        
        int k;
        int i = 0;

        while (len > 0) {
            // Sums at most NMAX bytes before each modulo so s1 and s2 stay within 32 bits; for
            // example, 6000 bytes are handled as 5552 and then 448.
            k = len<NMAX ? len : NMAX;
            len -= k;
            while (--k>=0) {
                // The & 0xff turns Java's signed byte into a value from 0 to 255.
                s1 += buf[i++] & 0xff;
                s2 += s1;
            }
            s1 %= BASE;
            s2 %= BASE;
        }

        // After any chunk both sums are below 65521, so each fits in its 16-bit half.
        return (s2 << 16) | s1;
    }
            
}
