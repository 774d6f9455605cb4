package com.ixdavan.media;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stateless class that provides methods for processing uncompressed WAV files
 *
 */
public class WavHeaderReader {

	/**
	 * Extracts the header info of the file received.
	 * The header information is encoded with the first 44 bytes
	 * of the file.
	 * @param file whose sample rate will be extracted
	 * @returns A WavHeader object that represents the file
	 * @throws IOException
	 */
	public WavHeader extractWavHeader(File file) throws IOException {
		
		FileInputStream fis = new FileInputStream(file);
		DataInputStream dis = new DataInputStream(fis);
		
		//Read header in - need to use LittleEndian format and not BigEndian
		//ASSUME header is the first 44 bytes
		byte[] fmtBuffer = new byte[256];
		// The first 16 bytes hold four 4-byte tags. The fields read next end at byte 36: 16 +
		// 4+2+2+4+4+2+2.
		int read = dis.read(fmtBuffer, 0 , 16);
		
		String riffID = new String(fmtBuffer, 0, 4);		
		String riffSize = new String(fmtBuffer, 4, 4); 
		String waveFmt = new String(fmtBuffer, 8, 4);
		String fmt = new String(fmtBuffer, 12, 4);
		
		WavHeader header = new WavHeader();
		// DataInputStream reads big-endian, so each little-endian field is byte-swapped after it
		// is read.
		header.format = littleEndianToBigEndianInt(dis.readInt());
		header.encoding = littleEndianToBigEndianShort(dis.readShort());
		header.channels = littleEndianToBigEndianShort(dis.readShort());
		header.sampleRate = littleEndianToBigEndianInt(dis.readInt());
		header.byteRate = littleEndianToBigEndianInt(dis.readInt());
		header.bytesPerSample = littleEndianToBigEndianShort(dis.readShort());
		header.bitsPerSample = littleEndianToBigEndianShort(dis.readShort());
		
		//look for the "data" subchunk
		dis.read(fmtBuffer, 0, 256);
		String buff = new String(fmtBuffer, 0, 256);
		// The data offset is the tag position in this window, plus the tag and size fields (4 +
		// 4), plus the 36 bytes already read. A tag at 0 gives 44; a missing tag gives -1 + 44 =
		// 43.
		header.headerLength = buff.indexOf("data") + 4 + 4 + 36;
		
		dis.close();
		
		return header;
	}
	
	private int littleEndianToBigEndianShort(int s) {
		// Swaps the low two bytes, e.g. 0x3412 becomes 0x1234. The masks drop the sign extension
		// from readShort.
		return (s >> 8 & 0xff) + (s << 8 & 0xff00);
	}
	
	private int littleEndianToBigEndianInt(int i) {
		// Reverses all four bytes, e.g. 0x44332211 becomes 0x11223344.
		return (i << 24) + ((i & 0x0000ff00) << 8) + ((i & 0x00ff0000) >> 8) + (i >> 24 & 0xff);
	}
}
