/*
 * Records 16-bit PCM at 8 kHz from the microphone into a raw temporary file on a background
 * thread, then adds a 44-byte WAV header and writes the result to a randomly named .wav file.
 * start creates the AudioRecord, sets the recording flag and starts the thread, and stop halts the
 * recorder and clears the flag. The thread then releases the recorder, builds the WAV file and
 * posts the result. Volume updates and the final result both go through a Handler tied to the
 * thread that constructed the object, so that thread needs a Looper.
 */
package com.garlalia.medical.patient.base;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.utils.SysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 类名称：DeviceLayerAudioRecord
 */
public class DeviceLayerAudioRecord {
	
	protected static final int AUDIO_SAMPLE_RATE = 8000;  //8K采样率
	protected static final int CHANNEL_IN         =AudioFormat.CHANNEL_IN_DEFAULT; //默认声道
	protected static final int ENCODING_TYPE    =AudioFormat.ENCODING_PCM_16BIT; //量化位数
	/**
	 * 8000 samples a second times 2 bytes each gives 16000 bytes a second for one channel.
	 */
	protected static final long BYTE_RATE = AUDIO_SAMPLE_RATE * 2;
	
	
	private static String WAVE_FILE = "pcm.wav"; //音频转换文件
	
	/**
	 * Every instance shares this fixed raw file name, and each recording deletes the old file
	 * before writing.
	 */
	private static String PCM_FILE = "pcm.raw"; //临时文件
	
	private final String pcmFile;
	private final String waveFile;
	
	private AudioRecord record = null; //音频采集对象
	
	private int bufferSize = 0; //bufferSize
	
	/**
	 * volatile makes the recording thread's loop see the false written by stop on another thread.
	 */
	public volatile boolean isRecording = false; //录音状态
	
	private final String name;
	
	private double amplitude = 0.0; //音量大小
	
	private long startTime;
	private final DeviceLayerAudioRecordEvent callback;
	
	/**
	 * Created on the constructing thread, so volume and stop callbacks run on that thread's
	 * Looper.
	 */
	private final Handler handler = new Handler();
	
	private final Runnable volumneChange = new Runnable() {
		@Override
		public void run() {
			if(callback != null) callback.onVolumeChange(getAmplitude());
		}
	};
	
	private final Runnable stopped = new Runnable() {
		@Override
		public void run() {
			if(callback != null) {
				DeviceLayerMediaRecordResult result = new DeviceLayerMediaRecordResult();
				result.name = name;
				result.path = waveFile;
				// Whole seconds by integer division, so 2999 ms gives 2. The time is measured up
				// to when the result runs, so it includes the time spent writing the WAV file.
				result.time = (System.currentTimeMillis() - startTime) / 1000;
				callback.stopped(result);
			}
		}
	};
	
	private final Runnable recordingThread = new Runnable() {
		@Override
		public void run() {
			// The order matters: raw data must be complete before the header is sized, and the
			// result is posted only once the WAV file exists.
			writeDataToFile();//往文件中写入裸数据
			record.release();// released here, once no read is under way
			makeWaveFile();//给裸数据加上头文件
			handler.post(stopped);
		}

		/**
		 * 将音频信息写入文件
		 */
		private void writeDataToFile() {
			// Reads use the same minimum buffer size the recorder was built with.
			byte[] audiodata = new byte[bufferSize];
			FileOutputStream fos = null;
			int readsize = 0;
			File file = new File(pcmFile);
			if (file.exists()) {
				file.delete();
			}
			try {
				fos = new FileOutputStream(file);// 建立一个可存取字节的文件
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			while (isRecording) {
				readsize = record.read(audiodata, 0, bufferSize);
				// A read that returns no data or an error code is skipped, as is every read when
				// the file could not be opened.
				if (readsize > 0 && fos != null) {
					// The level uses only the first sample, 16-bit little-endian.
					// Integer division comes before widening: 0x00, 0x10 gives 4096 / 2700 = 1.
					int firstSample= (audiodata[1] << 8) | (audiodata[0] & 0xff);
					setAmplitude(Math.abs(firstSample)/2700);
					try {
						fos.write(audiodata, 0, readsize);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (fos != null) {
				try {
					fos.close();// 关闭写入流
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * 这里得到可播放的音频文件
		 */
		private void makeWaveFile() {
			FileInputStream in = null;
			FileOutputStream out = null;
			long totalAudioLen = 0;
			// The RIFF size counts every byte after its first 8 header bytes, so it is the audio
			// length plus 44 minus 8, which is 36.
			long totalDataLen = totalAudioLen + 36;
			long longSampleRate = AUDIO_SAMPLE_RATE;
			int channels = 1;
			long byteRate = BYTE_RATE;
			byte[] data = new byte[bufferSize];
			try {
				in = new FileInputStream(pcmFile);
				out = new FileOutputStream(waveFile);
				// The channel size is the raw byte count, so 2 seconds gives 32000 audio bytes and
				// a RIFF size of 32036.
				totalAudioLen = in.getChannel().size();
				totalDataLen = totalAudioLen + 36;
				WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
				int readsize;
				while ((readsize = in.read(data)) != -1) {
					out.write(data, 0, readsize);
				}
				in.close();
				out.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * 加入wav文件头
		 */
		private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate,
				int channels, long byteRate) throws IOException {
			// Multi-byte fields are written little-endian, so 32000 is stored as 00 7D 00 00.
			// After "fmt " come the fmt size 16, format 1 for PCM, the channel count, the sample
			// rate, the byte rate, a block align of channels times 2, and 16 bits per sample,
			// followed by "data" and its length.
			byte buffer[] = new byte[] { 'R', 'I', 'F', 'F', (byte) (totalDataLen & 0xff), (byte) ((totalDataLen >> 8) & 0xff),
					(byte) ((totalDataLen >> 16) & 0xff), (byte) ((totalDataLen >> 24) & 0xff), 'W', 'A', 'V', 'E', 'f', 'm',
					't', ' ', 16, 0, 0, 0, 1, 0, (byte) channels, 0, // bit:0x18
					(byte) (longSampleRate & 0xff), (byte) ((longSampleRate >> 8) & 0xff), (byte) ((longSampleRate >> 16) & 0xff),
					(byte) ((longSampleRate >> 24) & 0xff), (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff),
					(byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff), (byte) (channels * 2), 0, 16, 0, 'd', 'a', 't',
					'a', (byte) (totalAudioLen & 0xff), (byte) ((totalAudioLen >> 8) & 0xff), (byte) ((totalAudioLen >> 16) & 0xff),
					(byte) ((totalAudioLen >> 24) & 0xff) };
			out.write(buffer, 0, 44);
		}
	};
	
	
	public DeviceLayerAudioRecord(DeviceLayerAudioRecordEvent callback) {
		super();
		bufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, DeviceLayerAudioRecord.CHANNEL_IN, DeviceLayerAudioRecord.ENCODING_TYPE);
		// The random name becomes both the WAV file's name and the name reported in the result.
		this.name = SysUtils.getRandomString()+".wav";
		pcmFile = Dict.FILE_PATH.USER_CHAT + PCM_FILE;
		waveFile = Dict.FILE_PATH.USER_CHAT + this.name;
		this.callback = callback;
	}
	
	private AudioRecord getRecord(){
		return new AudioRecord(
				MediaRecorder.AudioSource.MIC, 
				AUDIO_SAMPLE_RATE, 
				CHANNEL_IN, 
				ENCODING_TYPE, 
				bufferSize);
	}

	public double getAmplitude() {
		return amplitude;
	}
	
	private void setAmplitude(double volumne){
		this.amplitude = volumne;
		// Each successful read posts one volume update, so the callback runs once per buffer.
		handler.post(volumneChange);
	}
	
	public void start(){
		this.record = this.getRecord();
		record.startRecording();
		// The flag is set before the thread starts, so its loop does not end at once.
		isRecording = true;
		//建立一条新的线程
		new Thread(this.recordingThread).start();
		// Start time is taken after the thread launches, which is when the duration in the result
		// starts counting.
		startTime = System.currentTimeMillis();
	}
	
	public void stop(){
		// The record is stopped before the flag is cleared, so the thread can't release it first.
		// The loop then ends, and the thread releases the record, writes the WAV and posts stopped.
		record.stop();
		this.isRecording = false;
	}

}
