/*
 * Pulls one video or audio frame at a time from a DataSourceBase into a reusable buffer and
 * exposes its parts: the payload, a trailing VREsTag block and a leading VRFrameInfo header. Pull
 * must be called first. getBuffer, getEsTag, getPts and getFrameInfo all read the frameBuf and
 * frameBufLen it leaves behind, so they describe the latest pull until the next one. VRFrameInfo
 * and VREsTag are views over a ByteBuffer in native byte order that read fields at fixed offsets
 * from the buffer's position. The static find and transform helpers build the same views from any
 * byte array.
 */
package com.caltetix.vr.dsource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MediaBufferProxy {
	public enum MediaBufferType {
		Video,
		Audio,
	}
	
	public enum VRFrameVisibility {
		InVisible,
		Visible
	}
	
	public static class VRFrameInfo 
	{
		/**
		 * Full header size; the bit rate and encode-mode fields lie past the 192-byte version-1
		 * size, so they are read only when the recorded length reaches this value.
		 */
		public static final int CYBERFRAMEINFO_SIZE = 272;
		public static final int CYBERFRAMEINFO_VERSION_1_SIZE = 192;
		
		private static final int CYBERFRAMEINFO_LENGTH_INDEX = 4;
		private static final int CYBERFRAMEINFO_SAMPLETIME_INDEX = 40;
		private static final int CYBERFRAMEINFO_RES_WIDTH_INDEX = 88;
		private static final int CYBERFRAMEINFO_RES_HEIGHT_INDEX = 92;
		private static final int CYBERFRAMEINFO_DECODE_START_TIME_INDEX = 160;
		private static final int CYBERFRAMEINFO_DECODE_END_TIME_INDEX = 168;
		private static final int CYBERFRAMEINFO_BitRate_INDEX = 208;
		private static final int CYBERFRAMEINFO_VIDEO_FRAME_RETA_INDEX = 216;			
		private static final int CYBERFRAMEINFO_ENCODE_MODE_INDEX = 256;
		
		private ByteBuffer byteBuffer;
		
		private VRFrameInfo(ByteBuffer byteBuffer) {
			this.byteBuffer = byteBuffer;
		}
		
		public int getFrameInfoLength() {
			// Adds 4 to the int stored at offset 4; a stored 268 gives 272, which is enough for
			// getBitRate and getFrameEyeType to read their fields.
			return byteBuffer.getInt(byteBuffer.position() + CYBERFRAMEINFO_LENGTH_INDEX) + 4;
		}
		
		public double getSampleTime() {
			// Every offset is added to position(), so a view wrapped at an offset inside a larger
			// array reads its own fields, not those at the start of the array.
			return byteBuffer.getDouble(byteBuffer.position() + CYBERFRAMEINFO_SAMPLETIME_INDEX);
		}
		
		public int getFrameWidth() {
			return byteBuffer.getInt(byteBuffer.position() + CYBERFRAMEINFO_RES_WIDTH_INDEX);
		}
		
		public int getFrameHeight() {
			return byteBuffer.getInt(byteBuffer.position() + CYBERFRAMEINFO_RES_HEIGHT_INDEX);
		}
		
		public void setDecodeStartTime(double ms) {
			byteBuffer.putDouble(byteBuffer.position() + CYBERFRAMEINFO_DECODE_START_TIME_INDEX, ms);
		}
		
		public double getDecodeStartTime() {
			return byteBuffer.getDouble(byteBuffer.position() + CYBERFRAMEINFO_DECODE_START_TIME_INDEX);
		}
		
		public void setDecodeEndTime(double ms) {
			byteBuffer.putDouble(byteBuffer.position() + CYBERFRAMEINFO_DECODE_END_TIME_INDEX, ms);
		}
		public double getDecodeEndTime() {
			return byteBuffer.getDouble(byteBuffer.position() + CYBERFRAMEINFO_DECODE_END_TIME_INDEX);
		}
		
		public double getBitRate() {
			double BitRate = 0;
			
			// Shorter headers yield 0 instead of reading past the version-1 layout.
			if(getFrameInfoLength() >= CYBERFRAMEINFO_SIZE) {
				BitRate = byteBuffer.getDouble(byteBuffer.position() + CYBERFRAMEINFO_BitRate_INDEX);
			}
			
			return BitRate;
		}
		
		public long getFrameEyeType() {
			long frameEyeType = 0;
			
			if(getFrameInfoLength() >= CYBERFRAMEINFO_SIZE) {
				frameEyeType = byteBuffer.getLong(byteBuffer.position() + CYBERFRAMEINFO_ENCODE_MODE_INDEX);
			}
			
			return frameEyeType;
		}
		
		public ByteBuffer getByteBuffer() { return byteBuffer; }
		public byte[] getArrays() { return byteBuffer.array(); }
	}

	public static class VREsTag 
	{
		/**
		 * getEsTag expects this block in the last 56 bytes of a pulled frame, starting with the
		 * letters VRET.
		 */
		public static final int VRESTAG_SIZE = 56;
		
		private static final int VRESTAG_PTS_OFFSET_INDEX = 4;
		private static final int VRESTAG_TSTOESCACHEFRAMENUM_OFFSET_INDEX = 12;
		private static final int VRESTAG_AFTERCACHEFRAMENUM_OFFSET_INDEX = 16;
		private static final int VRESTAG_FRAMEVisibility_OFFSET_INDEX = 20;
		
		private static final int VRESTAG_PKGSIZE_OFFSET_INDEX = 24;
		private static final int VRESTAG_DecoderReleaseTime_OFFSET_INDEX = 28;
		private static final int VRESTAG_FrameAvailableTime_OFFSET_INDEX = 36;

		private ByteBuffer byteBuffer;
		
		private VREsTag(ByteBuffer byteBuffer) {
			this.byteBuffer = byteBuffer;
		}
		
		public double getPts() {
			return byteBuffer.getDouble(byteBuffer.position() + VRESTAG_PTS_OFFSET_INDEX);
		}
		
		public VRFrameVisibility getFrameVisibility() {
			int isVisible = byteBuffer.getInt(byteBuffer.position() + VRESTAG_FRAMEVisibility_OFFSET_INDEX);
			if(isVisible == 1)
				return VRFrameVisibility.Visible;
			else
				return VRFrameVisibility.InVisible;
		}
		
		public int getTsToEsCacheFrameNum() {
			return byteBuffer.getInt(byteBuffer.position() + VRESTAG_TSTOESCACHEFRAMENUM_OFFSET_INDEX);
		}
		
		public int getCacheFrameNum() {
			return byteBuffer.getInt(byteBuffer.position() + VRESTAG_AFTERCACHEFRAMENUM_OFFSET_INDEX);
		}
		
		public void setPkgSize(int size) {
			byteBuffer.putInt(byteBuffer.position() + VRESTAG_PKGSIZE_OFFSET_INDEX,size);
		}
		
		public int getPkgSize() {
			return byteBuffer.getInt(byteBuffer.position() + VRESTAG_PKGSIZE_OFFSET_INDEX);
		}
		
		public void setDecoderReleaseTime(double ms) {
			byteBuffer.putDouble(byteBuffer.position() + VRESTAG_DecoderReleaseTime_OFFSET_INDEX, ms);
		}
		
		public double getDecoderReleaseTime() {
			return byteBuffer.getDouble(byteBuffer.position() + VRESTAG_DecoderReleaseTime_OFFSET_INDEX);
		}
		
		public void setFrameAvailableTime(double ms) {
			byteBuffer.putDouble(byteBuffer.position() + VRESTAG_FrameAvailableTime_OFFSET_INDEX, ms);
		}
		
		public double getFrameAvailableTime() {
			return byteBuffer.getDouble(byteBuffer.position() + VRESTAG_FrameAvailableTime_OFFSET_INDEX);
		}

		public ByteBuffer getByteBuffer() { return byteBuffer; }
		public byte[] getArrays() { return byteBuffer.array(); }
	}

	private MediaBufferType type;
	private DataSourceBase source;
	
	private byte[] frameBuf;
	private int frameBufLen;
	
	/**
	 * Capacity is fixed here, 2 MiB for video and 16 KiB for audio, and Pull hands this whole
	 * array to the source.
	 */
	public MediaBufferProxy(MediaBufferType type, DataSourceBase source) {
		this.type = type;
		this.source = source;
		
		switch(type) {
		case Video:
			frameBuf = new byte[2 * 1024 * 1024];
			break;
		case Audio:
			frameBuf = new byte[16 * 1024];
			break;
		default:
			break;
		}
	}

	public boolean Pull() {
		switch(type) {
		case Video:
			frameBufLen = source.GetVideoFrameExt(frameBuf);
			break;
		case Audio:
			frameBufLen = source.GetAudioFrameExt(frameBuf);
			break;
		default:
			break;
		}

		// Zero or a negative length means no frame. The length is overwritten either way, so later
		// getters never report the previous frame.
		if(frameBufLen > 0)
			return true;
		else
			return false;
	}
	
	public ByteBuffer getESBuffer() {
		return null;
	}
	
	public byte[] getPrvInfoBytes() {
		return null;
	}

	public int getBuffer(byte[] buffer) {
		int bufferLen = 0;
		int offset = 0;
		
		switch(type) {
			case Video:
				offset = 0;
				// The video payload is everything before the tag, and the 56 tag bytes are
				// excluded only when a tag is found; a 10056-byte frame with a tag copies 10000
				// bytes.
				bufferLen = frameBufLen - offset - (getEsTag() != null ? VREsTag.VRESTAG_SIZE : 0);
                System.arraycopy(frameBuf, offset, buffer, 0, bufferLen);
			break;
			
			case Audio:
				// skip the 7-byte ADTS header
				offset = 0x7;
				// Audio always assumes a trailing 56-byte tag; frameBufLen 463 copies 463 - 7 - 56
				// = 400 bytes from offset 7.
				bufferLen = frameBufLen - offset - VREsTag.VRESTAG_SIZE;
                System.arraycopy(frameBuf, offset, buffer, 0, bufferLen);
			break;
		}
		
		return bufferLen;
	}

	@Deprecated
	public double getPts() {
		double presentationTimeUs = 0;
		
		VREsTag esTag = getEsTag();
		if(esTag != null) {
			presentationTimeUs = esTag.getPts();
		}

		
		return presentationTimeUs;
	}
	
	public VREsTag getEsTag() {
		VREsTag esTag = null;
		// Frames shorter than 56 bytes, or a length past the array, yield null.
		int VREsTagStartIndex = frameBufLen - VREsTag.VRESTAG_SIZE;
		
		if (VREsTagStartIndex < 0 || frameBufLen > frameBuf.length) {
			return null;
		}
		
		if (frameBuf[VREsTagStartIndex] == 'V' &&
				frameBuf[VREsTagStartIndex+1] == 'R' &&
				frameBuf[VREsTagStartIndex+2] == 'E' &&
				frameBuf[VREsTagStartIndex+3] == 'T') {
			// The view wraps frameBuf directly, so its fields change on the next Pull.
			esTag = transformVREsTag(frameBuf, VREsTagStartIndex, VREsTag.VRESTAG_SIZE);
		}
		
		return esTag;
	}
	
	public VRFrameInfo getFrameInfo() {
		VRFrameInfo frameInfo = null;
		
		frameInfo = findVRFrameInfo(frameBuf, frameBufLen);
		
		return frameInfo;
	}	

	public static VRFrameInfo findVRFrameInfo(byte[] frameBuf, int frameBufLen) {
		VRFrameInfo frameInfo = null;
		int VRFrameInfoStartIndex = -1;
		
		// The header is recognised either after the bytes 00 00 00 01 1a or at offset 0. Only the
		// first, second and fourth marker bytes are compared; the third is not checked.
		if(frameBuf[0] == 0x00 && frameBuf[1] == 0x00 &&
			frameBuf[2] == 0x00 && frameBuf[3] == 0x01 &&
			frameBuf[4] == 0x1a) {

			if(frameBuf[5] == 'V' && frameBuf[6] == 'R' &&
				frameBuf[8] == 'H') {
				VRFrameInfoStartIndex = 5;
			}
		} else if(frameBuf[0] == 'V' && frameBuf[1] == 'R' &&
					frameBuf[3] == 'H') {
			VRFrameInfoStartIndex = 0;
		}
		
		if(VRFrameInfoStartIndex >= 0) {
			int size = VRFrameInfo.CYBERFRAMEINFO_SIZE;
			// Copies exactly 272 bytes from the start index, so the view stays valid after later
			// pulls overwrite frameBuf.
			ByteBuffer byteBuffer = ByteBuffer.allocate(size);
			byteBuffer.put(frameBuf, VRFrameInfoStartIndex, size);
			byteBuffer.rewind();
			byteBuffer.order(ByteOrder.nativeOrder());
			frameInfo = new VRFrameInfo(byteBuffer);
		}
		
		return frameInfo;
	}
	
	public static VRFrameInfo transformVRFrameInfo(byte[] frameBuf, int offset, int length) {
		// wrap sets position to offset, and the getters add position() to each field offset, so
		// the view reads the header in place without copying.
		ByteBuffer byteBuffer = ByteBuffer.wrap(frameBuf, offset, length);
		byteBuffer.order(ByteOrder.nativeOrder());
		return new VRFrameInfo(byteBuffer);
	}
	
	public static VREsTag findVREsTag(byte[] frameBuf, int frameBufLen) {
		VREsTag esTag = null;
		int VREsTagStartIndex = frameBufLen;
		
		// At least 8 bytes are needed: a 4-byte length followed by the 4-byte VRET marker that
		// ends the buffer.
		if (frameBuf == null || frameBufLen < 8 || frameBufLen > frameBuf.length) {
			return null;
		}
		
		if(frameBuf[VREsTagStartIndex - 4] == 'V' && frameBuf[VREsTagStartIndex - 3] == 'R' &&
				frameBuf[VREsTagStartIndex - 2] == 'E' && frameBuf[VREsTagStartIndex - 1] == 'T') {
				// tag length, stored in the 4 bytes at frameBufLen - 8
				ByteBuffer lenBytebuffer = ByteBuffer.wrap(frameBuf, frameBufLen - 8, 4);
				lenBytebuffer.order(ByteOrder.nativeOrder());
				int bfLength = lenBytebuffer.getInt();
				// With frameBufLen 1000 and a stored length of 56, bytes 944 to 999 are copied; a
				// length of 0 or above 1000 returns null.
				if (bfLength <= 0 || bfLength > frameBufLen) {
					return null;
				}
				
				ByteBuffer byteBuffer = ByteBuffer.allocate(bfLength);
				byteBuffer.put(frameBuf, frameBufLen - bfLength, bfLength);
				byteBuffer.rewind();
				byteBuffer.order(ByteOrder.nativeOrder());
				esTag = new VREsTag(byteBuffer);
		}
		
		return esTag;
	}

	public static VREsTag transformVREsTag(byte[] frameBuf, int offset, int length) {
		// Like transformVRFrameInfo, this view shares frameBuf, so writes through the setters land
		// in the caller's array.
		ByteBuffer byteBuffer = ByteBuffer.wrap(frameBuf, offset, length);
		byteBuffer.order(ByteOrder.nativeOrder());
		return new VREsTag(byteBuffer);
	}
}
