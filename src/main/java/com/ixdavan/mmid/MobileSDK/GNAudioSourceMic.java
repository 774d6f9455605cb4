package com.ixdavan.mmid.MobileSDK;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

/**
 * Reads microphone PCM through AudioRecord on a background task and hands each buffer to the
 * delegate until stopRecording.
 */
public class GNAudioSourceMic {
    GNAudioSourceDelegate audioSourceMicDelegate;
    AudioRecord audioRecord = null;
    int bufferSize = 0;
    /**
     * Written by the caller's thread and read by the background loop; volatile makes a stop
     * visible to the loop.
     */
    volatile boolean isRecording = false;
    int audioChannelConfig;
    int audioFormat;
    int audioSampleRate;

    /**
     * Milliseconds slept per empty read. With the 500 ms interval, an error is reported after 250
     * consecutive empty reads.
     */
    final int sleepTime = 2;
    final int emptyBufferTimeoutInterval = 500;
    final boolean READ_ERROR = true;

    /*
    Constructor for GnAudioSourceMic.
     */
    public GNAudioSourceMic( GNAudioConfig audioConfig, GNAudioSourceDelegate micAudioSourceDelegate){

        audioSourceMicDelegate = micAudioSourceDelegate;

        switch ( audioConfig.getNumChannels() ) {
            case 1: audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
                break;
            case 2: audioChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            default: audioChannelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
                break;

        }
        // Any sample size other than 1 byte is recorded as 16-bit PCM.
        switch( audioConfig.getBytesPerSample() ){
            case 1: audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;
            default: audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
        }
        audioSampleRate = audioConfig.getSampleRate();
        // getMinBufferSize returns a negative error code for unsupported parameters, which init
        // rejects.
        bufferSize = AudioRecord.getMinBufferSize(audioConfig.getSampleRate(), audioChannelConfig, audioFormat );

    }

    private boolean init() throws Exception {
        boolean status = false;

        if (bufferSize > 0) {

            // The recorder's internal buffer is five times the minimum, while each read asks for
            // bufferSize bytes.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    audioSampleRate, audioChannelConfig,
                    audioFormat, bufferSize * 5);

            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                throw new Exception (
                        "An error occurred while initializing microphone. Check that audio input resource is"
                                + " available"); }
            status = true;

        } else {
            throw new Exception(
                    "Calculated buffer size value is invalid. Check Audio format.");
        }
        return status;
    }

    /**
     * This method will start the microphone recording.
     * Calls audioBufferReady on the supplied GNAudioSourceDelegate once recording has started.
     * GNAudioSourceDelegate.audioBufferReady will continue to be called on a separate
     * thread with audio data until stopRecording is invoked.
     *
     * @throws Exception if the microphone could not be initialized
     */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void startRecording() throws Exception {
        boolean status = false;



        // A recorder is created when none exists or the last one was stopped; each background task
        // releases its own recorder when it ends, and clears the field if it still holds it.
        if (audioRecord == null || !isRecording) {
            isRecording = false;

            try {
                status = init();
            } catch (Exception e) {
                Log.e("IxdavanMusicID", e.toString());
                throw e;
            }
            if( status == false ){
                return;
            }
        }

        // A repeated start while recording is ignored.
        if (isRecording) {
            Log.i("GnAudioSourceMic", "Recording already started.");
            return;
        } else {
            isRecording = true;
        }
        ProcessRecordedData getRecordedData = new ProcessRecordedData();

        // executeOnExecutor exists only from API 11. The thread pool keeps this long-running loop
        // off the serial default executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getRecordedData.execute();
        } else {
            getRecordedData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class ProcessRecordedData extends AsyncTask<Void, Void, Void> {
        // the recorder made for this task; a start after stopRecording makes the next task its own
        final AudioRecord recorder = audioRecord;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                if( recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new Exception(
                            "An error occurred while recording from the microphone. The audio record state returned uninitialized");
                }

                recorder.startRecording();
                int totalElapsedSleepTime = 0;

                while (isRecording && recorder == audioRecord) {
                    // A new array per read, so a buffer passed to the delegate is not overwritten
                    // by the next read.
                    byte[] audioBuffer = new byte[bufferSize];

                    final int numOfBytes = recorder.read(audioBuffer, 0,
                            audioBuffer.length);
                    if (numOfBytes <= 0) {   // If we are not getting data, sleep assuming audio recorder needs time.

                          // If we havn't received data after timeout interval, pass data to SDK with error message, so user knows something is happening
                            // Otherwise, just keep waiting.
                            totalElapsedSleepTime += sleepTime;
                            Thread.sleep(sleepTime);
                            // The counter is not reset here, so every further empty read also
                            // reports an error, with an all-zero buffer.
                            if (totalElapsedSleepTime >= emptyBufferTimeoutInterval) {    // If our buffer is empty pass to sdk for error.
                                processData(audioBuffer, READ_ERROR);
                            }

                        } else {
                            totalElapsedSleepTime = 0;
                            processData(audioBuffer, !READ_ERROR); //We have data pass to SDK
                        }

                }
                //Once recording has been flagged as stopped. Also stop AudioRecord.
                recorder.stop();

            } catch (Exception e) {
                e.printStackTrace();
                // Reports failure with a null buffer, but only while still recording.
                processData(null, READ_ERROR); // Notify Error
            } finally {
                // Releasing and clearing lets the next startRecording create a fresh recorder.
                recorder.release();
                if (audioRecord == recorder) {
                    audioRecord = null;
                }

            }
            return null;
        }
    }

    private void processData( byte[] audioBuffer, boolean readErrorStatus){
        // Once stopped, no more buffers or errors reach the delegate.
        if (isRecording) {
            audioSourceMicDelegate.audioBufferReady(audioBuffer, readErrorStatus);
        }
    }


    /**
     * This method is used to stop recording.
     */
    public void stopRecording() {
        // Only sets the flag; the loop exits after its current read, then stops and releases the
        // recorder on its own thread.
        isRecording = false;
    }

}
