/*
 * Runs each fingerprinting, recognition, text, lyric and fetch request as an Android AsyncTask:
 * the work happens on a worker thread, while progress and the result are delivered on the UI
 * thread. Each public entry point checks the config, clones it, runs a login check, builds a
 * result object and enqueues a task on the clone's operation queue. Two abstract bases share the
 * plumbing: native code and post handlers report through FPXCallback into publishProgress, and
 * onPostExecute removes the task from the queue and hands the result to the caller's callback. A
 * static table of cancelled callbacks, plus one static flag per microphone task class, is the
 * state shared across operations; registration runs as a separate task outside the queue.
 */
package com.ixdavan.mmid.MobileSDK;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

public class GNOperations
{
	private GNOperations() { }
	/**
	 * Callbacks whose next result must be dropped. cancel() puts a callback in, and the next
	 * onPostExecute that finds it removes the entry and skips delivery. The value is only a
	 * placeholder; lookups test key presence, using the callback's equals and hashCode. An entry
	 * put while nothing is running for that callback stays until a later task with it finishes,
	 * and that task's result is then dropped.
	 */
	private static final Hashtable cancelTable = new Hashtable();

	/* autodoc:start */
	/**
	 *	Handles asynchronous operations consisting of:
	 *
	 *	<ul>
	 *		<li>recognizing midstreams of audio from the mic</li>
	 *		<li>fingerprinting and recognizing midstreams of audio from pcm</li>
	 *		<li>fingerprinting and recognizing midfiles of audio from pcm</li>
	 *		<li>fingerprinting and recognizing midfiles of audio from a file</li>
	 *		<li>doing a text search</li>
	 *		<li>doing a lyric fragment search</li>
	 *		<li>canceling operations</li>
	 *	</ul>
	 */
	/* autodoc:end */
	private static abstract class GNOperationFingerprintTask extends AsyncTask<Void, Object, Void> implements FPXCallback, GNOperation
	{
		/**
		 * Config clone the task was built with; it supplies the op queue and the debug log, and it
		 * is passed to every native call.
		 */
		protected GNConfig config;
		/**
		 * Set by each subclass's doInBackground before its first native call.
		 */
		protected FPXJNI fingerprinter;
		/**
		 * Caller's callback. It receives the final result in onPostExecute and, only if it also
		 * implements GNOperationStatusChanged, status updates.
		 */
		protected GNFingerprintResultReady resultReady;
		/**
		 * Filled in on the worker thread and read in onPostExecute; replaced by a fresh error
		 * result if the work throws.
		 */
		protected GNFingerprintResult result;

		protected GNOperationFingerprintTask (GNConfig inConfig, GNFingerprintResultReady inResultReady, GNFingerprintResult inResult)
		{
			config = inConfig;
			resultReady = inResultReady;
			result = inResult;
		}
		/**
		 * Subclass work, run on the worker thread. A normal failure is reported by setting an
		 * error code and message on result, not by throwing.
		 */
		protected abstract void doInBackground();
		/**
		 * AsyncTask entry point. It wraps the subclass work so that any Throwable, native or
		 * runtime, becomes a result with GNResult.UnhandledError instead of ending the worker
		 * thread. The stack trace is queued to the debug log first.
		 */
		@Override protected Void doInBackground(Void... unused) {
			try
			{
				doInBackground();
			}
			catch (Throwable ex)
			{
				fpxDebugMsg("GNResult.UnhandledError stack trace: " + stackTraceToString(ex));
				// A new result replaces the partly filled one, so fingerprint data set before the
				// failure is not delivered.
				result = new GNFingerprintResult(config);
				result.setErrCode(GNResult.UnhandledError);	//	unhandled error
				result.setErrMessage("unhandled error in operation thread");
			}
			return null;
		}

		/**
		 * FPXCallback hook, called from the worker thread; publishProgress moves the status to the
		 * UI thread. The payload order STATUS, enum, text, Integer percent must match the indexes
		 * onProgressUpdate unpacks.
		 */
		public void fpxStatusUpdate(GNStatusEnum statusEnum, String status, int percentDone)
		{
			GNAssert.Assert(status != null, "status msg is null");
			publishProgress("STATUS", statusEnum, status, new Integer(percentDone));
		}

		/**
		 * Queues a debug line that onProgressUpdate appends to the config's debug log on the UI
		 * thread.
		 */
		public void fpxDebugMsg(String msg)
		{
			GNAssert.Assert(msg != null, "fpxDebugMsg msg is null");
			publishProgress("DEBUG", msg);
		}

		/**
		 * Runs on the UI thread. Element 0 tags the payload: STATUS is unpacked as enum, text and
		 * percent, and any other tag is treated as DEBUG with the text in element 1.
		 */
		@Override protected void onProgressUpdate(Object... objects) {
			GNAssert.Assert(resultReady != null, "resultReady is null");
			String type = (String) objects[0];
			if (type.equals("STATUS"))
			{
				GNStatusEnum statusEnum = (GNStatusEnum)objects[1];
				String msg = (String)objects[2];
				Integer percentDoneObj = (Integer)objects[3];

				// Status is optional: a callback that doesn't implement GNOperationStatusChanged
				// gets only the final result.
				if (resultReady instanceof GNOperationStatusChanged)
				{
					GNStatus status = new GNStatus(statusEnum, msg, percentDoneObj);
					((GNOperationStatusChanged)resultReady).GNStatusChanged(status);
				}
			}
			else
			{
				String msg = (String)objects[1];
				config.appendToDebugLog(msg);
			}
		}
		/**
		 * UI thread, after doInBackground. The task leaves the queue first, whether or not the
		 * result is delivered. A cancelled callback's entry is consumed here, so one cancel
		 * silences exactly one completion.
		 */
		@Override protected void onPostExecute(Void unused) {
			GNOperationQueue opQueue = config.getOpQueue();
			opQueue.removeFromQueue(this);

			if (cancelTable.containsKey(resultReady))
				cancelTable.remove(resultReady);
			else
				resultReady.GNResultReady(result);
		}
		/**
		 * GNOperation entry point. AsyncTask.execute may be called only once per instance, so each
		 * task object runs at most once.
		 */
		public void executeOperation()
		{
			execute();
		}
		/**
		 * Wraps a login failure as a fingerprint result and delivers it at once. Unlike
		 * onPostExecute, it neither checks cancelTable nor touches the queue.
		 */
		public void reportLoginError(GNResult result)
		{
			GNFingerprintResult fr = new GNFingerprintResult(result);
			resultReady.GNResultReady(fr);
		}
	}
	/**
	 * Same progress and completion plumbing as GNOperationFingerprintTask, but for callbacks that
	 * take a GNSearchResult. It adds localLookup, which the two stream recognizers use before
	 * going to the network.
	 */
	private static abstract class GNOperationSearchTask extends AsyncTask<Void, Object, Void> implements FPXCallback, GNOperation
	{
		protected GNConfig config;
		protected FPXJNI fingerprinter;
		protected GNSearchResultReady resultReady;
		protected GNSearchResult result;

		protected GNOperationSearchTask (GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult)
		{
			config = inConfig;
			resultReady = inResultReady;
			result = inResult;
		}
		protected abstract void doInBackground();
		/**
		 * Unlike the fingerprint base, the error message keeps the exception's own message and
		 * falls back to the fixed text only when getMessage() returns null.
		 */
		@Override protected Void doInBackground(Void... unused) {
			try
			{
				doInBackground();
			}
			catch (Throwable ex)
			{
				fpxDebugMsg("GNResult.UnhandledError stack trace: " + stackTraceToString(ex));
				result = new GNSearchResult(config);
				result.setErrCode(GNResult.UnhandledError);	//	unhandled error
				String errString = (ex.getMessage() != null ? ex.getMessage() : "unhandled error in operation thread");
				result.setErrMessage(errString);
			}
			return null;
		}

		public void fpxStatusUpdate(GNStatusEnum statusEnum, String status, int percentDone)
		{
			GNAssert.Assert(status != null, "status msg is null");
			publishProgress("STATUS", statusEnum, status, new Integer(percentDone));
		}

		public void fpxDebugMsg(String msg)
		{
			GNAssert.Assert(msg != null, "fpxDebugMsg msg is null");
			publishProgress("DEBUG", msg);
		}

		@Override protected void onProgressUpdate(Object... objects) {
			GNAssert.Assert(resultReady != null, "resultReady is null");
			String type = (String) objects[0];
			if (type.equals("STATUS"))
			{
				GNStatusEnum statusEnum = (GNStatusEnum)objects[1];
				String msg = (String)objects[2];
				Integer percentDoneObj = (Integer)objects[3];

				if (resultReady instanceof GNOperationStatusChanged)
				{
					GNStatus status = new GNStatus(statusEnum, msg, percentDoneObj);
					((GNOperationStatusChanged)resultReady).GNStatusChanged(status);
				}
			}
			else
			{
				String msg = (String)objects[1];
				config.appendToDebugLog(msg);
			}
		}
		@Override protected void onPostExecute(Void unused) {
			GNOperationQueue opQueue = config.getOpQueue();
			opQueue.removeFromQueue(this);

			// Same one-shot cancel rule as the fingerprint base; the queue entry is removed either
			// way.
			if (cancelTable.containsKey(resultReady))
				cancelTable.remove(resultReady);
			else
				resultReady.GNResultReady(result);
		}
		public void executeOperation()
		{
			execute();
		}
		/**
		 * Wraps a login failure as a search result and delivers it at once, bypassing cancelTable
		 * and the queue.
		 */
		public void reportLoginError(GNResult result)
		{
			GNSearchResult sr = new GNSearchResult(result);
			resultReady.GNResultReady(sr);
		}
		/**
		 * Asks the local cache for the fingerprint made. Returns true, and no web request is to
		 * be made, when it answers, or when lookupModeLocalOnly is set (status 9001 on no answer).
		 */
		protected boolean localLookup(String fpXml)
		{
			// The fingerprint payload is pulled out of the full XML before matching. A null array
			// means no local answer. A non-null array is stored as the responses even if it is
			// empty, and it counts as answered.
			GNSearchResponse[] responses = config.gnLocalLookUp.localMatch(GNLocalLookUp.extractFpDataFromXML(fpXml), config);
			if (responses != null)
				result.setResponses(responses);
			else if (!config.getBooleanProperty("lookupModeLocalOnly"))
				return false;
			else
				result.setStatusCode(GNResult.WSFingerprintSearchNoMatchStatus);	//	no local match
			return true;
		}
	}

	/**
	 * Registration request run as its own AsyncTask, started directly rather than through the op
	 * queue. It reports the outcome to the queue through webservicesLoginWorked or
	 * webservicesLoginFailed.
	 */
	private static class GNOperationsAsyncWebservicesLogin extends AsyncTask<Void, Object, Void> implements FPXCallback
	{
		/**
		 * Builds the request, posts it, and holds the result, config and response data. It must be
		 * set through setHandler before execute(), because every callback here dereferences it.
		 */
		protected GNRegistrationPostHandler handler;

		GNOperationsAsyncWebservicesLogin()
		{
		}
		
		void setHandler(GNRegistrationPostHandler inHandler)
		{
			handler = inHandler;
		}
		
		/**
		 * Worker thread: the request XML is built and posted here, and the outcome is read back
		 * from the handler in onPostExecute.
		 */
		@Override protected Void doInBackground(Void... unused) {
			
			String queryXML = handler.formatXML();
			handler.doPost(queryXML);
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			GNResult result = handler.getResult();
			GNConfig config = handler.getConfig();
			GNOperationQueue opQueue = config.getOpQueue();

			// The invalid-client flag is set only for WSRegistrationInvalidClientIdFailure; after
			// that, reportWebservicesInvalidClientId rejects later search requests at once. Other
			// failures leave the flag alone.
			if (result.isFailure())
			{
				if (result.getErrCode() == GNResult.WSRegistrationInvalidClientIdFailure)	//	invalid clientId
					config.setRegisterInvalidClientIdFailure(true);
				
				String loginResultXML = handler.getResultData();
				config.appendToDebugLog(loginResultXML);
				// Pending is cleared before the queue is told, on both paths;
				// reportWebservicesInvalidClientId reports only while pending is false.
				config.setRegisterResultPending(false);

				opQueue.webservicesLoginFailed(result);
			}
			else
			{
				// The user id is saved before pending is cleared and before the queue is told the
				// login worked.
				handler.saveUserId();
				config.setRegisterResultPending(false);

				opQueue.webservicesLoginWorked();
			}
		}
		
		//
		// FPXCallback interface implementation
		//
		public void fpxStatusUpdate(GNStatusEnum statusEnum, String status, int percentDone)
		{
			// Registration has no progress to report, so a status call here is an assertion
			// failure.
			GNAssert.Assert(false, "fpxStatusUpdate() can't be invoked on login");
		}
		public void fpxDebugMsg(String msg)
		{
			GNAssert.Assert(msg != null, "fpxDebugMsg msg is null");
			publishProgress("DEBUG", msg);
		}
		/**
		 * Only DEBUG payloads are published by this task. The config comes from the handler
		 * because this task keeps no config field of its own.
		 */
		@Override protected void onProgressUpdate(Object... objects) {
			GNConfig config = handler.getConfig();
			String type = (String) objects[0];
			String msg = (String)objects[1];
			GNAssert.Assert(type.equals("DEBUG"), "DEBUG is only supported option");
			config.appendToDebugLog(msg);
		}
	}

	private static class GNOperationFingerprintStreamFromMic extends GNOperationFingerprintTask
	{
		/**
		 * Fixed recording size in bytes. At 8000 Hz, 16-bit mono (2 bytes per sample), 104000
		 * bytes is 52000 samples, or 6.5 seconds.
		 */
		int length = 104000;
		/**
		 * Whole recording buffer, allocated per task; recordFromMic fills it in place at a moving
		 * offset.
		 */
		byte[] samples = new byte[length];
		/**
		 * Reason the recording stopped short; null unless recordFromMic failed or saw a cancel.
		 */
		private String error;
		/**
		 * Static, so one flag is shared by every instance of this class. cancel() sets it and each
		 * new instance's constructor clears it. volatile because it is written on the caller's
		 * thread and read in the recording loop on the worker thread.
		 */
		private static volatile boolean isCancelled;

		GNOperationFingerprintStreamFromMic (GNConfig inConfig, GNFingerprintResultReady inResultReady, GNFingerprintResult inResult)
		{
			super(inConfig, inResultReady, inResult);
			// Clearing the flag here means a cancel issued before this task was built doesn't stop
			// it; a cancel that arrives later stops any instance that is still recording.
			isCancelled = false;
		}
		static void cancelMic()
		{
			isCancelled = true;
		}

		/**
		 * Fills samples from the microphone and returns true only when all length bytes were read.
		 * On an early stop, error holds the reason, and the recorder has still been stopped and
		 * released.
		 */
		private boolean recordFromMic()
		{
			int SAMPLE_RATE_IN_HERTZ    = 8000;
			int BUFFER_SIZE_IN_BYTES = length;
			// Reads in tenths: 104000 / 10 = 10400 bytes per request, with the last request
			// trimmed to what remains.
			int bufferIncrements = BUFFER_SIZE_IN_BYTES / 10;
            // The recorder's internal buffer size is set to the whole recording length.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                                      SAMPLE_RATE_IN_HERTZ,
                                                      AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                      AudioFormat.ENCODING_PCM_16BIT,
                                                      BUFFER_SIZE_IN_BYTES);

			// An uninitialized recorder can't start; it is released before returning so the
			// microphone isn't held.
			if(audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED){
				error = "An exception occurred while recording from the microphone. The audio record state returned uninitialized";
				audioRecord.release();
				return false;
			}

			try {
				audioRecord.startRecording();

			} catch (Exception e) {
				error = "An exception occurred while recording from the microphone: " + e.getMessage();
				audioRecord.release();
				return false;
			}

            int totalBytesRead = 0;
			int bytesRead = 0;
			while(totalBytesRead < BUFFER_SIZE_IN_BYTES) {

				// Checked before each read, so a cancel takes effect within one request: 10400
				// bytes, or 0.65 seconds of audio.
				if (isCancelled) {
					error = "Cancelled during recording.";
					break;
				}

				// Trims the last request. For example, with 100000 bytes read, 100000 + 10400 is
				// not below 104000, so only 104000 − 100000 = 4000 bytes are asked for.
				if (totalBytesRead+bufferIncrements < BUFFER_SIZE_IN_BYTES) {
					bufferIncrements = bufferIncrements;
				} else {
					bufferIncrements = BUFFER_SIZE_IN_BYTES - totalBytesRead;
				}
				// Reads into samples at the running offset, so the buffer fills in order with no
				// extra copy.
				bytesRead = audioRecord.read(samples, totalBytesRead, bufferIncrements);
                //	if we have bytes we track them and notify the UI
				if (bytesRead >= 0) {
                    totalBytesRead += bytesRead;	//	keep track of how much we've read

					// Percentage of the buffer filled; for example, 52000 of 104000 bytes gives
					// 50. It is sent as a RECORDING status.
					int percent = (int)(100.0 * totalBytesRead / BUFFER_SIZE_IN_BYTES);

					fpxStatusUpdate(GNStatusEnum.RECORDING, "Recording", percent);
				}
                //	If the read failed break out of the loop
                else {
					error = "Error reading audio buffer. No bytes read.";
                    break;
                }
			}
	        // Reached after a full buffer, a cancel or a read error; the recorder is stopped and
	        // released in all three cases.
	        audioRecord.stop();
	        audioRecord.release();
			
			// A cancel or a read error leaves the buffer short, which is reported as failure.
			if (totalBytesRead < BUFFER_SIZE_IN_BYTES) {
				return false;
			} else {
				return true;
			}
		}
		/**
		 * Debug aid: writes the raw recorded bytes to recorded.pcm under the debugLog directory,
		 * and only when debugEnabled is set. Failures here are logged and never change the
		 * operation's result.
		 */
		private void saveRecordedPcmToDebugLog(GNSampleBuffer sampleBuffer)
		{
			if (sampleBuffer == null || sampleBuffer.samples == null)
				return;
			
			if (!config.getBooleanProperty("debugEnabled"))
				return;

			String LOG_TAG = "Ixdavan MobileSDK";
			String debugPcm = config.getProperty("debugLog") + "/recorded.pcm";
			File debugPcmFile = new File(debugPcm);
			try
			{
				File parentDir = debugPcmFile.getParentFile();

				// mkdir creates only the last path level. If the debugLog directory's own parent
				// is missing, nothing is created and the next check skips the write.
				if (!parentDir.exists())
					parentDir.mkdir();

				if (parentDir.exists())
				{
					FileOutputStream fos = null;
					try
					{
						// Opened for overwrite, so only the latest recording is kept.
						fos = new FileOutputStream(debugPcmFile, false);
						fos.write(sampleBuffer.samples);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
					    // The stream is closed even when the write fails.
					    if (fos != null)
					    {
							try
							{
								fos.close();
						    }
							catch (IOException e)
							{
								e.printStackTrace();
							}
					    }
					}
				}
			}
			catch (Exception e)
			{
				Log.d(LOG_TAG, "Can't write PCM data to log file.");
			}
		}
		/**
		 * Records first, unless a cancel is already set, then classifies and fingerprints.
		 * Failures set an error code on result: FPXNotMusic when classification fails, FPXFailure
		 * when recording or fingerprinting fails.
		 */
		@Override protected void doInBackground() {
			if (!isCancelled && recordFromMic())
			{
				String[] results;
				String classificationError;
				String classificationXml;
				String fpError;
				String fpXml;

				// The 2, 1 and 8000 match the 16-bit, mono, 8000 Hz format that recordFromMic
				// records in.
				GNSampleBuffer sampleBuffer = new GNSampleBuffer(samples, 2, 1, 8000);
				fingerprinter = new FPXJNI();
				
				// Each native call returns two elements: index 0 is an error message or null, and
				// index 1 is the XML.
				results = fingerprinter.classifyMIDStreamFromPcm(sampleBuffer, this, config);
				classificationError = results[0];
				classificationXml = results[1];
				if (classificationError != null)
				{
					// The recording is saved for debugging even when it was judged not to be
					// music.
					saveRecordedPcmToDebugLog(sampleBuffer);
					result.setErrCode(GNResult.FPXNotMusic);	//	classification failed
					result.setErrMessage(classificationError);
					return;
				}
				
				results = fingerprinter.fingerprintMIDStreamFromPcm(sampleBuffer, this, config);
				fpError = results[0];
				fpXml = results[1];
				// Saved before the error check, so both outcomes leave the audio in the debug log.
				saveRecordedPcmToDebugLog(sampleBuffer);
				if (fpError != null)
				{
					result.setErrCode(GNResult.FPXFailure);	//	fingerprinting failed
					result.setErrMessage(fpError);
					return;
				}
				
				// Splices the classification XML in just before the AUDIO element. If that tag is
				// missing, indexOf gives -1, substring throws, and the wrapper reports
				// UnhandledError.
				int index = fpXml.indexOf("<AUDIO>");
				fpXml = fpXml.substring(0, index) + classificationXml + fpXml.substring(index);
				result.setFingerprintData(fpXml);

				return;
			}

			//	Set the failure code, unless the error has already been set
			if (error == null)
				error = "Cancelled during recording.";
            // error is still null here only when the cancel flag was already set before recording
            // began. Either way the outcome is FPXFailure, not a separate cancel status.
            result.setErrCode(GNResult.FPXFailure);
			result.setErrMessage(error);
		}
	}

	private static class GNOperationFingerprintMIDStreamFromPCM extends GNOperationFingerprintTask
	{
		/**
		 * Caller-supplied PCM, classified and then fingerprinted like a mic recording, but nothing
		 * is written to the debug log.
		 */
		protected GNSampleBuffer sampleBuffer;

		GNOperationFingerprintMIDStreamFromPCM(GNConfig inConfig, GNFingerprintResultReady inResultReady, GNFingerprintResult inResult, GNSampleBuffer inSampleBuffer)
		{
			super(inConfig, inResultReady, inResult);
			sampleBuffer = inSampleBuffer;
		}

		@Override protected void doInBackground() {
			String[] results;
			String classificationError;
			String classificationXml;
			String fpError;
			String fpXml;

			fingerprinter = new FPXJNI();

			// Status is sent once at 0 percent; any later progress comes from native code through
			// this task as its FPXCallback.
			fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting PCM ", 0);

			results = fingerprinter.classifyMIDStreamFromPcm(sampleBuffer, this, config);
			classificationError = results[0];
			classificationXml = results[1];
			if (classificationError != null)
			{
				result.setErrCode(GNResult.FPXNotMusic);
				result.setErrMessage(classificationError);
				return;
			}
			
			results = fingerprinter.fingerprintMIDStreamFromPcm(sampleBuffer, this, config);
			fpError = results[0];
			fpXml = results[1];
			if (fpError != null)
			{
				result.setErrCode(GNResult.FPXFailure);
				result.setErrMessage(fpError);
				return;
			}
			
			// Same AUDIO-tag splice as the mic fingerprint task.
			int index = fpXml.indexOf("<AUDIO>");
			fpXml = fpXml.substring(0, index) + classificationXml + fpXml.substring(index);
			result.setFingerprintData(fpXml);
		}
	}
	private static class GNOperationFingerprintMIDFileFromPCM extends GNOperationFingerprintTask
	{
		/**
		 * Whole-file PCM, fingerprinted in one native call with no classification step, so this
		 * task never yields FPXNotMusic.
		 */
		protected GNSampleBuffer sampleBuffer;

		GNOperationFingerprintMIDFileFromPCM(GNConfig inConfig, GNFingerprintResultReady inResultReady, GNFingerprintResult inResult, GNSampleBuffer inSampleBuffer)
		{
			super(inConfig, inResultReady, inResult);
			sampleBuffer = inSampleBuffer;
		}

		@Override protected void doInBackground()
		{
			fingerprinter = new FPXJNI();

			fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting PCM ", 0);

			String[] results = fingerprinter.fingerprintMIDFileFromPcm(sampleBuffer, this, config);
			String fpError = results[0];
			String fpXml = results[1];
			if (fpError != null)
			{
				result.setErrCode(GNResult.FPXFailure);
				result.setErrMessage(fpError);
				return;
			}

			result.setFingerprintData(fpXml);
		}
	}
	private static class GNOperationFingerprintMIDFileFromFile extends GNOperationFingerprintTask
	{
		/**
		 * Path wrapped in a File for the native fingerprinter; the name is also shown in the
		 * status text.
		 */
		protected String filename;

		GNOperationFingerprintMIDFileFromFile(GNConfig inConfig, GNFingerprintResultReady inResultReady, GNFingerprintResult inResult, String inFilename)
		{
			super(inConfig, inResultReady, inResult);
			filename = inFilename;
		}

		@Override protected void doInBackground()
		{
			fingerprinter = new FPXJNI();

			fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting " + filename, 0);

			File file = new File(filename);
			String[] results = fingerprinter.fingerprintMIDFileFromFile(file, this, config);
			String fpError = results[0];
			String fpXml = results[1];
			if (fpError != null)
			{
				result.setErrCode(GNResult.FPXFailure);
				result.setErrMessage(fpError);
				return;
			}

			result.setFingerprintData(fpXml);
		}
	}

	private static class GNOperationRecognizeStreamFromMic extends GNOperationSearchTask
	{
		/**
		 * Recording length in bytes, chosen in the constructor from the configured minimum number
		 * of fingerprint blocks.
		 */
		int length;
		byte[] samples;
		private String error;
		/**
		 * Separate from the fingerprint mic task's flag; cancel(GNSearchResultReady) sets only
		 * this one.
		 */
		private static volatile boolean isCancelled;

		GNOperationRecognizeStreamFromMic (GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult)
		{
			super(inConfig, inResultReady, inResult);

			//	Set the amount of PCM data to be used in
			//	the fingerprinting.
			int fpBlock = Integer.valueOf(inConfig.getProperty("content.musicid.querypreference.minfingerprintblockrequired"));
			// Each extra block adds 48000 bytes, 3 seconds at 16000 bytes per second. So 1 gives
			// 56000 bytes (3.5 s), 2 gives 104000 (6.5 s), 3 gives 152000 (9.5 s), 4 gives 200000
			// (12.5 s), and any other value, including 0 or a negative, gives 248000 (15.5 s).
			switch (fpBlock)
			{
			case 1:
				length = 56000;
				break;
			case 2:
				length = 104000;
				break;
			case 3:
				length = 152000;
				break;
			case 4:
				length = 200000;
				break;
			default:
				length = 248000;
				break;
			}
			// Allocated when the task is built, so each queued task holds up to 248000 bytes
			// before it starts.
			samples = new byte[length];
			isCancelled = false;
		}
		static void cancelMic()
		{
			isCancelled = true;
		}

		/**
		 * Same recording loop as the fingerprint mic task, but over length bytes; for 56000, each
		 * read asks for 5600 bytes.
		 */
		private boolean recordFromMic()
		{
			int SAMPLE_RATE_IN_HERTZ    = 8000;
			int BUFFER_SIZE_IN_BYTES = length;
			int bufferIncrements = BUFFER_SIZE_IN_BYTES / 10;
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                                      SAMPLE_RATE_IN_HERTZ,
                                                      AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                                      AudioFormat.ENCODING_PCM_16BIT,
                                                      BUFFER_SIZE_IN_BYTES);

			if(audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED){
				error = "An exception occurred while recording from the microphone. The audio record state returned uninitialized";
				audioRecord.release();
				return false;
			}

			try {
				audioRecord.startRecording();

			} catch (Exception e) {
				error = "An exception occurred while recording from the microphone: " + e.getMessage();
				audioRecord.release();
				return false;
			}

            int totalBytesRead = 0;
			int bytesRead = 0;
			while(totalBytesRead < BUFFER_SIZE_IN_BYTES) {

				// A cancel is seen within one request, at most a tenth of length.
				if (isCancelled) {
					error = "Cancelled during recording.";
					break;
				}

				if (totalBytesRead+bufferIncrements < BUFFER_SIZE_IN_BYTES) {
					bufferIncrements = bufferIncrements;
				} else {
					bufferIncrements = BUFFER_SIZE_IN_BYTES - totalBytesRead;
				}
				bytesRead = audioRecord.read(samples, totalBytesRead, bufferIncrements);
                //	if we have bytes we track them and notify the UI
				if (bytesRead >= 0) {
                    totalBytesRead += bytesRead;	//	keep track of how much we've read

					int percent = (int)(100.0 * totalBytesRead / BUFFER_SIZE_IN_BYTES);

					fpxStatusUpdate(GNStatusEnum.RECORDING, "Recording", percent);
				}
                //	If the read failed break out of the loop
                else {
					error = "Error reading audio buffer. No bytes read.";
                    break;
                }
			}
	        audioRecord.stop();
	        audioRecord.release();
			
			if (totalBytesRead < BUFFER_SIZE_IN_BYTES) {
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * Same debug dump as the fingerprint mic task. Both write recorded.pcm, so with the same
		 * debugLog the last one to run wins.
		 */
		private void saveRecordedPcmToDebugLog(GNSampleBuffer sampleBuffer)
		{
			if (sampleBuffer == null || sampleBuffer.samples == null)
				return;
			
			if (!config.getBooleanProperty("debugEnabled"))
				return;

			String LOG_TAG = "Ixdavan MobileSDK";
			String debugPcm = config.getProperty("debugLog") + "/recorded.pcm";
			File debugPcmFile = new File(debugPcm);
			try
			{
				File parentDir = debugPcmFile.getParentFile();

				if (!parentDir.exists())
					parentDir.mkdir();

				if (parentDir.exists())
				{
					FileOutputStream fos = null;
					try
					{
						fos = new FileOutputStream(debugPcmFile, false);
						fos.write(sampleBuffer.samples);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
					    if (fos != null)
					    {
							try
							{
								fos.close();
						    }
							catch (IOException e)
							{
								e.printStackTrace();
							}
					    }
					}
				}
			}
			catch (Exception e)
			{
				Log.d(LOG_TAG, "Can't write PCM data to log file.");
			}
		}

		/**
		 * Records, classifies and fingerprints as the fingerprint mic task does. It then tries the
		 * local cache and, only when that has no answer, posts the fingerprint to the web service
		 * through GNAlbumCoverArtPostHandler.
		 */
		@Override protected void doInBackground() {
			if (!isCancelled && recordFromMic())
			{
				String[] results;
				String classificationError;
				String classificationXml;
				String fpError;
				String fpXml;

				GNSampleBuffer sampleBuffer = new GNSampleBuffer(samples, 2, 1, 8000);
				fingerprinter = new FPXJNI();

				results = fingerprinter.classifyMIDStreamFromPcm(sampleBuffer, this, config);
				classificationError = results[0];
				classificationXml = results[1];
				if (classificationError != null)
				{
					saveRecordedPcmToDebugLog(sampleBuffer);
					result.setErrCode(GNResult.FPXNotMusic);	//	classification failed
					result.setErrMessage(classificationError);
					return;
				}

				results = fingerprinter.fingerprintMIDStreamFromPcm(sampleBuffer, this, config);
				fpError = results[0];
				fpXml = results[1];
				saveRecordedPcmToDebugLog(sampleBuffer);
				if (fpError != null)
				{
					result.setErrCode(GNResult.FPXFailure);	//	fingerprinting failed
					result.setErrMessage(fpError);
					return;
				}
				
				int index = fpXml.indexOf("<AUDIO>");
				fpXml = fpXml.substring(0, index) + classificationXml + fpXml.substring(index);
				// The fingerprint is stored on result before either lookup runs.
				result.setFingerprintData(fpXml);
				// True means the cache answered or local-only mode is on; either way no network
				// request is made.
				if (localLookup(fpXml))
					return;

				fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
				
				// The handler is given the same result object, and this task as its callback.
				GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
				String queryXML = handler.formatXML();
				handler.doPost(queryXML);

				return;
			}
			
			//	Set the failure code, unless the error has already been set
			if (error == null)
				error = "Cancelled during recording.";
            // As in the fingerprint mic task, every recording failure, including a cancel, is
            // reported as FPXFailure.
            result.setErrCode(GNResult.FPXFailure);
			result.setErrMessage(error);
		}
	}

	private static class GNOperationRecognizeMIDStreamFromPCM extends GNOperationSearchTask
	{
		/**
		 * Caller-supplied stream PCM; its bufferStartTime is copied onto each response after the
		 * lookups.
		 */
		protected GNSampleBuffer sampleBuffer;

		GNOperationRecognizeMIDStreamFromPCM(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, GNSampleBuffer inSampleBuffer)
		{
			super(inConfig, inResultReady, inResult);
			sampleBuffer = inSampleBuffer;
		}

		@Override protected void doInBackground() {
			String[] results;
			String classificationError;
			String classificationXml;
			String fpError;
			String fpXml;

			fingerprinter = new FPXJNI();

			fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting PCM ", 0);

			results = fingerprinter.classifyMIDStreamFromPcm(sampleBuffer, this, config);
			classificationError = results[0];
			classificationXml = results[1];
			if (classificationError != null)
			{
				result.setErrCode(GNResult.FPXNotMusic);
				result.setErrMessage(classificationError);
				return;
			}
			
			results = fingerprinter.fingerprintMIDStreamFromPcm(sampleBuffer, this, config);
			fpError = results[0];
			fpXml = results[1];
			if (fpError != null)
			{
				result.setErrCode(GNResult.FPXFailure);
				result.setErrMessage(fpError);
				return;
			}
			
			// The classification XML is spliced in only when present; a null leaves the
			// fingerprint XML unchanged.
			if (classificationXml != null)
			{
				int index = fpXml.indexOf("<AUDIO>");
				fpXml = fpXml.substring(0, index) + classificationXml + fpXml.substring(index);
			}
			result.setFingerprintData(fpXml);

			// The network is used only when localLookup returns false.
			if (!localLookup(fpXml))
			{
				fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
				GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
				String queryXML = handler.formatXML();
				handler.doPost(queryXML);
			}
			// the matched position was taken at the buffer's start, which getAdjustedSongPosition reads
			for (GNSearchResponse response : result.getResponses())
				response.bufferStartTime = sampleBuffer.bufferStartTime;
		}
	}
	private static class GNOperationRecognizeMIDFileFromPCM extends GNOperationSearchTask
	{
		protected GNSampleBuffer sampleBuffer;

		GNOperationRecognizeMIDFileFromPCM(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, GNSampleBuffer inSampleBuffer)
		{
			super(inConfig, inResultReady, inResult);
			sampleBuffer = inSampleBuffer;
		}

		/**
		 * No classification and no local lookup: a successful whole-file fingerprint always goes
		 * to the web service.
		 */
		@Override protected void doInBackground() {
			
			fingerprinter = new FPXJNI();

			fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting PCM ", 0);

			String[] results = fingerprinter.fingerprintMIDFileFromPcm(sampleBuffer, this, config);
			
			String fpError = results[0];
			String fpXml = results[1];
			if (fpError != null)
			{
				result.setErrCode(GNResult.FPXFailure);
				result.setErrMessage(fpError);
				return;
			}

			result.setFingerprintData(fpXml);

			fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
			
			GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
			String queryXML = handler.formatXML();
			handler.doPost(queryXML);
		}
	}
	private static class GNOperationRecognizeMIDFileFromFile extends GNOperationSearchTask
	{
		protected String filename;

		GNOperationRecognizeMIDFileFromFile(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, String inFilename)
		{
			super(inConfig, inResultReady, inResult);
			filename = inFilename;
		}

		/**
		 * Same flow as the PCM file recognizer, with the native fingerprinter reading the named
		 * file.
		 */
		@Override protected void doInBackground() {
			fingerprinter = new FPXJNI();

			fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting " + filename, 0);

			File file = new File(filename);
			String[] results = fingerprinter.fingerprintMIDFileFromFile(file, this, config);
			String fpError = results[0];
			String fpXml = results[1];
			if (fpError != null)
			{
				result.setErrCode(GNResult.FPXFailure);
				result.setErrMessage(fpError);
				return;
			}

			result.setFingerprintData(fpXml);

			fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
			
			GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
			String queryXML = handler.formatXML();
			handler.doPost(queryXML);
		}
	}

	private static class GNOperationRecognizeFingerprint extends GNOperationSearchTask
	{
		GNOperationRecognizeFingerprint(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult)
		{
			super(inConfig, inResultReady, inResult);
		}

		/**
		 * No fingerprinting here. searchByFingerprint stored the fingerprint on result before
		 * queueing, and result is the only place this task carries it.
		 */
		@Override protected void doInBackground() {
			fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
			
			GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
			String queryXML = handler.formatXML();
			handler.doPost(queryXML);
		}
	}

	private static class GNOperationTextSearch extends GNOperationSearchTask
	{
		/**
		 * Any of these three may be null or empty; searchByText rejects only the case where all
		 * three are.
		 */
		String artist;
		String albumTitle;
		String trackTitle;

		GNOperationTextSearch(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, String inArtist, String inAlbumTitle, String inTrackTitle)
		{
			super(inConfig, inResultReady, inResult);
			artist = inArtist;
			albumTitle = inAlbumTitle;
			trackTitle = inTrackTitle;
		}

		@Override protected void doInBackground() {
			fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
			
			GNTextSearchPostHandler handler = new GNTextSearchPostHandler(config, resultReady, result, this, artist, albumTitle, trackTitle);
			String queryXML = handler.formatXML();
			handler.doPost(queryXML);
		}
	}

	private static class GNOperationAlbumFetch extends GNOperationSearchTask
	{
		/**
		 * Holds a track id or an album id; fetchByTrackId and fetchByAlbumId build the same task
		 * and the same handler.
		 */
		String gnId;

		GNOperationAlbumFetch(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, String inGnId)
		{
			super(inConfig, inResultReady, inResult);
			gnId = inGnId;
		}

		@Override protected void doInBackground() {
			fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
			
			GNAlbumFetchFromIDPostHandler handler = new GNAlbumFetchFromIDPostHandler(config, resultReady, result, this, gnId);
			String queryXML = handler.formatXML();
			handler.doPost(queryXML);
		}
	}

	private static class GNOperationLyricFragmentSearch extends GNOperationSearchTask
	{
		String lyricFragment;
		/**
		 * Optional; only lyricFragment is checked for null or empty before queueing.
		 */
		String artist;

		GNOperationLyricFragmentSearch(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, String inLyricFragment, String inArtist)
		{
			super(inConfig, inResultReady, inResult);
			lyricFragment = inLyricFragment;
			artist = inArtist;
		}

		@Override protected void doInBackground() {
			fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
			
			GNLyricFragmentSearchPostHandler handler = new GNLyricFragmentSearchPostHandler(config, resultReady, result, this, lyricFragment, artist);
			String queryXML = handler.formatXML();
			handler.doPost(queryXML);
		}
	}

	/**
	 * Converts the stack trace of an exception to a string, used for
	 * building error messages when unhandled errors occur.
	 */
	static String stackTraceToString(Throwable ex) { 
		// Auto-flush is on, and the explicit flush makes sure every line has reached the
		// StringWriter before it is read.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter, true);
		ex.printStackTrace(printWriter);
		printWriter.flush();
		return stringWriter.toString();
	}
	private static boolean validateConfig(GNConfig config, GNFingerprintResultReady resultReady)
	{
		// Fails fast on the caller's thread, before any clone or queueing.
		if (config == null)
			throw new RuntimeException("null can't be passed as GNConfig argument");
		
		return true;
	}
	private static boolean validateConfig(GNConfig config, GNSearchResultReady resultReady)
	{
		if (config == null)
			throw new RuntimeException("null can't be passed as GNConfig argument");
		
		return true;
	}
	/**
	 * Tasks hold the object returned by clone(), not the caller's reference. The queue, login
	 * state and debug log used afterwards are all read from that object.
	 */
	private static GNConfig copyConfig(GNConfig config)
	{
		try
		{
			config = (GNConfig)config.clone();
		}
		catch (CloneNotSupportedException ex)
		{
   		 	// A checked clone failure becomes an unchecked exception on the caller's thread.
   		 	throw new RuntimeException("GNConfig.close() not supported");
		}
		return config;
	}
	/**
	 * Fingerprint-only operations skip the invalid-client rejection and registration, so they are
	 * always allowed to queue.
	 */
	private static boolean commonLoginCheck(GNFingerprintResultReady resultReady, GNConfig config)
	{
		return true;
	}
	private static boolean commonLoginCheck(GNSearchResultReady resultReady, GNConfig config)
	{
		// A client id rejected by an earlier login ends the request here: the error result is
		// delivered synchronously on the caller's thread, and nothing is queued.
		if (reportWebservicesInvalidClientId(resultReady, config))
			return false;

		// Registration is started but not waited for; the operation is still queued and true is
		// returned.
		if (config.isRegisterNeeded())
		{
			asyncWebservicesLogin(config);
		}

		return true;
	}
	/**
	 * Every entry point follows the same order: validate, clone, login check, build the result on
	 * the clone, wrap it in a task, and enqueue it on the clone's queue. Nothing runs here; the
	 * result arrives later through resultReady.
	 */
	public static void fingerprintMIDStreamFromMic(GNFingerprintResultReady resultReady, GNConfig config)
	{
		if (!validateConfig(config, resultReady))
			return;
		
		config = copyConfig(config);
			
		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		// Created up front, so the task can fill it on the worker thread and onPostExecute can
		// deliver it.
		GNFingerprintResult result = new GNFingerprintResult(config);
		GNOperationFingerprintStreamFromMic task = new GNOperationFingerprintStreamFromMic(config, resultReady, result);
		opQueue.enque(task);
	}
	public static void fingerprintMIDStreamFromPcm(GNFingerprintResultReady resultReady, GNConfig config, GNSampleBuffer sampleBuffer)
	{
		if (!validateConfig(config, resultReady))
			return;

		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNFingerprintResult result = new GNFingerprintResult(config);
		// The task keeps the caller's buffer reference and reads it later on the worker thread.
		GNOperationFingerprintMIDStreamFromPCM op = new GNOperationFingerprintMIDStreamFromPCM(config, resultReady, result, sampleBuffer);
		opQueue.enque(op);
	}
	public static void fingerprintMIDFileFromPcm(GNFingerprintResultReady resultReady, GNConfig config, GNSampleBuffer sampleBuffer)
	{
		if (!validateConfig(config, resultReady))
			return;

		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNFingerprintResult result = new GNFingerprintResult(config);
		GNOperationFingerprintMIDFileFromPCM op = new GNOperationFingerprintMIDFileFromPCM(config, resultReady, result, sampleBuffer);
		opQueue.enque(op);
	}
	public static void fingerprintMIDFileFromFile(GNFingerprintResultReady resultReady, GNConfig config, String filename)
	{
		if (!validateConfig(config, resultReady))
			return;

		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNFingerprintResult result = new GNFingerprintResult(config);
		// filename is not checked before queueing.
		GNOperationFingerprintMIDFileFromFile op = new GNOperationFingerprintMIDFileFromFile(config, resultReady, result, filename);
		opQueue.enque(op);
	}
	public static void recognizeMIDStreamFromMic(GNSearchResultReady resultReady, GNConfig config)
	{
		if (!validateConfig(config, resultReady))
			return;
		
		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		// The recording length comes from the clone's minfingerprintblockrequired property, read
		// here while the task is built.
		GNOperationRecognizeStreamFromMic task = new GNOperationRecognizeStreamFromMic(config, resultReady, result);
		opQueue.enque(task);
	}
	public static void recognizeMIDStreamFromPcm(GNSearchResultReady resultReady, GNConfig config, GNSampleBuffer sampleBuffer)
	{
		if (!validateConfig(config, resultReady))
			return;
		
		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		GNOperationRecognizeMIDStreamFromPCM op = new GNOperationRecognizeMIDStreamFromPCM(config, resultReady, result, sampleBuffer);
		opQueue.enque(op);
	}
	public static void recognizeMIDFileFromPcm(GNSearchResultReady resultReady, GNConfig config, GNSampleBuffer sampleBuffer)
	{
		if (!validateConfig(config, resultReady))
			return;
		
		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		GNOperationRecognizeMIDFileFromPCM op = new GNOperationRecognizeMIDFileFromPCM(config, resultReady, result, sampleBuffer);
		opQueue.enque(op);
	}
	public static void recognizeMIDFileFromFile(GNSearchResultReady resultReady, GNConfig config, String filename)
	{
		if (!validateConfig(config, resultReady))
			return;
		
		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		GNOperationRecognizeMIDFileFromFile op = new GNOperationRecognizeMIDFileFromFile(config, resultReady, result, filename);
		opQueue.enque(op);
	}
	public static void searchByFingerprint(GNSearchResultReady resultReady, GNConfig config, String fingerprintData)
	{
		if (!validateConfig(config, resultReady))
			return;
		
		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		// The fingerprint is stored on result before the task exists; null or empty data is not
		// rejected here.
		result.setFingerprintData(fingerprintData);
		GNOperationRecognizeFingerprint op = new GNOperationRecognizeFingerprint(config, resultReady, result);
		opQueue.enque(op);
	}
	public static void searchByText(GNSearchResultReady resultReady, GNConfig config, String artist, String albumTitle, String trackTitle)
	{
		if (!validateConfig(config, resultReady))
			return;

		// The request is answered at once with WSTextSearchNoMatchStatus only when all three
		// inputs are null or empty. That happens on the caller's thread, before cloning or any
		// login check, using the caller's config. One non-empty field is enough to queue the
		// search.
		if ((artist == null || artist.length() == 0) && (albumTitle == null|| albumTitle.length() == 0) && (trackTitle == null || trackTitle.length() == 0)){
			GNSearchResult result = new GNSearchResult(config);
			result.setStatusCode(GNResult.WSTextSearchNoMatchStatus);	//	all text search inputs null or empty
			resultReady.GNResultReady(result);
			return;
		}

		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		GNOperationTextSearch op = new GNOperationTextSearch(config, resultReady, result, artist, albumTitle, trackTitle);
		opQueue.enque(op);
	}
	public static void fetchByTrackId(GNSearchResultReady resultReady, GNConfig config, String trackId)
	{
		if (!validateConfig(config, resultReady))
			return;

		// An empty id gets WSAlbumFetchNoMatchStatus immediately, without cloning or a login
		// check.
		if (trackId == null || trackId.length() == 0){
			GNSearchResult result = new GNSearchResult(config);
			result.setStatusCode(GNResult.WSAlbumFetchNoMatchStatus);	//	fetch input null or empty
			resultReady.GNResultReady(result);
			return;
		}

		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		GNOperationAlbumFetch op = new GNOperationAlbumFetch(config, resultReady, result, trackId);
		opQueue.enque(op);
	}
	public static void fetchByAlbumId(GNSearchResultReady resultReady, GNConfig config, String albumId)
	{
		if (!validateConfig(config, resultReady))
			return;

		// Same immediate no-match answer as fetchByTrackId.
		if (albumId == null || albumId.length() == 0){
			GNSearchResult result = new GNSearchResult(config);
			result.setStatusCode(GNResult.WSAlbumFetchNoMatchStatus);	//	fetch input null or empty
			resultReady.GNResultReady(result);
			return;
		}

		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		GNOperationAlbumFetch op = new GNOperationAlbumFetch(config, resultReady, result, albumId);
		opQueue.enque(op);
	}
	public static void searchByLyricFragment(GNSearchResultReady resultReady, GNConfig config, String lyricFragment, String artist)
	{
		if (!validateConfig(config, resultReady))
			return;

		// Only the fragment is required; artist is passed through as given.
		if (lyricFragment == null || lyricFragment.length() == 0){
			GNSearchResult result = new GNSearchResult(config);
			result.setStatusCode(GNResult.WSLyricFragmentSearchNoMatchStatus);	//	lyric fragment null or empty
			resultReady.GNResultReady(result);
			return;
		}

		config = copyConfig(config);

		if (!commonLoginCheck(resultReady, config))
			return;
		
		GNOperationQueue opQueue = config.getOpQueue();
		
		GNSearchResult result = new GNSearchResult(config);
		GNOperationLyricFragmentSearch op = new GNOperationLyricFragmentSearch(config, resultReady, result, lyricFragment, artist);
		opQueue.enque(op);
	}
	/**
	 * Cancels by callback: it stops any fingerprint mic recording in progress, then marks the
	 * callback so its next completion is dropped. A task still recording ends early, but its
	 * onPostExecute still runs and removes it from the queue.
	 */
	public static void cancel(GNFingerprintResultReady resultReady)
	{
		// The flag is class-wide, so this stops every fingerprint mic task recording at that
		// moment, whatever callback it belongs to.
		GNOperationFingerprintStreamFromMic.cancelMic();
		cancelTable.put(resultReady, "");
	}
	public static void cancel(GNSearchResultReady resultReady)
	{
		// Sets only the search mic task's flag; fingerprint mic recordings go on.
		GNOperationRecognizeStreamFromMic.cancelMic();
		cancelTable.put(resultReady, "");
	}

	/**
	 * Starts registration directly with execute(), not through the op queue. Pending is set before
	 * the task starts and cleared in its onPostExecute, so reportWebservicesInvalidClientId stays
	 * silent while registration is in flight.
	 */
	static void asyncWebservicesLogin(GNConfig config)
	{
		GNAssert.Assert(config != null, "config is null");
		GNAssert.Assert(!config.isRegisterResultPending(), "register result already pending");
		
		config.setRegisterResultPending(true);
		GNOperationsAsyncWebservicesLogin task = new GNOperationsAsyncWebservicesLogin();

		// Handler and task refer to each other: the handler is built with the task, then given to
		// it, and both links must exist before execute().
		GNRegistrationPostHandler handler = new GNRegistrationPostHandler(config, task);
		task.setHandler(handler);
		task.execute();		
	}
	/*
	 *	reportWebservicesInvalidClientId() is invoked to see if this clientId was
	 *	rejected in webservices and -if so- reject the request and return true
	 */
	static boolean reportWebservicesInvalidClientId(GNFingerprintResultReady resultReady, GNConfig config)
	{
		// Rejects only once registration has finished and failed with an invalid client id; while
		// a login is pending, requests pass through.
		if (!config.isRegisterResultPending() && config.isRegisterInvalidClientIdFailure())
		{
			GNFingerprintResult fr = new GNFingerprintResult(config);
			fr.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
			fr.setErrMessage("Invalid clientId");
			// Delivered synchronously on the caller's thread, outside the queue and cancelTable.
			resultReady.GNResultReady(fr);
			return true;
		}
		return false;
	}

	static boolean reportWebservicesInvalidClientId(GNSearchResultReady resultReady, GNConfig config)
	{
		// Same rule as the fingerprint overload, but it produces a GNSearchResult;
		// commonLoginCheck stops the request when this returns true.
		if (!config.isRegisterResultPending() && config.isRegisterInvalidClientIdFailure())
		{
			GNSearchResult sr = new GNSearchResult(config);
			sr.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
			sr.setErrMessage("Invalid clientId");
			resultReady.GNResultReady(sr);
			return true;
		}
		return false;
	}
}
