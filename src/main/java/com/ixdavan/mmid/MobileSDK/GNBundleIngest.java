/*
 * Parses a binary fingerprint bundle, read from a stream, into BundleItem objects. The stream
 * starts with a 10-byte text stamp. A bundle stamp is followed by an 88-byte header and then a run
 * of items, while an item stamp means the stream holds exactly one item. Each item has a fixed
 * big-endian header and a payload, which is either read straight from the stream or returned by
 * the native decryptBundle call, followed by typed chunks that become date, fingerprint and
 * metadata objects, some of them inflated and XOR-decoded first. A caller may peek the bundle ID,
 * which marks and resets the stream, then calls parseFirstBundleSegment and keeps calling
 * parseBundleSegment until isDone is true, with totalBytesRead and MAXBYTES carried across those
 * calls to split the work into batches.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class GNBundleIngest {
    // chunk types
    private static final int FP_CHUNK_TYPE_DATE_START = 1;
    /**
     * Chunk type codes are read as the first 4 bytes of each chunk inside an item payload. Any
     * code not listed here makes parseBundleItem reject the whole item.
     */
    private static final int FP_CHUNK_TYPE_DATE_END = 2;
    private static final int FP_CHUNK_TYPE_FP_PHILIPS = 3;
    private static final int FP_CHUNK_TYPE_META_VIDEO_WORK = 4;
    private static final int FP_CHUNK_TYPE_META_TVPROG = 5;
    private static final int FP_CHUNK_TYPE_ALBUM = 6;
    private static final int FP_CHUNK_TYPE_META_USER = 7;
    /**
     * Length of the hex text prefix that records the uncompressed size in front of compressed
     * chunk data.
     */
    private static final int GCSL_COMPRESSION_NUMLEN = 8;

    // data length constants
    private static int INT_32_SIZE = 4;
    /**
     * Field widths in bytes. All integers in the format are read big-endian through ByteBuffer.
     */
    private static int INT_64_SIZE = 8;
    private static int CHAR_SIZE = 1;
    private static int STAMP_SIZE = 10;
    private static int CHECKSUM_SIZE = 16;
    private static int BUNDLE_ITEM_ID_SIZE = 64;
    /**
     * Both stamps are compared case-insensitively against the first 10 bytes of the stream, or of
     * each item, after the bytes are cut at the first zero.
     */
    private static String BUNDLESTAMP = "GNFPBUNDLE";
    private static String BUNDLEITEMSTAMP = "GNFPBNDITM";

    /**
     * Load the underlying encryption library
     */
    static {
        // The library loads once, when the class is initialised. Because ver is not empty, the
        // name gets a dot and the version appended, giving gnencryption.3.3.2.3. If loading fails,
        // an UnsatisfiedLinkError is thrown and the native methods below cannot be used.
        String ver = "3.3.2.3";
        String sSO_version = (ver.length() == 0 ? ver : "." + ver);
        System.loadLibrary("gnencryption" + sSO_version);
    }
    
    /**
     * statistics used to calculate progress
     */
    protected int totalBytesRead = 0;
    /**
     * Byte budget for one parseBundleSegment call. The loop stops once totalBytesRead goes past
     * it, and afterwards the budget is raised by the running total so that the next call can read
     * another batch.
     */
    private int MAXBYTES = 10000000;
    
    /**
     * Wraps the caller's stream so that mark and reset work for the ID peek and reads can be
     * buffered. Closing this wrapper also closes the wrapped stream.
     */
    private  BufferedInputStream input = null;
    
    /**
     * Set once the stream has no more items: after a single-item stream, or when available()
     * reports 0 at the end of a segment.
     */
    private boolean done = false;
    
    /**
     * The constructor only wraps the stream and reads nothing. Parsing starts with
     * parseFirstBundleSegment, optionally after parseBundleIDFromStartofInputStream.
     */
    public GNBundleIngest(InputStream input){
        this.input = new BufferedInputStream(input);
    }
    
    /**
     * Callers loop on parseBundleSegment while this is false.
     */
    protected boolean isDone() {
        return done;
    }
    
    /**
     * A close failure is only logged and not rethrown. The field keeps its reference, so later
     * reads on it fail with an IOException.
     */
    protected void closeInputStream(){
        if(input != null){
            try {
                input.close();
            } catch (IOException e) {
                Log.e("Parse Bundle", "failed to close input stream");
            }
        }
    }
  
    /**
     * Must be the first parse call, because it consumes the stamp that decides the stream layout.
     * Any exception other than FileNotFoundException, IOException or BundleException is replaced
     * by a generic Exception, so the original message and type are lost.
     */
    protected ArrayList<BundleItem> parseFirstBundleSegment() throws Exception{
        try{
            if(input == null){
                throw new Exception("Input stream is null");
            }
            
            // Try reading the BUNDLESTAMP
            byte[] stampData = new byte[STAMP_SIZE];
            // A short read means the stream is shorter than a stamp, for example an empty file,
            // and it is rejected rather than compared.
            int read = input.read(stampData, 0, STAMP_SIZE);
            if(read != STAMP_SIZE){
                throw new BundleException("bundle contains invalid data");
            }
          
            // bytesToString stops at the first zero byte, so a stamp padded with zeros would still
            // compare by its text part.
            String stamp = bytesToString(stampData);
            ArrayList<BundleItem> items = null;
            if(stamp.equalsIgnoreCase(BUNDLESTAMP)){
                // parse bundle header
                parseBundleHeader(input);
                // parse bundle item
                items = parseBundleSegment();
            }else if(stamp.equalsIgnoreCase(BUNDLEITEMSTAMP)){
                // parse bundle item
                items = new ArrayList<BundleItem>();
                // A stream that starts with an item stamp is treated as one bare item with no
                // bundle header. done is set right away, so no parseBundleSegment call is expected
                // after it.
                BundleItem bi = parseBundleItem(input);
                items.add(bi);
                done = true;
            }else{
                throw new BundleException("bundle contains invalid data");
            }
            
            return items;
        } catch(FileNotFoundException fe){
            throw new Exception("File doesn't exist");
        } catch(IOException io){
            throw new Exception("bundle parsing: I/O exception occured while reading file");
        } catch(BundleException be){
            throw be;
        } catch (Exception e) {
            throw new Exception("Exception occured while parsing bundle");
        }
        
        
    }

    // decompress data prefixed with its uncompressed length as hex text
    private static byte[] decompressDataFromData(final byte[] data) {
        
        // The first 8 bytes are ASCII hex text, and the rest is the raw inflate stream. For
        // example, a prefix of "000001F4" gives 500 bytes expected.
        byte[] valueInLen = subbytes(data, 0,GCSL_COMPRESSION_NUMLEN);
        String lenHex = bytesToString(valueInLen);
        byte[] compressedData = subbytes(data, GCSL_COMPRESSION_NUMLEN);
        
        // BigInteger accepts up to 8 hex digits here. intValue keeps the low 32 bits, so
        // "FFFFFFFF" becomes -1, and that case returns null below instead of decompressing. Text
        // that is not hex makes BigInteger throw NumberFormatException, which the callers do not
        // catch.
        int uncompressedLen = new BigInteger(lenHex,16).intValue();

        if (uncompressedLen < 0)
            return null;

        return  decompress(compressedData, uncompressedLen);
        
    }
    
    /**
     * Inflates at most size bytes and stops early when the inflater reports finished or returns 0
     * bytes, which happens when input runs out or a dictionary is needed. The result can therefore
     * be shorter than size. A DataFormatException returns null.
     */
    private static byte[] decompress(byte[] source, int size) {
        
        
        Inflater inflater = new Inflater();
        inflater.setInput(source, 0, source.length);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The buffer is capped at 8192, so a large declared size does not allocate up front. For
        // size 20000 the loop writes 8192, 8192 and then 3616 bytes. For size 0 the buffer is
        // empty, the loop never runs, and an empty array is returned.
        byte[] buffer = new byte[Math.min(size, 8192)];
        
        byte[] newResult = null;

        try {
            int remaining = size;
            while (remaining > 0 && !inflater.finished()) {
                int n = inflater.inflate(buffer, 0, Math.min(buffer.length, remaining));
                if (n <= 0) {
                    break;
                }
                result.write(buffer, 0, n);
                remaining -= n;
            }
            newResult = result.toByteArray();

        } catch (DataFormatException e) {
            e.printStackTrace();
        }

        // end releases the inflater's native memory on both the success and the error path.
        inflater.end();
        return newResult;
    }

    /**
     * Reads the 88-byte bundle header: a 4-byte version, a 16-byte checksum, a 64-byte zero-padded
     * ID and a 4-byte size. None of the values is kept or checked beyond its length, so the only
     * effect is to move the stream to the first item stamp. These bytes are not added to
     * totalBytesRead.
     */
    private void parseBundleHeader(BufferedInputStream input) throws Exception{
        try{
            if(input == null){
                throw new Exception("Input stream is null");
            }
            
            byte[] versionData = new byte[INT_32_SIZE];
            int read = 0;
            read = input.read(versionData, 0, versionData.length);
            if(read != INT_32_SIZE){
                throw new BundleException("bundle contains invalid data");
            }
            
            int version = bytesToInt(versionData);
            log("Version " + version);
          
            //Read checkSum
            byte[] checkSum = new byte[CHECKSUM_SIZE];
            // The checksum is read only to skip it. Nothing compares it with the data.
            read = input.read(checkSum, 0, checkSum.length);
            if(read != CHECKSUM_SIZE){
                throw new BundleException("bundle contains invalid data");
            }

            
            byte[] idData = new byte[BUNDLE_ITEM_ID_SIZE];
            read = input.read(idData, 0, idData.length);
            if(read != BUNDLE_ITEM_ID_SIZE){
                throw new BundleException("bundle contains invalid data");
            }
            
            String id = bytesToString(idData);
            log("Id " + id);
           
            byte[] bundleSizeData = new byte[INT_32_SIZE];
            read = input.read(bundleSizeData, 0, bundleSizeData.length);
            if(read != INT_32_SIZE){
                throw new BundleException("bundle contains invalid data");
            }
            
            int bundleSize = bytesToInt(bundleSizeData);
            log("bundleSize " + bundleSize);

        }catch(IOException io){
            throw new Exception("I/O exception occured while reading file");
        } catch(BundleException be){
            throw be;
        }
    }

    /**
     * Parses bundle items from the stream until it is exhausted or the byte limit is reached.
     * @throws Exception 
     */
    protected ArrayList<BundleItem> parseBundleSegment() throws Exception{
        // read a bundle, check how many items
        try{
            // Can be called only after the first segment has handled the bundle header. Each loop
            // pass expects an item stamp at the current position.
            if(input == null){
                throw new BundleException("bundle contains invalid data");
            }
        
            int read = 0;
            ArrayList<BundleItem> items = new ArrayList<BundleItem>();
            // available() is the buffered stream's estimate of what can be read without blocking.
            // A value of 0 ends the batch, and the byte budget also ends it once exceeded, so one
            // call may return only some of the items.
            while (input.available() > 0 && totalBytesRead <= MAXBYTES){ 
                byte[] bundleItemStampData = new byte[STAMP_SIZE];
                read = input.read(bundleItemStampData, 0, STAMP_SIZE);
                totalBytesRead += read;
                if(read != STAMP_SIZE){
                    throw new BundleException("bundle contains invalid data");
                }

                String bundleItemStamp = bytesToString(bundleItemStampData);

                if (bundleItemStamp.equalsIgnoreCase(BUNDLEITEMSTAMP)){
                    // parse BundleItem
                    BundleItem item = parseBundleItem(input);
                    items.add(item);
                } else {
                    Log.e("parseBundle: bundleItemStamp", bundleItemStamp);
                    throw new BundleException("bundle contains invalid data");
                }
            }

            // calculate progress
            MAXBYTES += totalBytesRead;

            // When nothing is left, the stream is closed here and done is set, so the caller must
            // not read from this object again.
            if(input.available() == 0){
                // nothing remains
                done = true;
                // close input stream
                input.close();
            }
            return items;
        } catch(IOException io){
            throw new Exception("I/O exception occured while reading file");
        } catch(BundleException be){
            throw be;
        }
       

    }

    // used to copy elements between index locations
    private static byte[] subbytes(byte[] source, int start) {
        // Copies from start to the end of the array. For example, subbytes(data, 8) drops the
        // 8-byte length prefix.
        return subbytes(source, start, source.length);
    }

    /**
     * end is exclusive, so the result has end - start bytes. An end below start causes a
     * NegativeArraySizeException, and an end past the source length causes an
     * ArrayIndexOutOfBoundsException from System.arraycopy. Both propagate to the caller, because
     * payload offsets come from untrusted length fields.
     */
    private static byte[] subbytes(byte[] source, int start, int end) {
        byte[] result = new byte[end - start];
        getBytes(source, start, end, result, 0);
        return result;
    }

    /**
     * Copies fromEnd - fromStart bytes into to, starting at toStart. The target must already be
     * large enough.
     */
    private static void getBytes(byte[] from, int fromStart, int fromEnd, byte[] to, int toStart) {
        System.arraycopy(from, fromStart, to, toStart, fromEnd - fromStart);
    }

    // reads up to size bytes, growing the buffer only as data arrives
    private byte[] readBytes(InputStream is, int size) throws IOException, BundleException {
        // A negative length, for example a 4-byte size field that decodes to -1 or a payload size
        // smaller than the item header, is rejected before any read.
        if (size < 0) {
            throw new BundleException("bundle contains invalid data");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buffer = new byte[8192];
        int remaining = size;
        // The loop ends early when the stream ends, so the result can be shorter than size.
        // Callers detect truncation by comparing the returned length with what they asked for.
        // Every byte read is added to totalBytesRead.
        while (remaining > 0) {
            int n = is.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n <= 0) {
                break;
            }
            out.write(buffer, 0, n);
            totalBytesRead += n;
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Expects the stream to sit just after an item stamp. It reads a 4-byte version, a 16-byte
     * checksum, a 4-byte item size and a 4-byte encryption type, then gets the payload and walks
     * its chunks. Exceptions other than IOException and BundleException, such as out-of-range
     * copies on a short payload, reach the caller unchanged.
     */
    private BundleItem parseBundleItem(InputStream is) throws Exception {
        try{
            if(is == null){
                throw new BundleException("bundle contains invalid data");
            }
            
            int read = 0;
            // read version
            byte[] versionData = new byte[INT_32_SIZE];
            // Every header read adds its count to totalBytesRead before checking it, which keeps
            // the progress figures growing even for a short read that is about to be rejected.
            read = is.read(versionData, 0, versionData.length);
            totalBytesRead += read;
            if(read != INT_32_SIZE){
                throw new BundleException("bundle contains invalid data");
            }
            int version = bytesToInt(versionData);
            log("Version " + version);
            
            // Read fingerprint payload MD5
            byte[] fpChunkPayloadMD5 = new byte[CHECKSUM_SIZE];
            read = is.read(fpChunkPayloadMD5, 0, fpChunkPayloadMD5.length);
            totalBytesRead += read;
            if(read != CHECKSUM_SIZE){
                throw new BundleException("bundle contains invalid data");
            }
            
            // Get fpChunk payload size
            byte[] bundleItemSize = new byte[INT_32_SIZE];
            read = is.read(bundleItemSize, 0, bundleItemSize.length);
            totalBytesRead += read;
            if(read != INT_32_SIZE){
                throw new BundleException("bundle contains invalid data");
            }
            int bundleItemSizeInt = bytesToInt(bundleItemSize);
            log("Size " + bundleItemSizeInt);

            // encryption type for the fingerprint payload with md5
            byte[] encryptionType = new byte[INT_32_SIZE];
            read = is.read(encryptionType, 0, encryptionType.length);
            totalBytesRead += read;
            if(read != INT_32_SIZE){
                throw new BundleException("bundle contains invalid data");
            }
            int encryptionTypeInt = bytesToInt(encryptionType);
            log("EncryptionType " + encryptionTypeInt);

            byte[] bundleData = null;
            
            // Type 1 means the payload is not in clear form in the stream. Two length-prefixed key
            // blocks follow, and the native decryptBundle call returns the payload bytes. Every
            // other type value reads the payload directly.
            if(encryptionTypeInt == 0x00000001)
            {
                // Get EncryptedKeySize
                byte[] encryptedKeySize = new byte[INT_32_SIZE];
                read = is.read(encryptedKeySize, 0, encryptedKeySize.length);
                totalBytesRead += read;
                if(read != INT_32_SIZE){
                    throw new BundleException("bundle contains invalid data");
                }
                int encryptedKeySizeInt = bytesToInt(encryptedKeySize);
                log("EncryptedKeySize " + encryptedKeySizeInt);

                // parse the encryptedKey
                byte[] encryptedKey = readBytes(is, encryptedKeySizeInt);
                // readBytes returns fewer bytes when the stream ends, so a length mismatch here
                // means the key block was truncated.
                if(encryptedKey.length != encryptedKeySizeInt){
                    throw new BundleException("bundle contains invalid data");
                }

                // Get UDEncryptedKeySize
                byte[] secondEncryptedKeySize = new byte[INT_32_SIZE];
                read = is.read(secondEncryptedKeySize, 0, secondEncryptedKeySize.length);
                totalBytesRead += read;
                if(read != INT_32_SIZE){
                    throw new BundleException("bundle contains invalid data");
                }
                int secondEncryptedKeySizeInt = bytesToInt(secondEncryptedKeySize);
                log("EncryptedKeySize " + secondEncryptedKeySizeInt);
                
                // parse the encryptedKey
                byte[] secondEncryptedKey = readBytes(is, secondEncryptedKeySizeInt);
                // The same truncation check is applied to the second key block.
                if(secondEncryptedKey.length != secondEncryptedKeySizeInt){
                    throw new BundleException("bundle contains invalid data");
                }               
                String authUser = "YOUR_AUTH_USER";
                
                // decryptBundle is called only when both key lengths are positive. A zero-length
                // key skips decryption, and the check below then rejects the item.
                if(authUser != null && encryptedKey != null && secondEncryptedKey != null && encryptedKeySizeInt > 0 && secondEncryptedKeySizeInt >0){
                    bundleData = decryptBundle(authUser, encryptedKey, encryptedKeySizeInt, secondEncryptedKey, secondEncryptedKeySizeInt);
                }else{
                    bundleData = null;
                    Log.i("decryption", "aborted, wrong inputs");
                }

                // A null result, from skipped or failed decryption, rejects the item before any
                // payload parsing.
                if(bundleData == null){
                    Log.i("decryption","failed");
                    throw new BundleException("bundle contains invalid data");
                }
               
            }
            else
            {                
                // The item size counts the whole item, including its 10-byte stamp and the 28
                // header bytes. For example, a size of 138 leaves 138 - 38 = 100 payload bytes.
                int bundleDataSize = bundleItemSizeInt - (INT_32_SIZE+INT_32_SIZE+CHECKSUM_SIZE+INT_32_SIZE+STAMP_SIZE);
                bundleData = readBytes(is, bundleDataSize);
                if(bundleData.length != bundleDataSize){
                    throw new BundleException("bundle contains invalid data");
                }
            }

            // The payload starts with a 64-byte zero-padded ID, a 4-byte revision and a 1-byte
            // delete flag, so chunks begin at offset 69.
            int offset = 0;

            // Get id
            String id = bytesToString(subbytes(bundleData, offset, offset + BUNDLE_ITEM_ID_SIZE));
            // A payload shorter than 64 bytes fails in subbytes with an array exception rather
            // than a BundleException.
            log("ID " + id);
            offset += BUNDLE_ITEM_ID_SIZE;

            // Get revision
            int revision = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            // The revision is passed to BundleItem together with the header version read from the
            // stream.
            log("Revision " + revision);
            offset += INT_32_SIZE;

            // Get delete Flag
            boolean deleteFlag = bytesToBool(subbytes(bundleData, offset, offset + CHAR_SIZE));
            // Only a byte value of exactly 1 gives true.
            log("DeleteFlag " + deleteFlag);
            offset += CHAR_SIZE;
            
            // initialize a Bundle Item
            BundleItem bi = null;
            // A payload with no chunks after the 69 fixed bytes still gives an item, with empty
            // lists and null dates.
            ArrayList<FPChunk> fingerprints = new ArrayList<FPChunk>();
            ArrayList<MetadataChunk> metadata = new ArrayList<MetadataChunk>();
            DateChunk start = null;
            DateChunk end = null;
            
            // get the chunks
            while(offset != bundleData.length){
                // chunkStart is used after the switch to prove that the chunk moved the offset
                // forward.
                int chunkStart = offset;
                log(offset);
                // get the ChunkType
                int chunkType = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
                // A chunk type read past the end of the payload comes back as -1 from bytesToInt
                // and falls into the default branch.
                log("Chunk Type " + chunkType);

                // Each chunk's own size field includes its 4-byte type, so every case below
                // advances by size - 4 after the type has been consumed here.
                offset += INT_32_SIZE;
                // For example, a start date chunk at offset 69 with size 20 moves the offset to 69
                // + 4 + 16 = 89. That equals chunkStart + size, where the next chunk's type is
                // read.
                switch(chunkType){
                    case FP_CHUNK_TYPE_DATE_START:
                    {
                        // Only one start date and one end date are allowed per item. A second
                        // chunk of either kind rejects the item.
                        if(start != null){
                            throw new BundleException("error parsing bundle");
                        }
                        DateChunk dt = parseDateChunk(bundleData, chunkType, offset);
                        start = dt;
                        // set the offset
                        // INT_32_SIZE because we already read the chunktype at the beginning
                        offset += dt.getSize() - INT_32_SIZE;
                        break;
                    }
                    case FP_CHUNK_TYPE_DATE_END:
                    {
                        if(end != null){
                            throw new BundleException("error parsing bundle");
                        }
                        DateChunk dt = parseDateChunk(bundleData, chunkType, offset);
                        end = dt;
                        // set the offset
                        // INT_32_SIZE because we already read the chunktype at the beginning
                        offset += dt.getSize() - INT_32_SIZE;
                        break;
                    }
                    case FP_CHUNK_TYPE_FP_PHILIPS: 
                    {
                        // All fingerprint chunks are collected in payload order.
                        FPChunk fpChunk = parseFpPhilipsChunk(bundleData, chunkType, offset);
                        if(fpChunk != null){
                            // add the fingerprint to the list
                            fingerprints.add(fpChunk);
                            // set the offset
                            offset += fpChunk.getSize() - INT_32_SIZE;
                        }
                        break;
                    }
                    // skipped
                    case FP_CHUNK_TYPE_META_VIDEO_WORK:
                    // Video and TV programme metadata is skipped using its declared size, without
                    // reading its contents.
                    case FP_CHUNK_TYPE_META_TVPROG:
                    {
                        int chunkSize = parseChunkSize(bundleData, chunkType, offset);
                        // INT_32_SIZE because we already read the chunktype at the beginning
                        offset += chunkSize - INT_32_SIZE;
                        break;
                    }
                    case FP_CHUNK_TYPE_META_USER:
                    {
                        // User metadata chunks are also skipped by size only.
                        int chunkSize = parseChunkSize(bundleData, chunkType, offset);
                        // set the offset
                        // INT_32_SIZE because we already read the chunktype at the beginning
                        offset += chunkSize - INT_32_SIZE;
                        break;
                    }
                    case FP_CHUNK_TYPE_ALBUM:
                    {
                        // Album chunks are the only metadata turned into MetadataChunk objects.
                        // Their XML text is inflated first when compression type 1 is set.
                        MetadataChunk metadataChunk = parseMetadataChunk(bundleData, chunkType, offset);
                        // add the metadata to the list
                        if(metadataChunk != null){
                            metadata.add(metadataChunk);
                            offset += metadataChunk.getSize() - INT_32_SIZE;
                        }
                        break;
                    }
                    // Any type code not listed above, including the -1 returned from a short read,
                    // stops parsing of the whole item.
                    default:
                    {
                        // invalid chunk type
                        throw new BundleException("bundle contains invalid data");
                    }
                }
                // This check guards the loop against a size field of 4 or less, which would not
                // move it forward, and against a size that jumps past the payload. Both cases
                // reject the item, which prevents endless loops and makes the chunks end exactly
                // at the payload length.
                if(offset <= chunkStart || offset > bundleData.length){
                    throw new BundleException("bundle contains invalid data");
                }
                log("--------------------------------------------");
            }
            
            // The version stored here is the item header version from the stream, not any chunk
            // version.
            bi = new BundleItem(id, version, revision, deleteFlag, start, end, fingerprints, metadata);
            return bi;
        }catch(IOException io){
            throw new Exception("bundle parsing: I/O exception occured while reading file");
        } catch(BundleException be){
            throw be;
        }
        
    }

    /**
     * Layout after the type: a 4-byte version, a 4-byte size and an 8-byte big-endian time. The
     * fixed part is 20 bytes including the type, and the size field decides how far the caller
     * advances.
     */
    private static DateChunk parseDateChunk(byte[] bundleData, int chunkType, int offset) throws Exception {
        try{

            if(bundleData == null){
                throw new BundleException("bundle contains invalid data: date is null");
            }
            // get Version
            int version = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            // The offset passed in points just past the chunk type, so the version is the first
            // field read here.
            log("Version " + version);
            offset += INT_32_SIZE;
            
            // get size
            int size = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            // The size is stored in the DateChunk and later used by the caller through getSize to
            // find the next chunk.
            log("Size " + size);
            offset += INT_32_SIZE;
            
            //get time
            long time = bytesToLong(subbytes(bundleData, offset, offset + INT_64_SIZE));
            // A time field cut short by the payload end throws from subbytes before bytesToLong is
            // reached.
            log("Time " + time);
            
            // The catch below rethrows unchanged, so any array exception reaches parseBundleItem
            // as is.
            return new DateChunk(chunkType, size, version, time);
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * Layout after the type: a 4-byte version, a 4-byte size, a 4-byte compression type, then size
     * - 16 data bytes. The 16 is the four 4-byte fields including the type, so a chunk of size 48
     * holds 32 data bytes.
     */
    private static FPChunk parseFpPhilipsChunk(byte[] bundleData, int chunkType, int offset) throws Exception {
        try{
            if(bundleData == null){
                throw new BundleException("bundle contains invalid data: fingerprint data is null");
            }
            // Fields are read at increasing offsets within the payload, each 4 bytes wide.
            int version = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            log("Version " + version);
            offset += INT_32_SIZE;
            
            // The declared size drives both how many data bytes are copied here and how far the
            // caller advances.
            int size = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            log("Size " + size);
            offset += INT_32_SIZE;
            
            // Only the value 1 triggers decompression below. Any other value keeps the bytes as
            // stored.
            int compressionType = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            log("Compression Type " + compressionType);
            offset += INT_32_SIZE;
            
            // A size under 16 makes the end fall before the start, and subbytes then throws.
            byte[] fpChunkData = subbytes(bundleData, offset, offset + (size-16));
            
            // Compressed fingerprint data goes through two steps in order: inflate using the hex
            // length prefix, then undo the running XOR on the inflated bytes.
            if(compressionType == 1){
                // do decompression
                byte[] compressedFp = decompressDataFromData(fpChunkData);
                
                // unxor 
                fpChunkData = _unxor32(compressedFp, compressedFp.length);
            }   
            // The stored size is the chunk's declared size, not the length of the decoded data.
            return new FPChunk(chunkType, version, size, fpChunkData);
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * Decodes in place. Each 4-byte word from the second one on is XORed with the decoded word
     * before it, so the first word passes through unchanged. For example, encoded words 01020304
     * and 01020304 decode to 01020304 and 00000000.
     */
    private static byte[] _unxor32(byte[] xorEncodedData, int lenBytes) {

        // Reading the first four bytes needs at least 4 bytes of input, otherwise an
        // ArrayIndexOutOfBoundsException is thrown.
        byte[] xorBand = new byte[4];
        xorBand[0] = xorEncodedData[0];
        xorBand[1] = xorEncodedData[1];
        xorBand[2] = xorEncodedData[2];
        xorBand[3] = xorEncodedData[3];

        // lenBytes/4 rounds down, so 1 to 3 trailing bytes after the last whole word are left as
        // they are.
        for (int xorIdx = 1; xorIdx < lenBytes/4; xorIdx++) {
            xorEncodedData[xorIdx*4] ^= xorBand[0];
            xorBand[0] = xorEncodedData[xorIdx*4];

            xorEncodedData[xorIdx*4+1] ^= xorBand[1];
            xorBand[1] = xorEncodedData[xorIdx*4+1];

            xorEncodedData[xorIdx*4+2] ^= xorBand[2];
            xorBand[2] = xorEncodedData[xorIdx*4+2];

            xorEncodedData[xorIdx*4+3] ^= xorBand[3];
            xorBand[3] = xorEncodedData[xorIdx*4+3];

        }

        // The same array that was passed in is returned, now holding decoded data.
        return xorEncodedData;
    }

    /**
     * Uses the same 16-byte fixed layout as fingerprint chunks. Only album chunks produce a
     * MetadataChunk holding the payload as UTF-8 text, cut at the first zero byte.
     */
    private static MetadataChunk parseMetadataChunk(byte[] bundleData, int chunkType, int offset) throws Exception {
        try{
            if(bundleData == null){
                throw new BundleException("bundle contains invalid data: metadata is null");
            }
            // The offset starts just after the chunk type in the item payload.
            int version = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            log("Version " + version);
            offset += INT_32_SIZE;
            
            int size = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            log("Size " + size);
            offset += INT_32_SIZE;
            
            int compressionType = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            log("Compression Type " + compressionType);
            offset += INT_32_SIZE;
            
            // A size under 16, or past the payload end, throws here.
            byte[] metadata = subbytes(bundleData, offset, offset + (size-16));
            // For other chunk types null is returned, and the caller then advances only past the
            // type field.
            if(chunkType == FP_CHUNK_TYPE_ALBUM)
            {
                // Album text is inflated with the hex length prefix but, unlike fingerprint data,
                // is not XOR-decoded.
                if(compressionType == 1){
                    metadata = decompressDataFromData(metadata);
                }
                
                // If decompression returned null, bytesToString catches the resulting failure and
                // gives an empty string, so the chunk is kept with empty text.
                String metadataXML = bytesToString(metadata);
                log("MetadataXMl" + metadataXML);
                return new MetadataChunk(chunkType, version, size, metadataXML);
                
            }
            // A null here leaves the caller's offset only 4 bytes past chunkStart, so the loop
            // goes on with the next 4 bytes read as a chunk type.
            return null;
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * Reads only the version and size fields that follow the chunk type, so the caller can skip a
     * chunk it does not parse. The version is read only for the log call.
     */
    private static int parseChunkSize(byte[] bundleData, int chunkType, int offset) throws Exception {
        try{
            if(bundleData == null){
                throw new BundleException("bundle contains invalid data");
            }
            int version = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            log("Version " + version);
            offset += INT_32_SIZE;
            
            // A size that does not fit the payload is caught by the caller's range check after the
            // offset moves.
            int size = bytesToInt(subbytes(bundleData, offset, offset + INT_32_SIZE));
            log("Size " + size);
            
           // The returned size includes the 4-byte type already read by the caller.
           return size;
           
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * Throws BundleException for a null stream and otherwise returns without reading anything.
     */
    private static void parseMetadataUserChunk(InputStream is) throws Exception {
        try{
            if(is == null){
                throw new BundleException("bundle contains invalid data");
            }
        }catch(Exception e){
            throw e;
        }
    }

    /**
     * Reads one 4-byte type straight from a stream and adds the count to totalBytesRead. It
     * returns -1 when nothing was read. On a partial read, the unread bytes stay zero and are
     * still decoded as part of the value.
     */
    private int getChunkType(InputStream input) throws IOException {
        int read = 0;
        int res = -1;
        byte[] chunkTypeData = new byte[INT_32_SIZE];
        // A BufferedInputStream read may return fewer than 4 bytes near the end of the stream.
        read = input.read(chunkTypeData, 0, chunkTypeData.length);
        totalBytesRead += read;
        // A return of 0 or -1 from read leaves res at -1.
        if(read > 0){
            res = bytesToInt(chunkTypeData);
            log(res);
        }
        return res;
    }
    
    
    /**
     * Discards every message, so none of the values passed to it anywhere in the parser is
     * recorded.
     */
    private static void log(Object message){
    }

    // reads a zero-terminated UTF-8 string
    private static String bytesToString(byte[] data) {
        // Bytes are counted up to the first zero byte, or to the end if there is none. For
        // example, 'G','N',0,'X' gives "GN". Bytes that are not valid UTF-8 are replaced by the
        // String constructor, and an exception returns "".
        try{
            int len = 0;
            for(int i = 0; i < data.length; i++){
                if(data[i] == 0){
                    break;
                }
                len++;
            }
            // An all-zero array gives length 0 and an empty string.
            String s = new String(data, 0, len, "UTF-8");
            return s;
        }catch(Exception e){
            return "";
        }
    }
    
    /**
     * Only the first byte is used. It is turned into decimal text and compared, so the value 1
     * gives true, while 0 and every other value, or an empty array, give false.
     */
    private static boolean bytesToBool(byte [] data){
        try{
            ByteBuffer b = ByteBuffer.wrap(data);
            String bb = Byte.toString(b.get());
            // Byte.toString gives signed text, so a byte of 0xFF becomes "-1" and counts as false.
            if(bb.equalsIgnoreCase("1")){
                return true;
            }else if(bb.equalsIgnoreCase("0")){
                return false;
            }else {
                return false;
            }
            
        }catch(Exception e){
            return false;
        }
    }
    
    /**
     * ByteBuffer reads big-endian by default, and bigEndian is fixed to true, so the byte order
     * never changes. For example, 00 00 01 00 gives 256.
     */
    private static int bytesToInt(byte[] data){
        try{
            ByteBuffer b = ByteBuffer.wrap(data);
            // Fewer than 4 bytes causes BufferUnderflowException, which returns -1. That value
            // cannot be told apart from a stored -1.
            boolean bigEndian = true;
            if(!bigEndian){
                b.order(ByteOrder.LITTLE_ENDIAN);
            }
            // Only the first 4 bytes are read, and any extra bytes are ignored.
            int i = b.getInt();
            return i;
        }catch(Exception e){
            return -1;
        }
    }
    
    /**
     * Decodes 8 bytes big-endian, in the same way as bytesToInt. An array that is too short
     * returns -1.
     */
    private static long bytesToLong(byte[] data){
        try{
            ByteBuffer b = ByteBuffer.wrap(data);
            boolean bigEndian = true;
            if(!bigEndian){
                b.order(ByteOrder.LITTLE_ENDIAN);
            }
            long i = b.getLong();
            return i;
        }catch(Exception e){
            return -1;
        }
    }

    // native functions from the encryption library
    protected static native byte[] decrypt(byte[] data, int size);

    /**
     * Implemented in the native library loaded by the static block.
     */
    protected static native byte[] encrypt(byte[] data, int size);
    
    /**
     * Called from parseBundleItem with both key blocks and their lengths. A null return is treated
     * as a decryption failure and rejects the item.
     */
    protected static native byte[] decryptBundle(String authUser, byte[] encryptedKey, int encryptedKeyLength, byte[] udEncryptedKey, int udEncryptedKeyLength);

    /**
     * Peeks the bundle ID at the start of the stream, resetting the stream afterwards.
     * @return the bundle ID, or null if it cannot be read
     */
    protected String parseBundleIDFromStartofInputStream() {
        // Returns null on every failure path, including I/O errors, which are swallowed.
        String bundle_id = null;
        try{
            if(input == null){
                Log.e("parse bundleID", "input stream is null");
                return null;
            }
        
            int read = 0;
            // check if the stream supports mark and reset
            if(!input.markSupported()){
                // BufferedInputStream supports mark, so this branch only guards the check itself.
                Log.e("parseBundleId", "failed to peek into stream, BufferedInputStream.mark() not supported");
                return null;
            }
            // The 110-byte read limit covers everything read before reset: 10 + 4 + 16 + 64 = 94
            // bytes. Reading past the limit would let the mark be dropped and reset fail.
            input.mark(STAMP_SIZE + 100);

            // Try reading the BUNDLESTAMP
            byte[] stampData = new byte[STAMP_SIZE];
            // Must run before parseFirstBundleSegment, so that the stamp is still at the marked
            // position.
            read = input.read(stampData, 0, STAMP_SIZE);
            if(read != STAMP_SIZE){
                input.reset();
                return null;
            }
          
            String stamp = bytesToString(stampData);
            // Only a full bundle stamp has an ID in its header. A single-item stream returns null
            // after the reset.
            if(stamp.equalsIgnoreCase(BUNDLESTAMP)){
                // skip version and checksum of the bundle header
                byte[] skip = new byte[INT_32_SIZE + CHECKSUM_SIZE];
                // Skips the 20 header bytes between the stamp and the ID.
                input.read(skip,0,skip.length);

                byte[] idData = new byte[BUNDLE_ITEM_ID_SIZE];
                read = input.read(idData, 0, idData.length);
                // Resets before checking the read count, so the stream is back at its start even
                // for a short ID. The later parse then begins with the stamp again.
                input.reset();
                if(read != BUNDLE_ITEM_ID_SIZE){
                    return null;
                }
                bundle_id = bytesToString(idData);
            }else{
                input.reset();
                return null;
            }

            // The ID is cut at its first zero byte by bytesToString.
            return bundle_id;
        } catch(FileNotFoundException fe){
            
        } catch(IOException io){
            
        } 
        // Reached only after a caught IOException. In that case bundle_id is still null, and the
        // stream may not have been reset.
        return bundle_id;
    }

}
